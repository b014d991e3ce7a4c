/*
 * Loads the calendar's meets for a window of days and keeps the view current as scheduled
 * workspaces change. bindModel must run before attachView, because it creates the
 * scheduled-workspaces provider that attachView and every fetch use. loadNextMeets sets the window
 * and calls loadMeets. loadMeets fetches the user's pages and the scheduled workspaces one after
 * the other, merges them, and either shows them or steps back a page. The provider's listener
 * callbacks pass added, updated and removed workspaces on to the view.
 */
package app.calendar

import com.belrazo.util.Log
import app.meetings.model.BusEvent
import app.util4.DateFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.UserBoard
import app.model.UserBinder
import app.meet3.ItemProvider
import app.meet3.ItemProvider.ItemListener
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.meet3.UserScheduledWorkspacesInteractor
import org.greenrobot.eventbus.EventBus
import java.util.Date

/**
 * Presenter for calendar.
 */
class CalendarPresenterImpl : AbstractCalendarPresenter(), ItemListener {
    /**
     * Created in bindModel; since it is lateinit, any use before that throws.
     */
    private lateinit var mScheduledWorkspacesInteractor: ItemProvider

    /**
     * Turns the provider's callback into a suspend call over mReqStartTime to mReqEndTime. An
     * error resumes with null, so a failed fetch counts as no meets instead of throwing.
     */
    private suspend fun fetchScheduledWorkspacesSuspend(): Collection<UserBinder>? = suspendCancellableCoroutine {cont ->
        mScheduledWorkspacesInteractor.retrieveRange(
            mReqStartTime,
            mReqEndTime,
            object : ResultListener<Collection<UserBinder>> {
                override fun onSuccess(response: Collection<UserBinder>?) {
                    cont.resume(response, null)
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    cont.resume(null, null)
                }
            })
    }

    private suspend fun fetchUserWorkspacesSuspend(): Collection<UserBinder>? = suspendCancellableCoroutine {cont ->
        meetService?.fetchPagesBetween(
            mReqStartTime,
            mReqEndTime,
            object : ResultListener<Collection<UserBoard>> {
                override fun onSuccess(response: Collection<UserBoard>?) {
                    // Each UserBoard becomes a UserBinder built from its objectId and itemId, so
                    // both sources merge into one list.
                    cont.resume(response?.map { UserBinder(it.objectId, it.itemId) }, null)
                }

                override fun onError2(errorCode: Int, errorMsg: String?) {
                    cont.resume(null, null)
                }
            })
    }

    override fun attachView(viewRef: CalendarView) {
        super.attachView(viewRef)
        // Asks the provider for all scheduled workspaces with no callback; the changes arrive
        // through the listener methods below.
        mScheduledWorkspacesInteractor.retrieveAll(null)
        loadNextMeets()
    }

    override fun bindModel(v: Void?) {
        super.bindModel(v)
        mScheduledWorkspacesInteractor = UserScheduledWorkspacesInteractor()
        mScheduledWorkspacesInteractor.setListener(this)
    }

    override fun onAdded(workspaces: List<UserBinder>) {
        Log.d(LOG_TAG, "onScheduleWorkspacesUpdated")
        view?.showUpdatedMeets(workspaces)
    }

    override fun onUpdated(workspaces: List<UserBinder>) {
        Log.d(LOG_TAG, "onScheduleWorkspacesCreated")
        // Enable cache on the created workspaces.
        for (workspace: UserBinder in workspaces) {
            workspace.setCacheEnabled(true)
        }
        view?.showCreatedMeets(workspaces)
    }

    override fun onRemoved(workspaces: List<UserBinder>) {
        Log.d(LOG_TAG, "onScheduleWorkspacesDeleted")
        view?.showDeletedMeets(workspaces)
        // Post an event carrying the deleted schedule workspaces
        EventBus.getDefault().post(
            BusEvent(
                workspaces,
                239
            )
        )
    }

    /**
     * Load the first page for selected date
     */
    override fun loadNextMeets() {
        mSelectedDate = Date()
        // The window starts at today's start shifted by 30 days and ends where getWindowEndMillis
        // puts it for the new selection.
        mReqStartTime = shiftDays(getTodayStartMillis(), 30)
        mReqEndTime = getWindowEndMillis()

        Log.d(
            LOG_TAG,
            "loadFirstPage mReqStartTime = {}, mReqEndTime = {}",
            DateFormatter.formatDefaultDateTime(mReqStartTime),
            DateFormatter.formatDefaultDateTime(mReqEndTime)
        )
        loadMeets(true)
    }

    override fun loadMeets(refresh: Boolean) {
        MainScope().launch {
            launch(Dispatchers.IO) {
                val allMeets: ArrayList<UserBinder> = ArrayList<UserBinder>()
                // The two fetches run in turn on the IO dispatcher; a null result adds nothing to
                // the list.
                val meets = fetchUserWorkspacesSuspend()
                val scheduledWorkspaces = fetchScheduledWorkspacesSuspend()
                if (meets != null) {
                    allMeets.addAll(meets)
                }
                if (scheduledWorkspaces != null) {
                    allMeets.addAll(scheduledWorkspaces)
                }
                if (allMeets.isNotEmpty()) {
                    populateMeets(allMeets, refresh)
                } else if (mReqEndTime > MyProfileInteractorImpl.getInstance().getConfig().getCreatedTime()) {
                    //load previous page
                    loadPreviousMeets(refresh)
                } else {
                    populateMeets(null, refresh)
                }

                // Runs after every branch, including the step back to loadPreviousMeets.
                view?.hideProgress()
            }
        }
    }
}
