/*
 * Provides a one-row RecyclerView adapter that holds a search field and an optional filter icon or
 * button. While the row is attached, the query text lives in the SearchView. While it is detached,
 * the text lives in the query field, and the attach and detach callbacks copy it between the two.
 * currentHolder points at the attached row. Text events go to the supplied query listener, taps on
 * either filter control go to filterClickListener, and gaining focus records a click event.
 */
package app.timeline.filter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import analytics.EventTrackManager
import app.res.LayoutRes
import app.res.MepClientInternal
import app.res.StringRes
import app.res.ColorRes
import com.google.android.material.button.MaterialButton
import com.google.android.material.elevation.SurfaceColors as SurfaceColor
import theme.ThemeUtils

class FilterSearchAdapter(
    private val context: Context,
    private val queryListener: SearchView.OnQueryTextListener,
    private val filterClickListener: View.OnClickListener? = null
) : RecyclerView.Adapter<SearchViewHolder>() {

    /**
     * Saved query used while no row is attached; it is put back into the SearchView on the next
     * attach.
     */
    private var query: String = ""
    private var currentHolder: SearchViewHolder? = null
    private var filterCount: Int = 0

    fun setQuery(query: String) {
        this.query = query
    }

    fun getQuery(): String {
        // Reads the live SearchView text when a row is attached and the saved query otherwise, so
        // callers also see typing that no detach has saved yet.
        return currentHolder?.searchView?.query?.toString() ?: this.query
    }

    /**
     * Only stored here; the next bind reads it to choose between the plain icon and the count
     * button.
     */
    fun setFilterCount(count: Int) {
        this.filterCount = count
    }

    fun clearQuery() {
        // Clears the visible field without submitting it and also clears the saved copy, so a
        // later reattach does not bring the old text back.
        currentHolder?.let { holder ->
            holder.searchView?.setQuery("", false)
        }
        query = ""
    }

    fun clearSearchFocus() {
        currentHolder?.let { holder ->
            holder.searchView?.clearFocus()
        }
    }

    /**
     * The row layout's background must be a GradientDrawable, or the cast below throws.
     */
    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        (holder.layout.background as GradientDrawable)
            .setColor(SurfaceColor.SURFACE_2.getColor(context))

        val hint = SpannableString(context.getString(StringRes.search_hint))
        hint.setSpan(
            ForegroundColorSpan(ThemeUtils.getColor(context, ColorRes.search_hint_color, 0)),
            0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        holder.searchView.setQueryHint(hint)
        holder.searchView.setOnQueryTextListener(queryListener)
        holder.searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            trackFilterFocus(v, hasFocus)
        }
        // With no filter listener, both filter controls are hidden and no click handlers are set
        // on them.
        if (filterClickListener == null) {
            holder.filterIcon.visibility = View.GONE
            holder.filterButton.visibility = View.GONE
        } else {
            // A positive count shows the button instead of the icon. For example, a count of 3
            // without invite rights gives a button labelled "3". With invite rights, the button
            // gets zero padding and its icon at the text start, and no count text is set.
            if (filterCount > 0) {
                holder.filterButton.visibility = View.VISIBLE
                if (MepClientInternal.canInviteUsers()) {
                    holder.filterButton.iconPadding = 0
                    holder.filterButton.setPadding(0, 0, 0, 0)
                    holder.filterButton.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                } else {
                    holder.filterButton.text = filterCount.toString()
                }
                holder.filterIcon.visibility = View.GONE
            } else {
                holder.filterIcon.visibility = View.VISIBLE
                holder.filterButton.visibility = View.GONE
            }
            holder.filterIcon.setOnClickListener(filterClickListener)
            holder.filterButton.setOnClickListener(filterClickListener)
        }
    }

    override fun onViewAttachedToWindow(holder: SearchViewHolder) {
        super.onViewAttachedToWindow(holder)
        currentHolder = holder
        val searchView = holder.searchView
        // The restore is posted to run later on the UI thread instead of inside the attach
        // callback.
        searchView.post { restoreSearchState(searchView) }
    }

    override fun onViewDetachedFromWindow(holder: SearchViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Saves the text before currentHolder is cleared, so getQuery keeps returning it while the
        // row is detached.
        query = holder.searchView.query?.toString() ?: ""
        currentHolder = null
        val searchView = holder.searchView
        // Focus is turned off while the row is detached and turned back on by restoreSearchState.
        searchView.isFocusableInTouchMode = false
        // The int focusable setter needs API 26, so older versions only change touch-mode focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchView.focusable = View.NOT_FOCUSABLE
        }
    }

    private fun restoreSearchState(searchView: SearchView) {
        searchView.setQuery(query, false)
        searchView.isFocusableInTouchMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchView.focusable = View.FOCUSABLE_AUTO
        }
    }

    override fun getItemCount(): Int {
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(LayoutRes.item_search, parent, false)
        return SearchViewHolder(view)
    }

    private fun trackFilterFocus(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            EventTrackManager.instance.trackClick(
                "timeline", "filter_conversation"
            )
        }
    }
}
