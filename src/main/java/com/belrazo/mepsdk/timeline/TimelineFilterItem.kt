/*
 * Shows one titled row of the timeline filter list, with an optional switch or checkbox on the
 * right and an optional bottom divider, all chosen by XML attributes read once during
 * construction. isChecked and setOnCheckedChangeListener forward to whichever control the
 * attributes enabled, preferring the switch when both flags are set. With neither enabled, reads
 * return false, and writes and listeners are dropped.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import app.res.IdRes
import app.res.LayoutRes
import app.res.Styleable

class TimelineFilterItem(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {
    private lateinit var titleView: TextView
    private lateinit var switch: MaterialSwitch
    private lateinit var checkBox: MaterialCheckBox
    private lateinit var divider: MaterialDivider

    /**
     * These flags are fixed at construction and decide which control isChecked and the listener
     * use; both stay false when no attributes are given.
     */
    private var showSwitch: Boolean = false
    private var showCheckBox: Boolean = false

    init {
        initViews(context, attrs, 0)
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(LayoutRes.layout_timeline_filter_item, this)
        titleView = findViewById(IdRes.tv_title)
        switch = findViewById(IdRes.ms_right)
        checkBox = findViewById(IdRes.mcb_right)
        divider = findViewById(IdRes.bottom_divider)

        // With no attributes, the views keep the visibility set in the layout file and no typed
        // array is obtained, so there is nothing to recycle.
        attrs ?: return
        val typedArray = context.obtainStyledAttributes(
            attrs,
            Styleable.TimelineFilterItem,
            defStyleAttr,
            0
        )
        // A resource id of 0 means the title attribute is absent, which leaves the layout's own
        // text in place.
        val titleRes = typedArray.getResourceId(Styleable.TimelineFilterItem_title, 0)
        if (titleRes != 0) {
            titleView.setText(titleRes)
        }
        showSwitch = typedArray.getBoolean(Styleable.TimelineFilterItem_showSwitch, false)
        switch.visibility = when {
            showSwitch -> VISIBLE
            else -> GONE
        }
        showCheckBox = typedArray.getBoolean(Styleable.TimelineFilterItem_showCheckBox, false)
        checkBox.visibility = when {
            showCheckBox -> VISIBLE
            else -> GONE
        }
        // Unlike the two controls, the divider is shown unless the attribute turns it off.
        val showDivider = typedArray.getBoolean(Styleable.TimelineFilterItem_showDivider, true)
        divider.visibility = when {
            showDivider -> VISIBLE
            else -> GONE
        }
        // The typed array must be recycled after the last read, and no reads may follow.
        typedArray.recycle()
    }

    var isChecked: Boolean
        get() = when {
            showSwitch -> switch.isChecked
            showCheckBox -> checkBox.isChecked
            else -> false
        }
        set(checked) {
            when {
                showSwitch -> switch.isChecked = checked
                showCheckBox -> checkBox.isChecked = checked
                else -> {}
            }
        }

    /**
     * Passing null removes the listener from the active control; when neither control is enabled,
     * the call does nothing.
     */
    internal fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        when {
            showSwitch -> switch.setOnCheckedChangeListener(listener)
            showCheckBox -> checkBox.setOnCheckedChangeListener(listener)
            else -> {}
        }
    }
}
