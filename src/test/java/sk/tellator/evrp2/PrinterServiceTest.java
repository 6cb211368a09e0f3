/*
 * Drives PrinterService through its IPrintService binder the way the print spooler would. bind()
 * creates the service, wraps its binder and registers the Spooler stub as the client. Discovery,
 * state tracking and queued jobs then go through that binder, and the main looper is idled after
 * each step so work the service posts there has run before anything is asserted. Spooler records
 * the printers and job states the service reports, and feeds it the PDF. The tests check the bytes
 * captured by the RecordingSocket shadow from @Config, that state sequence, and the latest toast.
 */
package sk.tellator.evrp2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/** J8: Android's print dialog and spooler hand PrinterService a job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.RecordingSocket.class)
public class PrinterServiceTest {

    /** The spooler's side of the binder: hands out the job and its PDF, records what the service says. */
    static final class Spooler extends IPrintServiceClient.Stub {
        /**
         * Every list passed to onPrintersAdded is appended here in arrival order. The discovery
         * test reads index 0 after discovery and index 1 after state tracking, so it expects the
         * printer to be added a second time, now with capabilities.
         */
        final List<PrinterInfo> printers = new ArrayList<>();
        /**
         * Each state the service sets is kept in call order. Tests compare the whole list, for
         * example STARTED then COMPLETED, so an extra or missing transition fails them.
         */
        final List<Integer> states = new ArrayList<>();
        /**
         * print() sets this before queuing. getPrintJobInfos wraps it with List.of, which throws
         * on null, so it must not be asked for before a job exists.
         */
        PrintJobInfo job;
        File pdf;

        @Override public List<PrintJobInfo> getPrintJobInfos() { return List.of(job); }
        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return job; }
        /**
         * The state is also written into job, so later getPrintJobInfo calls see the service's
         * latest state. Returning true accepts every transition.
         */
        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
            states.add(state);
            job.setState(state);
            return true;
        }
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        /**
         * The whole receipt file is copied into the descriptor the service supplies, and the
         * descriptor is then closed so the reading side reaches the end of the data. An
         * IOException becomes an AssertionError, so the test fails instead of the error being
         * lost.
         */
        @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try (InputStream in = new FileInputStream(pdf); OutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                in.transferTo(out);
                fd.close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        /**
         * Progress and status text are accepted and ignored, since only states are asserted.
         */
        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int res, CharSequence pkg) { }
        @Override public void onPrintersAdded(ParceledListSlice list) { printers.addAll(list.getList()); }
        @Override public void onPrintersRemoved(ParceledListSlice list) { }
        @Override public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) { }

        /**
         * Builds a fresh job in STATE_QUEUED whose document name is the given name and queues it
         * with the service. It then idles the main looper so the job has been handled before the
         * caller checks states, bytes or toasts. The name reaches the service unchanged, which the
         * escaping-name test relies on.
         */
        void print(IPrintService service, String name, File receipt) throws Exception {
            pdf = receipt;
            job = new PrintJobInfo();
            job.setId(new PrintJobId());
            job.setState(PrintJobInfo.STATE_QUEUED);
            job.setDocumentInfo(new PrintDocumentInfo.Builder(name).build());
            service.onPrintJobQueued(job);
            shadowOf(getMainLooper()).idle();
        }
    }

    Spooler spooler = new Spooler();

    /**
     * setupService runs the service through its creation lifecycle. onBind with the print-service
     * action returns the binder, which asInterface wraps. The looper is idled after setClient so
     * the client is in place before discovery or any job is sent.
     */
    IPrintService bind() throws Exception {
        PrinterService service = Robolectric.setupService(PrinterService.class);
        IPrintService binder = IPrintService.Stub.asInterface(service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        binder.setClient(spooler);
        shadowOf(getMainLooper()).idle();
        return binder;
    }

    /**
     * A single printer is found, and tracking its id reports it again with capabilities. A receipt
     * carrying the stored TAX_ID then yields the IČ DPH line, STARTED then COMPLETED, and the sent
     * toast.
     */
    @Test
    public void printJobReachesThePrinter() throws Exception {
        PairedPrinter.licensedPrinter();
        IPrintService service = bind();
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(null);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, spooler.printers.size());
        service.startPrinterStateTracking(spooler.printers.get(0).getId());
        shadowOf(getMainLooper()).idle();
        assertNotNull(spooler.printers.get(1).getCapabilities());

        File receipt = PairedPrinter.receiptPdf(File.createTempFile("receipt", ".pdf"), PairedPrinter.TAX_ID);
        spooler.print(service, "r.pdf", receipt);
        assertTrue(PairedPrinter.written().contains("IC DPH: SK2012345678\n"));
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), spooler.states);
        assertEquals(PairedPrinter.app().getString(R.string.odoslane_tlac), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The file holds plain text rather than a PDF, so the job ends with the print_not_complete
     * toast. PairedPrinter.released is given the thread set taken before the print.
     */
    @Test
    public void unreadableJobReleasesThePrinter() throws Exception {
        PairedPrinter.licensedPrinter();
        IPrintService service = bind();
        Set<Thread> threads = PairedPrinter.printerThreads();
        File notPdf = File.createTempFile("receipt", ".pdf");
        Files.writeString(notPdf.toPath(), "POKLADNICNY DOKLAD");
        spooler.print(service, "r.pdf", notPdf);
        assertEquals(PairedPrinter.app().getString(R.string.print_not_complete), ShadowToast.getTextOfLatestToast());
        PairedPrinter.released(threads);
    }

    /**
     * The preferences are committed before bind, so they are stored when the job runs. QR type C
     * combined with the unusable encoding name must end in print_not_complete.
     */
    @Test
    public void receiptThatCannotBeEncodedReleasesThePrinter() throws Exception {
        PairedPrinter.licensedPrinter();
        PairedPrinter.prefs().edit().putString("qr_code_type", "C").putString("encoding", "Cp999").commit();
        IPrintService service = bind();
        Set<Thread> threads = PairedPrinter.printerThreads();
        spooler.print(service, "r.pdf", PairedPrinter.qrReceiptPdf(File.createTempFile("receipt", ".pdf")));
        assertEquals(PairedPrinter.app().getString(R.string.print_not_complete), ShadowToast.getTextOfLatestToast());
        PairedPrinter.released(threads);
    }

    /**
     * Two jobs go through one service. A name containing ../ ends STARTED then FAILED with nothing
     * written. A receipt with a different tax ID writes no IČ DPH line and shows the licence
     * toast.
     */
    @Test
    public void escapingNameFailsAndOtherTaxIdIsRefused() throws Exception {
        PairedPrinter.licensedPrinter();
        IPrintService service = bind();
        spooler.print(service, "../../r.pdf", PairedPrinter.receiptPdf(File.createTempFile("receipt", ".pdf"), PairedPrinter.TAX_ID));
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_FAILED), spooler.states);
        assertEquals(0, PairedPrinter.written().length());

        // The first job's states are cleared so the second job is not checked against the first
        // job's entries.
        spooler.states.clear();
        spooler.print(service, "r.pdf", PairedPrinter.receiptPdf(File.createTempFile("receipt", ".pdf"), "2099999999"));
        assertFalse(PairedPrinter.written().contains("IC DPH"));
        assertEquals(PairedPrinter.app().getString(R.string.licencia_nebola_zakupena), ShadowToast.getTextOfLatestToast());
    }
}
