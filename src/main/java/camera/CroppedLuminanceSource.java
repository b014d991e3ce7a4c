/*
 * Presents a rectangle cut out of a larger greyscale byte buffer, one byte per pixel, as a ZXing
 * LuminanceSource. Pixels are not copied at construction; every read computes offsets into the
 * shared array, so the caller's buffer must stay unchanged while the source is used. toBitmap
 * renders the same crop as an opaque grey Android bitmap.
 */
package camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public final class CroppedLuminanceSource extends LuminanceSource {

    private final byte[] data;
    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;

    public CroppedLuminanceSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        // Only the right and bottom edges are checked against the buffer size; width and height go
        // to the superclass.
        if (left + width > dataWidth || top + height > dataHeight) throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();
        int area = width * height;
        // When the crop covers the whole buffer, the backing array itself is returned, so writes
        // to the result change this source.
        if (width == dataWidth && height == dataHeight) return this.data;
        byte[] matrix = new byte[area];
        // Offset of the crop's top-left pixel; for dataWidth 640, left 100 and top 50 it is 50 *
        // 640 + 100 = 32100.
        int inputOffset = top * dataWidth + left;
        // If the width matches the full width of the underlying data, perform a single copy.
        if (width == dataWidth) {
            System.arraycopy(this.data, inputOffset, matrix, 0, area);
            return matrix;
        }
        // Otherwise copy one cropped row at a time.
        byte[] data = this.data;
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(data, inputOffset, matrix, outputOffset, width);
            inputOffset += dataWidth;
        }
        return matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) throw new IllegalArgumentException("Requested row is outside the image: " + y);
        int width = getWidth();
        // The caller's row array is reused when it is large enough; otherwise a new one of exactly
        // the crop width is returned.
        if (row == null || row.length < width) row = new byte[width];
        // Skips y + top full buffer rows, then left pixels; row 2 of the crop above starts at 52 *
        // 640 + 100 = 33380.
        int inputOffset = (y + top) * dataWidth + left;
        System.arraycopy(data, inputOffset, row, 0, width);
        return row;
    }

    public Bitmap toBitmap() {
        int width = getWidth();
        int height = getHeight();
        int[] pixels = new int[width * height];
        byte[] data = this.data;
        int inputOffset = top * dataWidth + left;

        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            for (int x = 0; x < width; x++) {
                int grey = data[inputOffset + x] & 0xff;
                // Multiplying by 0x00010101 copies the grey byte into red, green and blue, and the
                // top byte makes it opaque; grey 0x80 gives 0xFF808080.
                pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
            }
            inputOffset += dataWidth;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

}
