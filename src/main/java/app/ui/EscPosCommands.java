package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ESC/POS commands that ReceiptEncoder puts around the receipt text.
 */
public final class EscPosCommands {
    /**
     * ESC a n: 0 left, 1 centre, 2 right.
     */
    public static byte[] justifyCommand(int n) {
        return new byte[]{27, 'a', (byte) n};
    }

    /**
     * GS V 1: cut the paper.
     */
    public static byte[] cutCommand() {
        return new byte[]{29, 'V', 1};
    }

    /**
     * GS v 0: the bitmap as a raster image, width / 8 bytes a row, one bit a pixel, the highest bit
     * the leftmost pixel. Dark pixels print black; light and transparent ones stay white.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) throws IOException {
        int bytesPerRow = bitmap.getWidth() / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{29, 'v', '0', 0, (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256),
                (byte) (height % 256), (byte) (height / 256)});
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int pixel = bitmap.getPixel(b * 8 + i, y);
                    int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                    if (Color.alpha(pixel) >= 128 && luminance < 128) {
                        bits |= 0x80 >> i;
                    }
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }
}
