/*
 * Shows an adapter list of image options: two fixed entries (a plain colour swatch and a preset
 * image) followed by one entry per uri. One position at a time is marked as selected by a visible
 * separator. Binding uses view tags to skip reloading images and titles that already match the
 * item. A click moves the selection, reports the old and new positions to the listener, and
 * rebinds every row.
 */
package com.belrazo.binder.ui.meet

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.ColorRes
import app.res.DrawableResources
import app.res.LayoutRes
import app.res.StringRes

class CoBrowseTabsAdapter(private val countListener: MeetingRosterCountListener) :
    RecyclerView.Adapter<ListItemViewHolder>() {
    /**
     * Index into the combined list: 0 is the colour entry, 1 the preset image, and n >= 2 maps to
     * uris[n - 2]. Assigning it from outside does not refresh any views.
     */
    var selectedPosition = 0
    /**
     * Replacing this list does not notify the adapter, so callers must do that themselves.
     */
    var uris: List<Uri> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(LayoutRes.item_image_option, parent, false)
        return ListItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ListItemViewHolder,
                                  position: Int) {
        val logo = holder.avatar!!
        // The tag records the item last bound to this view (its position for the fixed entries,
        // its uri otherwise), which skips reloading the image when a holder is rebound to the same
        // item. A recycled holder keeps the tag of its previous item.
        val logoKey: Any = if (position < 2) position else uris[position - 2]
        if (logo.tag != logoKey) {
            when (position) {
                0 -> logo.setImageDrawable(ColorDrawable(com.google.android.material.color.MaterialColors.getColor(logo, ColorRes.plain_color_background)))
                1 -> logo.setImageResource(DrawableResources.preset_image)
                else -> logo.setImageURI(uris[position - 2])
            }
            logo.tag = logoKey
        }
        val title = holder.name!!
        // Keyed by position only, unlike the image; this is enough because every position from 2
        // up gets the same hidden title.
        if (title.tag != position) {
            when (position) {
                0 -> {
                    title.visibility = View.VISIBLE
                    title.setText(StringRes.plain_color_label)
                    title.setTextColor(com.google.android.material.color.MaterialColors.getColor(title, ColorRes.plain_color_label_text))
                }
                1 -> {
                    title.visibility = View.VISIBLE
                    title.setText(StringRes.preset_image_label)
                    // -0x1 is 0xFFFFFFFF in ARGB, which is opaque white.
                    title.setTextColor(-0x1)
                }
                else -> {
                    title.visibility = View.GONE
                }
            }
            title.tag = position
        }
        val content = holder.separator!!
        // INVISIBLE rather than GONE keeps the separator's space, so a row is the same size
        // whether or not it is selected.
        if (selectedPosition == position) {
            content.visibility = View.VISIBLE
        } else {
            content.visibility = View.INVISIBLE
        }
        // For example, if 0 is selected and row 3 is tapped, the listener gets (0, 3) and only row
        // 3 shows its separator after the full rebind. Tapping the already selected row does
        // nothing.
        holder.itemView.setOnClickListener { v ->
            val deselectedPosition = selectedPosition
            if (deselectedPosition != position) {
                selectedPosition = position
                countListener.onRosterCountChanged(deselectedPosition, position)
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        // The two fixed entries come first, so 3 uris give 5 items and an empty list still gives
        // 2.
        return uris.size + 2
    }
}
