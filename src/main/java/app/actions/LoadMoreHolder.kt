/*
 * Holds a footer row's circular progress indicator, looked up once from the item view when the
 * holder is built.
 */
package app.actions

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.res.IdRes
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * Footer row shown while more flows load.
 */
class LoadMoreHolder(parent: View) : RecyclerView.ViewHolder(parent) {
    val progressBar: CircularProgressIndicator = itemView.findViewById(IdRes.Wk)
}
