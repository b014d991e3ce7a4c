/*
 * Shows a tag label in one of three states, each setting a fixed string, a text color and a tint
 * on the background set in the constructor. The secondary state differs from the normal one only
 * in its text. The colors and filters are resolved once per instance.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.LightingColorFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.res.ColorResources
import app.res.DrawableResources
import app.res.StringRes

class FlowTagTextView : AppCompatTextView {
    private val normalColor = ContextCompat.getColor(
        context,
        ColorResources.flow_tag_normal_text
    )
    private val highlightColor = ContextCompat.getColor(context, ColorResources.flow_tag_highlight_text)
    /**
     * LightingColorFilter multiplies each RGB channel of the background by the first value and
     * adds the second, which pulls the background toward the state's text color.
     */
    private val normalFilter = LightingColorFilter(0x1A1A1A, normalColor)
    private val highlightFilter = LightingColorFilter(0x1A1A1A, highlightColor)

    constructor(context: Context, attrs: AttributeSet?) : this(
        context, attrs, 0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        setDefaultBackground()
    }

    fun setNormalState() {
        setText(StringRes.flow_tag_normal)
        setTextColor(normalColor)
        background.colorFilter = normalFilter
    }

    fun setSecondaryState() {
        setText(StringRes.flow_tag_secondary)
        setTextColor(normalColor)
        background.colorFilter = normalFilter
    }

    fun setHighlightState() {
        setText(StringRes.flow_tag_highlight)
        setTextColor(highlightColor)
        background.colorFilter = highlightFilter
    }

    private fun setDefaultBackground() {
        setBackgroundResource(DrawableResources.flow_tag_background)
    }
}
