package app.workspace

import android.os.Bundle
import android.view.View
import app.contacts.ContactsFragment

/**
 * Contacts list fixed to filter type 10 with the info view always hidden.
 */
class HiddenViewFragmentA:ContactsFragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate so it overrides any value the base class assigns there.
        contactFilterType = 10
        // The mask the list loads with (reload reads supportContactType, not the filter bar's type).
        supportContactType = contactFilterType
    }

    override fun setInfoVisible(visible: Boolean) {
        // Ignores the requested visibility and always hides the info view.
        infoView?.visibility = View.GONE
    }
}
