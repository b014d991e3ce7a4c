/*
 * Runs a login without a screen of its own. show adds the fragment by tag with LoginData, and an
 * optional PendingTask, in its arguments; onCreate copies that data into loginData and calls
 * performLogin once checkDomainBeforeLogin returns true. Account events in onOperationStateChanged
 * then pick the next step. A logout or switch queues a PendingAction that calls show again with
 * the same loginData, while a deletion logs in again at once. Errors appear in a non-cancelable
 * dialog whose OK button removes the fragment.
 */
package com.belrazo.mepwl.login

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.link.PendingTask
import app.model.AccountEntity
import app.util4.PendingActionQueue
import app.util4.PendingAction
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.account.AccountEvent.AccountOperationType
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AutomaticLoginFragment : BaseLoginFragment() {

    override fun getLifecycleOwner(): LifecycleOwner {
        return this
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Called before the arguments are read, so whatever it binds is in place before
        // performLogin can run.
        bindObservers2()
        val arguments = arguments
        if (arguments != null) {
            // From API 33 the typed getParcelable overload is used; older levels read an untyped
            // Parcelable, and the safe cast yields null for anything not a LoginData, which skips
            // the login entirely.
            val parcelable = if (Build.VERSION.SDK_INT >= 33) arguments.getParcelable(
                "login_data",
                LoginData::class.java
            ) else arguments.getParcelable<Parcelable>(
                "login_data"
            ) as? LoginData
            if (parcelable != null) {
                loginData.copyFrom(parcelable)
                // When this returns false no login starts here; the listener passed in removes
                // this fragment when it is clicked.
                if (checkDomainBeforeLogin(
                        loginData.username,
                        DialogInterface.OnClickListener { dialogInterface: DialogInterface, which: Int ->
                            this.onConfirmDialogClick(
                                dialogInterface,
                                which
                            )
                        })
                ) {
                    performLogin(loginData)
                }
            }
        }
    }

    /**
     * The empty override does not call super, so nothing the base class does at this point runs
     * here.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {}
    private fun onErrorDialogClick(dialogInterface: DialogInterface?, which: Int) {
        removeSelf()
    }

    private fun onConfirmDialogClick(dialogInterface: DialogInterface?, which: Int) {
        removeSelf()
    }

    protected override fun showErrorDialog(errorType: Int, errorCode: Int) {
        val alertDialogBuilder = MaterialAlertDialogBuilder(
            requireActivity()
        )
        var messageRes = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var titleRes = R.string.Something_went_wrong
        // Every code keeps the generic texts except 3000 while AndroidUtils reports no network;
        // for example, 3000 while online still shows Something_went_wrong.
        if (errorCode == 102 || errorCode == 401) {
            // keep the generic error text
        } else if (errorCode == 3000 && !AndroidUtils.isNetworkConnected(activity)) {
            messageRes = R.string.Please_try_again_once_you_have_a_network_connection
            titleRes = R.string.No_Internet_Connection
        }
        // With cancel disabled, OK is the only way out of the dialog, and its handler removes the
        // fragment.
        alertDialogBuilder.setTitle(titleRes).setMessage(messageRes).setCancelable(false)
            .setPositiveButton(R.string.OK, DialogInterface.OnClickListener { dialogInterface: DialogInterface?, which: Int ->
                this.onErrorDialogClick(
                    dialogInterface,
                    which
                )
            })
        alertDialogBuilder.show()
    }

    protected override fun onOperationStateChanged(
        operationState: AccountEvent,
        account: AccountEntity
    ) {
        Log.d(
            "AutomaticLoginFragment",
            "onLogoutAccountSuccess(), operateState=" + operationState.operationType
        )
        if (operationState.operationType == AccountOperationType.LOGGEDOUT) {
            // The queued action adds a new instance of this fragment, with the same loginData and
            // no PendingTask, to the activity it is run on.
            PendingActionQueue.getInstance().enqueue(object : PendingAction() {
                override fun run(activity: Activity) {
                    show(activity, loginData, null)
                }
            })
        } else if (operationState.operationType == AccountOperationType.DELETED) {
            performLogin(loginData)
        } else if (operationState.operationType == AccountOperationType.SWITCHED) {
            // Unlike the logout branch, shouldRun turns down a LoadingActivity, so the new
            // instance is only added elsewhere; showMainPage is called right after queuing.
            PendingActionQueue.getInstance().enqueue(object : PendingAction() {
                override fun shouldRun(activity: Activity): Boolean {
                    return activity !is LoadingActivity
                }

                override fun run(activity: Activity) {
                    show(activity, loginData, null)
                }
            })
            showMainPage(false, true, operationState.account)
        }
    }

    private fun removeSelf() {
        val activity = this.activity
        // Removal happens only in an AppCompatActivity host, and commitAllowingStateLoss allows it
        // even after the activity's state has been saved.
        if (activity is AppCompatActivity) {
            val supportFragmentManager = activity.supportFragmentManager
            supportFragmentManager.beginTransaction().remove(this)
                .commitAllowingStateLoss()
        }
    }

    companion object {
        private fun createFragment(loginData: LoginData, pendingTask: PendingTask?): Fragment {
            val automaticLoginFragment: Fragment = AutomaticLoginFragment()
            val bundle = Bundle()
            bundle.putParcelable("login_data", loginData)
            if (pendingTask != null) {
                bundle.putParcelable("pending_task", pendingTask)
            }
            automaticLoginFragment.arguments = bundle
            return automaticLoginFragment
        }

        @JvmStatic
        fun show(activity: Activity, loginData: LoginData, pendingTask: PendingTask?) {
            Log.d("AutomaticLoginFragment", "show(), activity=$activity")
            // Hosts that are not AppCompatActivity are ignored; the fragment is added by tag with
            // no container view.
            if (activity is AppCompatActivity) {
                val fragment = createFragment(loginData, pendingTask)
                activity.supportFragmentManager.beginTransaction()
                    .add(fragment, "AutomaticLoginFragment").commitAllowingStateLoss()
            }
        }
    }
}
