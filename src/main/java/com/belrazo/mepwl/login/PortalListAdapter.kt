/*
 * Lists the portals found for a contact, showing each one's displayName in its own row. setItems
 * replaces the whole list. Tapping a row passes that row's OrgConfig to the PortalItemListener
 * given at construction.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.OrgConfig
import com.talmelor.pestdaily.R

/**
 * Receives the OrgConfig of the tapped row.
 */
interface PortalItemListener {
    fun onPortalClick(group: OrgConfig)
}

/** The portals found for the user's contact; tapping one hands it to the listener. */
class PortalListAdapter(private val context: Context?, private val listener: PortalItemListener) :
    RecyclerView.Adapter<PortalListAdapter.Holder>() {
    private val items = mutableListOf<OrgConfig>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list do not reach it.
     * The whole list is then redrawn.
     */
    fun setItems(groups: List<OrgConfig>) {
        items.clear()
        items.addAll(groups)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.mx_portal_list_item_layout, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = items[position]
        holder.title.text = group.displayName
        // The listener is set again on every bind with that position's group, so a recycled row
        // reports its current portal.
        holder.itemView.setOnClickListener { listener.onPortalClick(group) }
    }
}
