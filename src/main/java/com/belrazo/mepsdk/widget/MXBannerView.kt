package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import com.talmelor.pestdaily.R

/**
 * View that displays a message. It can optionally contain one or two buttons.
 */
class MXBannerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private lateinit var mMessageTv: TextView
    private lateinit var mLeftBtn: Button
    private lateinit var mRightBtn: Button

    private fun initViews(attrs: AttributeSet?, defStyleAttr: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_mx_banner, this)
        mMessageTv = view.findViewById(R.id.tv_mxbanner_message)
        mLeftBtn = view.findViewById(R.id.btn_mxbanner_left)
        mRightBtn = view.findViewById(R.id.btn_mxbanner_right)
        applyBackground(context)
        // Consuming taps and long presses on the banner keeps them from reaching views beneath it.
        setOnClickListener { v: View -> onRootClick(v) }
        setOnLongClickListener { v: View -> onRootLongClick(v) }
    }

    private fun applyBackground(context: Context) {
        val background = MaterialShapeDrawable().apply {
            setPaintStyle(Paint.Style.FILL)
            // Lets the surface colour pick up the Material elevation overlay where the theme
            // enables it.
            initializeElevationOverlay(context)
            val tint = ColorStateList.valueOf(
                MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT)
            )
            setElevation(ViewCompat.getElevation(this@MXBannerView))
            DrawableCompat.setTintList(this, tint)
        }
        ViewCompat.setBackground(this, background)
    }

    /**
     * Show the banner view.
     */
    fun show() {
        // isShown also requires attachment and visible ancestors, so visibility is set again
        // whenever that check fails.
        if (isShown) return
        visibility = View.VISIBLE
    }

    /**
     * Hide the banner view.
     */
    fun hide() {
        // Visibility is checked directly, so the banner is hidden even while detached or under a
        // hidden ancestor.
        if (visibility == View.GONE) return
        visibility = View.GONE
    }

    /**
     * Set the message.
     */
    fun setMessage(message: CharSequence) {
        mMessageTv.text = message
    }

    /**
     * Set the text for the left button. The button will be hidden if the text is empty or null.
     */
    fun setLeftButton(label: CharSequence?, listener: OnClickListener?) {
        mLeftBtn.text = label
        // A null or empty label hides the button, but the listener is still assigned.
        mLeftBtn.visibility =
            if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
        mLeftBtn.setOnClickListener(listener)
    }

    /**
     * Clicks on the banner itself do nothing.
     */
    private fun onRootClick(v: View?) {}

    /**
     * Long clicks on the banner itself are consumed.
     */
    private fun onRootLongClick(v: View?): Boolean {
        return true
    }

    /**
     * Set the text for the right button. The button will be hidden if the text is empty or null.
     */
    fun setRightButton(label: CharSequence?, listener: OnClickListener?) {
        mRightBtn.text = label
        mRightBtn.visibility =
            if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
        mRightBtn.setOnClickListener(listener)
    }

    /**
     * Set the text for the left button, given a string resource. The button will be hidden if the
     * text is empty or null.
     */
    fun setLeftButtonRes(textRes: Int, listener: OnClickListener?) {
        // An id that does not resolve to a string throws Resources.NotFoundException.
        val label = context.resources.getString(textRes)
        setLeftButton(label, listener)
    }

    /**
     * Set the text for the right button, given a string resource. The button will be hidden if the
     * text is empty or null.
     */
    fun setRightButtonRes(textRes: Int, listener: OnClickListener?) {
        val label = context.resources.getString(textRes)
        setRightButton(label, listener)
    }

    /**
     * All lateinit views are assigned here, so the setters can be used right after construction.
     */
    init {
        initViews(attrs, 0)
    }
}
