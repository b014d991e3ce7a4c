/*
 * Shows time slots, which are string keys from an MrAvailability, as cards in a RecyclerView and
 * marks the ones chosen through a selection tracker. Setting slotData submits the list to an
 * AsyncListDiffer. The differ's currentList drives the item count, the binding and the key lookups
 * in SlotKeyProvider. Clicking a card asks the tracker to select its slot and rebinds that row,
 * which then draws the icon, stroke and selected background. selectionTracker must be assigned
 * from outside; while it is null, clicks select nothing and every card is drawn unselected.
 */
package app.fenvaria

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.belrazo.binder.ui.util.UiUtils
import app.res.ColorRes
import app.res.IdRes
import app.res.LayoutRes
import theme.ThemeUtils

class MrTimeSlotAdapter : RecyclerView.Adapter<MrTimeSlotAdapter.SlotViewHolder>() {

    /**
     * When false, card clicks are ignored, but existing selections are still drawn.
     */
    var isSelectable: Boolean = true

    private val slotItemCallback = SlotDiffCallback()

    /**
     * Diffing runs off the main thread, so currentList may still hold the previous list right
     * after submitList.
     */
    val differ = AsyncListDiffer(this, slotItemCallback)

    /**
     * Keys are the slot strings themselves, so two equal strings count as one selection.
     */
    var selectionTracker: SelectionTracker<String>? = null

    class SlotDiffCallback : DiffUtil.ItemCallback<String>() {

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
            return TextUtils.equals(oldItem, newItem)
        }

        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
            return oldItem === newItem
        }
    }

    var slotData: MrAvailability? = null
        set(value) {
            field = value
            value?.let {
                // show at most 10 slots until the availability is selected
                if (!it.selected && it.slots.size > 10) {
                    differ.submitList(it.slots.subList(0, 10))
                } else {
                    differ.submitList(it.slots)
                }
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_mr_time_slot, parent, false)
        return SlotViewHolder(view)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        // Binds the slot from currentList, which matches getItemCount; slotData supplies the
        // time formatting.
        holder.bind(slotData, position)
    }

    inner class SlotViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {

        private val titleView: TextView = root.findViewById(IdRes.title)
        private val iconView: ImageView = root.findViewById(IdRes.icon)
        /**
         * The key bound to this holder, read by the click handler and by getItemDetails. It is
         * null when the last bind found no item.
         */
        private var slot: String? = null

        init {
            root.setOnClickListener {
                if (!isSelectable) {
                    return@setOnClickListener
                }
                slot?.let {
                    selectionTracker?.select(it)
                    // Rebinds this row so its styling reflects the tracker's new state.
                    notifyItemChanged(bindingAdapterPosition)
                }
            }
        }

        fun bind(availability: MrAvailability?, position: Int) {
            // With no availability, or a position outside currentList, the item is null and the
            // views keep whatever an earlier bind drew.
            val item = availability?.let { differ.currentList.getOrNull(position) }
            slot = item
            item?.let {
                root.tag = it
                titleView.text = availability?.formatTime(it)
                when {
                    selectionTracker?.isSelected(it) == true -> {
                        iconView.visibility = View.VISIBLE
                        (root as MaterialCardView).apply {
                            // 1dp, converted to pixels for the current display.
                            strokeWidth = UiUtils.dipToPixels(context, 1f)
                            setCardBackgroundColor(ThemeUtils.getColor(this, ColorRes.mr_slot_selected_background))
                        }
                    }
                    else -> {
                        iconView.visibility = View.GONE
                        (root as MaterialCardView).apply {
                            strokeWidth = 0
                            setCardBackgroundColor(ThemeUtils.getColor(this, ColorRes.mr_slot_background))
                        }
                    }
                }
            }
        }

        /**
         * Used by SlotTouchListener. Position and key are read when the selection library asks for
         * them, not when this object is created.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<String> {
            return object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    return bindingAdapterPosition
                }

                override fun getSelectionKey(): String? {
                    return slot
                }
            }
        }
    }
}
