/*
 * Starts system pickers for images and videos from a fragment, and turns a content Uri into a
 * stored file path through the MediaStore data column. Picker results come back to the fragment
 * with the caller's request code. When no picker app exists, a short toast is shown instead of the
 * exception propagating.
 */
package app.util4;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belrazo.util.Log;

import app.res.StringRes;

public class FileHelper {
    private static final String TAG = "p0";

    /**
     * Returns the DATA column of the first row. It returns null when the Uri is null, when the
     * resolver gives no cursor, or when the cursor has no rows. The cursor is closed whenever one
     * was opened.
     */
    public static String getFilePath(Context context, Uri selectedFile) {
        if (selectedFile == null) return null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor c = context.getContentResolver().query(selectedFile, proj, null, null, null);
        Log.d(TAG, "file path=" + selectedFile.toString());
        if (c == null) {
            Log.e(TAG, "Cursor is null at file path " + selectedFile);
            return null;
        }
        String result = null;
        if (c.moveToFirst()) {
            result = c.getString(c.getColumnIndex(proj[0]));
        }
        c.close();
        return result;
    }

    /**
     * Starts a system activity for selecting image.
     *
     * @param fragment          fragment that will handle picking result.
     * @param customRequestCode custom request code.
     * @param multiSelect       allow selecting multiple items
     */
    public static void openImagePicker(Fragment fragment, int customRequestCode, boolean multiSelect) {
        // Offers only local, openable image documents, and multiSelect decides whether several may
        // be picked. If no activity handles the intent, the exception is caught and a toast is
        // shown.
        try {
            Intent chooseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooseIntent.setType("image/*");
            chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            chooseIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
            fragment.startActivityForResult(chooseIntent, customRequestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(fragment.getContext(), StringRes.noActivityFound, Toast.LENGTH_SHORT).show();
        }
    }


    public static void openVideoPicker(Fragment fragment, int customRequestCode, boolean multiSelect) {
        // A null fragment makes this a no-op.
        if (fragment == null) {
            return;
        }

        try {
            // Same intent as openImagePicker, but for video types.
            Intent chooseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            chooseIntent.setType("video/*");
            chooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            chooseIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
            fragment.startActivityForResult(chooseIntent, customRequestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(fragment.getContext(), StringRes.noActivityFound, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both album methods throw UnsupportedOperationException on every call.
     */
    public static void saveImageToAlbum(Context context, Bitmap bitmap, String meetType) {
        throw new UnsupportedOperationException("<Save to Album> not supported!");
    }

    public static void saveFileToAlbum(Context context, String url) {
        throw new UnsupportedOperationException("<Save to Album> not supported!");
    }
}
