/*
 * Gives a ConstraintLayout a filled, rounded GradientDrawable background built once from XML
 * attributes. bannerSurface picks a Material tonal surface color; without it, bannerColor (falling
 * back to the theme's bannerBackgroundColor) and bannerAlpha are used. Corner radius and elevation
 * default to 6dp and 0.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import theme.ThemeUtils
import com.google.android.material.elevation.SurfaceColors as SurfaceColor
import app.res.ColorRes
import app.res.Styleable
import kotlin.math.roundToInt

class MXBannerLayout : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs, 0)
    }

    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.obtainStyledAttributes(
            attrs,
            Styleable.MXBannerLayout, defStyleAttr, 0
        )

        val type: Int = a.getInt(Styleable.MXBannerLayout_bannerSurface, -1)
        val drawable = GradientDrawable()

        // -1 means bannerSurface is absent. Values 1 to 5 pick that surface level and any other
        // value picks SURFACE_0; this branch ignores bannerAlpha.
        if (type != -1) {
            val surface = when (type) {
                1 -> SurfaceColor.SURFACE_1
                2 -> SurfaceColor.SURFACE_2
                3 -> SurfaceColor.SURFACE_3
                4 -> SurfaceColor.SURFACE_4
                5 -> SurfaceColor.SURFACE_5
                else -> SurfaceColor.SURFACE_0
            }
            drawable.setColor(surface.getColor(this.context))
        } else {
            drawable.setColor(
                a.getColor(
                    Styleable.MXBannerLayout_bannerColor, ThemeUtils.getThemeColor(
                        context,
                        ColorRes.bannerBackgroundColor,
                        0
                    )
                )
            )

            // Opacity from 0 to 1 maps to 0 to 255; for example 0.5 gives 127.5, which rounds to
            // 128.
            val opacity: Float = a.getFloat(Styleable.MXBannerLayout_bannerAlpha, 1f)
            drawable.alpha = (opacity * 255).roundToInt()
        }
        // The default 6dp is converted with the system display metrics, for example 18px at
        // density 3.
        drawable.cornerRadius = a.getDimensionPixelSize(
            Styleable.MXBannerLayout_bannerCornerRadius,
            dpToPx(6f).roundToInt()
        ).toFloat()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.elevation = a.getDimensionPixelSize(
                Styleable.MXBannerLayout_bannerElevation,
                dpToPx(0f).roundToInt()
            ).toFloat()
        }
        background = drawable
        // recycle returns the TypedArray for reuse, so it has to come after the last attribute
        // read.
        a.recycle()
    }
}
