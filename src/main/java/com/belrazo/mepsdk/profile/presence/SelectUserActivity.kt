/*
 * Lets the user pick one contact and returns it to the calling screen as an activity result.
 * onCreate sets the title from the invite_type extra, then hosts a ContactSelectFragment built
 * from the intent extras and the contact_type extra. A callback on that fragment turns a tap into
 * a RESULT_OK intent carrying the wrapped user, and then finishes. The search menu item, which is
 * built later in onCreateOptionsMenu, forwards submitted queries and expand or collapse events to
 * the same fragment. createIntent writes the two extras that onCreate reads.
 */
package com.belrazo.mepsdk.profile.presence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import app.ui.base.BaseFragmentHostActivity
import app.chat.item.ContactInfo
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.util.Log
import app.contact.select.ContactSelectFragment
import app.contact.select.ContactsView
import org.parceler.Parcels
import com.talmelor.pestdaily.R

/**
 * Hosts the contact picker and passes back the chosen user as a Parcels-wrapped UserObjectVO under
 * the "UserObjectVO" key.
 */
class SelectUserActivity : BaseFragmentHostActivity() {

    private lateinit var mSelectContactFragment: Fragment
    private lateinit var mSearchMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_backup_user)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Get invite type to set correct title
        val inviteType = intent?.getIntExtra("invite_type", 24) ?: 24
        Log.d("AddBackupUser", "onCreate: inviteType=$inviteType")
        // The value 25 gives the singular title and 24 gives the default one. Any other value
        // leaves the toolbar title as it is.
        when (inviteType) {
            25 -> supportActionBar?.title = getString(R.string.ADD_BACKUP_USERS_SINGULAR)
            24 -> supportActionBar?.title = getString(R.string.ADD_BINDER_MEMBERS) // Default title
        }

        // Get contact type from intent, default to 1
        val contactType = intent?.getIntExtra("contact_type", 1) ?: 1

        val fm = supportFragmentManager
        // After the activity is recreated, the fragment manager has already restored the fragment
        // into the container, so it is reused here instead of building a second one.
        val cFragment = fm.findFragmentById(R.id.contain_frame);
        if (cFragment is ContactSelectFragment)  {
            mSelectContactFragment = cFragment
        } else {
            mSelectContactFragment = ContactSelectFragment.newInstanceWithBundle(intent?.extras, 0, contactType);
            // A new fragment is added only when the container is empty.
            if (fm.findFragmentById(R.id.contain_frame) == null) {
                fm.beginTransaction()
                        .add(R.id.contain_frame, mSelectContactFragment)
                        .commit();
            }
        }
        (mSelectContactFragment as ContactSelectFragment).setCallback(object : ContactsView.ContactCallback {
            override fun onContactSelected(contactInfo: ContactInfo<*>?) {
                // Collapse search view if expanded
                if (mSearchMenuItem.isActionViewExpanded) {
                    mSearchMenuItem.collapseActionView()
                }
                
                // If contactInfo or its user is null, nothing happens and the activity stays open.
                val user = contactInfo?.user
                user?.let {
                    // Return the selected user VO to the caller
                    val intent = Intent(this@SelectUserActivity.intent).apply {
                        val userVo = UserObjectVO.from(it)
                        putExtra("UserObjectVO", Parcels.wrap(userVo))
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            override fun onRefreshed(refreshed: Boolean) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contacts_search, menu)
        mSearchMenuItem = menu.findItem(R.id.menu_item_search)
        val searchView = MenuItemCompat.getActionView(mSearchMenuItem) as SearchView
        searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)?.setBackground(null)
        searchView.queryHint = getString(R.string.ROSTER_SEARCH)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // The fragment is only filtered on submit. onQueryTextChange ignores typing, so
            // results change when the user presses search, not on each keystroke.
            override fun onQueryTextSubmit(query: String?): Boolean {
                val fragment = mSelectContactFragment
                if (fragment is ContactSelectFragment) {
                    fragment.onSearchTextChanged(query)
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
        })

        mSearchMenuItem.isChecked = true
        mSearchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Collapsing the action view hides the fragment's search view, and expanding it shows
            // the view again, so the two stay in step.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                val fragment = mSelectContactFragment
                if (fragment is ContactSelectFragment) {
                    fragment.showSearchView(false)
                }
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                val fragment = mSelectContactFragment
                if (fragment is ContactSelectFragment) {
                    fragment.showSearchView(true)
                }
                return true
            }
        })
        return true
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, inviteType: Int, contactType: Int): Intent {
            val intent = Intent(context, SelectUserActivity::class.java)
            intent.putExtra("invite_type", inviteType)
            intent.putExtra("contact_type", contactType)
            return intent
        }
    }
}
