package com.belrazo.util;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nio.NioFileUtils;

/**
 * Each method runs the NioFileUtils version on API 26 (O) and above, which is where the
 * java.nio.file APIs became available on Android, and falls back to LegacyFileUtils below it. Both
 * implementations must keep the same results and exceptions, so callers see the same behaviour on
 * every device.
 */
public class FileUtilsCompat {
    public static String byteCountToDisplaySize(final long size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.byteCountToDisplaySize(size);
        } else {
            return LegacyFileUtils.byteCountToDisplaySize(size);
        }
    }

    /**
     * On both branches, IOExceptions propagate to the caller.
     */
    public static void copyFile(final File srcFile, final File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.copyFile(srcFile, destFile);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile);
        }
    }

    public static void copyInputStreamToFile(final InputStream source, final File destination)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.copyInputStreamToFile(source, destination);
        } else {
            LegacyFileUtils.copyInputStreamToFile(source, destination);
        }
    }

    /**
     * Returns the result of the delegate and does not throw, unlike forceDelete.
     */
    public static boolean deleteQuietly(final File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.deleteQuietly(file);
        } else {
            return LegacyFileUtils.deleteQuietly(file);
        }
    }

    public static void forceDelete(final File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.forceDelete(file);
        } else {
            LegacyFileUtils.forceDelete(file);
        }
    }

    public static void moveFile(final File srcFile, final File destFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.moveFile(srcFile, destFile);
        } else {
            LegacyFileUtils.moveFile(srcFile, destFile);
        }
    }

    public static FileOutputStream openOutputStream(final File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.openOutputStream(file);
        } else {
            return LegacyFileUtils.openOutputStream(file);
        }
    }

    /**
     * The encoding is passed as a charset name, so an unsupported name surfaces as an exception
     * from the delegate.
     */
    public static String readFileToString(final File file, final String encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.readFileToString(file, encoding);
        } else {
            return LegacyFileUtils.readFileToString(file, encoding);
        }
    }

    public static long sizeOf(final File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.sizeOf(file);
        } else {
            return LegacyFileUtils.sizeOf(file);
        }
    }

    public static void write(final File file, final CharSequence data, final String encoding)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.write(file, data, encoding);
        } else {
            LegacyFileUtils.write(file, data, encoding);
        }
    }

    /**
     * When append is false the file's existing contents are replaced; when true, data is added at
     * the end.
     */
    public static void writeByteArrayToFile(final File file, final byte[] data, final boolean append)
            throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.writeByteArrayToFile(file, data, append);
        } else {
            LegacyFileUtils.writeByteArrayToFile(file, data, append);
        }
    }

    public static void copyFile(final File srcFile, final File destFile,
                                final boolean preserveFileDate) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.copyFile(srcFile, destFile, preserveFileDate);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile, preserveFileDate);
        }
    }

    public static void write(final File file, final CharSequence data, final String encoding,
                             final boolean append) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.write(file, data, encoding, append);
        } else {
            LegacyFileUtils.write(file, data, encoding, append);
        }
    }
}
