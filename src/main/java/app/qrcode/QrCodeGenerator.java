/*
 * Renders a string as a square QR code bitmap of side s, encoded as UTF-8 with no quiet-zone
 * margin. Each set module of ZXing's BitMatrix becomes an opaque black pixel and every other
 * module an opaque white one.
 */
package app.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

import com.google.zxing.MultiFormatWriter;

public final class QrCodeGenerator {

    public static Bitmap encodeToBitmap(String barcode, int s) throws WriterException {
        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
        hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hintMap.put(EncodeHintType.MARGIN, "0");

        MultiFormatWriter codeWriter = new MultiFormatWriter();

        BitMatrix bitMatrix = codeWriter.encode(barcode, BarcodeFormat.QR_CODE, s, s, hintMap);
        // The size is read from the matrix rather than taken from s, since the writer may return a
        // larger matrix than requested.
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (bitMatrix.get(x, y)) {
                    // Row-major index, matching the stride w passed to setPixels: with w=100, x=2
                    // and y=1, the pixel lands at 102.
                    pixels[y * w + x] = 0xFF000000;
                } else {
                    pixels[y * w + x] = 0xFFFFFFFF;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
