/*
 * Holds a title, an optional description and a Float orderNum.
 */
package app.meet3

data class NewMilestoneData(val title: String,val description:String? ,val orderNum:Float)
