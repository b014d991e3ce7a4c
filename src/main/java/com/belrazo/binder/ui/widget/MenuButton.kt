/*
 * Wraps a MaterialButton, inflated from either a tonal or a standard layout, inside a FrameLayout,
 * and forwards text, enabled state and clicks to it.
 */
package com.belrazo.binder.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import app.res.IdRes
import app.res.LayoutRes

class MenuButton : FrameLayout {
    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    /**
     * Kotlin runs the isTonal initializer before this body, so the assignment here wins before
     * inflation reads it.
     */
    constructor(context: Context, isTonal: Boolean) : super(context) {
        this.isTonal = isTonal
        inflateLayout()
    }

    private lateinit var button: MaterialButton
    private var isTonal = false

    private fun inflateLayout() {
        LayoutInflater.from(context)
            .inflate(if (isTonal) LayoutRes.layout_menu_button_tonal else LayoutRes.layout_menu_button, this)
        button = findViewById<MaterialButton>(IdRes.btn_menu)
    }

    fun getText(): CharSequence {
        return button.getText()
    }

    fun setText(text: CharSequence) {
        button.setText(text)
    }

    /**
     * Only the inner button changes state; the frame's own enabled flag is left as it is.
     */
    override fun setEnabled(enabled: Boolean) {
        button.setEnabled(enabled)
    }

    /**
     * Clicks are handled by the inner button, so taps on the frame outside it are not delivered.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        button.setOnClickListener(l)
    }
}
