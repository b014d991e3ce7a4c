package util

import app.model.SignatureFile

/**
 * Published signature files kept in memory by their binder's object id, so a later lookup of the
 * file just published needs no server request.
 */
object SignatureFileCache {
    private val files = HashMap<String, SignatureFile>()

    /** A null file removes what was kept for the object id. */
    @JvmStatic
    fun put(file: SignatureFile?, objectId: String) {
        synchronized(files) {
            if (file == null) files.remove(objectId) else files[objectId] = file
        }
    }
}
