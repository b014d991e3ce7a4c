/*
 * Holds every argument copyFilesToBinder needs until the binder load reports in, then forwards
 * them unchanged.
 */
package com.belrazo.binder.ui.action

import app.meet3.ResultListener
import app.model.Board as Binder
import app.model.BinderFile
import app.model.Folder
import app.meet3.ApiClient
import app.meet3.ApiClient as BinderLoadListener

/**
 * Goes on with the pending files once the binder has loaded; load errors go to the callback.
 */
class LoadStepsListener(
    private val interactor: ApiClient,
    private val binder: Binder,
    private val overwrite: Boolean,
    private val files: List<BinderFile>,
    private val path: String,
    private val folder: Folder,
    private val names: List<String>,
    private val isFlow: Boolean,
    private val isViewToken: Boolean,
    private val callback: ResultListener<List<BinderFile>>?
) :
    BinderLoadListener.BasicListenerAdapter() {
    /**
     * Failures and warnings alike reach the callback's onError; with a null callback, both are
     * dropped.
     */
    override fun onFailure(errorCode: Int, message: String?) {
        callback?.onError(errorCode, message)
    }

    override fun onWarning(errorCode: Int, message: String?) {
        this.callback?.onError(errorCode, message)
    }

    /**
     * Runs whatever the loaded flag holds. A FlowReloadAction wrapping this interactor goes along,
     * and invoking it disconnects the interactor.
     */
    override fun onOnlineChanged(loaded: Boolean) {
        ActionViewModel.copyFilesToBinder(
            binder, overwrite, files, path, folder, names, isFlow, isViewToken, callback,
            FlowReloadAction(interactor)
        )
    }
}
