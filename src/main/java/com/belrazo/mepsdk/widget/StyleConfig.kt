/*
 * Holds mutable style settings for views (visibility, clickability, sizes, stroke, shadow, alpha
 * and colors), with no behavior of its own.
 */
package com.belrazo.mepsdk.widget

import android.graphics.Color

/**
 * The configuration for view styles.
 */
class StyleConfig {
    var visible = false
    var clickable = false

    var iconSize = 24f

    var labelSize = 20f
    var strokeWidth = 2f
    var shadowColor = Color.parseColor("#0F000000")
    var alpha = 0.45f
    var disabledColor = -7829368
    var accentColor = -16776961
}
