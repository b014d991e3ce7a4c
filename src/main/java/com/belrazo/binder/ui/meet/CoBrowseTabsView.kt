/*
 * Declares the presenter side of the tab screen for a CoBrowseProgressView: listing and refreshing
 * tabs, and reacting when a tab is opened or closed.
 */
package com.belrazo.binder.ui.meet

import app.ui.base.Presenter
import com.belrazo.mxcb.MxItem

interface CoBrowseTabsView : Presenter<CoBrowseProgressView, Void> {
    /**
     * 列出所有的Tab
     */
    fun getTabs(): List<MxItem>

    /**
     * 更新所有的Tab
     */
    fun refreshTabs()

    /**
     * 点击打开某一个Tab
     */
    fun onTabSelected(item: MxItem)

    /**
     * 点击关闭Tab
     */
    fun onTabClose(item: MxItem)

}
