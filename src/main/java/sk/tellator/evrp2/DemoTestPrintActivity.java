/*
 * Settings screen for the Bluetooth receipt printer that can also print a fixed demo receipt.
 * onCreate loads the "MyPref" preferences into three spinners, two check boxes and a text field.
 * print saves the spinner and field values back, builds the demo text for the chosen line width
 * and starts a DemoPrintTask, which connects to the saved MAC address in the background, encodes
 * and writes the receipt and reports a status that onPostExecute turns into a toast. closeSettings
 * returns RESULT_OK to the caller and finishes.
 */
package sk.tellator.evrp2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.BluetoothService;
import app.ui.PrefCheckListener;
import app.ui.PrinterThread;
import app.ui.ReceiptEncoder;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class DemoTestPrintActivity extends Activity {

    public String macAddress;
    public String encoding;
    public String encodingPosition;
    public String qrCodeType;
    /**
     * Line width in characters, as a string read from the "letter" preference; "unknown" when it
     * is unset.
     */
    public String letter;
    /**
     * A fixed value, passed to the encoder in the same position where BluetoothActivityPdf passes
     * tellatorId.
     */
    public String vatId;

    public SharedPreferences preferences;
    /**
     * A new editor is taken at the start of each print call and applied once all four keys have
     * been put.
     */
    public SharedPreferences.Editor preferencesEditor;

    public Spinner encodingSpinner;
    public Spinner qrCodeSpinner;
    public Spinner letterSpinner;
    public EditText encodingPositionField;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_demo_test);

        // Same preferences file and keys as BluetoothActivityPdf, so values saved here are what
        // the PDF printing path reads.
        preferences = this.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        final Button buttonSave = findViewById(R.id.save);
        final Button buttonBack = findViewById(R.id.back);
        encodingPositionField = findViewById(R.id.encodingPosition);

        this.macAddress = preferences.getString("mac_tlac", "unknown").trim();
        // Unlike BluetoothActivityPdf, missing values default to "unknown", which here only means
        // the spinner keeps its first entry.
        this.encoding = preferences.getString("encoding", "unknown").trim();
        this.encodingPosition = preferences.getString("encoding_position", "72").trim();
        this.qrCodeType = (preferences.getString("qr_code_type", "unknown")).trim();
        this.letter = (preferences.getString("letter", "unknown")).trim();
        // Hard-coded, so the demo does not use the "tellator_id" preference.
        this.vatId = "2012345678";


        encodingSpinner = findViewById(R.id.encodingSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.encoding_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        encodingSpinner.setAdapter(adapter);


        // A stored value is preselected by getPosition, which looks it up by equality among the
        // array entries, so it has to match an entry exactly.
        if (!encoding.equals("unknown")) {
            int posEncoding = adapter.getPosition(encoding);
            encodingSpinner.setSelection(posEncoding);
        }


        qrCodeSpinner = findViewById(R.id.qrCodeSpinner);
        ArrayAdapter<CharSequence> adapterQr = ArrayAdapter.createFromResource(this,R.array.qr_code_array,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapterQr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        qrCodeSpinner.setAdapter(adapterQr);

        // Same preselection rule for the QR code type.
        if (!qrCodeType.equals("unknown")) {
            int posQrCode = adapterQr.getPosition(qrCodeType);
            qrCodeSpinner.setSelection(posQrCode);
        }


        letterSpinner = findViewById(R.id.letterSpinner);
        ArrayAdapter<CharSequence> adapterLetter = ArrayAdapter.createFromResource(this,R.array.letter_array,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapterLetter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        letterSpinner.setAdapter(adapterLetter);

        // Same preselection rule for the line width.
        if (!letter.equals("unknown")) {
            int posLetter = adapterLetter.getPosition(letter);
            letterSpinner.setSelection(posLetter);
        }


        final CompoundButton useCutter = findViewById(R.id.usingCut);
        useCutter.setChecked(preferences.getBoolean("pouzit_noz", false));
        // Each check box starts from its stored value; changes go to PrefCheckListener with index
        // 0 for the cutter and index 1 for the cash drawer below.
        useCutter.setOnCheckedChangeListener(new PrefCheckListener(this,0));

        final CompoundButton openCash = findViewById(R.id.cashDrawer);
        openCash.setChecked(preferences.getBoolean("cash_drawer", false));
        openCash.setOnCheckedChangeListener(new PrefCheckListener(this,1));


        // The field shows the raw stored string, while print stores only its digits.
        encodingPositionField.setText(preferences.getString("encoding_position","72"));

    }


    /**
     * This activity owns no printer thread, so nothing needs stopping here; each DemoPrintTask
     * quits its own.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void closeSettings(View v) {

        // Closing saves nothing: only print writes the spinner and field values back.
        this.setResult(RESULT_OK, new Intent());
        this.finish();
    }




    /**
     * Settings are saved before printing, so the demo uses what is on screen and the same values
     * stay in force for later PDF prints.
     */
    public void print(View v) {

        preferencesEditor = preferences.edit();
        try {
            // Non-digits are removed, so "7x2" gives "72".
            this.encodingPosition = encodingPositionField.getText().toString().
                    replaceAll("[^0-9]", "");
            preferencesEditor.putString("encoding_position", encodingPosition);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        preferencesEditor.putString("encoding_position", encodingPosition);

        // getSelectedItem returns the adapter's CharSequence entry, turned into a String here.
        this.encoding = encodingSpinner.getSelectedItem().toString();
        preferencesEditor.putString("encoding", encoding);

        this.qrCodeType = qrCodeSpinner.getSelectedItem().toString();
        preferencesEditor.putString("qr_code_type", qrCodeType);

        this.letter = letterSpinner.getSelectedItem().toString();
        preferencesEditor.putString("letter", letter);

        // apply commits the four keys together in memory and writes them to disk in the
        // background.
        preferencesEditor.apply();

        // parseInt needs every letter_array entry to be a plain integer.
        int letterInt = Integer.parseInt(letter);
        String billMode = " -";
        // Four cases: above 42, 33 to 42, below 32, and exactly 32, which falls through to the
        // last string; for example 40 takes the second one.
        String horizontalSplitter = letterInt > 42 ? "------------------------------------------------" : letterInt > 32 ? "------------------------------------------" : letterInt < 32 ? "-------------------------------" : "--------------------------------";
        // Fixed sample identifiers inserted into the demo text below.
        String devID="v-123456789123456789354E6CE67C849B";
        String dkp_code="99920222912345678";
        // Only the three horizontalSplitter lines follow the chosen width; the rest is fixed text,
        // and the whole string becomes the task's single parameter.
        String data = "                       OVERTE DOKLAD POMOCOU QR KÓDU                       \n" +
                "                       POKLADNIČNÝ  DOKLAD  Č.  0011                              \n" +
                "        " + horizontalSplitter + "\n" +
                "                  TESTOVACIA  s.r.o.                                              \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +
                "                  Prvá 5,  08001  Prešov                                          \n" +
                "                  Predajné  miesto:                                               \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +
                "                  Prvá 5,  08001  Prešov                                          \n" +
                "                  IČ  DPH:  SK2012345678                                          \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +
                "                  DKP:  " + dkp_code + "                                         \n" +
                "                  11.01.2018  14:18                                               \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +
                "                  ID dokladu:                                                      \n" +
                "                  " + devID + "                              \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +

                "        " + horizontalSplitter + "\n" +
                "                  TP  57/45/17P                                                   \n" +
                "                  1x                  0,7000  €        20%         0,70  €        \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +
                "                  SPOLU:                                         0,70  €          \n" +
                "        " + horizontalSplitter + "\n" +
                "                                    DPH REKAPITULÁCIA                             \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +
                "                  SADZBA             BEZ DPH           DPH       CELKOM           \n" +
                "                  20%                   0,58  €      0,12  €       0,70  €        \n" +
                "                  Demo mód"+billMode+" Neplatný doklad                                      \n" +
                "                  SPOLU                 0,58  €      0,12  €       0,70  €        \n" +
                "        " + horizontalSplitter + "\n" +

                "        ObsahujeLogoMF\n";

        // The cutter and drawer flags come from the stored preferences rather than from the
        // on-screen check boxes.
        boolean useCutter = preferences.getBoolean("pouzit_noz", false);
        boolean cashDrawer = preferences.getBoolean("cash_drawer", false);

        // The task gets its own copies of every setting, so later edits on screen do not affect a
        // print that has already started.
        new DemoPrintTask(macAddress, letter, encoding, encodingPosition, qrCodeType,vatId, this,useCutter,cashDrawer).execute(data);

    }


    /**
     * Same connect, encode, wait and write sequence as BluetoothPrintTask, except that the image
     * flag passed to the encoder is always true.
     */
    public final class DemoPrintTask extends AsyncTask<String, Void, String> {
        /**
         * Connection to the printer
         */
        public BluetoothService mService = null;
        /**
         * String buffer for outgoing messages
         */
        public StringBuffer mOutStringBuffer;

        public final String macAddress;
        public final String lineWidth;

        public final String encoding;
        public final String encodingPosition;
        public final String qrCodeType;

        public final String vatId;

        /**
         * Weak so a pending task does not keep the settings screen alive; onPostExecute checks it
         * first.
         */
        public final WeakReference<DemoTestPrintActivity> activityRef;

        public final boolean useCutter;
        public final boolean cashDrawer;

        public DemoPrintTask(String macAddress, String lineWidth, String encoding, String encodingPosition,
                      String qrCodeType, String vatId, Activity activity, boolean useCutter, boolean cashDrawer) {

            this.macAddress = macAddress;
            this.lineWidth = lineWidth;
            this.encoding = encoding;
            this.encodingPosition = encodingPosition;
            this.qrCodeType = qrCodeType;
            this.vatId = vatId;

            // The cast means the activity passed in must be a DemoTestPrintActivity, or a
            // ClassCastException is thrown.
            this.activityRef = new WeakReference<>((DemoTestPrintActivity) activity);
            this.useCutter = useCutter;
            this.cashDrawer = cashDrawer;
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
            // The task starts its own PrinterThread for the service's handler; each return path
            // below quits it.
            PrinterThread printerWorker = new PrinterThread();
            printerWorker.start();

            // A null adapter counts as disabled here and reports bluetooth_disable.
            boolean adapterEnabled = btAdapt != null && btAdapt.isEnabled();

            if (adapterEnabled) {

                if (mService != null) {
                    Log.d("PrintTextObject", "stoppred()");
                    mService.stop();
                    SystemClock.sleep(2000);
                }

                if (mService == null) {
                    // Initialize the BluetoothService to perform bluetooth connections
                    Log.d("PrintTextObject", "setupChat()");
                    // The service is bound to this activity and to the handler of the task's
                    // printer thread.
                    mService = new BluetoothService(DemoTestPrintActivity.this, printerWorker.mHandler);

                    // Initialize the buffer for outgoing messages
                    mOutStringBuffer = new StringBuffer();
                }
                // Only if the state is STATE_NONE, do we know that we haven't started already


                if (mService != null) {
                    // The idle service is started before connect is called for the device with the
                    // saved MAC address.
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
                    // The demo text is encoded before the connection is confirmed; vatId fills the
                    // slot the PDF task uses for tellatorId, and the final true the slot it fills
                    // with hasImage.
                    encodedTextTab = ReceiptEncoder.buildReceipt(arg0[0],Integer.parseInt(lineWidth), encoding, encodingPosition, qrCodeType, vatId,
                            useCutter, this.cashDrawer,true);
                } catch (IOException e) {
                    e.printStackTrace();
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



                // On timeout the service and the thread are stopped and wrong_connection is
                // reported, which maps to the restart message.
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


                // The result depends only on the encoder's flag, not on whether the buffer was
                // actually written.
                status = isComplete ? "complete" : "not_complete";
            } else {
                printerWorker.quit();
                status = "bluetooth_disable";
            }

            return status;
        }

        @Override
        public void onPostExecute(String result) {

            // The status keys map to the same messages as in BluetoothPrintTask, and unknown keys
            // fall back to the sent message.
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
                // On Q and below the toast gets the button background and white text and is shown
                // a second time; later releases keep the default look.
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
