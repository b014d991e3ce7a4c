/*
 * Makes a material auto-complete field act as a spinner whose dropdown belongs to an outside
 * Delegate: open requests go to the delegate, and the showing state is read from it.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.belrazo.util.Log

class CustomSpinner : MaterialAutoCompleteTextView {
    var delegate: Delegate? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * super is never called, so the built-in popup never opens; with no delegate, nothing happens.
     */
    override fun showDropDown() {
        Log.d("CustomSpinner", "showDropDown: ")
        if (delegate != null) {
            delegate!!.onDropDownRequested()
        }
    }

    override fun isPopupShowing(): Boolean {
        return if (delegate != null) {
            delegate!!.isShowing
        } else {
            false
        }
    }

    interface Delegate {
        fun onDropDownRequested()
        val isShowing: Boolean
    }
}
