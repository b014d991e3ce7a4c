/*
 * Caches a row's chat view, looked up once when the holder is built, for the adapter that binds
 * it.
 */
package app.timeline.filter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R
import com.belrazo.mepsdk.timeline.ChatItemView

class ChatItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val chatView: ChatItemView = view.findViewById(R.id.civ_chat)
}
