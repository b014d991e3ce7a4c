/*
 * Carries the inputs for creating a flow: templateId and topic are required, and every other field
 * has a default such as an empty map, null, false or true.
 */
package app.meet3

import app.model.UserProfile
import query.BinderQuery

/**
 * existingFlowSequence and both copy flags are var, so changing them after construction also
 * changes this instance's equals and hashCode.
 */
data class CreateFlowData(val templateId: String, val topic: String, val welcomeMessage: String = "",
                          val assignedRoles: Map<String, UserProfile> = emptyMap(),
                          val variables:Map<String,String> = emptyMap(),
                          val addedViewers:BinderQuery? = null,
                          val templateViewToken: String? = null,
                          val noOwner: Boolean = false,
                          val variableList:List<Variables>? = null,
                          val description: String? = null,
                          val blankWorkspaceId:String?=null,
                          var existingFlowSequence: Long = 0,
                          var copyBoardThumbnail: Boolean = true,
                          var copyBoardBanner: Boolean = true)
