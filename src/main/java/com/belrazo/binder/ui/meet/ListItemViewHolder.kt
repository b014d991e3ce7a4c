/*
 * Looks up a name, an avatar and a separator view once per row. Each is nullable, so a layout
 * without one of these ids still works with this holder.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.talmelor.pestdaily.R

class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val name: TextView? = itemView.findViewById(R.id.name)
    val avatar: ShapeableImageView? = itemView.findViewById(R.id.avatar)
    val separator: View? = itemView.findViewById(R.id.separator)
}
