// CorruptionHandler is internal to datastore-core (public in its bytecode); this copy of the library's handler implements it.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package adapters

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * Does nothing about corruption: like the library's NoOpCorruptionHandler, the exception goes back
 * to the caller.
 */
class NoOpCallAdapter<T> : CorruptionHandler<T> {
    override suspend fun handleCorruption(ex: CorruptionException): T {
        throw ex
    }
}
