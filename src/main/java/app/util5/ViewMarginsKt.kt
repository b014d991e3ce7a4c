/*
 * Sets a view's margins. Each side left out keeps its current margin, or 0. Reassigning
 * layoutParams makes the view lay itself out again. Throws when the params are missing or are not
 * MarginLayoutParams.
 */
@file:JvmName("ViewMarginsKt")

package app.util5

import android.view.View
import android.view.ViewGroup

fun View.setMargins(
    left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
) {
    (layoutParams as ViewGroup.MarginLayoutParams).let { params ->
        params.setMargins(left, top, right, bottom)
        layoutParams = params
    }
}
