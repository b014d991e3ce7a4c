/*
 * Holds the views of one co-browse tab card. They are looked up once by id when the holder is
 * built, so TabAdapter can bind each tab without repeating the lookups.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.talmelor.pestdaily.R

class TabViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val icon: ImageView = parent.findViewById(R.id.cb_tab_icon)
    val title: TextView = parent.findViewById(R.id.cb_tab_title)
    val subtitle: TextView = parent.findViewById(R.id.cb_tab_subtitle)
    val closeButton: ImageView = parent.findViewById(R.id.cb_tab_close)
    val card: MaterialCardView = parent.findViewById(R.id.cb_tab_card)
}
