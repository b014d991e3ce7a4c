/*
 * Classifies file names and extensions against two fixed lists, ignoring case. An extension counts
 * as supported when it is in either list; getMimeType asks Android's MimeTypeMap for the
 * lowercased extension.
 */
package app.util4;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.List;

import app.util.FileNameUtils;

/**
 * File-type rules by extension: documents are turned into pages by the server, images show as
 * they are; both are supported.
 */
public class Flags {
    /**
     * The entries are all lowercase; every lookup lowercases its input first, so "PDF" and "Pdf"
     * both match.
     */
    private static final List<String> DOCUMENTS = Arrays.asList("pdf", "doc", "docx", "pages", "txt", "rtf",
            "ppt", "pptx", "key", "xls", "xlsx", "numbers");
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");

    public static String getExtension(String name) {
        return FileNameUtils.getExtension(name);
    }

    public static boolean isSupportedExtension(String ext) {
        // A null extension gives false from both checks.
        return isPreviewable(ext) || (ext != null && DOCUMENTS.contains(ext.toLowerCase()));
    }

    public static boolean isPreviewable(String ext) {
        return ext != null && IMAGES.contains(ext.toLowerCase());
    }

    public static boolean isDocumentName(String name) {
        String ext = getExtension(name);
        return ext != null && DOCUMENTS.contains(ext.toLowerCase());
    }

    public static String getMimeType(String name) {
        String ext = getExtension(name);
        // A null extension gives null here; an extension MimeTypeMap does not know also yields its
        // null.
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }
}
