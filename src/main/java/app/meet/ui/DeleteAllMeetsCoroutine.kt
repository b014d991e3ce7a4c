/*
 * Deletes each meet in presenter.meets one at a time while progress shows, then sets edit mode and
 * closes the view.
 */
package app.meet.ui

import com.belrazo.util.Log

internal suspend fun deleteAllMeets(presenter: MeetFlowEditPresenter) {
    Log.d("MeetFlowEditPresenterImpl", "deleteAllMeet " + presenter.meets)
    presenter.view?.showProgress()
    // When meets is null, no deletion runs, but progress is still hidden and the view is still
    // closed.
    presenter.meets?.forEach { meet ->
        callDeleteSingleMeet(presenter = presenter, meet = meet)
    }
    presenter.view?.hideProgress()
    presenter.view?.setEditMode(true)
    presenter.view?.close()
}
