package app.util4;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Decoding, scaling and saving of bitmaps. */
public class BitmapUtils {
    /** The longer side of an image as shown in a list, in dp. */
    private static final int DISPLAY_SIZE_DP = 240;

    /** The factor that makes the longer side of a w x h image DISPLAY_SIZE_DP on screen. */
    public static float computeFitScale(int width, int height) {
        int longer = Math.max(width, height);
        if (longer <= 0) {
            return 0f;
        }
        return DISPLAY_SIZE_DP * Resources.getSystem().getDisplayMetrics().density / longer;
    }

    public static float getScale(int width, int height) {
        return computeFitScale(width, height);
    }

    public static File createTimestampedImageFile() {
        return new File(System.getProperty("java.io.tmpdir"), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static BitmapFactory.Options readBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** Width and height of the image file, or null when it is no image. */
    public static Pair<Integer, Integer> readImageSize(String path) {
        BitmapFactory.Options options = readBitmapOptions(path);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /** The largest power of two that keeps the image at least reqWidth x reqHeight. */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        while (reqWidth > 0 && reqHeight > 0 && width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight, boolean mutable) {
        BitmapFactory.Options options = readBitmapOptions(path);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        return decodeSampledFile(path, reqWidth, reqHeight, false);
    }

    public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** Decodes the stream, scaled down to fit maxWidth x maxHeight. */
    public static Bitmap decodeStream(InputStream in, int maxWidth, int maxHeight, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = scaleBitmap(bitmap, maxWidth, maxHeight);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** The bitmap scaled down to fit maxWidth x maxHeight, keeping its ratio; itself if it fits. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** A copy of the bitmap with the overlay drawn in its centre. */
    public static Bitmap overlay(Bitmap bitmap, Bitmap overlay) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (overlay != null) {
            new Canvas(result).drawBitmap(overlay, (result.getWidth() - overlay.getWidth()) / 2f,
                    (result.getHeight() - overlay.getHeight()) / 2f, null);
        }
        return result;
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Writes the bitmap; returns the file's path, or null when it could not be written. */
    private static String save(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out) ? file.getPath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String saveAsPng(Bitmap bitmap, File file, int quality) {
        return save(bitmap, file, Bitmap.CompressFormat.PNG, quality);
    }

    /** Saves the bitmap scaled to width x height as JPEG. */
    public static String saveScaledBitmap(Bitmap bitmap, File file, int width, int height, int quality) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        String path = save(scaled, file, Bitmap.CompressFormat.JPEG, quality);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return path;
    }

    /** Saves the bitmap scaled down to fit width x height as JPEG. */
    public static String saveThumbnail(Bitmap bitmap, File file, int width, int height, int quality) {
        Bitmap scaled = scaleBitmap(bitmap, width, height);
        String path = save(scaled, file, Bitmap.CompressFormat.JPEG, quality);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return path;
    }

    /** Saves a 380 x 336 thumbnail of the bitmap in the folder under a timestamped name. */
    public static String saveThumbnailInDir(String dir, Bitmap bitmap) {
        return saveThumbnail(bitmap, new File(dir, System.currentTimeMillis() + "thumbnail.jpg"), 380, 336, 90);
    }
}
