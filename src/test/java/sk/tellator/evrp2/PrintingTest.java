package sk.tellator.evrp2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

/** J6 (demo print) and J7 (a PDF opened with the app). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.RecordingSocket.class)
public class PrintingTest {

    static DemoTestPrintActivity demoScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.demoTest).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DemoTestPrintActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DemoTestPrintActivity.class, started).setup().get();
    }

    static String toast(int id) {
        return PairedPrinter.app().getString(id);
    }

    /** Opens the PDF with the app, as a file manager does, and lets its print task end. */
    static ActivityController<BluetoothActivityPdf> openPdf(File pdf) {
        ActivityController<BluetoothActivityPdf> screen = Robolectric.buildActivity(BluetoothActivityPdf.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))).setup();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    @Test
    public void demoReceiptReachesThePrinter() {
        PairedPrinter.licensedPrinter();
        DemoTestPrintActivity demo = demoScreen();
        ((CompoundButton) demo.findViewById(R.id.usingCut)).setChecked(true);
        ((CompoundButton) demo.findViewById(R.id.cashDrawer)).setChecked(true);
        demo.qrCodeSpinner.setSelection(1);
        demo.findViewById(R.id.save).performClick();
        shadowOf(getMainLooper()).idle();

        String bytes = PairedPrinter.written();
        assertTrue(bytes.startsWith("\u001bp\u00002ú\u001b@\u001btH\n"));
        assertTrue(bytes.contains("\u001ba\u0001POKLADNIČNÝ  DOKLAD  Č.  0011\n"));
        assertTrue(bytes.contains("\u001ba\u0000SPOLU:                   0,70  €\n"));
        assertTrue(bytes.contains("\u001dv0\u0000\u0030\u0000\u0010\u0001"));
        assertTrue(bytes.endsWith("OVERTE DOKLAD POMOCOU QR KÓDU\n\n\n\n\n\n\u001dV\u0001"));
        assertEquals(toast(R.string.odoslane_tlac), ShadowToast.getTextOfLatestToast());
        assertEquals("B", PairedPrinter.prefs().getString("qr_code_type", null));
        assertTrue(PairedPrinter.prefs().getBoolean("cash_drawer", false));
    }

    @Test
    public void demoPrintWithoutBluetoothOrPrinterConnection() throws IOException {
        BluetoothAdapter adapter = PairedPrinter.licensedPrinter();
        PairedPrinter.prefs().edit().remove("mac_tlac").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.demoTest).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(toast(R.string.tlaciaren_nebola_pridana), ShadowToast.getTextOfLatestToast());
        PairedPrinter.prefs().edit().putString("mac_tlac", PairedPrinter.MAC).commit();
        DemoTestPrintActivity demo = demoScreen();
        shadowOf(adapter).setEnabled(false);
        demo.findViewById(R.id.save).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(toast(R.string.enable_bluetooth), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        // the printer's one socket, closed: its connect fails
        adapter.getRemoteDevice(PairedPrinter.MAC).createRfcommSocketToServiceRecord(PairedPrinter.SPP).close();
        demo.findViewById(R.id.save).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(toast(R.string.restart_tlac), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PairedPrinter.written().length());
    }

    @Test
    public void pdfReceiptReachesThePrinter() throws IOException {
        PairedPrinter.licensedPrinter();
        File pdf = PairedPrinter.receiptPdf(new File(PairedPrinter.app().getCacheDir(), "r.pdf"), PairedPrinter.TAX_ID);
        openPdf(pdf);
        assertTrue(PairedPrinter.written().contains("IC DPH: SK2012345678\n"));
        assertEquals(toast(R.string.odoslane_tlac), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfTextAtTheLeftEdgeAndOfNoHeight() throws IOException {
        PairedPrinter.licensedPrinter();
        File pdf = PairedPrinter.receiptPdf(new File(PairedPrinter.app().getCacheDir(), "r.pdf"), PairedPrinter.TAX_ID,
                (document, content) -> {
                    PairedPrinter.text(content, 8, 1, 110, "Ab ");
                    PairedPrinter.text(content, 0, 10, 90, "Zero");
                });
        openPdf(pdf);
        assertTrue(PairedPrinter.written().contains("Ab\n"));
        assertTrue(PairedPrinter.written().contains("Zero\n"));
    }

    @Test
    public void pdfThatCannotBeEncodedOrRead() throws Exception {
        PairedPrinter.licensedPrinter();
        PairedPrinter.prefs().edit().putString("qr_code_type", "C").putString("encoding", "Cp999").commit();
        Set<Thread> threads = PairedPrinter.printerThreads();
        File pdf = PairedPrinter.qrReceiptPdf(new File(PairedPrinter.app().getCacheDir(), "r.pdf"));
        ActivityController<BluetoothActivityPdf> screen = openPdf(pdf);
        assertEquals(toast(R.string.print_not_complete), ShadowToast.getTextOfLatestToast());
        screen.destroy();
        PairedPrinter.released(threads);

        Files.writeString(pdf.toPath(), "POKLADNICNY DOKLAD");
        openPdf(pdf);
        assertEquals(toast(R.string.print_not_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pdfPrintNeedsLicencePrinterAndData() {
        PairedPrinter.bluetooth("Printer", PairedPrinter.MAC);
        Robolectric.buildActivity(BluetoothActivityPdf.class, new Intent(Intent.ACTION_VIEW)).create();
        assertEquals(toast(R.string.licencia_nebola_zakupena), ShadowToast.getTextOfLatestToast());
        PairedPrinter.prefs().edit().putBoolean("platna_licencia", true).commit();
        Robolectric.buildActivity(BluetoothActivityPdf.class, new Intent(Intent.ACTION_VIEW)).create();
        assertEquals(toast(R.string.bluetooth_printer_none), ShadowToast.getTextOfLatestToast());
        PairedPrinter.licensedPrinter();
        Robolectric.buildActivity(BluetoothActivityPdf.class, new Intent(Intent.ACTION_VIEW)).setup();
        assertEquals(toast(R.string.not_open_print_file), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PairedPrinter.written().length());
    }
}
