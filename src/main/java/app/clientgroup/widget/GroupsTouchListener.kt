/*
 * Stops touches on rows that cannot be selected and tells the user why. onInterceptTouchEvent
 * claims events over a row that is disabled or not allowed. Once this listener intercepts,
 * RecyclerView sends the rest of that gesture to onTouchEvent, which passes it to the gesture
 * detector. On a confirmed single tap, the detector checks the whitelist before the member limit,
 * so a row failing both shows only the not-allowed message.
 */
package app.clientgroup.widget

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.util.Log
import com.talmelor.pestdaily.R

class GroupsTouchListener constructor(private val context: Context, private val recyclerView: RecyclerView)
    :RecyclerView.SimpleOnItemTouchListener() {
    private val gestureDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener(){

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val view = recyclerView.findChildViewUnder(e.x, e.y)
            if (view != null) {
                val details = (recyclerView.getChildViewHolder(view) as ClientGroupsAdapter.ViewHolder).itemDetails()
                // An empty key matches no group, so the enabled check fails for it.
                val key = details.selectionKey ?: ""
                val adapter = recyclerView.adapter as ClientGroupsAdapter
                if (!adapter.isKeyAllowed(key)) {
                    showInfoDialog()
                } else if (!adapter.isKeyEnabled(key)) {
                    showUnableToSelectDialog()
                }
            }
            // Consumes the tap whether or not a dialog was shown.
            return true
        }
    })

    private fun showInfoDialog() {
        MaterialAlertDialogBuilder(context)
                .setTitle(R.string.alert_title)
                .setMessage(R.string.group_not_allowed_message)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    private fun showUnableToSelectDialog() {
        Log.d("ClientGroupsAdapter", "showUnableToSelectAlert: ")
        // Both format arguments are the 40-member limit that ClientGroupsAdapter uses.
        MaterialAlertDialogBuilder(context).setTitle(R.string.alert_title)
                .setMessage(context.getString(R.string.group_member_limit_message, 40, 40))
                .setPositiveButton(R.string.ok, null).show()
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val view = rv.findChildViewUnder(e.x, e.y)
        view?.let {
            val holder = rv.getChildViewHolder(it)
            val key = (holder as ClientGroupsAdapter.ViewHolder).itemDetails().selectionKey
                    ?: ""
            val adapter = recyclerView.adapter as ClientGroupsAdapter
            // Rows that are enabled and allowed fall through to the superclass, which does not
            // intercept, so normal selection handling goes on.
            if (!adapter.isKeyEnabled(key) || !adapter.isKeyAllowed(key)) {
                return true
            }
        }
        return super.onInterceptTouchEvent(rv, e)
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }
}
