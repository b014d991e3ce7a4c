/*
 * Declares the callback for a change in total and pending roster counts.
 */
package com.belrazo.binder.ui.meet

interface MeetingRosterCountListener {

    fun onRosterCountChanged(totalRoster:Int, pendingRoster:Int)
}
