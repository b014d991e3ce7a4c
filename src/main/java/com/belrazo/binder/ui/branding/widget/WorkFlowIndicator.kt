/*
 * Custom FrameLayout that, while it is being constructed, inflates an indicator layout and adds it
 * as its only child. On API 21 and above it tints the image's vector background with the theme's
 * primary color.
 */
package com.belrazo.binder.ui.branding.widget

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import theme.ThemeUtils
import com.talmelor.pestdaily.R

class WorkFlowIndicator(context: Context, mAttributeSet: AttributeSet) :
        FrameLayout(context, mAttributeSet) {
    /**
     * Assigned in init from getContext(), which must happen before initView reads it.
     */
    private var context: Context

    fun initView() {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with a null root, so the layout's own root layout params are not applied before
        // addView.
        val view: View = layoutInflater.inflate(R.layout.z_item_workflow_indicator, null)
        val img: ImageView = view.findViewById(R.id.iv_work_flow)
        if (Build.VERSION.SDK_INT >= 21) {
            // The cast throws if the image's background is not a VectorDrawable.
            val vectorDrawable: VectorDrawable = img.getBackground() as VectorDrawable
            // Multiplying by black zeroes every RGB channel, and the add term then sets each pixel
            // to the primary color while alpha is kept.
            val colorFilter = LightingColorFilter(
                    Color.BLACK,
                    ThemeUtils.getColor(view, R.color.primary_color)
            )
            vectorDrawable.setColorFilter(colorFilter)
            img.setBackground(vectorDrawable)
        }
        addView(view)
    }

    /**
     * Runs after the property declarations, so context is set before initView uses it.
     */
    init {
        this.context = getContext()
        initView()
    }
}
