/*
 * Shows one filter row with a title, an optional divider, and either a checkbox or a check icon.
 * The row's checked state lives in the bound ActionFilterEntity. bind must run before any other
 * public method, since they all read the lateinit entity. toggleSelection and setChecked change
 * the entity and then redraw the row the same way bind does.
 */
package com.belrazo.mepsdk.actions

import app.action.ActionFilterEntity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.checkbox.MaterialCheckBox
import com.talmelor.pestdaily.R

class ActionsFilterItemLayout : FrameLayout {

    private lateinit var view: View
    private lateinit var titleView: AppCompatTextView
    private lateinit var iconView: AppCompatImageView
    private lateinit var dividerView: View
    private lateinit var checkBox: MaterialCheckBox
    /**
     * This is the entity passed to bind, not a copy, so checked changes made here are seen by
     * whoever else holds it.
     */
    private lateinit var filterEntity: ActionFilterEntity

    /**
     * The three-argument constructor has already inflated the layout and found the views. This
     * second initViews call finds the same views again.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        initViews()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        // Inflating with attachToRoot true adds the layout's children under this FrameLayout. This
        // must happen before initViews, which searches this view.
        view = LayoutInflater.from(getContext()).inflate(R.layout.item_actions_filter, this, true)
        initViews()
    }

    private fun initViews() {
        titleView = view.findViewById(R.id.actions_filter_title)
        iconView = view.findViewById(R.id.actions_filter_icon)
        dividerView = view.findViewById(R.id.actions_filter_divider)
        checkBox = view.findViewById(R.id.actions_filter_check_box)
    }

    fun bind(filterEntity: ActionFilterEntity, showDivider: Boolean = true) {
        this.filterEntity = filterEntity
        titleView.text = filterEntity.title
        if (showDivider) {
            dividerView.visibility = VISIBLE
        } else {
            dividerView.visibility = GONE
        }
        // In checkbox mode the checkbox mirrors isChecked and the icon is left alone. Otherwise
        // the icon's visibility marks the checked state. For example, isCheckBox false and
        // isChecked true shows the icon.
        if (filterEntity.isCheckBox) {
            checkBox.visibility = VISIBLE
            checkBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                iconView.visibility = VISIBLE
            } else {
                iconView.visibility = GONE
            }
        }
    }

    fun toggleSelection() {
        // Flips the state; calling it twice restores the original value.
        filterEntity.isChecked = !filterEntity.isChecked
        if (filterEntity.isCheckBox) {
            checkBox.visibility = VISIBLE
            checkBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                iconView.visibility = VISIBLE
            } else {
                iconView.visibility = GONE
            }
        }
    }

    fun getType(): Int {
        // Throws UninitializedPropertyAccessException if bind has not been called yet.
        return filterEntity.type
    }

    fun setChecked(checked: Boolean) {
        // Sets an absolute value, unlike toggleSelection, so repeated calls with the same argument
        // change nothing.
        filterEntity.isChecked = checked
        if (filterEntity.isCheckBox) {
            checkBox.visibility = VISIBLE
            checkBox.isChecked = filterEntity.isChecked
        } else {
            if (filterEntity.isChecked) {
                iconView.visibility = VISIBLE
            } else {
                iconView.visibility = GONE
            }
        }
    }

    fun isChecked(): Boolean {
        return filterEntity.isChecked
    }
}
