package printing;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import java.util.Collections;
import java.util.List;

import sk.tellator.evrp2.PrinterService;

/**
 * Offers Android's print dialog the app's one printer: the Bluetooth printer stored in mac_tlac,
 * which the print task looks up itself.
 */
public final class DiscoverySession extends PrinterDiscoverySession {
    private final PrinterService service;

    public DiscoverySession(PrinterService service) {
        this.service = service;
    }

    private PrinterInfo.Builder printer(PrinterId id) {
        return new PrinterInfo.Builder(id, "Bluetooth tlačiareň", PrinterInfo.STATUS_IDLE);
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        addPrinters(Collections.singletonList(printer(service.generatePrinterId("bluetooth")).build()));
    }

    /**
     * Capabilities of a receipt roll, 80 mm wide: the task reads only the document's text.
     */
    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        PrinterCapabilitiesInfo capabilities = new PrinterCapabilitiesInfo.Builder(printerId)
                .addMediaSize(new PrintAttributes.MediaSize("ROLL_80", "Kotúč 80 mm", 3150, 11690), true)
                .addResolution(new PrintAttributes.Resolution("R203", "203 dpi", 203, 203), true)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        addPrinters(Collections.singletonList(printer(printerId).setCapabilities(capabilities).build()));
    }

    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onDestroy() {
    }
}
