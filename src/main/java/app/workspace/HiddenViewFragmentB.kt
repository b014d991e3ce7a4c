package app.workspace

import android.os.Bundle
import android.view.View
import app.contacts.ContactsFragment

/**
 * Contacts list fixed to filter type 5 with the info view always hidden.
 */
class HiddenViewFragmentB:ContactsFragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactFilterType = 5
        // The mask the list loads with (reload reads supportContactType, not the filter bar's type).
        supportContactType = contactFilterType
    }

    override fun setInfoVisible(visible: Boolean) {
        infoView?.visibility = View.GONE
    }
}
