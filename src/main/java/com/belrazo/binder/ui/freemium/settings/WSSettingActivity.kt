/*
 * Hosts ConversationSettingsFragment under a fixed tag, passing it the intent's extras, plus a
 * contact email page opened when that fragment reports a title change. Every back stack change
 * runs popNonSettingsFragments, which keeps only fragments with those two tags, shows the top one
 * and hides the one below, and finishes the activity when none remain. Back pops the stack while
 * it has entries and otherwise falls through to the default handling. The back stack listener is
 * added in onCreate and removed in onDestroy.
 */
package com.belrazo.binder.ui.freemium.settings

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentManager
import app.conversation.ChatMembersFragment
import app.conversation.ContactDetailFragment
import app.conversation.settings.ConversationSettingsFragment
import app.model.GroupMembership
import app.model.UserBinder
import app.res.AnimRes
import app.res.IdRes
import app.res.LayoutRes
import app.ui.base.BaseFragmentHostActivity

class WSSettingActivity : BaseFragmentHostActivity() {
    private lateinit var settingsFragment: ConversationSettingsFragment
    /**
     * Keeping one stored listener object lets onCreate and onDestroy remove exactly the instance
     * that was added.
     */
    private val backStackListener2 = FragmentManager.OnBackStackChangedListener {
        popNonSettingsFragments()
    }

    /**
     * Shows the topmost settings-related fragment and hides the one beneath it;
     * finishes the activity when none is left.
     */
    private fun popNonSettingsFragments() {
        // Leave out fragments that have nothing to do with settings
        val fm = supportFragmentManager
        // Filtering a copy leaves the manager's own list untouched. The last kept element of
        // getFragments is then treated as the top fragment.
        val all = ArrayList(fm.getFragments())
        val iterator = all.iterator()
        while (iterator.hasNext()) {
            val f = iterator.next()
            if (shouldRemoveFragment(f.tag)) {
                iterator.remove()
            }
        }

        // For example, with the settings and email fragments present the count is 2, so email is
        // shown and settings hidden. After Back pops email, the count is 1 and settings is shown
        // alone.
        val frag_count = all.size

        if (frag_count == 0) {
            finish()
            return
        }

        val topFragment = all[frag_count - 1]

        // Show the top fragment
        val tx = fm.beginTransaction()
        // If there is one below it, hide that one
        if (frag_count > 1) {
            tx.show(topFragment)
                    .hide(all[frag_count - 2])
                    .commit()
        } else {
            tx.show(topFragment)
                    .commit()
        }
    }

    /**
     * Returns true if this fragment doesn't match one we want to keep around.
     *
     * @param tag - name of the fragment's tag  (may be null)
     * @return true if this fragment is *assumed* to be a non-setting one.
     */
    private fun shouldRemoveFragment(tag: String?): Boolean {
        // Only the settings tag and the email tag are kept. Any other tag, and a null tag, count
        // as removable.
        return if (WSSettingsFragment == tag) {
            false // do not remove
        } else if (ConversationSettingEmailFragment == tag) {
            false
        } else true
    }

    private fun showEmailPage(email: String?) {
        Log.d(TAG, "showEmailPage: ")
        // The email reaches the page through its arguments under the key "email" and may be null.
        val emailFragment: ContactDetailFragment = ContactDetailFragment()
        val bundle = Bundle()
        bundle.putString("email", email)
        emailFragment.arguments = bundle
        // add is used rather than replace, so the settings fragment stays underneath. The back
        // stack change from this commit then hides it, and the same animations play on push and
        // pop.
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(AnimRes.fragment_enter,
                        AnimRes.fragment_exit,
                        AnimRes.fragment_enter,
                        AnimRes.fragment_exit)
                .add(IdRes.fragment_container, emailFragment, ConversationSettingEmailFragment)
                .addToBackStack(null)
                .commit()
    }

    override fun onBackPressed() {
        // popBackStack runs asynchronously, and the resulting back stack change shows the fragment
        // that is left.
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_ws_setting)
        // Removing before adding keeps this listener registered at most once.
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener2)
        supportFragmentManager.addOnBackStackChangedListener(backStackListener2)

        // Add the settings fragment unless it is already there
        val fragment = supportFragmentManager?.findFragmentByTag(WSSettingsFragment)
        // After recreation the manager already holds the restored fragment under this tag, so it
        // is reused instead of adding a second copy.
        if (fragment == null) {
            this.settingsFragment = ConversationSettingsFragment()
            val bundle = Bundle()
            val extras = this.intent?.extras
            if (extras != null) {
                // Pass the intent extras along to the fragment
                bundle.putAll(extras)
            }
            settingsFragment.arguments = bundle
            supportFragmentManager
                    .beginTransaction()
                    .add(IdRes.fragment_container, settingsFragment, WSSettingsFragment)
                    .commit()
        } else {
            // The cast throws ClassCastException if the fragment under this tag is of another
            // type.
            this.settingsFragment = fragment as ConversationSettingsFragment
        }
        // The listener is set again on every create, restored fragments included. Of its
        // callbacks, only onTitleChanged acts here, by opening the email page with the value it
        // receives.
        settingsFragment.setShareListener(object : ChatMembersFragment.Listener {
            override fun onBackClick() {
                TODO("Not yet implemented")
            }

            override fun onMemberRoleChange(member: GroupMembership) {}
            override fun onMembersSelected(members: List<GroupMembership>?) {}
            override fun onMemberChat(member: GroupMembership) {}
            override fun onLimitReached() {}
            override fun onReloadRequested() {
                TODO("Not yet implemented")
            }

            override fun onShowMembers(binder: UserBinder, members: List<GroupMembership>, addFlag: Boolean) {}
            override fun onTitleChanged(email: String?) {
                showEmailPage(email)
            }
        })
    }

    override fun onDestroy() {
        // Removing the listener stops the manager from calling popNonSettingsFragments on a
        // destroyed activity.
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener2)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WSSettingActivity"

        private const val WSSettingsFragment = "WSSettingsFragment"
        private const val ConversationSettingEmailFragment = "ConversationSettingEmailFragment"
    }
}
