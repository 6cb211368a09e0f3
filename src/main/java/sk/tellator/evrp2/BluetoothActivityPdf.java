/*
 * Prints a PDF received as the intent's data URI on a Bluetooth receipt printer. onCreate reads
 * printer settings from the "MyPref" shared preferences and initialises PDFBox, and onStart asks
 * the user to turn Bluetooth on when it is off, with the answer handled in onActivityResult.
 * onResume runs after onCreate in the lifecycle: it loads the PDF, extracts and tidies its text,
 * scans the pages for image XObjects, hands the text to a BluetoothPrintTask and finishes the
 * activity. The task connects, encodes and writes in the background, then reports its outcome as a
 * toast through a weak reference to the activity.
 */
package sk.tellator.evrp2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import app.ui.BluetoothService;
import app.ui.PdfTextExtractor;
import app.ui.PrinterThread;
import app.ui.ReceiptEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class BluetoothActivityPdf extends Activity {

    /**
     * Local Bluetooth adapter
     */
    public BluetoothAdapter mBluetoothAdapter = null;
    // Debugging
    private static final String TAG = "BluetoothActivityPdf";
    // Intent request codes
    static final int REQUEST_ENABLE_BT = 3;

    /**
     * Handler thread owned by the activity, started at the end of onCreate and quit in onDestroy;
     * each BluetoothPrintTask starts its own separate PrinterThread instead of using this one.
     */
    public final PrinterThread printerWorker = new PrinterThread();

    /**
     * MacAdresa bluetooth zariadenia
     */
    public String macAddress;
    /**
     * kódovanie textu
     */
    public String encoding;
    /**
     * posunutie na začiatku pri kódovaní
     */
    public String encodingPosition;
    /**
     * Read from the "qr_code_type" preference with "B" as the default and passed unchanged to
     * ReceiptEncoder by the print task.
     */
    public String qrCodeType;
    /**
     * pocet pismen na riadok
     */
    public String lineWidth;
    /**
     * id exvanu
     */
    public String tellatorId;
    /**
     * Read from the "pouzit_noz" preference, false when unset, and forwarded to the encoder
     * together with cashDrawer from "cash_drawer".
     */
    public boolean useCutter;

    public boolean cashDrawer;


    @Override
    public void onResume() {
        super.onResume();

        // A launch without a data URI only shows a toast; this branch does not finish the
        // activity, so it stays open.
        Uri pdfUri = getIntent().getData();

        if (pdfUri == null) {
            Toast.makeText(this, this.getString(R.string.not_open_print_file), Toast.LENGTH_SHORT).show();
        } else {
            PDDocument document = null;
            InputStream pdfStream = null;

            try {
                // Stream and document are kept in the outer variables so that both can be closed
                // once the page scan below is done.
                pdfStream = getContentResolver().openInputStream(pdfUri);
                document = PDDocument.load(pdfStream);

            } catch (SecurityException s) {
                // A SecurityException means the URI cannot be read with the current permissions,
                // so READ_EXTERNAL_STORAGE is requested under request code 1 and nothing is
                // printed; the next onResume repeats the whole load with the same intent data.
                s.printStackTrace();
                Toast.makeText(this, this.getString(R.string.not_open_print_file), Toast.LENGTH_SHORT).show();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                        this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                }
                return;
            } catch (FileNotFoundException f) {
                // FileNotFoundException has to be caught before IOException, its superclass; a
                // missing target ends the method without printing.
                f.printStackTrace();
                Toast.makeText(this, R.string.not_open_print_file, Toast.LENGTH_LONG).show();
                return;
            } catch (IOException e) {
                // Any other read failure leaves document null and processing goes on: extraction
                // on a null document fails inside the catches below, parsedText stays null, and
                // the task is still started with null text.
                e.printStackTrace();
            }

            String parsedText = null;
            Iterator<PDPage> iterator = null;

            try {
                // PdfTextExtractor is used through its PDFTextStripper type, and getText returns
                // the text of every page of the loaded document as one string.
                PDFTextStripper pdfTextStripper = new PdfTextExtractor();
                try {
                    parsedText = pdfTextStripper.getText(document);
                } catch (NullPointerException npe) {
                    Log.d(TAG, "PDFTextStripper = " + npe);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean hasImage = false;

            // The image scan and the text clean-up run only when text was extracted; otherwise
            // hasImage stays false and lineWidth is not parsed here.
            if (parsedText != null) {

                final PDPageTree list = document != null ? document.getDocumentCatalog().getPages() : null;
                if (list != null) {
                    iterator = list.iterator();
                }


                if (iterator != null) {
                    while (iterator.hasNext()) {
                        PDPage pdPage = iterator.next();
                        PDResources pdResources = pdPage.getResources();
                        if (pdResources !=null) {
                            // Only the names under which the page resources register their
                            // XObjects are checked; the objects themselves are not inspected.
                            Iterable<COSName> cosNames = pdResources.getXObjectNames();

                            if (cosNames != null) {
                                for (COSName c : cosNames) {
                                    Log.d(TAG, "COSName{im  " + c.toString());

                                    // COSName.toString renders a name as COSName{name}, so this
                                    // matches any XObject whose name starts with im in any letter
                                    // case, such as Im1; one match on any page sets hasImage for
                                    // the whole document.
                                    if (c.toString().toLowerCase().contains("COSName{im".toLowerCase())) {
                                        hasImage = true;
                                    }
                                }
                            }
                        }
                    }
                    Log.d(TAG, "COSName{im  " + iterator.hasNext());
                }
                // lineWidth is the "letter" preference read in onCreate, which runs before
                // onResume; a value that is not a plain integer makes parseInt throw
                // NumberFormatException here.
                int letter = Integer.parseInt(lineWidth);
                // Widths above 42 pick the longest dash rule, 33 to 42 the middle one, and 32 or
                // less the shortest; the default of 32 therefore gets the shortest.
                String horizontalSplitter = letter > 42 ? "------------------------------------------------" : letter > 32 ? "------------------------------------------" : "--------------------------------";

                // The possessive quantifier matches runs of 74 or more whitespace characters,
                // newlines included, and replaces each run with one newline: an 80-space gap
                // becomes a line break while a 73-space gap stays as it is.
                parsedText = parsedText.replaceAll("\\s{74,}+", "\n"); // redukcia viacnasobnych medzier
                // Any run of carriage returns and line feeds, such as \r\n\r\n, collapses to a
                // single \n, leaving exactly one line break between lines.
                parsedText = parsedText.replaceAll("[\\r\\n]+", "\n");

                // zmena jedneho entru za viacnasobny na alternatívny oddelovac (spojovacku)
                parsedText = parsedText.replaceAll("\\n{2,}", "\n" + horizontalSplitter + "\n");
                parsedText = parsedText.replaceAll("(\\n)+", "\n");

            }
            // The document, and the stream it was read from, are closed whether or not extraction
            // succeeded, once the pages have been read for images.
            try {
                if (document != null) {
                    document.close();
                }
                if (pdfStream != null) {
                    pdfStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The task copies every setting it needs at construction and holds the activity only
            // weakly, so the finish below does not stop printing; if the activity has been
            // collected by then, the task just shows no toast.
            new BluetoothPrintTask(macAddress, lineWidth, encoding, encodingPosition, qrCodeType, tellatorId, this, useCutter, cashDrawer, hasImage).execute(
                    parsedText);

            // Blocks the UI thread for 2000 ms before the activity finishes, while the print task
            // keeps running in the background.
            SystemClock.sleep(2000);
            this.finish();
        }
    }


    @SuppressLint({"MissingSuperCall", "MissingPermission"})
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request is handled; permission request code 1 from onResume
        // and any other code pass through the switch with no action.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {

                    // On approval the UI thread pauses 700 ms; the print task later checks
                    // isEnabled again on its own adapter reference.
                    SystemClock.sleep(700);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    // The toast shows this literal text rather than a string resource, and the
                    // activity then finishes without printing.
                    Toast.makeText(this, "bt_not_enabled_leaving", Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    /**
     * Metoda volani pri vytvoreni aktivity
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);


        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // finish does not return from onCreate, so the preferences below are still read and
            // printerWorker is still started when there is no adapter.
            finish();
        }

        // PDFBox needs its resources initialised with a context before PDDocument.load and text
        // extraction run in onResume.
        PDFBoxResourceLoader.init(getApplicationContext());

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        macAddress = preferences.getString("mac_tlac", "unknown").trim();
        encoding = preferences.getString("encoding", "Cp1250").trim(); //default WINDOWS_1250
        // Everything but digits is removed after trimming, so a stored "7a2" becomes "72".
        encodingPosition = preferences.getString("encoding_position", "72").trim().
                replaceAll("[^0-9]", "");
        qrCodeType = preferences.getString("qr_code_type", "B").trim();
        lineWidth = preferences.getString("letter", "32").trim(); //default 32
        tellatorId = preferences.getString("tellator_id", "unknown").trim();
        useCutter = preferences.getBoolean("pouzit_noz", false); //default false
        cashDrawer = preferences.getBoolean("cash_drawer", false); //default false

        boolean licenceCheck = preferences.getBoolean("platna_licencia", false);

        // "unknown" is the default when no printer has been saved; the activity finishes, but
        // onCreate still goes on to the licence check.
        if (this.macAddress.equals("unknown")) {
            Toast.makeText(this, R.string.bluetooth_printer_none, Toast.LENGTH_LONG).show();
            this.finish();
        }

        // A missing or false "platna_licencia" preference ends the activity the same way.
        if (!licenceCheck){
            Toast.makeText(this, R.string.licencia_nebola_zakupena, Toast.LENGTH_LONG).show();
            this.finish();
        }

        printerWorker.start();
    }

    /**
     * Metoda volana pri znicenii aktivity
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        printerWorker.quit();
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onStart() {
        super.onStart();

        // With no adapter, onCreate has already finished the activity, so no enable request is
        // made.
        if (mBluetoothAdapter == null) {
            return;
        }

        // Ensure Bluetooth is enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the request is skipped without BLUETOOTH_CONNECT; the ||
            // short-circuits, so isEnabled is only queried once that permission is granted.
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || mBluetoothAdapter.isEnabled()) {
                return;
            }
        } else if (mBluetoothAdapter.isEnabled()) {
            return;
        }
        // Bluetooth is not enabled - request enabling
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

    }


    /**
     * Runs the connection and the write off the UI thread; its single String parameter is the
     * cleaned PDF text and its result is one of the status keys that onPostExecute maps to a
     * message.
     */
    public final class BluetoothPrintTask extends AsyncTask<String, Void, String> {
        /**
         * String buffer for outgoing messages
         */
        public StringBuffer mOutStringBuffer;
        /**
         * Connection to the printer
         */
        public BluetoothService mService = null;

        public final String macAddress;
        public final String lineWidth;
        public final String encoding;
        public final String encodingPosition;
        public final String qrCodeType;

        public final String tellatorId;
        /**
         * Held weakly so a pending task does not keep the finished activity alive; onPostExecute
         * checks it before showing anything.
         */
        public final WeakReference<BluetoothActivityPdf> activityRef;
        public final boolean useCutter;
        public final boolean cashDrawer;

        /**
         * Set by the page scan in onResume and passed as the last argument to the encoder.
         */
        public final boolean hasImage;

        public BluetoothPrintTask(String macAddress,String lineWidth,String encoding,String encodingPosition,
                           String qrCodeType,String tellatorId,Activity activity, boolean useCutter, boolean cashDrawer, boolean hasImage) {

            this.macAddress = macAddress;
            this.lineWidth = lineWidth;
            this.encoding = encoding;
            this.encodingPosition = encodingPosition;
            this.qrCodeType = qrCodeType;
            this.tellatorId = tellatorId;

            // The constructor accepts any Activity but casts it, so anything other than a
            // BluetoothActivityPdf throws ClassCastException.
            this.activityRef = new WeakReference<>((BluetoothActivityPdf) activity);
            this.useCutter = useCutter;
            this.cashDrawer = cashDrawer;
            this.hasImage = hasImage;
        }

        @SuppressLint("MissingPermission")
        @Override
        public String doInBackground(String... arg0) {

            String status = "";
            BluetoothAdapter btAdapt = null;
            try {
                btAdapt = BluetoothAdapter.getDefaultAdapter();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The task's own PrinterThread supplies the handler that BluetoothService reports to;
            // each return path below quits it.
            PrinterThread printerWorker = new PrinterThread();
            printerWorker.start();

            boolean adapterEnabled = btAdapt.isEnabled();

            if (adapterEnabled) {

                // A new task always starts with mService null, so the service is created fresh in
                // the next block on every run.
                if (mService != null) {
                    Log.d("PrintTextObject", "stoppred()");
                    mService.stop();
                    SystemClock.sleep(2000);
                }

                if (mService == null) {
                    // Initialize the BluetoothService to perform bluetooth connections
                    Log.d("PrintTextObject", "setupChat()");
                    mService = new BluetoothService(BluetoothActivityPdf.this, printerWorker.mHandler);

                    // Initialize the buffer for outgoing messages
                    mOutStringBuffer = new StringBuffer();
                }
                // Only if the state is STATE_NONE, do we know that we haven't started already


                if (mService != null) {
                    // State 0 is the idle state named in the comment above; the service is started
                    // first, then connect is called for the device with the saved MAC address.
                    if (mService.getState() == 0) {
                        // Ready the service for a connection
                        mService.start();
                    }
                    // Active connecting
                    BluetoothDevice device = btAdapt.getRemoteDevice(macAddress);
                    mService.connect(device);
                }

                List<Serializable> encodedTextTab = null;
                try {
                    // Encoding runs while the connection is still being set up; the returned list
                    // holds the byte buffer at index 0 and a completeness flag at index 1.
                    encodedTextTab = ReceiptEncoder.buildReceipt(arg0[0],Integer.parseInt(lineWidth), encoding, encodingPosition, qrCodeType, tellatorId,
                            useCutter, this.cashDrawer, this.hasImage);
                } catch (IOException | NullPointerException e) {
                    // also the null text of a PDF that could not be read
                    e.printStackTrace();
                    // On an encoding failure the pending connection is stopped and the thread quit
                    // before not_complete is reported.
                    mService.stop();
                    printerWorker.quit();
                    return "not_complete";
                }
                byte[] buffer = (byte[]) encodedTextTab.get(0);
                boolean isComplete = (boolean) encodedTextTab.get(1);


                boolean isConnected = false;

                // check connection ready (state 3 = connected)
                for (int i = 0; i <= 60; i++) {
                    SystemClock.sleep(100);
                    if (mService.getState() == 3) {
                        isConnected = true;
                        break;
                    }
                }


                if (!isConnected) {
                    if (mService != null)
                        mService.stop();

                    printerWorker.quit();
                    return "wrong_connection";
                }


                // Check that there's actually something to send
                if (1 < buffer.length) {

                    // Get the message bytes and tell the BluetoothService to write
                    mService.write(buffer);

                    // Reset out string buffer to zero
                    mOutStringBuffer.setLength(0);
                    Log.d("PrintTextObject", "mOutStringBuffer" + mOutStringBuffer);
                }
                if (mService != null) {
                    mService.stop();
                }

                printerWorker.quit();

                // The status follows only the encoder's flag: a buffer of one byte or less is not
                // written, yet with isComplete true it still reports complete.
                status = isComplete ? "complete" : "not_complete";
            } else {
                printerWorker.quit();
                status = "bluetooth_disable";
            }

            return status;
        }

        @Override
        public void onPostExecute(String result) {

            // Nothing is shown once the activity has been collected; otherwise each status key
            // maps to a string resource, and unknown keys fall back to the sent message.
            if (activityRef.get() != null) {
                int message;
                switch (result) {
                    case "complete":
                        message = R.string.odoslane_tlac;
                        break;
                    case "not_complete":
                        message = R.string.print_not_complete;
                        break;
                    case "bluetooth_disable":
                        message = R.string.enable_bluetooth;
                        break;
                    case "wrong_licence":
                        message = R.string.licencia_nebola_zakupena;
                        break;
                    case "wrong_connection":
                        message = R.string.restart_tlac;
                        break;
                    default:
                        message = R.string.odoslane_tlac;
                }
                Toast toast1 = Toast.makeText(activityRef.get(), message, Toast.LENGTH_LONG);
                toast1.show();
                // On Q and below the toast view gets the button background and white text and is
                // shown again; on later releases text toasts may return no view, so they keep the
                // default look.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    View v = toast1.getView();
                    v.setBackgroundResource(R.drawable.buttonshape);
                    TextView tv = v.findViewById(android.R.id.message);
                    tv.setTextColor(Color.WHITE);
                    toast1.show();
                }
            }
        }
    }

}
