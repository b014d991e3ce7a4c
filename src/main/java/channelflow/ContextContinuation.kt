/*
 * Wraps a continuation so it reports a replacement coroutine context, while every result still
 * passes to the delegate unchanged.
 */
package channelflow

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

private class ContextContinuation<T>(private val delegate: Continuation<T>, override val context: CoroutineContext) :
    Continuation<T>, CoroutineStackFrame {
    /**
     * Links to the delegate's frame and reports no element of its own, so this wrapper adds no
     * entry to coroutine stack traces.
     */
    override val callerFrame: CoroutineStackFrame? get() = delegate as? CoroutineStackFrame
    override fun getStackTraceElement(): StackTraceElement? = null
    override fun resumeWith(result: Result<T>) = delegate.resumeWith(result)
}
