package sk.tellator.evrp2;

import static org.junit.Assert.*;

import app.ui.ReceiptEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.List;

/** J11: ReceiptEncoder.buildReceipt, the one encoder of every print. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptEncoderTest {
    static final String ID = "v-123456789123456789354E6CE67C849B";
    static final String RECEIPT = "                 OVERTE DOKLAD POMOCOU QR KÓDU          \n"
            + "        POKLADNIČNÝ  DOKLAD  Č.  0011              \n"
            + "        Demo mód - Neplatný doklad                 \n"
            + "        IČ  DPH:  SK2012345678                     \n"
            + "        ID dokladu:                                \n"
            + "        " + ID + "          \n"
            + "        TP  57/45/17P\n"
            + "        1x         0,7000  €        20%         0,70  €\n"
            + "        SPOLU:                         0,70  €     \n";

    static List<?> build(String text, int width, String qr, String taxId, boolean cut, boolean drawer,
                         boolean qrActive) throws Exception {
        return ReceiptEncoder.buildReceipt(text, width, "Cp1250", "72", qr, taxId, cut, drawer, qrActive);
    }

    static String text(List<?> result) {
        return new String((byte[]) result.get(0), Charset.forName("Cp1250"));
    }

    @Test
    public void receiptIsLaidOutForThePrinter() throws Exception {
        List<?> result = build(RECEIPT, 32, "C", "2012345678", false, false, true);
        assertEquals(true, result.get(1));
        assertEquals("\u001b@\u001btH\n"
                + "\u001ba\u0001POKLADNIČNÝ  DOKLAD  Č.  0011\n"
                + "\u001ba\u0001Demo mód Neplatný doklad\n"
                + "\u001ba\u0001IČ DPH: SK2012345678\n"
                + "\u001ba\u0001ID dokladu:\n"
                + "\u001ba\u0000" + ID + "\n"
                + "\u001ba\u0000TP  57/45/17P\n"
                + "\u001ba\u00001x         0,7000  € 20% 0,70  €\n"
                + "\u001ba\u0000--------------------------------\n"
                + "\u001ba\u0000SPOLU:                   0,70  €\n"
                + "\u001ba\u0001\u001d(k%\u00001P0" + ID + "\u001d(k\u0003\u00001Q0"
                + "\u001ba\u0000OVERTE DOKLAD POMOCOU QR KÓDU\n\n\n\n", text(result));
    }

    @Test
    public void onlyTheStoredTaxIdAboveTheTotalIsPrinted() throws Exception {
        List<?> other = build(RECEIPT, 32, "C", "2012345679", false, false, true);
        assertEquals(false, other.get(1));
        assertEquals("\u001b@\n\n\n\n", text(other));

        List<?> slip = build("Platba KARTOU\nKód transakcie TX1\nDIČ: 2012345678\n", 32, "B", "2012345678",
                false, false, false);
        assertEquals(true, slip.get(1));
        assertTrue(text(slip).contains("\u001ba\u0000Platba KARTOU\n\u001ba\u0000Kód transakcie TX1\n"
                + "\u001ba\u0001DIČ: 2012345678\n"));

        List<?> belowTotal = build("Platba\nSPOLU: 1,00\nDIČ: 2012345678\n", 32, "B", "2012345678",
                false, false, false);
        assertEquals(false, belowTotal.get(1));
    }

    @Test
    public void columnsFillTheLineWidth() throws Exception {
        String columns = "IČ DPH: SK2012345678\n"
                + "Rohlík   0,10  €\n"
                + "2x   0,10   0,20\n"
                + "A   B   C   D\n"
                + "Rožok   10x   0,10   20%   1,00\n"
                + "1x   0,7000   20%   A   0,70\n";
        for (int width : new int[]{32, 48}) {
            String[] lines = text(build(columns, width, "B", "2012345678", false, false, false)).split("\n");
            for (int i = 2; i <= 6; i++) {
                assertEquals(lines[i], width, lines[i].length() - 3);
            }
        }
    }

    @Test
    public void qrCodeComesFromTheDocumentId() throws Exception {
        String sameLine = RECEIPT.replace("ID dokladu:                                \n        ", "ID dokladu: ");
        for (String receipt : new String[]{RECEIPT, sameLine}) {
            assertTrue(text(build(receipt, 32, "A", "2012345678", false, false, true))
                    .contains("\u001bZ\u0000L\u0006\"\u0000" + ID + "\u001ba\u0000OVERTE"));
        }
        byte[] bitmap = (byte[]) build(RECEIPT, 32, "B", "2012345678", false, false, true).get(0);
        String raster = new String(bitmap, Charset.forName("ISO-8859-1"));
        int header = raster.indexOf("\u001b@\u001ba\u0000\u001dv0\u0000\u0030\u0000\u0010\u0001");
        assertTrue(header > 0);
        int black = 0;
        for (int i = header + 13; i < header + 13 + 48 * 272; i++) black += Integer.bitCount(bitmap[i] & 0xff);
        assertTrue(black > 1000 && black < 48 * 272 * 8 / 2);
        assertFalse(text(build(RECEIPT, 32, "C", "2012345678", false, false, false)).contains("OVERTE"));
    }

    @Test
    public void cutterAndCashDrawerWrapTheReceipt() throws Exception {
        String withQr = text(build(RECEIPT, 32, "C", "2012345678", true, true, true));
        assertTrue(withQr.startsWith("\u001bp\u00002ú\u001b@"));
        assertTrue(withQr.endsWith("\n\n\n\n\u001dV\u0001"));
        String noQr = RECEIPT.replace(ID, "");
        assertTrue(text(build(noQr, 32, "C", "2012345678", true, true, true)).startsWith("\u001bp\u0000\u0019ú\u001b@"));
        String drawer = text(build(noQr, 32, "C", "2012345678", false, true, true));
        assertTrue(drawer.startsWith("\u001bp07y\u001bp\u0001\u0000\u0001\u001b@"));
        assertTrue(drawer.endsWith("€\n\n\n"));
        assertTrue(text(build(noQr, 32, "C", "2012345678", true, false, true)).endsWith("€\n\n\n\n\n\u001dV\u0001"));
    }
}
