/*
 * Main settings screen that keeps the chosen printer's MAC address (mac_tlac, "unknown" when
 * none), tellator_id and the platna_licencia flag in the MyPref preferences, which
 * MoreSettingsActivity also opens. Buttons start DeviceListActivity, MoreSettingsActivity and
 * DemoTestPrintActivity for results. License requests go to LicenseCheckTask with mode 1 from
 * saveLicence, mode 2 after the settings screen and mode 3 from autoLicence. onCreate and onStart
 * rebuild button visibility from preferences, and onStart also checks whether the system print
 * service for this package is on. savedPrinterMac is a snapshot that onStop compares with mac_tlac
 * to decide whether saveLicence sends a request.
 */
package sk.tellator.evrp2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.LicenseCheckTask;

import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * demoTestReqCode has no branch in onActivityResult, so the result of the demo screen is
     * ignored.
     */
    private static final int btReqCode = 1, sumUpReqCode = 2, demoTestReqCode = 3;


    /**
     * Static; set in onCreate and matched against the print-service settings in onStart.
     */
    public static String packageName;
    public Context appContext;

    /**
     * Value of mac_tlac taken in onCreate, onStart and demoTestPrint. onStop compares it with the
     * current preference to detect a changed printer.
     */
    public String savedPrinterMac;
    public String printerMac;

    public SharedPreferences prefs;

    public TextView errorSettingsView, tellatorIdLabel, autoIdLabel;
    public EditText tellatorIdInput;
    public EditText autoIdInput;
    public Button autoLicButton, findDeviceButton, saveButton, demoTestButton, moreSettingsButton, checkSettingsButton;


    public void autoLicence(View view) {
        // Both ids are filtered before the length checks: autoId keeps letters and digits, and
        // tellatorId keeps digits only. For example, "12 345 678" becomes "12345678", which has 8
        // digits and passes the range of 8 to 12.
        String autoId=autoIdInput.getText().toString().replaceAll("[^a-zA-Z0-9]", "");
        String tellatorId=tellatorIdInput.getText().toString().replaceAll("[^0-9]", "");

        if (tellatorId.length()>7 && tellatorId.length()<=12){
            if (autoId.length() > 7 && autoId.length() <= 12) {
                String url="https://licence-server.example/tp/app/overAutoLic.php?"+"idAutoPrint="+autoId+"&idTellator="+tellatorId;
                fetchUrl(url, 3);
            }else showToast(getString(R.string.dlzka_lic));
        }else showToast(getString(R.string.dlzka_dic));
    }

    @SuppressLint("HardwareIds")
    public final void saveLicence(boolean lic){
        String mIdTellator = tellatorIdInput.getText().toString().replaceAll("[^0-9]", "");
        //Kontroluje platonost licencie
        if(lic){
            if (mIdTellator.length()>8 && mIdTellator.length()<12) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("tellator_id", mIdTellator);
                edit.putBoolean("platna_licencia", false);

                String uuid = "";
                // uuid_dodatok is created only while the key is missing: a random lowercase UUID
                // followed by the letters and digits of "zariadenie", BRAND, "-" and MODEL. For
                // example, brand B and model M-2 give the suffix zariadenieBM2.
                if ((uuid = prefs.getString("uuid_dodatok", "unknown").trim()).equals("unknown")) {
                    uuid = "zariadenie" + Build.BRAND + "-" + Build.MODEL;
                    uuid = (UUID.randomUUID().toString().toLowerCase() + uuid.replaceAll("[^a-zA-Z0-9]", ""));
                    edit.putString("uuid_dodatok", uuid);
                }

                // With no printer stored, the text unknown goes into macPrint.
                printerMac= prefs.getString("mac_tlac","unknown").trim();


                String url="https://licence-server.example/tp/app/overLic.php?"+"macPrint="+printerMac+"&dodatok="+uuid+"&idTellator="+mIdTellator;
                fetchUrl(url,1);
                // The new tellator_id, the cleared flag and any new uuid_dodatok are applied only
                // after the request has been started.
                edit.apply();
            }else showToast(getString(R.string.dlzka_dic));
            showToast(getString(R.string.prebieha_ukladanie_nastavení));
        }
    }

    public final void fetchUrl(String url, int mode) {
        new LicenseCheckTask(MainActivity.this, mode).execute(new String[]{url});
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case btReqCode:{
                // A cancelled pick, including leaving DeviceListActivity without choosing, changes
                // nothing.
                if (resultCode != RESULT_OK) {break;
                }
                Bundle b= data.getExtras();
                if (b != null) {
                    String address= b.getString("device_address");
                    // A MAC address in the form AA:BB:CC:DD:EE:FF has 17 characters, so a length
                    // above 16 accepts it and rejects empty or shorter values.
                    if (address != null && address.length()>16) {
                        SharedPreferences.Editor editor= prefs.edit();
                            // ulozi do pamate info o novej tlaciarni
                            editor.putString("mac_tlac", address);
                            editor.apply();
                            this.showToast(getString(R.string.tlaciaren_bola_pridana));

                        saveButton.setVisibility(View.VISIBLE);
                        findDeviceButton.setText(R.string.change_device);

                        // Re-applies visibility with the stored flag; now that a printer is
                        // stored, the demo button shows even without a valid license.
                        boolean lic=prefs.getBoolean("platna_licencia", false);
                        applyLicenceState(lic);

                    } else {
                        // skryva tlacidlo save, ak nebola pridana ziadna tlaciaren
                        saveButton.setVisibility(View.GONE);
                        moreSettingsButton.setVisibility(View.GONE);
                        this.showToast(getString(R.string.tlaciaren_nebola_pridana));
                    }
                }
                // These become visible on any RESULT_OK return, whether or not an address was
                // accepted.
                tellatorIdLabel.setVisibility(View.VISIBLE);
                tellatorIdInput.setVisibility(View.VISIBLE);


                }
                break;


            case sumUpReqCode: {
                Bundle b;
                // MoreSettingsActivity returns RESULT_OK with print_sumup only through
                // closeSettings. Leaving that screen any other way gives RESULT_CANCELED and sends
                // no request.
                if (resultCode == RESULT_OK) {  // print sumup a vstup do SumUp
                    b = data.getExtras();
                    if(b != null && b.getBoolean("print_sumup")) {
                        // With no saved tellator_id, the concatenation puts the text "null" into the
                        // query.
                        String url = "https://licence-server.example/tp/app/overLicSumUp.php?"+"idTellator=" +
                                prefs.getString("tellator_id", null);
                    new LicenseCheckTask(MainActivity.this, 2).execute(new String[]{url});
                    }
                }
                break;
            }
        }
    }

    public void moreSettings(View view) {
        Intent intent = new Intent(getApplicationContext(), MoreSettingsActivity.class);
        startActivityForResult(intent, sumUpReqCode);
    }

    public void demoTestPrint(View view) {
        printerMac= prefs.getString("mac_tlac","unknown").trim();
        savedPrinterMac=printerMac;

        // The demo screen opens only when a printer is stored. The line above also refreshes the
        // snapshot that onStop compares against.
        if(!printerMac.equals("unknown")) {
            Intent intent = new Intent(getApplicationContext(), DemoTestPrintActivity.class);
            startActivityForResult(intent, demoTestReqCode);
        }else {
            showToast(getString(R.string.tlaciaren_nebola_pridana));
        }
    }

    @SuppressLint({"HardwareIds", "SourceLockedOrientationActivity"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = getApplicationContext();              //ulozi info o aplikacii
        packageName = appContext.getPackageName();
        prefs = appContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        printerMac= prefs.getString("mac_tlac","unknown").trim();
        savedPrinterMac=printerMac;


        this.tellatorIdInput= findViewById(R.id.TellatorID);
        this.autoIdInput= findViewById(R.id.TellatorAutoID);
        this.autoLicButton= findViewById(R.id.autoLic);
        this.errorSettingsView= findViewById(R.id.errorSettings);
        this.findDeviceButton= findViewById(R.id.butFind);
        this.moreSettingsButton= findViewById(R.id.moreSettings);
        this.demoTestButton=findViewById(R.id.demoTest);
        this.tellatorIdLabel= findViewById(R.id.TellatorIdLabel);
        this.autoIdLabel=  findViewById(R.id.TellatorAutoIdLabel);
        this.tellatorIdInput.setText(prefs.getString("tellator_id", null));
        this.checkSettingsButton= findViewById(R.id.checkSettings);
        this.saveButton= findViewById(R.id.save);

        applyLicenceState(prefs.getBoolean("platna_licencia", false));

        // Without Bluetooth hardware no printer can be chosen, so the screen closes right after
        // the toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            Toast.makeText(this, R.string.bluetooth_not_supported,
                    Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * If the license is valid, both demoTest and moreSettings are shown. If not, moreSettings is
     * hidden, and demoTest is shown only when mac_tlac holds an address. demoTest is never hidden
     * here and otherwise keeps its earlier state.
     */
    public final void applyLicenceState(boolean licenceValid) {
        if (licenceValid) {
            this.demoTestButton.setVisibility(View.VISIBLE);
            this.moreSettingsButton.setVisibility(View.VISIBLE);
        } else {
            this.moreSettingsButton.setVisibility(View.GONE);
        }

        if (!prefs.getString("mac_tlac", "unknown").trim().equals("unknown") && !licenceValid) {
            this.demoTestButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // change button size
        float density = this.getResources().getDisplayMetrics().density;
        // Converts 40 dp to pixels; for example, density 2.0 gives 80 px at top and bottom. The
        // padding is reset to 0 below once a printer is stored.
        int padding = Math.round(40 * density);
        this.findDeviceButton.setPadding(0, padding, 0, padding);

        //Vypise a nastavi ulozenu virtualnu tlac
        printerMac= prefs.getString("mac_tlac","unknown").trim();
        savedPrinterMac=printerMac;

        if (printerMac.equals("unknown")) {
            //Schova save button
            saveButton.setVisibility(View.GONE);
        } else {
            tellatorIdLabel.setVisibility(View.VISIBLE);
            tellatorIdInput.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);

            // Shows moreSettings whenever a printer is stored, regardless of platna_licencia,
            // overriding what applyLicenceState did in onCreate.
            moreSettingsButton.setVisibility(View.VISIBLE);
            findDeviceButton.setText(R.string.change_device);
            // change button size
            findDeviceButton.setPadding(0, 0, 0, 0);
        }


        boolean isEnabled;
        String EnabledPrintServices = Settings.Secure.getString(appContext.getContentResolver(),"enabled_print_services");
        String DisabledPrintServices = Settings.Secure.getString(appContext.getContentResolver(),"disabled_print_services");
        // Up to API 23 the package must appear in enabled_print_services. Later, the service
        // counts as on unless the package appears in disabled_print_services, and a missing
        // setting also counts as on. Matching is a case-insensitive substring test.
        if (Build.VERSION.SDK_INT <= 23) {
            if (EnabledPrintServices != null) {
                isEnabled = EnabledPrintServices.toLowerCase().contains(packageName.toLowerCase());
            }else
                isEnabled = false;
        }
        else {
            if (DisabledPrintServices != null) {
                isEnabled = !DisabledPrintServices.toLowerCase().contains(packageName.toLowerCase());
            }else
                isEnabled = true;
        }

        // While the service is off, the print settings screen opens again on every onStart.
        if (!isEnabled) {
            errorSettingsView.setText(getString(R.string.error_print_service));
            errorSettingsView.setVisibility(View.VISIBLE);
            checkSettingsButton.setVisibility(View.VISIBLE);
            showToast(getString(R.string.get_print_service_enable));
            Intent intent = new Intent(Settings.ACTION_PRINT_SETTINGS);
            startActivity(intent);
        }else {
            errorSettingsView.setText("");
            errorSettingsView.setVisibility(View.GONE);
            checkSettingsButton.setVisibility(View.GONE);
        }
    }


    public final void showToast(String text) {
        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
    }


    @Override
    public final void onStop() {
        super.onStop();
        boolean printerChanged=false;

        // Kontrola platnosti licencie po zatvoreni aplikacie
        if (!savedPrinterMac.equals("unknown")) {
            if (!savedPrinterMac.equals(prefs.getString("mac_tlac", "unknown").trim())) {
                printerChanged = true;
            }
        }
        saveLicence(printerChanged);
    }


    public void startDeviceList(View view) {
        Intent intent = new Intent(getApplicationContext(), DeviceListActivity.class);
        startActivityForResult(intent, btReqCode);
    }

    public void saveSettings(View view) {
        // Save button: always calls saveLicence(true), whether or not the printer changed.
        saveLicence(true);
    }
}
