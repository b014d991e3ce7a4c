/*
 * Inputs for a new workflow step; tempBinderId, viewToken, actionObj and customData stay mutable
 * after construction.
 */
package app.meet3

import app.model.BinderEntity
import app.model.UserProfile

data class NewWorkflowStepData(val type:Int,val subType:String?,val name:String,val orderNum:Float,val assignees:List<UserProfile>,var tempBinderId:String?,var viewToken:String?,var actionObj: BinderEntity?,var customData:String?,val parallelWithPrevStep:Boolean?)
