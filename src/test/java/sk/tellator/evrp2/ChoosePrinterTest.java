package sk.tellator.evrp2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J1: MainActivity's find button, DeviceListActivity and the chosen printer. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePrinterTest {

    /** Picks the row that starts with the given text, and hands the list's result back to MainActivity. */
    static void choose(MainActivity main, String rowStart) {
        main.findViewById(R.id.butFind).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView rows = list.findViewById(R.id.paired_devices);
        int row = 0;
        while (!rows.getAdapter().getItem(row).toString().startsWith(rowStart)) row++;
        shadowOf(rows).performItemClick(row);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void choosingAPairedPrinterStoresIt() {
        PairedPrinter.bluetooth("Printer A", "00:11:22:33:44:55", "Printer B", "66:77:88:99:AA:BB");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(main, "Printer B\n");
        assertEquals("66:77:88:99:AA:BB", PairedPrinter.prefs().getString("mac_tlac", null));
        assertEquals(main.getString(R.string.tlaciaren_bola_pridana), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.save).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.TellatorID).getVisibility());
    }

    @Test
    public void noPairedPrinterKeepsTheStoredOne() {
        PairedPrinter.bluetooth();
        PairedPrinter.prefs().edit().putString("mac_tlac", PairedPrinter.MAC).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose(main, main.getString(R.string.none_paired));
        assertEquals(PairedPrinter.MAC, PairedPrinter.prefs().getString("mac_tlac", null));
        assertEquals(main.getString(R.string.tlaciaren_nebola_pridana), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanOffAndRefusedPermission() {
        BluetoothAdapter adapter = PairedPrinter.bluetooth("Printer A", PairedPrinter.MAC);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity list = controller.get();
        list.findViewById(R.id.button_scan).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        assertEquals(3, settings.requestCode);
        PairedPrinter.bluetooth("Printer A", PairedPrinter.MAC, "Printer B", "66:77:88:99:AA:BB");
        shadowOf(list).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        // back from the settings, the list is read again
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.paired_devices)).getAdapter().getCount());

        shadowOf(adapter).setEnabled(false);
        controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        Intent enable = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(controller.get()).clearNextStartedActivities();
        // declined: no new prompt, the list stays and can be left
        shadowOf(controller.get()).receiveResult(enable, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(PairedPrinter.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        list.onRequestPermissionsResult(2, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.bluetooth_not_povolene), ShadowToast.getTextOfLatestToast());
    }
}
