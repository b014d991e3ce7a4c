package adapters

import f0.a_2
import f0.b_2

/**
 * Does not handle the given exception, it is thrown again to the caller.
 */
class ThrowingCallAdapter<T> : b_2<T> {
    override suspend fun a(ex: a_2): T {
        // The caller gets the same exception instance, so its type and stack trace are kept.
        throw ex
    }
}
