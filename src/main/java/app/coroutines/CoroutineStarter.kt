@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Creates a coroutine from this block with [receiver] and resumes it cancellably through its dispatcher.
 * If starting fails, [completion] is resumed with the exception, which is then rethrown.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) = runSafely(completion) {
    // Coroutines 1.10's resumeCancellableWith takes no handler: the job calls it when it ends
    // cancelled before the block has started.
    val handle = onCancellation?.let { handler -> completion.context[Job]?.invokeOnCompletion { it?.let(handler) } }
    val block = this
    val start: suspend (R) -> T = { handle?.dispose(); block(it) }
    // intercepted() sends the first resume through the context's dispatcher instead of running the
    // block on the calling thread.
    start.createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
}

/**
 * Resumes this continuation cancellably through its dispatcher; if that fails, [completion] gets the exception.
 */
internal fun Continuation<Unit>.startCoroutineCancellableUnit(completion: Continuation<*>) =
        runSafely(completion) { intercepted().resumeCancellableWith(Result.success(Unit)) }

private fun failAndRethrow(completion: Continuation<*>, e: Throwable) {
    // The completion is resumed before the rethrow, so whoever waits on it sees the failure even
    // if the caller swallows the exception.
    completion.resumeWith(Result.failure(e))
    throw e
}

/*
 * Runs [block]; if it throws, [completion] is resumed with the exception and the exception is rethrown.
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        failAndRethrow(completion, e)
    }
}
