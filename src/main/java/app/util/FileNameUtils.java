package app.util;

/**
 * File name helpers: the extension is what follows the last dot of the name, the base name what
 * precedes it.
 */
public class FileNameUtils {
    public static String getExtension(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1);
    }

    public static String getBaseName(String name) {
        if (name == null) return null;
        String file = getFileName(name);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? file : file.substring(0, dot);
    }

    /** The last segment of a path. */
    public static String getFileName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The name of the JPEG preview written beside an image: its base name plus "_Preview". */
    public static String getThumbnailName(String name) {
        return name == null ? null : getBaseName(name) + "_Preview.jpg";
    }
}
