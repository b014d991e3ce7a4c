/*
 * Works as a view-less fragment that picks which login activity to start, and with which domain
 * and org details, then removes itself. show() packs its inputs into arguments and adds the
 * fragment by tag. onCreate reads the domain and then either launches at once, with no domain or
 * with the cached org config, or on a tablet first fetches the group for the domain while a
 * progress dialog is shown. launchNextActivity builds the intent, copies every argument into it,
 * starts the activity and removes the fragment.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.link.LinkUtils
import app.link.PendingTask
import app.meet3.ResultListener
import app.model.OrgConfig
import app.model.OrgInfo
import app.model.SsoOption
import app.sync.SessionManager
import app.util5.LoginNavigator
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.util.Log

/**
 * Headless fragment that resolves the group for a domain when needed, then starts the
 * next login screen and removes itself.
 */
class PreLoginInterimFragment : Fragment() {

    /**
     * Read from the arguments in onCreate; it stays null when there are no arguments or no domain
     * key.
     */
    private var domain: String? = null

    private fun removeSelf() {
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.getSupportFragmentManager().beginTransaction().remove(this).commit()
        }
    }

    private fun launchNextActivity(domain: String?, orgInfo: OrgInfo?) {
        val args = arguments
        val intent: Intent
        // show() always stores false here, so its callers get the LoginNavigator default intent;
        // the other activity is used only when the flag is true.
        if (args?.getBoolean("is_logging_in") == true) {
            val navigationInfo = Navigator.getActivityClass(26)
            intent = Intent(requireContext(), navigationInfo)
        } else {
            intent = LoginNavigator.createDefaultIntent(requireContext())
        }
        // Domain and org are added as separate extras before the arguments are merged, and
        // putExtras overwrites any key of the same name.
        if (domain != null) {
            intent.putExtra("domain", domain)
        }
        if (orgInfo != null) {
            intent.putExtra("org", orgInfo)
        }
        val args2 = getArguments()
        if (args2 != null) {
            intent.putExtras(args2)
        }
        startActivity(intent)
        // Removal follows startActivity, so the fragment lasts for a single launch.
        removeSelf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = getArguments()
        if (args != null) {
            domain = args.getString("domain")
        }
        // TextUtils.isEmpty treats null and an empty string alike, and either one launches with no
        // domain or org.
        if (TextUtils.isEmpty(domain)) {
            launchNextActivity(null, null)
        } else if (!LinkUtils.isTablet()) {
            val messageCache = SessionManager.getInstance().getMessageCache()
            launchNextActivity(domain, messageCache.getOrgConfig().createOrgInfo())
        } else {
            showProgress()
            val messageCache2 = SessionManager.getInstance().getMessageCache()
            // domain!! holds because the empty check above already ruled out null.
            messageCache2.retrieveGroupForDomain(domain!!, true, object : ResultListener<OrgConfig> {
                override fun onSuccess(response: OrgConfig) {
                    Log.d("PreLoginInterimFragment", "retrieveMockGroup() onCompleted")
                    hideProgress()
                    // The result may arrive after the fragment was removed. The isAdded check
                    // skips launchNextActivity, whose requireContext would throw when the fragment
                    // is detached.
                    if (!isAdded) return
                    launchNextActivity(domain!!, response.createOrgInfo())
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.w("PreLoginInterimFragment", "retrieveMockGroup() onError, errorCode=$errorCode, message=$message")
                    hideProgress()
                    // On error the next screen still starts, with the domain but without org info.
                    if (!isAdded) return
                    launchNextActivity(domain!!, null)
                }
            })
        }
    }

    private fun showProgress() {
        ProgressDialogManager.showCancelable(requireContext(), false)
    }

    private fun hideProgress() {
        ProgressDialogManager.dismissDialog()
    }

    companion object {
        private fun createFragment(args: Bundle): Fragment {
            val fragment: Fragment = PreLoginInterimFragment()
            fragment.setArguments(args)
            return fragment
        }

        private fun attachFragment(activity: Activity, args: Bundle) {
            // Activities that are not AppCompatActivity get no fragment, so nothing is launched
            // for them.
            if (activity is AppCompatActivity) {
                val fragment = Companion.createFragment(args)
                activity.getSupportFragmentManager().beginTransaction().add(fragment, "PreLoginInterimFragment").commit()
            }
        }

        /**
         * Only non-null strings and parcelables are stored, so absent ones read back as null; the
         * two booleans are always stored.
         */
        @JvmStatic
        fun show(activity: Activity, domain: String?, email: String?, phone: String?, pendingTask: PendingTask?, ssoOption: SsoOption?, showInputDomainPage: Boolean, popUpBiometricPrompt: Boolean) {
            val args = Bundle()
            args.putBoolean("is_logging_in", false)
            if (domain != null) {
                args.putString("domain", domain)
            }
            if (email != null) {
                args.putString("email", email)
            }
            if (phone != null) {
                args.putString("phone", phone)
            }
            if (pendingTask != null) {
                args.putParcelable("pending_task", pendingTask)
            }
            if (ssoOption != null) {
                args.putParcelable("sso_option", ssoOption)
            }
            args.putBoolean("pop_up_biometric_prompt", popUpBiometricPrompt)
            args.putBoolean("show_input_domain_page", showInputDomainPage)
            Companion.attachFragment(activity, args)
        }
    }
}
