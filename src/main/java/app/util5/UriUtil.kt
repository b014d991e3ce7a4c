/*
 * Copies content behind content, file or android.resource Uris into scratch files and hands back
 * FileProvider Uris for the copies. persistContentToScratchSpace2 opens the source and asks
 * ScratchFileProvider for a destination file, which ensureFile creates together with its parent
 * folders. It then builds the FileProvider Uri and streams the bytes into it through copyToUri and
 * copy. Any failure along the way gives null, and persistAllToScratchSpace keeps only the copies
 * that succeeded.
 */
package app.util5

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.kit.ApplicationDelegate
import app.util6.UriUtils
import com.belrazo.mepsdk.util.ScratchFileProvider
import com.belrazo.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object UriUtil {

    /**
     * Helper method to copy the given stream into the content pointed to by a [Uri].
     * Returns null when copying fails.
     */
    private fun copyToUri(context: Context, iStream: InputStream, outUri: Uri?): Uri? {
        var result: Uri? = null
        var os: OutputStream? = null
        try {
            // A null outUri throws here; the catch below logs it, and the method returns null.
            os = context.contentResolver.openOutputStream(outUri!!)
            if (os != null) {
                copy(iStream, os)
            }
            result = outUri
        } catch (ex: Exception) {
            Log.e("UriUtil", "Error while copying content ", ex)
        } finally {
            // Runs even after a failed copy. A failed flush or close is logged, and a failed
            // flush makes the method return null.
            try {
                os?.flush()
            } catch (ex: IOException) {
                result = null
                Log.e("UriUtil", "Error while flushing content ", ex)
            } finally {
                try {
                    os?.close()
                } catch (ex: IOException) {
                    Log.e("UriUtil", "Error while closing content ", ex)
                }
            }
        }
        return result
    }


    @Throws(IOException::class)
    private fun copy(from: InputStream, to: OutputStream): Long {
        var read: Int
        var total = 0L
        // Copies 4096 bytes at a time until read returns -1. Example: a 10000-byte source is read
        // as 4096, 4096 and 1808 bytes, for a total of 10000.
        val buffer = ByteArray(4096)
        do {
            read = from.read(buffer)
            if (read != -1) {
                to.write(buffer, 0, read)
                total += read.toLong()
            }
        } while (read != -1)
        return total
    }

    private fun ensureFile(file: File?): Boolean {
        try {
            file?.parentFile?.let {
                val dirExists = it.exists()
                // mkdirs returns false for a folder that already exists, so the earlier exists
                // result is ORed in. The non-short-circuit `or` still runs mkdirs in every case.
                if (it.mkdirs() or dirExists) {
                    val fileExists = file.exists()
                    // createNewFile is false for an existing file, so an existing file also counts
                    // as success.
                    if (file.createNewFile() or fileExists) {
                        return true
                    }
                }
            }
        } catch (e: IOException) {
            // A null file, a file without a parent or an IOException gives false.
            e.printStackTrace()
        }
        return false
    }

    private fun isSupportedScheme(uri: Uri): Boolean {
        val scheme = uri.scheme
        // Any other scheme, such as http, leaves the input stream null, and the method returns
        // null.
        return TextUtils.equals(scheme, ContentResolver.SCHEME_ANDROID_RESOURCE)
            || TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)
            || TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)
    }

    /**
     * Copies the content behind sourceUri into a new scratch file and returns its FileProvider
     * Uri, or null when the source cannot be opened, the file cannot be created or the copy fails.
     */
    @JvmStatic
    fun persistContentToScratchSpace2(sourceUri: Uri?): Uri? {
        Log.d("UriUtil", "persistContentToScratchSpace() sourceUri=$sourceUri")
        if (sourceUri == null) {
            return null
        }
        var targetUri: Uri? = null
        val context = ApplicationDelegate.getContext()
        val mimeType = UriUtils.getFileNameFromUri(context, sourceUri)

        var inputStream: InputStream? = null
        try {
            if (isSupportedScheme(sourceUri)) {
                inputStream = context.contentResolver.openInputStream(sourceUri)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        val extension = UriUtils.getMimeExtension(context, sourceUri)
        val destFile = ScratchFileProvider.createFile(mimeType, extension)
        Log.d("UriUtil", "persistContentToScratchSpace() file=$destFile, extension=$extension")
        try {
            if (ensureFile(destFile) && inputStream != null) {
                // A null authority or a null destFile throws here; the finally below still closes
                // the source stream.
                targetUri = FileProvider.getUriForFile(
                    context,
                    ScratchFileProvider.getAuthority()!!,
                    destFile!!,
                    mimeType
                )
                // A failed copy gives null, so no Uri of a partial or empty file is returned.
                targetUri = copyToUri(context, inputStream, targetUri)
            }
        } finally {
            // Closes the source even when building the Uri or copying throws.
            inputStream?.close()
        }
        Log.i("UriUtil", "persistContentToScratchSpace(), return $targetUri")
        return targetUri
    }

    @JvmStatic
    fun persistAllToScratchSpace(sourceUriList: List<Uri>): List<Uri> {
        val outUris = ArrayList<Uri>()
        // Sources that fail are dropped, so the output can be shorter than the input while keeping
        // its order. Example: three Uris where the second fails give two results.
        for (uri in sourceUriList) {
            val persistedUri = persistContentToScratchSpace2(uri)
            if (persistedUri != null) {
                outUris.add(persistedUri)
            }
        }
        return outUris
    }
}
