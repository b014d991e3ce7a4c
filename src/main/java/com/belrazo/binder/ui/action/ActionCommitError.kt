/*
 * Holds an error code and optional message for the commit error dialog.
 */
package com.belrazo.binder.ui.action

data class ActionCommitError(val errorCode:Int,val message:String?)
