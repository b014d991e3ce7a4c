/*
 * Receives the action rows to display, together with a loadMore flag.
 */
package app.action

import app.ui.base.BaseView

interface ActionListView : BaseView {
    fun showActions(actions: MutableList<ActionEntity>, loadMore: Boolean)
}
