/*
 * Builds a fixed target path for one signature or initials PNG and moves images into and out of
 * it. The path is the prefix, the session user id when present, and the construction time in
 * milliseconds. saveSignatureImage writes a bitmap to a timestamped temporary PNG and then copies
 * that file onto the target path. exportSignatureFile copies whatever is at the target to a new
 * random-named PNG, so it has content only after a save. createTextBitmap is static and renders
 * text to a bitmap sized to fit it.
 */
package app.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import session.ServiceLocator;

/***
 * SignatureModel:
 * Save sign file and get ready for export
 */
public class SignatureModel {

    /**
     * Set once in the constructor; saveSignatureImage writes to it and exportSignatureFile reads
     * from it.
     */
    private String signFilePath;
    /**
     * The raw path argument; temporary and export names are appended to it with no separator.
     */
    private String filePrefix;

    public SignatureModel(String path, boolean initials) {
        this.filePrefix = path;

        // Example: path "/c/s", user "u1", time 1000, initials false gives
        // "/c/s_u1_1000_sign.png"; an empty or null user id drops the "u1_" part.
        StringBuffer sb = new StringBuffer();
        sb.append(path).append("_");
        if (!TextUtils.isEmpty(ServiceLocator.getSession().getUserId())) {
            sb.append(ServiceLocator.getSession().getUserId()).append("_");
        }
        sb.append(System.currentTimeMillis()).append(initials ? "_initials.png" : "_sign.png");
        signFilePath = sb.toString();
        Log.i("SignatureModel", "SignatureModel: mSignatureImgFile={}", signFilePath);
    }


    /**
     * Copy failures are logged and not rethrown, so callers cannot tell whether the copy happened.
     */
    private void copyFile(String srcPath, String destPath) {
        try {
            FileUtilsCompat.copyFile(new File(srcPath), new File(destPath));
        } catch (IOException e) {
            Log.e("SignatureModel", "Error when copy file.", e);
        }
    }


    /**
     * Fixed 120px black text; an empty string measures zero width, and Bitmap.createBitmap rejects
     * a zero width or height.
     */
    public static Bitmap createTextBitmap(String text, Typeface typeface) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(120);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);

        // ascent() is negative, so negating it puts the baseline where the tallest glyph just
        // touches the top edge.
        float baseline = -textPaint.ascent();
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 301.6 becomes 302.
        int width = (int) (textPaint.measureText(text) + 0.5f);
        int height = (int) (baseline + textPaint.descent() + 0.5f);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawText(text, 0, baseline, textPaint);

        return output;
    }


    public String exportSignatureFile() {
        // A fresh UUID gives each export its own file, so repeated exports do not overwrite each
        // other.
        String tmpFilePath = filePrefix + UUID.randomUUID() + ".png";
        copyFile(signFilePath, tmpFilePath);
        return tmpFilePath;
    }


    /**
     * A null bitmap is ignored; a non-null one is recycled on both the success and failure paths,
     * so callers must not draw it afterwards.
     */
    public void saveSignatureImage(Bitmap bitmap) {
        if (bitmap != null) {
            Log.i("SignatureModel", "saveSignatureImage: ");
            String tmpFilePath = filePrefix + System.currentTimeMillis() + ".png";
            File tmpFile = new File(tmpFilePath);
            try {
                // Failures here are only printed; FileOutputStream below also creates the file if
                // it is missing.
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return;
            }

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // Reached only when the PNG was written without an IOException.
            copyToSignatureFile(tmpFilePath);
        }
    }

    private void copyToSignatureFile(String imgFilePath) {
        copyFile(imgFilePath, signFilePath);
    }

}
