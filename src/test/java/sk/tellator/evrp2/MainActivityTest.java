package sk.tellator.evrp2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.ui.LicenseCheckTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2 to J5: the licence checks, the print-service state and the printer options of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    SharedPreferences prefs = PairedPrinter.prefs();
    MainActivity main;

    @Before
    public void printerStored() {
        PairedPrinter.bluetooth("Printer", PairedPrinter.MAC);
        prefs.edit().putString("mac_tlac", PairedPrinter.MAC).commit();
    }

    MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    boolean toasted(int id) {
        return ShadowToast.showedToast(main.getString(id));
    }

    /** Clicks the positive button of the latest dialog; returns the page it opened. */
    Uri buyFromDialog(String page) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, browser);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity().getData();
    }

    @Test
    public void savedIdIsCheckedWithTheLicenceServer() {
        start();
        type(R.id.TellatorID, "12345678");
        click(R.id.save);
        assertTrue(toasted(R.string.dlzka_dic));
        assertNull(prefs.getString("tellator_id", null));

        type(R.id.TellatorID, "2012345678");
        click(R.id.save);
        assertEquals("2012345678", prefs.getString("tellator_id", null));
        String uuid = prefs.getString("uuid_dodatok", "");
        assertTrue(uuid.matches("[0-9a-f-]{36}zariadenie.*"));
        assertEquals(main.getString(R.string.licenica_nepripojene), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("platna_licencia", false));
        assertTrue(shown(R.id.TellatorAutoID) && shown(R.id.autoLic));
        click(R.id.save);
        assertEquals(uuid, prefs.getString("uuid_dodatok", ""));
    }

    @Test
    public void answersOfTheLicenceServer() {
        start();
        new LicenseCheckTask(main, 1).onPostExecute(1);
        assertTrue(prefs.getBoolean("platna_licencia", false));
        assertTrue(shown(R.id.demoTest) && shown(R.id.moreSettings));
        assertFalse(shown(R.id.autoLic) || shown(R.id.TellatorAutoID));

        new LicenseCheckTask(main, 1).onPostExecute(3);
        assertEquals(main.getString(R.string.licenica_nespravna), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("platna_licencia", true));
        assertTrue(shown(R.id.autoLic));

        new LicenseCheckTask(main, 1).onPostExecute(2);
        assertEquals("http://shop.example/product/print-service-license/",
                buyFromDialog("http://shop.example/product/print-service-license/").toString());

        new LicenseCheckTask(main, 2).onPostExecute(2);
        assertTrue(prefs.getBoolean("platna_licencia_sumup", false));
        new LicenseCheckTask(main, 2).onPostExecute(1);
        assertFalse(prefs.getBoolean("platna_licencia_sumup", true));
        assertEquals("http://vendor.example/", buyFromDialog("http://vendor.example/").toString());
    }

    @Test
    public void autoLicenceChecksBothIds() {
        start();
        type(R.id.TellatorID, "2012345678");
        type(R.id.TellatorAutoID, "AB-123");
        click(R.id.autoLic);
        assertEquals(main.getString(R.string.dlzka_lic), ShadowToast.getTextOfLatestToast());
        type(R.id.TellatorID, "123");
        type(R.id.TellatorAutoID, "AB-123-456");
        click(R.id.autoLic);
        assertEquals(main.getString(R.string.dlzka_dic), ShadowToast.getTextOfLatestToast());

        type(R.id.TellatorID, "2012345678");
        click(R.id.autoLic);
        assertEquals(main.getString(R.string.licenica_nepripojene), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("tellator_id", null));
        // 406: the normal licence check of the Tellator ID runs
        new LicenseCheckTask(main, 3).onPostExecute(2);
        shadowOf(getMainLooper()).idle();
        assertEquals("2012345678", prefs.getString("tellator_id", null));
    }

    @Test
    public void disabledPrintServiceIsReported() {
        Settings.Secure.putString(PairedPrinter.app().getContentResolver(), "disabled_print_services",
                "sk.tellator.evrp2/sk.tellator.evrp2.PrinterService");
        start();
        assertTrue(shown(R.id.errorSettings) && shown(R.id.checkSettings));
        assertTrue(toasted(R.string.get_print_service_enable));
        assertEquals("android.settings.ACTION_PRINT_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

        Settings.Secure.putString(PairedPrinter.app().getContentResolver(), "disabled_print_services", "");
        start();
        assertFalse(shown(R.id.errorSettings) || shown(R.id.checkSettings));
    }

    @Test
    public void moreSettingsAreSavedAndSumUpIsChecked() {
        prefs.edit().putBoolean("platna_licencia", true).putString("tellator_id", "2012345678").commit();
        start();
        click(R.id.moreSettings);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<MoreSettingsActivity> controller =
                Robolectric.buildActivity(MoreSettingsActivity.class, request.intent).setup();
        MoreSettingsActivity more = controller.get();
        more.encodingSpinner.setSelection(2);
        more.qrCodeSpinner.setSelection(2);
        more.letterSpinner.setSelection(1);
        ((EditText) more.findViewById(R.id.encodingPosition)).setText("17");
        for (int id : new int[]{R.id.usingCut, R.id.cashDrawer, R.id.usingSumUp}) {
            ((CompoundButton) more.findViewById(id)).setChecked(true);
        }
        more.findViewById(R.id.back).performClick();
        controller.pause().stop().destroy();
        assertEquals("UTF-8|C|42|17|true|true|true", prefs.getString("encoding", "") + "|"
                + prefs.getString("qr_code_type", "") + "|" + prefs.getString("letter", "") + "|"
                + prefs.getString("encoding_position", "") + "|" + prefs.getBoolean("pouzit_noz", false) + "|"
                + prefs.getBoolean("cash_drawer", false) + "|" + prefs.getBoolean("pouzit_sumup", false));
        assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());
        assertTrue(shadowOf(more).getResultIntent().getBooleanExtra("print_sumup", false));

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(more).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.licenica_nepripojene), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("platna_licencia_sumup", true));
    }
}
