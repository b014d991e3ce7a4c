/*
 * Marks the presenter as restarting, deletes its current meet while progress shows, then sets edit
 * mode and closes the view.
 */
package app.meet.ui

internal suspend fun deleteNormalMeet(presenter: MeetFlowEditPresenter) {
    presenter.restarting = true
    presenter.view?.showProgress()
    callDeleteSingleMeet(presenter, presenter.mMeet)
    presenter.view?.hideProgress()
    presenter.view?.setEditMode(true)
    presenter.view?.close()
}
