package app.meet.ui

import app.util2.StringUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts view setup on the main dispatcher while progress shows. A recurring meet with an empty
 * meet url first has its original session key updated. When maxMembers is not 30, setup goes
 * straight to the meet event. Otherwise all meets are fetched, sorted, stripped of ended ones and
 * stored on the presenter before the event.
 */
internal fun CoroutineScope.onViewCreate(view: MembersView?, presenter: MeetFlowEditPresenter) {
    launch(Dispatchers.Main) {
        view?.showProgress()
        if (presenter.mMeet.isRecurringMeet && StringUtil.isEmpty(presenter.meetUrl)) {
            callUpdateOriginalSessionKeyPre(presenter, presenter.mMeet, presenter.mMeet.meetSessionKey)
        }
        if (presenter.maxMembers != 30) {
            callSuperOnMeetEvent(presenter = presenter, view = view)
            return@launch
        }
        var meets = callFetchAllMeets(presenter)?.toList()?.sortedWith(
            presenter.meetComparator
        )?.filterNot { it.isMeetEnded }?.toCollection(ArrayList())
        presenter.meets = meets
        // If several recurring meets have a session key equal to their original key, the last one
        // in sorted order becomes mMeet.
        meets?.forEach { meet ->
            if (meet.isRecurringMeet && meet.meetSessionKey == meet.originalSessionKey) {
                presenter.mMeet = meet
            }
        }
        callSuperOnMeetEvent(presenter, view = view)
    }
}
