/*
 * Shows a single status row whose title, subtitle and optional clear button come from values
 * stored by setContent. Binding reads whatever setContent stored last, and setContent itself does
 * not trigger a rebind, so content set after a bind appears only when the row is bound again.
 */
package app.timeline.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R

class StatusMessageAdapter : RecyclerView.Adapter<StatusMessageViewHolder>() {
    private var titleResId = 0

    private var subtitleResId = 0
    private var clickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StatusMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_empty_status, parent, false))

    override fun onBindViewHolder(holder: StatusMessageViewHolder, position: Int) {
        holder.titleView.setText(titleResId)
        holder.subtitleView.setText(subtitleResId)
        holder.clearButton.setOnClickListener(clickListener)
        // A null listener hides the button, so the row offers no clear action.
        holder.clearButton.visibility = if (clickListener == null) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return 1
    }

    fun setContent(titleResId: Int, subtitleResId: Int, clickListener: View.OnClickListener?) {
        this.titleResId = titleResId
        this.subtitleResId = subtitleResId
        this.clickListener = clickListener
    }
}
