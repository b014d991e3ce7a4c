/*
 * Thin static wrappers over Apache Commons IO FileUtils. Each method checks the SDK level against
 * Android O, but both branches make the same call with the same arguments, so results and
 * exceptions are identical on every API level.
 */
package com.belrazo.util;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class FileUtilsCompat {
    /**
     * Commons IO rounds down to a whole unit, so 1,572,864 bytes is shown as "1 MB".
     */
    public static String byteCountToDisplaySize(final long size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.byteCountToDisplaySize(size);
        } else {
            return FileUtils.byteCountToDisplaySize(size);
        }
    }

    /**
     * This overload keeps the source's last-modified date, as the two-argument Commons IO copyFile
     * does.
     */
    public static void copyFile(final File srcFile, final File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyFile(srcFile, destFile);
        } else {
            FileUtils.copyFile(srcFile, destFile);
        }
    }

    /**
     * Commons IO creates missing parent directories, overwrites the destination and closes source
     * when it finishes.
     */
    public static void copyInputStreamToFile(final InputStream source, final File destination)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyInputStreamToFile(source, destination);
        } else {
            FileUtils.copyInputStreamToFile(source, destination);
        }
    }

    /**
     * Returns false instead of throwing when the file is null, missing or cannot be deleted; a
     * directory is deleted together with its contents.
     */
    public static boolean deleteQuietly(final File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.deleteQuietly(file);
        } else {
            return FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Unlike deleteQuietly, a failure surfaces as an IOException, and a directory is removed
     * recursively.
     */
    public static void forceDelete(final File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.forceDelete(file);
        } else {
            FileUtils.forceDelete(file);
        }
    }

    /**
     * Commons IO refuses to overwrite: an existing destination raises an exception instead of
     * being replaced.
     */
    public static void moveFile(final File srcFile, final File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.moveFile(srcFile, destFile);
        } else {
            FileUtils.moveFile(srcFile, destFile);
        }
    }

    /**
     * Commons IO creates missing parent directories and truncates an existing file; the caller
     * must close the returned stream.
     */
    public static FileOutputStream openOutputStream(final File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.openOutputStream(file);
        } else {
            return FileUtils.openOutputStream(file);
        }
    }

    public static String readFileToString(final File file, final String encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.readFileToString(file, encoding);
        } else {
            return FileUtils.readFileToString(file, encoding);
        }
    }

    /**
     * For a directory the sizes of its contents are summed; a missing file makes Commons IO throw
     * IllegalArgumentException.
     */
    public static long sizeOf(final File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.sizeOf(file);
        } else {
            return FileUtils.sizeOf(file);
        }
    }

    public static void write(final File file, final CharSequence data, final String encoding)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.write(file, data, encoding);
        } else {
            FileUtils.write(file, data, encoding);
        }
    }

    /**
     * When append is true the data goes at the end of an existing file; when it is false the
     * file's contents are replaced.
     */
    public static void writeByteArrayToFile(final File file, final byte[] data, final boolean append)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.writeByteArrayToFile(file, data, append);
        } else {
            FileUtils.writeByteArrayToFile(file, data, append);
        }
    }

    public static void copyFile(final File srcFile, final File destFile,
                                final boolean preserveFileDate) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyFile(srcFile, destFile, preserveFileDate);
        } else {
            FileUtils.copyFile(srcFile, destFile, preserveFileDate);
        }
    }

    /**
     * The three-argument write overload replaces the file; this one appends when append is true.
     */
    public static void write(final File file, final CharSequence data, final String encoding,
                             final boolean append) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.write(file, data, encoding, append);
        } else {
            FileUtils.write(file, data, encoding, append);
        }
    }
}
