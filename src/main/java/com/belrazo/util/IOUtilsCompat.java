/*
 * Static wrappers over Apache Commons IO IOUtils; the Android N check leads to the same call in
 * both branches, so results match on every API level.
 */
package com.belrazo.util;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class IOUtilsCompat {
    /**
     * Ignores a null closeable and swallows any IOException thrown by close.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IOUtils.closeQuietly(closeable);
        } else {
            IOUtils.closeQuietly(closeable);
        }
    }

    /**
     * Reads the stream to its end without closing it, so the caller still owns the stream.
     */
    public static byte[] toByteArray(final InputStream input) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IOUtils.toByteArray(input);
        } else {
            return IOUtils.toByteArray(input);
        }
    }

    public static String toString(final InputStream input, final Charset encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IOUtils.toString(input, encoding);
        } else {
            return IOUtils.toString(input, encoding);
        }
    }

    /**
     * Opens the URI as a URL connection and reads the whole body with the given charset.
     */
    public static String toString(final URI uri, final Charset encoding) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return IOUtils.toString(uri, encoding);
        } else {
            return IOUtils.toString(uri, encoding);
        }
    }
}
