/*
 * Adapts CalendarView callbacks to Android UI on the given context. The loading and progress
 * callbacks drive ProgressDialogManager, showMeetLink and showAudioJoined navigate through
 * Navigator, and showMeetNotFound raises an alert dialog. Only these callbacks have bodies; the
 * list, section, title, range, invitee, toast and meet-change callbacks return without doing
 * anything.
 */
package app.meets

import android.content.Context
import android.os.Bundle
import android.util.Log
import query.BinderQuery
import app.calendar.CalendarView
import app.chat.item.DatedFlag
import app.chat.item.MeetingSlot
import app.core.UserItem
import app.meet.impl.MeetSessionInfo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import app.model.UserBinder
import app.res.StringRes
import java.util.Date

class CalendarViewAdapter(private val context: Context) : CalendarView {
    override fun showLoading() {
        // Shows a dialog with the localized loading text, unlike showProgress, which uses the
        // default dialog.
        ProgressDialogManager.showMessage(context, context.getString(StringRes.loading))
    }

    override fun onLoadComplete() {
    }

    override fun onRefreshRequested() {
    }

    override fun showProgress() {
        ProgressDialogManager.showDefault(context)
    }

    override fun hideProgress() {
        ProgressDialogManager.dismissDialog()
    }

    override fun showMeetLink(link: String?) {
        Log.d("CalendarViewAdapter", "navigateToMeet: ")
        // The bundle is passed to navigateToLiveMeet with no entries.
        val bundle = Bundle()
        Navigator.navigateToLiveMeet(context, bundle)
    }

    override fun showDateSections(
        dates: List<DatedFlag>?,
        scrollToPos: Int
    ) {
    }

    override fun showScheduledItems(
        items: List<MeetingSlot>?,
        scrollToPos: Int
    ) {
    }

    override fun showPreviousSections(
        dates: List<DatedFlag>?,
        firstItemPos: Int
    ) {
    }

    override fun showPreviousItems(
        items: List<MeetingSlot>?,
        pos: Int
    ) {
    }

    override fun showAudioJoined(meet: UserBinder?) {
        Log.d("CalendarViewAdapter", "navigateToAudioCall: ")
        // A null meet produces no navigation.
        if (meet != null) {
            val bundle = Bundle()
            // The peer user is wrapped in a UserItem and stored under "call_peer_user" for the
            // audio call screen; the session is built from the same meet.
            bundle.putParcelable("call_peer_user", UserItem(meet.item))
            Navigator.navigateToAudioCall(context, MeetSessionInfo(meet), bundle)
        }
    }

    override fun showToast(str: String?) {
    }

    override fun showMeetNotFound() {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(StringRes.meet_not_found_title)
            .setMessage(StringRes.meet_not_found_message)
            .setPositiveButton(StringRes.ok, null)
            .setCancelable(false)
        builder.show()
    }

    override fun showDateTitle(title: String?) {
    }

    override fun showDateRange(start: Date?) {
    }

    override fun showInvitees(query: BinderQuery?) {
    }

    override fun showCreatedMeets(meetList: List<UserBinder>?) {
    }

    override fun showUpdatedMeets(meetList: List<UserBinder>?) {
    }

    override fun showDeletedMeets(meetList: MutableList<UserBinder>?) {
    }

    override fun showMeetUpdated(meet: UserBinder?) {
    }
}
