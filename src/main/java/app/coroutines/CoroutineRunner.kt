@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Runs this block with [receiver] in the current thread under the context of [completion],
 * and resumes [completion] directly when the block returns without suspending.
 */
internal fun <R, T> (suspend (R) -> T).invokeSuspendAndResume(receiver: R, completion: Continuation<T>) {
    // The continuation returned here, not the raw completion, must receive every resume so debug
    // probes can track this coroutine.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The context's thread-local elements apply only while the block runs synchronously;
        // finally restores the old values even when it throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous failure goes to the completion instead of the caller, and the return keeps
        // the completion from being resumed twice.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // When the block suspends, it resumes the completion itself later.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Runs [block] with [receiver] in the current thread as this scope coroutine and tries to complete it.
 * Returns [COROUTINE_SUSPENDED] when the block suspends or the coroutine still waits for its children,
 * throws the cause when it completed exceptionally, and otherwise returns the final result.
 */
internal fun <T, R> ScopeCoroutine<T>.runSuspendBlock2(
    receiver: R, block: suspend R.() -> T
): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // The exception is wrapped as a state so it passes through makeCompletingOnce just like a
        // normal result.
        CompletedExceptionally(e)
    }.let { result ->
        if (result === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        val afterResume = this.makeCompletingOnce(result)
        // Children still running delay completion, so the caller treats this as suspended.
        if (afterResume === COMPLETING_WAITING_CHILDREN) {
            // Completion continues once the children are done
            return COROUTINE_SUSPENDED
        } else if (afterResume is CompletedExceptionally) {
            throw afterResume.cause
        } else {
            // Strips internal state boxing to yield the plain result value.
            return afterResume.unboxState()
        }
    }
}
