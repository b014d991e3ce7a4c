package com.belrazo.mepwl.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** Text input that hands out its text trimmed, or with all spaces taken out. */
class MXTextInputEditText(context: Context, attrs: AttributeSet? = null) : TextInputEditText(context, attrs) {

    fun getInputText(trim: Boolean): CharSequence = text.toString().let { if (trim) it.trim() else it }

    fun getFormattedInputText(trim: Boolean, removeSpaces: Boolean): CharSequence =
        getInputText(trim).let { if (removeSpaces) it.filterNot { c -> c.isWhitespace() } else it }
}
