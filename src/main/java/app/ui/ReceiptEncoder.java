/*
 * Turns plain receipt text into an ESC/POS byte stream for a thermal printer. buildReceipt first
 * normalises the text, moving the QR verification marker to the top and rejoining a wrapped
 * document ID. It then scans the text line by line, realigning whitespace-separated columns to
 * charsForLine and capturing a 34-character document ID and a numeric tax ID. Only when that tax
 * ID equals the expected ID argument does it encode the lines with code-page, alignment and
 * separator commands, append a QR code in one of three encodings, and add feeds, an optional
 * drawer pulse and an optional cut. The static helpers build the command arrays that buildReceipt
 * concatenates.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

public final class ReceiptEncoder {
    /**
     * Copies the parts in order into one array sized to their summed lengths; an empty outer array
     * gives an empty result, and a null part throws NullPointerException.
     */
    public static byte[] concatBytes(byte[][] parts) {
        int totalLength = 0;
        for (byte[] part : parts) {
            totalLength += part.length;
        }
        byte[] buffer = new byte[totalLength];
        int offset = 0;
        for (int i = 0; i < parts.length; i++) {
            for (int j = 0; j < parts[i].length; j++) {
                buffer[offset] = parts[i][j];
                offset++;
            }
        }
        return buffer;
    }
    /**
     * An n of 0 gives an empty array, and a negative n throws NegativeArraySizeException.
     */
    public static byte[] feedLines(int n) {
        byte[] feed = new byte[n];
        for (int i = 0; i < n; i++) {
            // line feed
            feed[i] = 10;
        }
        return feed;
    }
    public static byte[] initPrinter() {
        // ESC @: reset the printer
        return new byte[]{27, 64};
    }
    /**
     * Builds the ESC p drawer pulse command; each int argument is narrowed to its low byte.
     */
    public static byte[] cashDrawerPulse(int byte1, int byte2, int byte3) {
        return new byte[]{27, 'p',
                (byte) byte1, (byte) byte2, (byte) byte3};
    }
    /**
     * Output is the alignment command, the text in the given charset, then one line feed; centered
     * selects justifyCommand(1), otherwise 0. An unsupported charset is only logged, so the line
     * then prints as a bare feed.
     */
    public static byte[] encodeTextLine(String line, String charset, boolean centered) {
        byte[] just = new byte[]{};
        byte[] align = EscPosCommands.justifyCommand(centered ? 1 : 0);
        byte[] content = new byte[]{};
        try {
            content = line.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] newline = feedLines(1);
        return concatBytes(
                new byte[][]{just, align, content, newline});
    }
    /**
     * Same layout as encodeTextLine with centered false.
     */
    public static byte[] encodeLine(String line, String charset) {
        byte[] just = new byte[]{};
        byte[] align = EscPosCommands.justifyCommand(0);
        byte[] content = new byte[]{};
        try {
            content = line.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] newline = feedLines(1);
        return concatBytes(
                new byte[][]{just, align, content, newline});
    }
    /**
     * Returns a two-element list: the printable byte array and a Boolean that is true only when
     * the tax ID read from the text equals the expected ID argument. A non-numeric kodStranky
     * throws NumberFormatException, and an unsupported kodovanie can throw from the GS ( k branch;
     * both propagate.
     */
    public static List buildReceipt(String prevod, int charsForLine, String kodovanie, String kodStranky, String typQr, String tellatorId, boolean vyberDokladu, boolean cashDr, boolean qrAktivny) throws IOException {
        String string = prevod;
        StringBuilder sb = new StringBuilder();
        // Moving the marker to the first line makes qrMarkerSeen true before any ID line is
        // scanned, since an ID is accepted only after the marker. The test ignores whitespace and
        // case, so a marker split across lines is still found; runs of newlines left by the
        // removal collapse to one.
        if (string.replaceAll("\\s", "").toUpperCase().contains("OVERTEDOKLADPOMOCOUQRK\u00d3DU")) {
            string = "OVERTE DOKLAD POMOCOU QR K\u00d3DU\n"
                    + string.replaceAll("(\\s)+OVERTE(\\s)+DOKLAD(\\s)+POMOCOU(\\s)+QR(\\s)+K\u00d3DU(\\s)+", "\n")
                    .replaceAll("(\\n)+", "\n");
            Log.d("printText", string);
        }
        String qrRozdelene = "";
        // Rejoins a document ID that the source wrapped after 22 characters. Example: the label
        // followed by "v-" and 32 hex digits, split as 20 plus 12 across two lines, gives a
        // 34-character qrRozdelene, and the regex replace joins the two halves in the text. The
        // marker must occur exactly once, so that the split yields two parts.
        if (string.replaceAll("\\s", "").toUpperCase().contains("IDDOKLADU:V-")) {
            String[] idParts = string.replaceAll("\\s", "").toUpperCase().split("IDDOKLADU:V-");
            if (idParts.length == 2) {
                String[] idPieces = idParts[1].split("[^0-9A-F]");
                if (idPieces[0].length() == 32) {
                    qrRozdelene = "v-" + idPieces[0];
                    Log.d("qrRozdelene", qrRozdelene);
                    try {
                        string = string.replaceAll((qrRozdelene.substring(0, 22) + "\n" + qrRozdelene.substring(22, 34)), qrRozdelene);
                        Log.d("qrRozdelene", (qrRozdelene.substring(0, 22) + "\n" + qrRozdelene.substring(22, 34)));
                    } catch (StringIndexOutOfBoundsException e) {
                        Log.d("qrRozdelene", String.valueOf(e));
                    }
                }
            }
        }
        String documentId;
        String taxIdText;
        if (string != null) {
            Scanner scanner = new Scanner(string);
            taxIdText = "";
            documentId = "";
            // set after the QR verification marker, cleared once the document ID is taken
            boolean qrMarkerSeen = false;
            // the document ID is expected at the start of the next line
            boolean idOnNextLine = false;
            boolean totalLocked = false;
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Runs of three or more whitespace characters count as a column break and become
                // one tab; single and double spaces stay inside a column.
                line = line.trim().replaceAll("\\s{3,}", "\t").replaceAll("(\t)+", "$1");
                int columnCount = line.split("\t").length;
                String[] columns = line.split("\t");
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = columns[i].trim();
                }
                // With two columns, the left one is padded so that the right one ends at
                // charsForLine. Example at 32 with "Item" and "1.50": leftWidth is 32 - 1 - 4 =
                // 27, giving a 32-character line. If the left text does not fit, the line keeps
                // its tab.
                if (columnCount == 2) {
                    int rightWidth = columns[1].length();
                    int leftWidth = charsForLine - 1 - rightWidth;
                    if (columns[0].length() < leftWidth) {
                        line = String.format("%-" + leftWidth + "s %" + rightWidth + "s", columns[0], columns[1]);
                    }
                }
                // Example at 32 with "Milk", "2x" and "3.00": available is 26, the format is %-24s
                // %2s %4s, and 24 + 1 + 2 + 1 + 4 = 32.
                if (columnCount == 3) {
                    int lastWidth = columns[2].length();
                    int available = charsForLine - 2 - lastWidth;
                    if (columns[1].length() + columns[0].length() < available) {
                        int middleWidth = columns[1].length();
                        line = String.format("%-" + (available - middleWidth) + "s %" + middleWidth + "s %" + lastWidth + "s", columns[0], columns[1], columns[2]);
                    }
                }
                if (columnCount == 4) {
                    int available = charsForLine - 3;
                    // available / 4 is integer division, so Math.round leaves it unchanged.
                    // Example at 32: 29 / 4 = 7, the first column gets 8 and the others 7, and 8 +
                    // 1 + 7 + 1 + 7 + 1 + 7 = 32.
                    int columnWidth = Math.round(available / 4);
                    if (columns[0].length() <= columnWidth && columns[1].length() <= columnWidth && columns[2].length() <= columnWidth && columns[3].length() <= columnWidth) {
                        line = String.format("%-" + (columnWidth + 1) + "s %" + columnWidth + "s %" + columnWidth + "s %" + columnWidth + "s", columns[0], columns[1], columns[2], columns[3]);
                    } else {
                        // When a column exceeds the even share, the last three keep their own
                        // widths and the first takes the remainder; a negative remainder is used
                        // as its absolute value.
                        int firstWidth = available - columns[1].length() - columns[2].length() - columns[3].length();
                        if (firstWidth < 0) {
                            firstWidth = -firstWidth;
                        }
                        line = String.format("%-" + firstWidth + "s %" + columns[1].length() + "s %" + columns[2].length() + "s %" + columns[3].length() + "s", columns[0], columns[1], columns[2], columns[3]);
                    }
                }
                // The last four columns keep their lengths, and the first is padded to what
                // remains after them and four separating spaces.
                if (columnCount == 5) {
                    int lastWidth = columns[4].length();
                    int available = charsForLine - 4 - lastWidth;
                    if (columns[3].length() + columns[2].length() + columns[1].length() + columns[0].length() < available) {
                        int width1 = columns[1].length();
                        int width2 = columns[2].length();
                        int width3 = columns[3].length();
                        line = String.format("%-" + (available - width1 - width2 - width3) + "s %" + width1 + "s %" + width2 + "s %" + width3 + "s %" + lastWidth + "s", columns[0], columns[1], columns[2], columns[3], columns[4]);
                    }
                }
                sb.append(line);
                // Empty lines and lines of a single visible character get no newline, so they run
                // into the next line in sb.
                if (line.trim().length() > 1) {
                    sb.append('\n');
                }
                // The marker is stripped only from the local line used by the ID and tax checks;
                // sb already holds the line.
                if (line.contains("OVERTE DOKLAD POMOCOU QR K\u00d3DU")) {
                    line = line.replaceAll("OVERTE DOKLAD POMOCOU QR K\u00d3DU", "");
                    qrMarkerSeen = true;
                }
                // A document ID is accepted only when it is 34 characters long, the marker has
                // been seen and qrAktivny is set. A bare label line defers to the next line; an
                // inline ID is read from the first space-separated word after the label, failing
                // that the rejoined qrRozdelene is used, and failing both the next line is tried.
                // A label with nothing after it lands in the catch and also defers.
                if (Objects.equals(line, "ID dokladu:")) {
                    Log.d("", line.trim() + ".start2");
                    idOnNextLine = true;
                } else if (line.replaceAll("\\s", "").toUpperCase().contains("IDDOKLADU:V-")) {
                    String[] qrcodeKluc = line.split("ID dokladu:");
                    try {
                        String porov = qrcodeKluc[1].split(" ")[0].trim();
                        if (porov.length() == 34 && qrMarkerSeen && qrAktivny) {
                            documentId = porov;
                            qrMarkerSeen = false;
                            idOnNextLine = false;
                        } else if (qrRozdelene.length() == 34 && qrMarkerSeen && qrAktivny) {
                            documentId = qrRozdelene;
                            // Splits the label from the ID in the local line only; sb is
                            // unaffected.
                            line = line.replaceAll("ID dokladu:", "ID dokladu:\n");
                            qrMarkerSeen = false;
                            idOnNextLine = false;
                        } else {
                            idOnNextLine = true;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        idOnNextLine = true;
                    }
                }
                // The tax ID is taken from after the label, kept to digits and dots and cut to 10
                // characters. "123" remains when nothing follows the label, because split drops a
                // trailing empty field. Later matching lines overwrite earlier ones until
                // totalLocked is set.
                if (line.contains("DPH:") && !totalLocked) {
                    String[] celkSpo = line.split("DPH:");
                    taxIdText = "123";
                    try {
                        taxIdText = celkSpo[1];
                    } catch (ArrayIndexOutOfBoundsException eet) {
                    }
                    taxIdText = taxIdText.replaceAll("[^0-9.]", "");
                    taxIdText = taxIdText.trim();
                    if (taxIdText.length() > 10) {
                        taxIdText = taxIdText.substring(
                                0,
                                Math.min(taxIdText.length(), 10));
                    }
                }
                // Here the text is cut to 12 characters before the non-digits are removed, so the
                // result can be shorter than 12.
                if (line.contains("DI\u010c:") && !totalLocked) {
                    String[] celkSpo = line.split("DI\u010c:");
                    taxIdText = "123";
                    try {
                        taxIdText = celkSpo[1];
                    } catch (ArrayIndexOutOfBoundsException eet) {
                    }
                    taxIdText = taxIdText.trim();
                    if (taxIdText.length() > 12) {
                        taxIdText = taxIdText.substring(
                                0,
                                Math.min(taxIdText.length(), 12));
                    }
                    taxIdText = taxIdText.replaceAll("[^0-9]", "");
                }
                // Once a line containing SPOLU is seen, tax-ID lines further down are ignored.
                if (line.contains("SPOLU")) {
                    totalLocked = true;
                }
                // Also runs on the line that set the flag; the ID comes from whichever line first
                // starts with a 34-character word while the marker and qrAktivny conditions hold.
                if (idOnNextLine) {
                    String[] porovnanie = line.split(" ");
                    String IdDokladu = porovnanie[0].trim();
                    if (IdDokladu.length() == 34 && qrMarkerSeen && qrAktivny) {
                        documentId = IdDokladu;
                        qrMarkerSeen = false;
                        idOnNextLine = false;
                    }
                }
            }
        } else {
            taxIdText = "";
            documentId = "";
        }
        // Comparing this with the expected ID selects between the full receipt and a bare reset
        // plus four feeds.
        String taxId = taxIdText.replaceAll("[^0-9.]", "").trim();
        int codePage;
        String receiptText = sb.toString();
        // An empty kodStranky selects table 0x48; any other value must parse as an int.
        if (kodStranky.equals("")) {
            codePage = 0x48;
        } else {
            codePage = Integer.parseInt(kodStranky);
        }
        byte[] content;
        boolean matched;
        if (taxId.equals(tellatorId)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            String separator;
            // The dash separator length follows the paper width: one length above 42, one from 33
            // to 42, one below 32 and one for exactly 32.
            if (charsForLine > 42) {
                separator = "------------------------------------------------";
            } else if (charsForLine > 32) {
                separator = "------------------------------------------";
            } else if (charsForLine < 32) {
                separator = "-------------------------------";
            } else {
                separator = "--------------------------------";
            }
            // Text of five characters or fewer produces no bytes at all, not even the reset.
            if (receiptText.length() > 5) {
                Scanner sc = new Scanner(receiptText);
                bos.write(initPrinter());

                byte[] prefix = new byte[]{};
                // ESC t n: select the character code table
                byte[] konverzia = new byte[3];
                konverzia[0] = 27;
                konverzia[1] = 0x74;
                // A zero or negative codePage falls back to 0x48, and 255 drops the ESC t command
                // entirely, leaving the table set by the reset.
                if (codePage > 0) {
                    konverzia[2] = (byte) codePage;
                } else {
                    konverzia[2] = 0x48;
                }
                if (codePage == 255) {
                    konverzia = new byte[]{};
                    prefix = new byte[0];
                }
                bos.write(concatBytes(new byte[][]{prefix, konverzia, feedLines(1)}));
                // Each line is tested against the receipt keywords in order, and the first hit
                // decides its alignment. Most tests strip whitespace and uppercase the line so
                // that spacing does not matter; the total keywords are matched with their spaces
                // intact.
                while (sc.hasNextLine()) {
                    String line = sc.nextLine();
                    //Zarovnanie stredu
                    if (line.contains("POKLADNI\u010cN\u00dd")) {
                        bos.write(encodeTextLine(line, kodovanie, true));
                    } else if (line.replaceAll("\\s", "").toUpperCase().contains("NEPLATN\u00ddDOKLAD")) {
                        // When DEMOMÓD is also present, " -" sequences are removed before
                        // centering.
                        if (line.replaceAll("\\s", "").toUpperCase().contains("DEMOM\u00d3D"))
                            line = line.replaceAll(" -", "");
                        bos.write(encodeTextLine(line, kodovanie, true));
                    } else if (line.replaceAll("\\s", "").toUpperCase().contains("K\u00d3DPOKLADNICE")) {
                        // The label and the code go onto two left-aligned lines; the inserted
                        // newline is encoded within the same call.
                        bos.write(encodeLine(line.replaceAll("pokladnice:", "pokladnice:\n"), kodovanie));
                    } else if (line.replaceAll("\\s", "").toUpperCase().contains("PREDAJN\u00c9MIESTO")) {
                        bos.write(encodeTextLine(line, kodovanie, true));
                    } else if (line.replaceAll("\\s", "").toUpperCase().contains("DKP:")) {
                        bos.write(encodeTextLine(line, kodovanie, true));
                    } else if (line.replaceAll("\\s", "").toUpperCase().contains("IDDOKLADU")) {
                        bos.write(encodeTextLine(line, kodovanie, true));
                    } else if (line.replaceAll("\\s", "").toUpperCase().contains("I\u010cDPH:")) {
                        bos.write(encodeTextLine(line.replaceAll("\\s+", " "), kodovanie, true));
                    } else if (line.replaceAll("\\s", "").toUpperCase().contains("DI\u010c:")) {
                        bos.write(encodeTextLine(line.replaceAll("\\s+", " "), kodovanie, true));
                    } else if (line.toUpperCase().contains("SPOLU: ")) {
                        // Total lines are preceded by the separator and printed left-aligned.
                        bos.write(encodeLine(separator, kodovanie));
                        bos.write(encodeTextLine(line, kodovanie, false));
                    } else if (line.toUpperCase().contains("SPOLU NA \u00daHRADU: ")) {
                        bos.write(encodeLine(separator, kodovanie));
                        bos.write(encodeTextLine(line, kodovanie, false));
                    } else if (line.toUpperCase().contains("ROZPIS PLATIDIEL ")) {
                        bos.write(encodeLine(separator, kodovanie));
                        bos.write(encodeTextLine(line, kodovanie, false));
                    } else if (line.toUpperCase().contains("REKAPITUL\u00c1CIA")) {
                        // Here the separator comes after the heading instead of before it.
                        bos.write(encodeLine(line, kodovanie));
                        bos.write(encodeLine(separator, kodovanie));
                    } else if (line.toUpperCase().contains("ZAOKR\u00daHLENIE")) {
                        bos.write(encodeTextLine(line, kodovanie, false));
                    } else if (line.toUpperCase().contains("SUMA V\u00ddBERU")) {
                        bos.write(encodeTextLine(line, kodovanie, false));
                    } else {
                        // Other lines lose the QR marker, which is printed again under the code
                        // when an ID was captured, and the ObsahujeLogoMF tag; lines left empty or
                        // holding a single space are skipped.
                        line = line.replaceAll("OVERTE DOKLAD POMOCOU QR K\u00d3DU", "");
                        line = line.replaceAll("ObsahujeLogoMF", "");
                        if (!line.equals("") && !line.equals(" ")) {
                            bos.write(encodeLine(line, kodovanie));
                        }
                    }
                }
                sc.close();
            }
            byte[] text = bos.toByteArray();
            bos.close();

            byte[] textA = new byte[]{};
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            String qrCodeKluc = "OVERTE DOKLAD POMOCOU QR K\u00d3DU\n";
            // The marker caption is printed under the QR code only when a 34-character document ID
            // was captured.
            if (documentId.length() == 34) {
                bos2.write(encodeLine(qrCodeKluc, kodovanie));
                textA = bos2.toByteArray();
            }
            bos2.close();
            int newLineQr = 0;
            // Trailing feeds used when there is no cut and no drawer pulse: four for UTF-8, two
            // for any other encoding.
            if (kodovanie.equals("UTF-8")) {
                newLineQr = 4;
            } else {
                newLineQr = 2;
            }
            if (documentId.length() == 34) {
                byte[] imageA = new byte[]{};
                if (typQr.equals("A")) {

                    byte[] qrData = new byte[]{};
                    try {
                        qrData = documentId.getBytes(kodovanie);
                    } catch (java.io.UnsupportedEncodingException uee) {
                        uee.printStackTrace();
                    }


                    // ESC Z and its parameter bytes, then the data length as a low byte (length %
                    // 256) and a high byte (length / 256), then the data; a 34-byte ID gives 34
                    // and 0.
                    imageA = concatBytes(new byte[][]{new byte[]{27, 'Z', 0, 'L', 6, (byte) (qrData.length % 256), (byte) (qrData.length / 256)}, qrData});
                } else if (typQr.equals("B")) {
                    // Create a new QRCodeWriter
                    QRCodeWriter writer = new QRCodeWriter();
                    // The ESC @ reset in cmd clears the centering sent before imageA, so
                    // justifyCommand(0) then left-aligns the raster.
                    byte[] cmd = initPrinter();

                    Bitmap bitmap = null;
                    // The matrix is requested at 272 by 272 and drawn into a 384-pixel-wide
                    // bitmap.
                    try {
                        // Encode the QR code data
                        BitMatrix encodedImage = writer.encode(documentId, BarcodeFormat.QR_CODE, 272, 272);
                        int width = encodedImage.getWidth();
                        int height = encodedImage.getHeight();
                        // Create a 384 px wide bitmap with black and white pixels
                        bitmap = Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        canvas.drawRect(0, 0, 384, height, paint);
                        // Only matrix positions are set; pixels to the right keep the white fill,
                        // and setPixel throws if the matrix is wider than the bitmap.
                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                bitmap.setPixel(x, y, encodedImage.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                        // Convert the bitmap to printer bytes
                        imageA = concatBytes(new byte[][]{cmd, EscPosCommands.justifyCommand(0), EscPosCommands.bitmapToBytes(bitmap), feedLines(1)});
                    } catch (WriterException e) {
                        e.printStackTrace();
                        // Handle QR code encoding failure
                        imageA = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        imageA = new byte[]{};
                    }
                } else {
                    // GS ( k store, then print: pL and pH encode the data length plus 3 for the
                    // three function bytes that follow, so a 34-character ID gives pL 37 and pH 0.
                    // The second command prints the stored symbol.
                    int pl_qr = documentId.length();
                    byte pL = (byte) ((pl_qr + 3) % 256);
                    byte pH = (byte) ((pl_qr + 3) / 256);
                    byte[] cmd = new byte[]{0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30};
                    imageA = concatBytes(new byte[][]{cmd, documentId.getBytes(kodovanie), new byte[]{0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30}});
                }
                // vyberDokladu adds four feeds and a cut, while without it only feeds follow.
                // cashDr prepends a drawer pulse whose parameters differ per branch, and imageA
                // and its caption are printed centered.
                if (vyberDokladu) {
                    if (cashDr) {
                        content = concatBytes(new byte[][]{cashDrawerPulse(0x00, 0x32, 0xFA), text, EscPosCommands.justifyCommand(1), imageA, textA, feedLines(4), EscPosCommands.cutCommand()});
                    } else {
                        content = concatBytes(new byte[][]{text, EscPosCommands.justifyCommand(1), imageA, textA, feedLines(4), EscPosCommands.cutCommand()});
                    }
                } else {
                    if (cashDr) {
                        content = concatBytes(new byte[][]{cashDrawerPulse(0x00, 0x32, 0xFA), text, EscPosCommands.justifyCommand(1), imageA, textA, feedLines(2)});
                    } else {
                        content = concatBytes(new byte[][]{text, EscPosCommands.justifyCommand(1), imageA, textA, feedLines(newLineQr)});
                    }
                }
            } else {
                if (vyberDokladu) {
                    if (cashDr) {
                        content = concatBytes(new byte[][]{cashDrawerPulse(0x00, 0x19, 0xFA), text, feedLines(4), EscPosCommands.cutCommand()});
                    } else {
                        content = concatBytes(new byte[][]{text, feedLines(4), EscPosCommands.cutCommand()});
                    }
                } else {
                    if (cashDr) {
                        // This branch sends two drawer commands: the helper's and a literal ESC p
                        // with the bytes 1, 0, 1.
                        content = concatBytes(new byte[][]{cashDrawerPulse(0x30, 0x37, 0x79), new byte[]{27, 112, 1, 0, 1}, text, feedLines(2)});
                    } else {
                        content = concatBytes(new byte[][]{text, feedLines(newLineQr)});
                    }
                }
            }
            matched = true;
        } else {
            // On a mismatch the printer is only reset and fed, and matched is false.
            content = concatBytes(new byte[][]{initPrinter(), feedLines(4)});
            matched = false;
        }
        return Arrays.asList(new Serializable[]{content, matched});
    }
}
