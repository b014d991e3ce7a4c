/*
 * Derives a file extension or a display file name from an Android Uri. Content URIs are resolved
 * through the ContentResolver, and other URIs through their path.
 */
package app.util6;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class UriUtils {

    /**
     * uri must have a non-null scheme. Content URIs map the resolver's MIME type to an extension,
     * for example "image/jpeg" gives "jpg", and an unknown type gives null. Other URIs take the
     * extension from the path, so "/sdcard/a.mp4" gives "mp4".
     */
    public static String getMimeExtension(Context context, Uri uri) {
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final ContentResolver cr = context.getContentResolver();
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
        } else {
            return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
    }

    /**
     * Reads the first row only, preferring DISPLAY_NAME and then the last segment of DATA. A null
     * context or uri, no rows, or any exception gives null. The exception is printed, not thrown,
     * and the cursor is closed on every path.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String fileName = null;
        Cursor cursor = null;
        try {
            if (null != context && null != uri) {
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    int index;
                    index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        fileName = cursor.getString(index);
                    }

                    if (TextUtils.isEmpty(fileName)) {
                        index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (index >= 0) {
                            fileName = cleanName(cursor.getString(index));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Returns the text after the last slash: "/x/a.png" gives "a.png". With no slash, the index -1
     * plus 1 gives 0 and the whole string is returned.
     */
    public static String cleanName(String fullName) {
        if (fullName == null) {
            return null;
        } else {
            return fullName.substring(lastSlashIndex(fullName) + 1);
        }
    }

    /**
     * Null input gives -1, matching lastIndexOf when no slash is found.
     */
    public static int lastSlashIndex(String fullName) {
        if (fullName == null) {
            return -1;
        } else {
            return fullName.lastIndexOf("/");
        }
    }

}
