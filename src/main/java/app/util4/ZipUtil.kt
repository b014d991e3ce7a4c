/*
 * Packs a set of files into one flat zip archive, naming each entry by the file's bare name with
 * no directory path.
 */
package app.util4

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtil {
    @JvmStatic
    fun zipFiles(srcFiles: Array<File>, zipFile: File?) {
        try {
            ZipOutputStream(FileOutputStream(zipFile)).use { out ->
                val BUFFER_SIZE = 16 * 1024
                val data = ByteArray(BUFFER_SIZE)
                // Each putNextEntry closes the previous entry, so the one closeEntry after the
                // loop ends the last entry. A repeated file name makes putNextEntry throw.
                for (file in srcFiles) {
                    out.putNextEntry(ZipEntry(file.name))
                    FileInputStream(file).use { fi ->
                        var origin = 0
                        // Copies in 16 KB chunks until read returns -1 at end of stream.
                        while (fi.read(data).also { origin = it } > 0) {
                            out.write(data, 0, origin)
                        }
                    }
                }
                out.closeEntry()
            }
        } catch (e: Exception) {
            // Failures are only printed and the method returns normally, which can leave a partly
            // written archive behind.
            e.printStackTrace()
        }
    }
}
