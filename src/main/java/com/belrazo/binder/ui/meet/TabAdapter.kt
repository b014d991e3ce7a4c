/*
 * Binds a list of MxItem tabs to cards that show a title, a subtitle and an icon, and draws a
 * thicker stroke on the selected tab. Taps on a card go to the ControllerListener's addListener,
 * and taps on its close button go to removeListener. setTabs only replaces the list reference, so
 * the caller decides when to notify the adapter.
 */
package com.belrazo.binder.ui.meet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mxcb.MxItem
import com.talmelor.pestdaily.R
import java.util.ArrayList

class TabAdapter(private val listener: ControllerListener) : RecyclerView.Adapter<TabViewHolder>() {
    private var tabs: List<MxItem> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_cb_tabs, parent, false)
        return TabViewHolder(v)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val tab = tabs[position]
        holder.title.text = tab.title
        holder.subtitle.text = tab.subtitle
        // Clears the icon when the icon URL is null, so a recycled holder does not keep the
        // previous icon.
        tab.iconUrl?.let { color ->
            Glide.with(holder.icon).load(color).into(holder.icon)
        } ?: Glide.with(holder.icon).clear(holder.icon)

        // A selected tab gets a 4 dp stroke; setting 0 otherwise clears any stroke a recycled
        // holder still carries.
        if (tab.isSelected) {
            holder.card.strokeWidth = UiUtils.dpToPx(holder.card.context, 4f)
        } else {
            holder.card.strokeWidth = 0
        }
        // The close button is hidden only when there is one tab and the user is not the presenter;
        // a single tab still shows it to the presenter.
        if (itemCount == 1 && !MeetManager.getInstance().isPresenter) {
            holder.closeButton.visibility = View.GONE
        } else {
            holder.closeButton.visibility = View.VISIBLE
            holder.closeButton.setOnClickListener { listener.removeListener(tab) }
        }
        holder.itemView.setOnClickListener { listener.addListener(tab) }
    }

    override fun getItemCount(): Int {
        return tabs.size
    }

    fun getTabs(): List<MxItem> {
        return tabs
    }

    fun setTabs(tabs: List<MxItem>) {
        this.tabs = tabs
    }
}
