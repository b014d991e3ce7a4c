package app.files;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPaths {

    /**
     * Returns the first row's data column, or null when the query yields no cursor. The cursor is
     * closed before returning.
     */
    public static String getDataColumn(Context context, Uri uri) {
        String path = null;
        String selection = null;
        String[] selectionArgs = null;
        String selectionColumn = MediaStore.Images.Media.DATA;
        CursorLoader fileLoader = new CursorLoader(context, uri, new String[]{selectionColumn}, selection, selectionArgs, null);
        Cursor cursor = fileLoader.loadInBackground();
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(selectionColumn);
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }

    public static String getPath(final Context context, final Uri uri) {
        String path = "";
        // A document URI whose text contains "documents" is treated as a document ID of the form
        // type:id; an ID without ':' throws ArrayIndexOutOfBoundsException. Example: "image:42"
        // looks up media row 42.
        if (String.valueOf(uri).contains("documents") && DocumentsContract.isDocumentUri(context, uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String id = split[1];
            String[] projection = {MediaStore.Images.Media.DATA};
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            Cursor cursor = context.getContentResolver().query(
                    contentUri, projection,
                    MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
            int column_index = cursor.getColumnIndex(projection[0]);
            // An empty string is returned when no media row matches.
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        } else {
            path = getDataColumn(context, uri);
        }
        return path;
    }
}
