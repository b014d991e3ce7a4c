/*
 * Shows a profile row inflated into itself, made of a leading icon, a title and a trailing slot.
 * The trailing slot shows one of three views: info text, a right-side icon or a badge.
 * setInfoText, setInfoTextDrawable and setBadge each make their own view visible and set the other
 * two to GONE, so the most recent of these calls decides what the slot shows. The icon and title
 * XML attributes are applied once during construction, and setTitle can replace the title later.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belrazo.binder.ui.widget.BadgeView
import com.talmelor.pestdaily.R

/**
 * View for Profile Item
 */
class MXProfileItemView3 : ConstraintLayout {

    private lateinit var iconView: AppCompatImageView
    private lateinit var titleView: TextView
    private lateinit var infoView: TextView
    private lateinit var rightIconView: AppCompatImageView
    private lateinit var badgeView: BadgeView

    /**
     * The views are inflated and bound here, so every setter relies on construction having run
     * first.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs, 0)
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(R.layout.layout_profile_item_3, this)
        iconView = findViewById(R.id.mxprofile_item_icon)
        titleView = findViewById(R.id.mxprofile_item_title)
        infoView = findViewById(R.id.mxprofile_item_info)
        rightIconView = findViewById(R.id.mxprofile_item_right_icon)
        badgeView = findViewById(R.id.badge)
        // Without attributes, the icon and title keep whatever the layout file gives them.
        if (attrs == null) return
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.MXProfileItemView3, defStyleAttr, 0)
        // The hasValue checks leave the layout's own icon and title in place when an attribute is
        // absent.
        if (typedArray.hasValue(R.styleable.MXProfileItemView3_icon)) {
            val src = typedArray.getDrawable(R.styleable.MXProfileItemView3_icon)
            iconView.setImageDrawable(src)
        }
        if (typedArray.hasValue(R.styleable.MXProfileItemView3_title)) {
            // The title attribute is read as a string resource id and not as literal text, then
            // passed to setText(Int).
            val idStringRd = typedArray.getResourceId(R.styleable.MXProfileItemView3_title, 0)
            titleView.setText(idStringRd)
        }
        typedArray.recycle()
    }

    /**
     * Takes a string resource id, like the title XML attribute.
     */
    fun setTitle(idStringRid: Int) {
        titleView.setText(idStringRid)
    }

    fun setInfoText(text: CharSequence) {
        rightIconView.visibility = View.GONE
        badgeView.visibility = View.GONE
        infoView.visibility = View.VISIBLE
        infoView.text = text
    }

    fun setInfoTextDrawable(resId: Int) {
        infoView.visibility = View.GONE
        badgeView.visibility = View.GONE
        rightIconView.visibility = View.VISIBLE
        rightIconView.setImageResource(resId)
    }

    /**
     * Shows the badge with the given count and hides the info text and right icon.
     */
    fun setBadge(count: Int) {
        infoView.visibility = View.GONE
        rightIconView.visibility = View.GONE
        badgeView.visibility = View.VISIBLE
        badgeView.setBadgeCount(count)
    }

}
