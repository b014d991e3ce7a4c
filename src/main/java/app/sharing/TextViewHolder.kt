/*
 * Shows a single string in one text view, replaced on each bindText call so a recycled holder
 * shows only the latest text.
 */
package app.sharing

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

/**
 * Text Item.
 *
 */
internal class TextViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_share_text, parent, false)
) {
  private val textView: TextView = itemView.findViewById(R.id.tv_text)

  fun bindText(text: String) {
    textView.text = text
  }
}
