/*
 * Turns Android Uris into filesystem paths, builds a cache-directory path for a Uri's file name,
 * and creates FileProvider Uris. getPathFromUri picks a strategy by Uri kind. Storage-provider
 * documents are mapped by the prefix of their document id, downloads and media documents are
 * looked up through the "_data" column via queryDataColumn, and plain content or file Uris are
 * handled last. Each route that cannot produce a path gives null rather than throwing.
 */
package app.util4;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import app.util6.UriUtils;

import app.files.FileInfo;

public class FileUriUtils {
    /**
     * Reads only the "_data" column of the first row. An empty or null cursor, a missing column
     * (IllegalArgumentException) or a permission failure (SecurityException) all give null. The
     * cursor is closed on every path.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {"_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        Uri contentUri;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // Document ids have the form "volume:relative/path", e.g. "primary:DCIM/a.jpg"
                // becomes the external storage directory plus "/DCIM/a.jpg". An id without a colon
                // falls through to the final null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if (split.length > 1) {
                    String str2 = split[0];
                    if ("primary".equalsIgnoreCase(str2)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else if ("home".equalsIgnoreCase(str2)) {
                        return Environment.getExternalStorageDirectory() + "/Documents/" + split[1];
                    } else {
                        // Any volume other than primary or home must equal the UUID reported by
                        // StorageVolumeUtils; otherwise no path is produced.
                        String removableVolumeUuid = StorageVolumeUtils.getRemovableVolumeUuid(context);
                        if (!TextUtils.isEmpty(removableVolumeUuid) && removableVolumeUuid.equals(str2)) {
                            return StorageVolumeUtils.getRemovableVolumePath(context) + "/" + split[1];
                        }
                    }
                }
            } else if (isDownloadsDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                if (TextUtils.isEmpty(documentId)) {
                    return null;
                }
                // A "raw:" id already carries the absolute path, so only the prefix is stripped.
                if (documentId.startsWith("raw:")) {
                    return documentId.replace("raw:", "");
                }
                if (documentId.startsWith("msf")) {
                    return null;
                }
                String[] strArr = {"content://downloads/public_downloads", "content://downloads/my_downloads", "content://downloads/all_downloads"};
                // The numeric id is tried against each of the three download tables in turn, and
                // the first non-null "_data" wins. A non-numeric id throws NumberFormatException
                // on every attempt, so the loop ends and the method returns null.
                for (int i = 0; i < 3; i++) {
                    try {
                        String queryDataColumn = queryDataColumn(context, ContentUris.withAppendedId(Uri.parse(strArr[i]), Long.parseLong(documentId)), null, null);
                        if (queryDataColumn != null) {
                            return queryDataColumn;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (isMediaDocument(uri)) {
                String[] split2 = DocumentsContract.getDocumentId(uri).split(":");
                String str3 = split2[0];
                if ("image".equals(str3)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(str3)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(str3)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                // The part after the colon is the row id, e.g. "image:42" queries the Images table
                // with _id=42.
                return queryDataColumn(context, contentUri, "_id=?", new String[]{split2[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For Google Photos content Uris, the last path segment is returned directly; it is
            // not looked up in a "_data" column.
            return isGooglePhotosUri(uri) ? uri.getLastPathSegment() : queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    public static String getCachedFilePath(Context context, Uri uri) {
        String str = UriUtils.getFileNameFromUri(context, uri);
        if (str != null) {
            // Keeps only the last path component, so directory parts in the resolved name cannot
            // move the result out of the cache directory.
            str = new File(str).getName();
        }
        return context.getCacheDir() + "/" + str;
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority must match a FileProvider declared by the app. FileProvider throws
        // IllegalArgumentException for files outside its configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".mxfileprovider", file);
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static FileInfo resolveFile(Context context, Uri uri) {
        return FileInfo.fromUri(context, uri);
    }
}
