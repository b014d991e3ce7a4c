/*
 * Describes one upload candidate. fromPath fills it from disk, fromUri uses a file path or the
 * content resolver, and fromUrl uses the url text alone. Every instance gets a random uuid when it
 * is constructed. remote is true only after fromUrl or setRemote(true).
 */
package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.UUID;

/**
 * A file chosen for upload: a local path, a content uri or a remote url, under an id of its own.
 */
public class FileInfo {
    private final String uuid = UUID.randomUUID().toString();
    private String name;
    private String path;
    private Uri uri;
    private long size;
    private String mimeType;
    private boolean remote;

    /**
     * Like empty, this is a bare object: only the uuid is set, and size is 0.
     */
    public static FileInfo create() {
        return new FileInfo();
    }

    public static FileInfo empty() {
        return new FileInfo();
    }

    public static FileInfo fromPath(String path) {
        FileInfo info = new FileInfo();
        File file = new File(path);
        info.path = path;
        info.name = file.getName();
        // File.length gives 0 for a missing file, so a size of 0 does not prove the file is empty.
        info.size = file.length();
        // The type follows the extension of the name, so "a.pdf" gives the pdf type; an unknown
        // extension leaves it null.
        info.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(info.name));
        return info;
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        // A file uri takes the path route, so its name, size and type come from disk.
        if (uri != null && "file".equals(uri.getScheme())) {
            // Picked by its uri, it keeps it (a local file's row shows it).
            FileInfo info = fromPath(uri.getPath());
            info.uri = uri;
            return info;
        }
        FileInfo info = new FileInfo();
        info.uri = uri;
        // A null uri yields an object with only the uuid set.
        if (uri == null) {
            return info;
        }
        // Fallback name, kept when the query gives none.
        info.name = uri.getLastPathSegment();
        info.mimeType = context.getContentResolver().getType(uri);
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null or empty cursor keeps the fallback name and a size of 0.
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && cursor.getString(nameIndex) != null) {
                    info.name = cursor.getString(nameIndex);
                }
                // Without a size column, size stays 0.
                if (sizeIndex >= 0) {
                    info.size = cursor.getLong(sizeIndex);
                }
            }
        } catch (RuntimeException e) {
            // not a readable content uri: name from its last segment
        }
        return info;
    }

    public static FileInfo fromUrl(String url) {
        FileInfo info = new FileInfo();
        // The url is only parsed and nothing is fetched, so size stays 0 and the type stays null.
        info.uri = Uri.parse(url);
        info.name = info.uri.getLastPathSegment();
        info.remote = true;
        return info;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public long getSize() {
        return size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isLocal() {
        return !remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    /** A local file that exists, or a uri. */
    public boolean isValid() {
        // An info built from a url always passes, since its uri is set; a path is checked on disk
        // at each call.
        return uri != null || (path != null && new File(path).exists());
    }
}
