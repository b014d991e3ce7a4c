package adapters

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * Does not handle the given exception, it is thrown again to the caller.
 */
class ThrowingCallAdapter<T> : CorruptionHandler<T> {
    override suspend fun handleCorruption(ex: CorruptionException): T {
        // The caller gets the same exception instance, so its type and stack trace are kept.
        throw ex
    }
}
