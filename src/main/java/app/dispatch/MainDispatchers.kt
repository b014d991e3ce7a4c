/*
 * Builds the main-thread coroutine dispatcher from a Handler on the main Looper. createHandler
 * makes that Handler asynchronous where the platform allows it, so its messages are not held back
 * by the Looper's sync barriers. MAIN is built once, when the object is first used.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Holds the main-thread dispatcher, or null when it could not be created.
 */
@Suppress("ObjectPropertyName")
object MainDispatchers {

    @JvmField
    val MAIN: HandlerDispatcher? = run {
        // Any failure, including a reflective lookup that throws, leaves MAIN null instead of
        // failing object initialization.
        runCatching {
            createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
        }.getOrNull()
    }

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            // From API 28, the public static Handler.createAsync is called by reflection.
            return if (Build.VERSION.SDK_INT >= 28) {
                val method = Handler::class.java.getDeclaredMethod(CREATE_ASYNC_METHOD_STRING, Looper::class.java)
                method.invoke(null, looper) as Handler
            } else {
                try {
                    // Below API 28 this looks for the non-public (Looper, Callback, boolean)
                    // constructor, where true asks for async messages.
                    val constructor = Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                    constructor.newInstance(looper, null, true)
                } catch (e: NoSuchMethodException) {
                    Handler(looper) // Constructor absent. Fall back to non-async constructor.
                }
            }
        }

        // When async is false, the Handler is a plain synchronous one.
        return Handler(looper)
    }

    @Volatile
    private var choreographer: Choreographer? = null

    private const val CREATE_ASYNC_METHOD_STRING = "createAsync"
}
