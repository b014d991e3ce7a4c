/*
 * Writes a one-time dump of the device log to a file, replacing earlier contents, by running
 * logcat and copying its output in 2048-byte chunks.
 */
package app.util4;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogcatDumper {

    public static void dumpTo(File file) throws IOException {
        FileOutputStream os = new FileOutputStream(file, false);
        writeLogcat(os);
    }

    private static void writeLogcat(OutputStream os) throws IOException {
        final byte[] buf = new byte[2048];
        InputStream is = null;
        try {
            // -d dumps the current buffer and exits so the read loop ends, -v time adds
            // timestamps, and *:D keeps debug level and above.
            final java.lang.Process p = Runtime.getRuntime().exec("logcat -d -v time *:D");
            is = p.getInputStream();
            int count = is.read(buf);
            while (count != -1) {
                os.write(buf, 0, count);
                count = is.read(buf);
            }
            os.flush();
        } finally {
            IOUtilsCompat.closeQuietly(is);
            // Closes the caller's stream too, so dumpTo's file stream is closed here.
            IOUtilsCompat.closeQuietly(os);
        }
    }
}
