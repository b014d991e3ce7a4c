/*
 * Callbacks a meet screen receives when data refreshes, a page's content updates, or a page is
 * selected.
 */
package com.belrazo.binder.ui.meet

import app.ui.base.BaseView
import app.model.SessionRoster

interface MeetListener : BaseView {
    fun onDataRefresh()
    fun onPageUpdated(page : SessionRoster, previewMode: Boolean)
    fun onPageSelected(idx : Int)
}
