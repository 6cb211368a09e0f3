/*
 * Android print service that takes each queued print job, copies its PDF into the external cache
 * directory and hands the copy to a background task that prints it on a Bluetooth receipt printer.
 * Printer settings are read from the "MyPref" preferences when the job is queued and passed into
 * that task. The task loads the PDF with PdfBox, extracts and reshapes its text, checks its pages
 * for image objects and builds printer bytes with ReceiptEncoder. It then waits for the Bluetooth
 * link, writes the bytes and returns a status word, which onPostExecute turns into a toast.
 */
package sk.tellator.evrp2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import app.ui.BluetoothService;
import printing.DiscoverySession;
import app.ui.PdfTextExtractor;
import app.ui.PrinterThread;
import app.ui.ReceiptEncoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class PrinterService extends PrintService {

    @Override
    public final void onConnected() {
        super.onConnected();
        // PdfBox-Android needs its resources set up with a context before PrintTask loads any
        // document, so this runs as soon as the service connects.
        PDFBoxResourceLoader.init(getApplicationContext());
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new DiscoverySession(this);
    }

    /**
     * Each instance prints one file, passed as the first execute() argument, and ends with a
     * status word that onPostExecute maps to a message.
     */
    public final class PrintTask extends AsyncTask {

        /**
         * Held weakly so the task does not keep the service alive; if it has been collected,
         * onPostExecute shows nothing.
         */
        public final WeakReference<PrinterService> serviceRef;
        /**
         * Created together with mService and emptied after a successful write.
         */
        public StringBuffer logBuffer = null;
        public BluetoothService mService = null;

        public final String mac_tlac;
        public final String letter;
        public final String encoding;
        public final String encoding_position;
        public final String qrcode_type;
        public final String exvanid;
        public final boolean pouzit_noz;
        public final boolean cash_drawer;
        public final boolean platna_licencia;

        /**
         * The service argument is cast to PrinterService, so any other Service type throws
         * ClassCastException here.
         */
        public PrintTask(String mac_tlac, String letter, String encoding, String encoding_position, String qrcode_type, String exvanid, Service service, boolean pouzit_noz, boolean cash_drawer, boolean platna_licencia) {
            this.mac_tlac = mac_tlac;
            this.letter = letter;
            this.encoding = encoding;
            this.encoding_position = encoding_position;
            this.qrcode_type = qrcode_type;
            this.exvanid = exvanid;
            this.serviceRef = new WeakReference<>((PrinterService) service);
            this.pouzit_noz = pouzit_noz;
            this.cash_drawer = cash_drawer;
            this.platna_licencia = platna_licencia;
        }

        @Override
        public final Object doInBackground(Object[] params) {
            // Without a valid licence the task returns at once and does not touch Bluetooth or
            // read the file.
            if (platna_licencia) {

                PrinterThread mPrintingThread;
                BluetoothAdapter mBluetoothAdapter = null;
                try {
                    // A caught exception leaves the adapter null, which is then reported as
                    // "bluetooth_disable".
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The thread is started before the checks below, so every later return first calls
                // quit() on it.
                mPrintingThread = new PrinterThread();
                mPrintingThread.start();

                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    mPrintingThread.quit();
                    return "bluetooth_disable";
                }
                // A new task starts with mService null, so a BluetoothService is built here around
                // the printing thread's handler.
                if (mService == null) {
                    mService = new BluetoothService(PrinterService.this, mPrintingThread.mHandler);
                    logBuffer = new StringBuffer();

                }
                // "unknown" is the default onPrintJobQueued uses when no printer MAC has been
                // saved.
                if (mac_tlac.equals("unknown")) {
                    mPrintingThread.quit();
                    return "bluetooth_printer_none";

                }
                if (mService != null) {
                    // A service in state 0 is started before connect() is asked to reach the
                    // device.
                    if (mService.getState() == 0) {
                        mService.start();
                    }
                    //BT zapnuté, tak skúsim zistiť či žije tlačiareň na základe mac-u
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac_tlac);
                    // connect() only begins the link; the loop further down waits for it to reach
                    // state 3.
                    mService.connect(device);
                }
                //Získam dáta zo súboru

                File target = (File) params[0];//pdf vstup zo súboru

                PDDocument document = null;
                try {

                    // If loading fails, document stays null and the text step below skips it.
                    document = PDDocument.load(target);
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }

                String strippedText = null;

                try {
                    PDFTextStripper pdfStripper = new PdfTextExtractor();
                    // With a null document getText throws NullPointerException, which is caught
                    // and leaves strippedText null.
                    strippedText = pdfStripper.getText(document);
                    Log.d("PrintTextObject", "moje" + strippedText.trim());
                } catch (NullPointerException ignored) {
                    // chýbajúci dokument sa ticho preskočí
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Passed to ReceiptEncoder so the receipt can account for pages that carry images.
                boolean hasImage = false;

                if (strippedText != null) {

                    //Zistím, či sú na stránkach obrázkové objekty
                    PDPageTree pageTree = document != null ? document.getDocumentCatalog().getPages() : null;
                    Iterator<PDPage> pageIterator = pageTree != null ? pageTree.iterator() : null;
                    if (pageIterator != null) {
                        while (pageIterator.hasNext()) {
                            PDPage page = pageIterator.next();

                            PDResources resources = page.getResources();
                            if (resources != null) {
                                Iterable<COSName> keys = resources.getXObjectNames();
                                if (keys != null) {
                                    for (COSName key : keys) {
                                        Log.d("PrintTextObject", "COSName{im  " + key.toString());
                                        // Only XObject names are checked, not their type: a name
                                        // such as Im1, logged as "COSName{Im1}", contains
                                        // "cosname{im" once lowercased and sets hasImage.
                                        if (key.toString().toLowerCase().contains(("COSName{im").toLowerCase())) {
                                            hasImage = true;
                                            Log.d("PrintTextObject", "ObjektymaObrazokprintText");
                                        }
                                    }
                                }

                            }
                        }

                        // The loop has drained the iterator, so this logs false.
                        Log.d("PrintTextObject", "COSName{im  " + pageIterator.hasNext());
                    }
                    // letter is the receipt width in characters; a value that is not a number
                    // makes parseInt throw NumberFormatException. Widths above 42, from 33 to 42,
                    // below 32 and exactly 32 each pick their own separator line, so the default
                    // 32 gets the last one and 40 gets the second.
                    int kolko = Integer.parseInt(letter);
                    String oddelovac;
                    if (kolko > 42)
                        oddelovac = "------------------------------------------------";
                    else if (kolko > 32)
                        oddelovac = "------------------------------------------";
                    else if (kolko < 32)
                        oddelovac = "-------------------------------";
                    else
                        oddelovac = "--------------------------------";

                    // The replacements run in order: first any run of 74 or more whitespace
                    // characters becomes one line break, then every run of CR and LF characters
                    // collapses into a single "\n".
                    strippedText = strippedText.replaceAll("\\s{74,}+", "\n").replaceAll("[\\r\\n]+", "\n").replaceAll("\\n{2,}", "\n" + oddelovac + "\n").replaceAll("(\\n)+", "\n");
                }
                // The document is closed only after its pages have been read for images.
                if (document != null) {
                    try {
                        document.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The cache copy written by onPrintJobQueued is removed once it has been read,
                // whether or not loading worked.
                if (target.exists()) {
                    target.delete();

                }

                // A PDF that could not be read leaves no text, which ends as "not_complete" too.
                if (strippedText == null) {
                    strippedText = "";
                }
                // Text of 50 characters or fewer is not encoded; a 30-character extract, for
                // example, goes straight to "not_complete".
                if (strippedText.length() > 50) {

                    List obj = null;
                    try {

                        // The returned list holds the printer bytes at index 0 and a paid flag at
                        // index 1.
                        obj = ReceiptEncoder.buildReceipt(strippedText, Integer.parseInt(letter), encoding, encoding_position, qrcode_type, exvanid, pouzit_noz, cash_drawer, hasImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mService.stop();
                        mPrintingThread.quit();
                        return "not_complete";
                    }

                    Objects.requireNonNull(obj);
                    byte[] bytes = (byte[]) obj.get(0);
                    boolean paid = (boolean) obj.get(1);

                    boolean bluetoothConnected = false;
                    // Polls 61 times at 100 ms, about 6.1 seconds in all, for the state this code
                    // treats as connected.
                    for (int i = 0; i <= 60; i++) {
                        SystemClock.sleep(100);

                        if (mService.getState() == 3) {
                            bluetoothConnected = true;

                            break;
                        }
                    }
                    if (!bluetoothConnected) {
                        if (mService != null) {
                            mService.stop();
                        }
                        mPrintingThread.quit();
                        return "wrong_connection";
                    }

                    if (mService != null) {
                        // Only arrays longer than one byte are sent.
                        if (1 < bytes.length) {
                            mService.write(bytes);
                            logBuffer.setLength(0);
                        }
                        mService.stop();
                    }
                    mPrintingThread.quit();
                    // Even after the bytes were written, an unpaid result is reported as
                    // "wrong_licence".
                    if (paid) {
                        return "complete";
                    } else {
                        return "wrong_licence";
                    }
                } else {
                    mService.stop();
                    mPrintingThread.quit();
                    return "not_complete";
                }

            } else {
                return "wrong_licence";
            }
        }

        @Override
        public final void onPostExecute(Object obj) {
            // Any word other than the five listed, such as "complete", falls to the default "sent
            // to printer" message.
            String string = (String) obj;

            PrinterService service = this.serviceRef.get();
            if (service != null) {
                String translatable;
                Objects.requireNonNull(string);
                switch (string) {
                    case "bluetooth_disable":
                        translatable = service.getString(R.string.enable_bluetooth);
                        break;

                    case "bluetooth_printer_none":
                        translatable = service.getString(R.string.bluetooth_printer_none);
                        break;
                    case "wrong_licence":
                        translatable = service.getString(R.string.licencia_nebola_zakupena);
                        break;
                    case "not_complete":
                        translatable = service.getString(R.string.print_not_complete);
                        break;
                    case "wrong_connection":
                        translatable = service.getString(R.string.restart_tlac);
                        break;
                    default:
                        translatable = service.getString(R.string.odoslane_tlac);
                }
                Toast toast = Toast.makeText(serviceRef.get(), translatable, Toast.LENGTH_LONG);
                toast.show();
                // Before Android 11 the toast still has a view that can be restyled, so it is
                // given the button background and white text and shown again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    View view = toast.getView();
                    view.setBackgroundResource(R.drawable.buttonshape);
                    TextView text = view.findViewById(android.R.id.message);
                    text.setTextColor(Color.WHITE);
                    toast.show();
                }
            }
        }


    }

    @Override
    public final void onRequestCancelPrintJob(PrintJob printJob) {

        // Only the job is cancelled; a PrintTask already running for it is not stopped.
        printJob.cancel();
    }

    @Override
    public final void onPrintJobQueued(PrintJob printJob) {
        // Each setting has a fallback, so a fresh install prints 32 characters wide in Cp1250 with
        // an unlicensed flag.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String mac_tlac = sharedPref.getString("mac_tlac", "unknown").trim();
        String encoding = sharedPref.getString("encoding", "Cp1250").trim();
        String encoding_position = sharedPref.getString("encoding_position", "72").trim();
        // Keeps digits only, so a stored " cp72 " becomes "72".
        encoding_position = encoding_position.replaceAll("[^0-9]", "");
        String qrcode_type = sharedPref.getString("qr_code_type", "B").trim();
        String letter = sharedPref.getString("letter", "32").trim();
        String exvanid = sharedPref.getString("tellator_id", "unknown").trim();
        boolean pouzit_noz = sharedPref.getBoolean("pouzit_noz", false);
        boolean cash_drawer = sharedPref.getBoolean("cash_drawer", false);
        boolean platna_licencia = sharedPref.getBoolean("platna_licencia", false);


        Toast.makeText(this, "Odosielam do tlačiarne", Toast.LENGTH_SHORT).show();

        printJob.start();
        File cacheDir = getExternalCacheDir();
        // The file name comes from the job's document info; the check below rejects names such as
        // "../x" that resolve outside the cache directory.
        File target = new File(cacheDir, printJob.getDocument().getInfo().getName());
        try {
            if (!isWithinDirectory(cacheDir, target)) {
                printJob.fail("Neplatný názov dokumentu");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            printJob.fail(e.getMessage());
            return;
        }
        // A leftover file with the same name is removed before the new copy is written.
        if (target.exists()) {
            if (target.delete()) {
                Log.d("subor bol zmazany: ", target.getPath());
            }
        }
        FileOutputStream os = null;
        FileInputStream stream = null;
        try {
            os = new FileOutputStream(target);
            // The job's data is copied through a 1 KiB buffer into the cache file that PrintTask
            // will load.
            ParcelFileDescriptor data = printJob.getDocument().getData();
            Objects.requireNonNull(data);
            FileDescriptor fd = data.getFileDescriptor();

            stream = new FileInputStream(fd);
            int read;
            byte[] bytes = new byte[1024];
            while ((read = stream.read(bytes)) != -1) {
                os.write(bytes, 0, read);
            }

        } catch (Exception e) {
            e.printStackTrace();
            printJob.fail(e.getMessage());
            return;
        } finally {


            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }


        // The task runs in the background and later deletes the file itself.
        new PrintTask(mac_tlac, letter, encoding, encoding_position, qrcode_type, exvanid, this, pouzit_noz, cash_drawer, platna_licencia).execute(target);


        // The job is marked complete as soon as the task is started; the printing outcome reaches
        // the user only through the task's toast.
        printJob.complete();

    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. A separator is
     * added to the base so that a cache directory "/c/cache" does not match a file "/c/cache2/x".
     * A null directory falls back to the canonical form of an empty path.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }


}
