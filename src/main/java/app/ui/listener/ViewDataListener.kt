package app.ui.listener

import android.view.View
import java.util.EventListener

/**
 * Single-method interface, so a Kotlin lambda can implement it.
 */
fun interface ViewDataListener<T> : EventListener {

    fun onBindView(view: View, data: T, callback: Callback2<Boolean>?)

}
