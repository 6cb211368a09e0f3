/*
 * Passes a card-payment request from a calling app to the SumUp app through deep links, and prints
 * a card receipt over Bluetooth once a payment succeeds. onCreate must run first, because it loads
 * the printer settings, the licence flags and the launching intent that onStart reads. A purchase
 * URI reaching onStart has its cent amount converted and stored in MyPref, and the payment is
 * handed to SumUp. The answer comes back as a separate launch with the sk.evrp.tellator.sumup
 * scheme; that launch reads and clears the stored amount, maps the status and replies to the
 * caller's response URI. On approval an inner AsyncTask encodes the receipt, streams it to the
 * printer in paced chunks and reports the outcome as a toast.
 */
package sk.tellator.evrp2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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

import androidx.appcompat.app.AlertDialog;

import app.ui.ReceiptEncoder;
import app.ui.SumUpCloseListener;
import app.ui.SumUpDismissListener;
import util.SumUpInstallListener;
import app.ui.SumUpLicenseListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SumUp extends Activity {
    /**
     * Set in onCreate from getIntent(); onStart chooses its path from this intent's action, scheme
     * and authority.
     */
    public Intent intent;
    /**
     * Filled only from the purchase URI in onStart; onActivityResult appends an approval query to
     * whatever this instance holds here.
     */
    public String backUrl;
    public String transactionCode;
    public double amount;
    public String printerMac;
    /**
     * All are read from MyPref as strings and trimmed; charsPerLine must parse as an int, or the
     * print task's parseInt throws.
     */
    public String encoding, encodingPosition, qrCodeType, charsPerLine, tellatorId;
    public boolean useCutter, cashDrawer, sumupLicensed, sumupEnabled;

    @Override
    public final void onStart() {
        super.onStart();
        // A local copy lets a missing licence switch off this launch without touching the stored
        // setting; with either flag false nothing below runs and the activity just shows its
        // layout.
        boolean enabled = sumupEnabled;
        if (!sumupLicensed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.licenica_sumup_nie_je_platna_alebo))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.zakupit_licenciu), new SumUpLicenseListener(this))
                    .setNegativeButton(getString(R.string.close), new SumUpDismissListener(this));
            // The dialog can't be cancelled, so the user must choose between buying and closing;
            // both listeners receive this activity.
            builder.create().show();
            enabled = false;
        }
        if (enabled) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if ("com.aevi.payment".equals(intent.getScheme())) {
                    Uri uri = Objects.requireNonNull(intent.getData());
                    if ("purchase".equals(uri.getAuthority())) {
                        // The caller sends minor units: amount=1250 becomes 12.5, which later goes
                        // out as total=12.5.
                        amount = Double.parseDouble(intent.getData().getQueryParameter("amount")) / 100;

                        Integer.parseInt(intent.getData().getQueryParameter("currencyCode"));
                        backUrl = intent.getData().getQueryParameter("backUrl");
                        Log.e("moje urlDoVRP", backUrl);
                        Uri.Builder b = new Uri.Builder();
                        String affiliateKey = getString(R.string.aff1) + "-" + getString(R.string.aff2) + "-" + getString(R.string.aff3) + "-" + getString(R.string.aff4) + "-" + getString(R.string.aff5);
                        // Each call gets a fresh random UUID as foreign transaction id, a fixed
                        // EUR currency and a skipped success screen; the callback uses the scheme
                        // and the result authority that the else-if branch below accepts.
                        b.scheme("sumupmerchant").authority("pay")
                                .appendPath("1.0")
                                .appendQueryParameter("affiliate-key", affiliateKey)
                                .appendQueryParameter("app-id", "com.tom_roush.pdfbox")
                                .appendQueryParameter("total", String.valueOf(amount))
                                .appendQueryParameter("title", "Platba - VRP Terminál")
                                .appendQueryParameter("foreign-tx-id", UUID.randomUUID().toString())
                                .appendQueryParameter("currency", "EUR")
                                .appendQueryParameter("skip-screen-success", String.valueOf(true))
                                .appendQueryParameter("callback", "sk.evrp.tellator.sumup://result");

                        String urlDoSumUp = b.build().toString();

                        try {
                            Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                            Log.e("moje", urlDoSumUp);
                            resultIntent.setData(Uri.parse(urlDoSumUp));
                            startActivity(resultIntent);
                            // SumUp's answer comes to a new instance: the amount waits for it in
                            // MyPref, and this one closes, so that it can't start the payment again.
                            getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                                    .putString("sumup_amount", String.valueOf(amount)).apply();
                            finish();
                        } catch (Exception e) {
                            // startActivity throws when no app handles the scheme, so the amount
                            // is never stored and the activity stays open behind a dialog that
                            // offers install or back.
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setMessage("Aplikácia SumUp nebola najdená")
                                    .setCancelable(false)
                                    .setPositiveButton("Nainštalovať SumUp", new SumUpInstallListener(this))
                                    .setNegativeButton("Naspäť", new SumUpCloseListener(this));
                            builder.create().show();
                            e.printStackTrace();
                        }
                    }
                } else if ("sk.evrp.tellator.sumup".equals(intent.getScheme())) {
                    // This is the reply to the caller; state and transactionId are appended once
                    // the switch has mapped the status.
                    Uri.Builder b = new Uri.Builder();
                    b.scheme("sk.financnasprava.vrp.app").authority("response");
                    Uri uri = Objects.requireNonNull(intent.getData());
                    if ("result".equals(uri.getAuthority())) {
                        String resultCode = uri.getQueryParameter("smp-status");
                        String transactionId = uri.getQueryParameter("smp-tx-code");
                        // Only a payment that this app started, and whose amount waits in MyPref,
                        // can be approved, and only once.
                        SharedPreferences payments = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                        String paymentAmount = payments.getString("sumup_amount", null);
                        // The amount is removed before the status is inspected, so the first
                        // callback consumes it whatever it reports; a repeated success callback
                        // finds null and is answered with ERROR.
                        payments.edit().remove("sumup_amount").apply();
                        // requireNonNull throws when smp-status is absent, which ends onStart
                        // before any reply is sent.
                        switch (Objects.requireNonNull(resultCode)) {
                            case "success":
                                if (paymentAmount == null) {
                                    resultCode = "ERROR";
                                    break;
                                }
                                // The printed amount is the one stored when the request was made,
                                // for example "12.5", and never a value taken from the callback
                                // URI.
                                amount = Double.parseDouble(paymentAmount);
                                String transactionCode = uri.getQueryParameter("smp-tx-code");
                                String msg = "Platba KARTOU\n **** **** **** \n\n" + "Suma celkom: " + amount + " €\n"
                                        + "Kód transakcie " + transactionCode + '\n' + "DIČ: " + tellatorId + '\n';

                                // Printing runs in the background while this activity goes on to
                                // reply and finish, so APPROVED is sent without waiting for the
                                // print result.
                                PrintTask printTask = new PrintTask(printerMac,charsPerLine,encoding,encodingPosition,qrCodeType,tellatorId,this,useCutter,cashDrawer);
                                printTask.execute(new String[]{msg});
                                resultCode = "APPROVED";
                                break;
                            // Only a failed transaction becomes DECLINED; a cancel, a client error
                            // and any unknown status all become ERROR.
                            case "transaction-failed":
                                resultCode = "DECLINED";
                                break;
                            case "transaction-canceled":
                                resultCode = "ERROR";
                                break;
                            case "client-error":
                                resultCode = "ERROR";
                                break;
                            default:
                                resultCode = "ERROR";
                                break;
                        }



                        b.appendQueryParameter("state", resultCode);
                        b.appendQueryParameter("transactionId", transactionId);
                        String urlDoVrp = b.build().toString();

                        try {
                            Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                            Log.e("moje", urlDoVrp);
                            resultIntent.setData(Uri.parse(urlDoVrp));
                            startActivity(resultIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The activity finishes even when the reply could not be launched, so this
                        // instance never handles a second callback.
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sumup);
        // Defaults apply to keys that were never saved: the MAC "unknown" fails the address check
        // and yields wrong_licence, and the rest are Cp1250, 32 characters per line, and SumUp use
        // and licence both off.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        printerMac = sharedPreferences.getString("mac_tlac", "unknown").trim();
        encoding = sharedPreferences.getString("encoding", "Cp1250").trim();
        encodingPosition = sharedPreferences.getString("encoding_position", "72").trim();
        qrCodeType = sharedPreferences.getString("qr_code_type", "B").trim();
        charsPerLine = sharedPreferences.getString("letter", "32").trim();
        tellatorId = sharedPreferences.getString("tellator_id", "unknown").trim();
        useCutter = sharedPreferences.getBoolean("pouzit_noz", false);
        cashDrawer = sharedPreferences.getBoolean("cash_drawer", false);
        sumupEnabled = sharedPreferences.getBoolean("pouzit_sumup", false);
        sumupLicensed = sharedPreferences.getBoolean("platna_licencia_sumup", false);

        // Kept for onStart, which the lifecycle calls after this method.
        intent = getIntent();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 111 with result data is handled; requireNonNull throws if that data
        // carries no extras.
        if (requestCode == 111 && data != null) {
            Bundle dataBundle = data.getExtras();
            transactionCode = Objects.requireNonNull(dataBundle).getString("transactionCode");
            Log.e("moje", "post print " + resultCode);
            try {
                Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                resultIntent.setData(Uri.parse(backUrl + "?state=APPROVED&transactionId=" + transactionCode));
                startActivity(resultIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            Log.e("moje", "sumup ERROR requestCode iny ako 111 je" + requestCode);
        }
        Log.i("moje", "sumup resultCode " + resultCode);
    }

    /**
     * Takes the receipt text as its single String parameter and returns a status string, which
     * onPostExecute turns into a toast; the printer settings are copied in at construction.
     */
    public final class PrintTask extends AsyncTask{
        public final String printerMac;
        public final String charsPerLine;
        public final String encoding;
        public final String encodingPosition;
        public final String qrCodeType;
        public final String tellatorId;
        public final WeakReference<SumUp> activityRef;
        public final boolean useCutter;
        public final boolean cashDrawer;

        public PrintTask(String printerMac,
                  String charsPerLine,
                  String encoding,
                  String encodingPosition,
                  String qrCodeType,
                  String tellatorId,
                  Activity activity,
                  boolean useCutter,
                  boolean cashDrawer
        ) {
            this.printerMac = printerMac;
            this.charsPerLine = charsPerLine;
            this.encoding = encoding;
            this.encodingPosition = encodingPosition;
            this.qrCodeType = qrCodeType;
            this.tellatorId = tellatorId;
            // The cast needs a SumUp; through the weak reference onPostExecute can tell when the
            // activity is gone and then skips the toast.
            this.activityRef = new WeakReference<>((SumUp) activity);
            this.useCutter = useCutter;
            this.cashDrawer = cashDrawer;
        }

        @Override
        public final Object doInBackground(Object[] objects) {
            String msg = ((String[]) objects)[0];
            List outputs = null;
            try{
                outputs = ReceiptEncoder.buildReceipt(msg,Integer.parseInt(charsPerLine),
                        encoding, encodingPosition, qrCodeType, tellatorId, useCutter,  cashDrawer, false);
            }catch (IOException e){
                e.printStackTrace();
            }
            Objects.requireNonNull(outputs);
            // buildReceipt returns the printer bytes at index 0 and a licence flag at index 1.
            byte[] outputBytes = (byte[]) outputs.get(0);
            boolean licensed = (boolean) outputs.get(1);

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // A fixed 700 ms pause comes before any check or connection; on this worker thread it
            // delays only the print.
            SystemClock.sleep(700);
            String status = "complete";
            // The checks run in order: a missing or disabled adapter gives bluetooth_disable, then
            // a malformed MAC or an unlicensed receipt gives wrong_licence, and only after both is
            // a connection tried.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            {
                Log.e("PrintTextObject", "Bluetooth is disable!");
                status = "bluetooth_disable";

            }
            else if (!BluetoothAdapter.checkBluetoothAddress(printerMac) | !licensed){
                Log.e("PrintTextObject", "wrong licence!");
                status = "wrong_licence";
            }
            else
            {
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(printerMac);
                // Serial Port Profile UUID
                UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                Log.e("PrintTextObject", SPP_UUID.toString());
                BluetoothSocket mBluetoothSocket = null;
                OutputStream mOutputStream = null;
                InputStream mInputStream = null;
                try {
                    // From Android 12 (API 31) a connection needs BLUETOOTH_CONNECT granted at
                    // runtime; older versions go straight to the socket.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (SumUp.this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            mBluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                            Objects.requireNonNull(mBluetoothSocket);
                            mBluetoothSocket.connect();
                        } else {
                            // without the permission no socket can be had
                            return "wrong_connection";
                        }
                    } else {
                        mBluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        Objects.requireNonNull(mBluetoothSocket);
                        mBluetoothSocket.connect();
                    }

                    Objects.requireNonNull(mBluetoothSocket);

                    // The receipt goes out as the first two bytes from initPrinter, then the
                    // encoded bytes in 512-byte chunks with 140 ms after each: a 1300-byte receipt
                    // is sent as 512, 512 and 276 bytes, with 420 ms of pauses.
                    if (mBluetoothSocket.isConnected()) {
                        mOutputStream = mBluetoothSocket.getOutputStream();
                        mInputStream = new ByteArrayInputStream(outputBytes);
                        mOutputStream.write(ReceiptEncoder.initPrinter(), 0, 2);
                        final int data_size = 512;
                        byte[] buffer = new byte[data_size];
                        int len;
                        while ((len = mInputStream.read(buffer)) > 0) {
                            mOutputStream.write(buffer, 0, len);
                            SystemClock.sleep(140);
                        }
                        mInputStream.close();
                        mOutputStream.close();
                    }
                    // The socket is closed whether or not it connected, and the status stays
                    // complete in both cases.
                    mBluetoothSocket.close();
                    Log.e("PrintTextObject", "Connected");

                } catch (IOException e) {
                    Log.e("PrintTextObject", Objects.requireNonNull(e.getMessage()));
                    closeQuietly(mBluetoothSocket);
                    try {
                        Log.e("PrintTextObject", "trying fallback...");
                        Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                        mBluetoothSocket = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
                        Objects.requireNonNull(mBluetoothSocket).connect();

                        // The send sequence matches the first attempt, but the chunks are paced by
                        // 128 ms instead of 140 ms.
                        if (mBluetoothSocket.isConnected()) {
                            mOutputStream = mBluetoothSocket.getOutputStream();
                            mInputStream = new ByteArrayInputStream(outputBytes);
                            mOutputStream.write(ReceiptEncoder.initPrinter(), 0, 2);
                            final int data_size = 512;
                            byte[] buffer = new byte[data_size];
                            int len;
                            while ((len = mInputStream.read(buffer)) > 0) {
                                mOutputStream.write(buffer, 0, len);
                                SystemClock.sleep(128);
                            }
                            mInputStream.close();
                            mOutputStream.close();
                        }
                        mBluetoothSocket.close();
                        Log.e("PrintTextObject", "Connected");
                    } catch (Exception e1) {
                        // Everything is caught here, reflection failures included, so any failed
                        // retry ends as wrong_connection after the socket is released.
                        closeQuietly(mBluetoothSocket);
                        Log.e("PrintTextObject", "Couldn't establish Bluetooth connection!");
                        status = "wrong_connection";
                    }
                }
            }
            return status;
        }

        /**
         * Close errors are swallowed so that cleanup never replaces the failure already being
         * handled; a null socket, left when creation failed, is skipped.
         */
        private void closeQuietly(BluetoothSocket socket) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }

        @Override
        public final void onPostExecute(final Object result){
            // The success path finishes the activity right after it starts this task, so the toast
            // is shown only while the activity is still referenced.
            if(activityRef.get() != null) {
                int text;

                switch (Objects.requireNonNull((String) result)) {
                    case "bluetooth_disable":{
                        text = R.string.enable_bluetooth;
                        break;
                    }
                    case "wrong_licence":{
                        text = R.string.licencia_nebola_zakupena;
                        break;
                    }
                    case "wrong_connection":{
                        text = R.string.restart_tlac;
                        break;
                    }
                    // Any other status, normally complete, falls through to the sent-to-printer
                    // message.
                    default:
                        text =  R.string.odoslane_tlac;
                }

                Toast toast = Toast.makeText(activityRef.get(), text, Toast.LENGTH_LONG);
                // Only below API 30 does a text toast have a view to restyle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    View toastView = toast.getView();
                    toastView.setBackgroundResource(R.drawable.buttonshape);
                    TextView toastMessage = toastView.findViewById(android.R.id.message);
                    toastMessage.setTextColor(Color.WHITE);
                }
                toast.show();
            }
        }
    }
}
