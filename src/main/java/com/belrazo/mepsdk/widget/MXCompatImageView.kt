/*
 * Gives an image view a rounded, tinted background built from XML attributes. The fill color comes
 * from backgroundColor, or else the theme's imageBackgroundColor, or else 0. backgroundAlpha is
 * read as a 0–1 fraction, and cornerRadius as a dimension. There is only the two-argument
 * constructor, so the view is inflated from layout XML or built with an AttributeSet.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.color.MaterialColors
import com.talmelor.pestdaily.R
import kotlin.math.roundToInt

class MXCompatImageView : AppCompatImageView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs, 0)
    }

    /**
     * Converts with the system display metrics, not with this view's context resources.
     */
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.MXCompatImageView, defStyleAttr, 0)
        val drawable = GradientDrawable()
        drawable.setColor(
            typedArray.getColor(
                R.styleable.MXCompatImageView_backgroundColor,
                MaterialColors.getColor(context, R.attr.imageBackgroundColor, 0)
            )
        )
        // Scales the fraction to the drawable's 0–255 range: the default 1f gives 255, and 0.5f
        // gives 127.5, which rounds to 128.
        drawable.setAlpha((typedArray.getFloat(R.styleable.MXCompatImageView_backgroundAlpha, 1f) * 255f).roundToInt())
        // The default radius is dpToPx(0f), which is 0, so corners stay square unless the
        // attribute is set.
        drawable.setCornerRadius(typedArray.getDimensionPixelSize(R.styleable.MXCompatImageView_cornerRadius, dpToPx(0f).roundToInt()).toFloat())
        background = drawable
        // Recycled only after every attribute has been read, since the TypedArray can't be used
        // once returned.
        typedArray.recycle()
    }
}
