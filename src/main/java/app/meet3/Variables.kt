/*
 * A named, labelled, typed variable whose value and resolved flag are mutable.
 */
package app.meet3

data class Variables(val name: String, val label: String, val type: String, var string_value: String, var resolved:Boolean,var custom_data:String,var refer_to:String)
