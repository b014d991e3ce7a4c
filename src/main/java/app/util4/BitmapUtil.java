/*
 * Saves bitmaps as compressed image files and renders text into new bitmaps. The save methods
 * return the file's absolute path, or null if the input is missing or recycled, the target file is
 * null, or compression fails. The fixed-size variants run compressScaled, then compressToTempFile,
 * then compressToFile. compressForUpload scales to fit instead and writes to a caller-given file.
 * Intermediate bitmaps are recycled here; the caller's bitmap is recycled only by
 * compressForUpload with policy 2. isLargeEnough reads only an image's header to check its
 * dimensions.
 */
package app.util4;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {

    /**
     * Bitmap.createScaledBitmap stretches to exactly width by height without filtering, so the
     * aspect ratio is not kept. The identity check before recycle stops the caller's own bitmap
     * from being recycled if the same object comes back.
     */
    public static String compressScaled(Bitmap rawBitmap, int width, int height) {

        Bitmap bitmap = Bitmap.createScaledBitmap(rawBitmap, width, height, false);
        // Passing true selects JPEG quality 90 in compressToFile.
        String fileName = compressToTempFile(bitmap, true);
        if (bitmap != null && !bitmap.isRecycled() && bitmap != rawBitmap) {
            bitmap.recycle();
        }

        return fileName;
    }

    /**
     * compressSmall, compressMedium and compressLarge all produce squares (100, 200 and 400 px),
     * so a non-square source comes out distorted.
     */
    public static String compressSmall(Bitmap rawBitmap) {
        return compressScaled(rawBitmap, 100, 100);
    }

    public static String compressMedium(Bitmap rawBitmap) {
        return compressScaled(rawBitmap, 200, 200);
    }

    public static String compressLarge(Bitmap rawBitmap) {
        return compressScaled(rawBitmap, 400, 400);
    }

    /**
     * Scales the bitmap to fit 380x336 and saves it as JPEG to the given file.
     * A policy of 2 also recycles the source bitmap.
     *
     * @param bitmap source bitmap
     * @return full path name
     */
    public static String compressForUpload(Bitmap bitmap, int policy, File imageFile) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // Keeps the aspect ratio: for example, 1000x500 gives scaleWid 0.38 and scaleHei 0.672, so
        // 0.38 is used and the result is 380x190.
        Bitmap bmp = scaleToFit(bitmap, 380, 336);

        // Written as JPEG at quality 90; a null imageFile makes this return null.
        String fileName = compressToFile(bmp, true, Bitmap.CompressFormat.JPEG, imageFile);
        if (bmp != null && bmp != bitmap && !bmp.isRecycled()) {
            bmp.recycle();
        }

        // Only policy 2 recycles the caller's bitmap; with any other value the caller keeps
        // ownership.
        if (policy == 2) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return fileName;
    }

    /**
     * Uses the smaller of the two axis ratios so both sides fit inside width by height. The ratio
     * can be above 1, so small images are enlarged. Filtering is on.
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {

        if (bitmap == null) {
            return null;
        }

        float scaleWid = (float) width / bitmap.getWidth();
        float scaleHei = (float) height / bitmap.getHeight();

        // Example: 760x672 into 380x336 gives 0.5 on both axes, so the result is exactly 380x336.
        float scale = scaleWid < scaleHei ? scaleWid : scaleHei;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
            true);

        return bitmap;
    }

    /**
     * The canvas is always 687x84 pixels; fitTextSize chooses the largest text size at which the
     * text fits both dimensions.
     */
    public static Bitmap createTextBitmap(String text, int color) {
        Paint paint = new Paint();
        final int width = 687;
        final int height = 84;
        fitTextSize(paint, width, height, text);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Font ascent is negative, so leading minus ascent puts the baseline one ascent below the
        // top and the text starts at the top edge.
        canvas.drawText(text, 0, ((float) metrics.leading - metrics.ascent), paint);
        canvas.save();
        return bitmap;
    }

    /**
     * With inJustDecodeBounds set, only the header is read and no pixels are allocated. Both
     * dimensions must be at least the requested size.
     */
    public static boolean isLargeEnough(Context context, Uri contentUri, int width, int height) {
        if (contentUri == null) {
            return false;
        }
        InputStream is = null;
        try {
            final ContentResolver resolver = context.getContentResolver();
            is = resolver.openInputStream(contentUri);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            // If decoding fails, outWidth and outHeight stay at -1, so the check fails for any
            // positive size.
            return opts.outWidth >= width && opts.outHeight >= height;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtilsCompat.closeQuietly(is);
        }
        return false;
    }

    /**
     * Always compresses at quality 85. Returns the path only when compress reports success; any
     * stream error leaves null. The finally block closes the stream when an exception skips the
     * close in the try block.
     */
    public static String saveBitmap(Bitmap bmp, File file, Bitmap.CompressFormat format) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }

        if (file == null) {
            return null;
        }

        OutputStream out = null;
        try {
            out = FileUtilsCompat.openOutputStream(file);
            boolean ret = bmp.compress(format, 85, out);
            out.close();
            if (ret) {
                return file.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static String saveAsJpeg(Bitmap bmp, File target) {
        return saveBitmap(bmp, target, Bitmap.CompressFormat.JPEG);
    }

    /**
     * The quality flag picks 90 when true and 85 when false. The file is created or overwritten
     * through FileOutputStream.
     */
    public static String compressToFile(Bitmap bmp, boolean quality, Bitmap.CompressFormat format,
                                         File cacheFile) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }
        if (cacheFile == null) {
            return null;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(cacheFile);
            boolean ret = bmp.compress(format, quality ? 90 : 85, out);
            out.close();
            if (ret) {
                return cacheFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Writes a JPEG to a new file from BitmapUtils.createTimestampedImageFile.
     */
    public static String compressToTempFile(Bitmap bmp, boolean quality) {
        return compressToFile(bmp, quality, Bitmap.CompressFormat.JPEG,
                BitmapUtils.createTimestampedImageFile());
    }

    /**
     * Measures the text at size 48 and then scales the size in proportion. Example: text 96 wide
     * and 60 tall at size 48 in 687x84 gives scales 7.16 and 1.4, so the size becomes 48 × 1.4 =
     * 67.2. Empty text measures 0 wide, which makes widthScale infinite, so the height scale
     * applies.
     */
    private static void fitTextSize(Paint paint, float maxWidth, float maxHeight, String text) {
        paint.setTextSize(48);

        Rect bound = new Rect();
        paint.getTextBounds(text, 0, text.length(), bound);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        float widthScale = maxWidth / bound.width();
        float heightScale = maxHeight / (metrics.descent - metrics.ascent);
        final float minScale = Math.min(widthScale, heightScale);
        paint.setTextSize(48 * minScale);
    }

    /**
     * The bitmap is sized to the measured text width and the descent-to-ascent height. The text
     * must measure at least one pixel wide, because Bitmap.createBitmap rejects a width of zero.
     */
    public static Bitmap renderText(float textSize, int color, String text) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = (int) paint.measureText(text);
        int height = metrics.descent - metrics.ascent;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, metrics.leading - metrics.ascent, paint);
        canvas.save();
        return bitmap;
    }
}
