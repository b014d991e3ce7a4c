package app.files;

import java.io.File;

/**
 * File helpers of the app's own folders.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself; an entry that cannot
     * be deleted is left in place.
     */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(file);
            }
            file.delete();
        }
    }
}
