package app.actions

import app.model.UserBinder

/**
 * View contract for the flows list: shows the local flows, the flows found by a member search,
 * and asks for the search to be run again when it failed.
 */
interface FlowsView {

    fun addFlows(flows: List<UserBinder>)

    fun showFlowsAndMembers(flows: List<UserBinder>, memberFlows: List<UserBinder>)

    fun scheduleQueryRefresh()
}
