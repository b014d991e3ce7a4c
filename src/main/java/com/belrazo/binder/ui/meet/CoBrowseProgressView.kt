/*
 * View callbacks a presenter uses to close the screen or report that the tabs changed.
 */
package com.belrazo.binder.ui.meet

import app.ui.base.BaseView

interface CoBrowseProgressView : BaseView {

    fun finishView()

    fun onTabsUpdated()
}
