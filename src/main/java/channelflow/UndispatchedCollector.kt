/*
 * Emits each value downstream inside a fixed context without dispatching. The file-level
 * suppression makes the internal kotlinx.coroutines helpers reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package channelflow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements

private class UndispatchedCollector<T>(
    downstream: FlowCollector<T>,
    private val emitContext: CoroutineContext
) : FlowCollector<T> {

    private val contextState: Any
    private val emitBlock: suspend (T) -> Unit

    init {
        // The thread context state and the emit lambda are both built once here and reused by
        // every emit call.
        contextState = threadContextElements(emitContext)
        emitBlock = { value -> downstream.emit(value) }
    }

    override suspend fun emit(value: T) {
        withContextUndispatched(emitContext, value, contextState, emitBlock)
    }
}
