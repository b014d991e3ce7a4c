/*
 * Presenter contract bound to a MeetListener that exposes the roster pages, the current page,
 * index selection and the root View.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import app.ui.base.Presenter
import app.model.SessionRoster

interface MeetView : Presenter<MeetListener, Void> {
    val isActive: Boolean
    fun setSelectedIndex(idx : Int)

    val pages : List<SessionRoster>
    var currentPage : SessionRoster

    fun getView() : View
}
