package util;

import java.io.File;

/**
 * Files for images the app writes.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * A JPEG file with the given name in the temporary folder; the file itself is not created.
     */
    public static File createJpegFile(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name + ".jpg");
    }
}
