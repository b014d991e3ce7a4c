/*
 * Presenter contract paired with ClientGroupsView, exposing group refresh, the remaining-groups
 * check, the filter and the refresh state.
 */
package businesscard

import app.model.OrgConfig
import app.ui.base.Presenter

interface ClientGroupsPresenter : Presenter<ClientGroupsView, Void> {
    fun hasMoreGroups(): Boolean
    fun refreshGroups()
    val groupFilter: OrgConfig
    val isRefreshing: Boolean
}
