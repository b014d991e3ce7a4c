/*
 * Runs the two network steps of deleting an account and publishes each step's progress as
 * LoadResult values for the delete-account fragments to observe. requestVerificationCode sends a
 * code by email or phone and reports into verifyResult. deleteMyAccount first leaves any running
 * meet, then calls trashFolder and reports into deleteResult. Each flow sets REQUESTING before any
 * call, then COMPLETED or FAILED from its listener. currentUser and group are read afresh from
 * their managers on each access.
 */
package app.account

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.meet3.EntryStore
import app.meet3.FileApi
import app.meet3.ResultListener
import app.model.Member
import app.model.OrgConfig
import app.resource.LoadResult
import app.sync.GroupManager
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.meetsdk.Callback
import com.belrazo.meetsdk.ListItem
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

/**
 * ViewModel for delete-account fragments (verify / confirm).
 */
class DeleteAccountViewModel(
    private val loginInteractor: FileApi,
    private val profileInteractor: EntryStore,
    private val groupManager: GroupManager,
    private val accountManager: AccountManager,
    private val liveMeetManager: MeetManager
) : ViewModel() {

    /**
     * Each holds the latest state of its flow; FAILED entries carry the errorCode and message
     * passed to the listener.
     */
    val deleteResult = MutableLiveData<LoadResult<Void>>()
    val verifyResult = MutableLiveData<LoadResult<Void>>()

    val currentUser: Member
        get() = profileInteractor.currentUser

    val group: OrgConfig
        get() = groupManager.group

    private fun doDeleteMyAccount(email: String?, phoneNumber: String?, code: String?) {
        // The verification code is masked in this log line.
        Log.d(TAG, "doDeleteMyAccount(), email=$email, phoneNumber=$phoneNumber, code=***")
        // Success posts COMPLETED with no payload, and an error posts FAILED carrying the
        // listener's errorCode and message.
        loginInteractor.trashFolder(email, phoneNumber, code, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "doDeleteMyAccount() onCompleted")
                deleteResult.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "doDeleteMyAccount() onError, errorCode=$errorCode, message=$message")
                deleteResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
            }
        })
    }

    /**
     * Deletes the account; a running meet is left or ended first.
     */
    fun deleteMyAccount(email: String?, phoneNumber: String?, code: String?) {
        Log.d(TAG, "deleteMyAccount(), email=$email, phoneNumber=$phoneNumber, code=***")
        // REQUESTING is published before the meet check, so the screen also shows progress while a
        // meet is being left.
        deleteResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        accountManager.isLoading = true
        // Both the completion and the error of leaving the meet go on to the deletion, so a
        // failure to leave never stops it.
        if (MeetManager.isMeetInProgress()) {
            Log.d(TAG, "leaveOrEndMeet()")
            liveMeetManager.leaveMeetSafely(object : Callback<Void> {
                override fun onCompleted(result: Void?) {
                    Log.d(TAG, "leaveOrEndMeet() onCompleted")
                    doDeleteMyAccount(email, phoneNumber, code)
                }

                override fun onError(error: ListItem?) {
                    Log.w(TAG, "leaveOrEndMeet() onError, errorCode=" + error?.getIndex() + ", message=" + error?.getLabel())
                    doDeleteMyAccount(email, phoneNumber, code)
                }
            })
        } else {
            doDeleteMyAccount(email, phoneNumber, code)
        }
    }

    /**
     * Requests a verification code by email, or by phone number when no email is given.
     */
    fun requestVerificationCode(email: String?, phoneNumber: String?) {
        Log.d(TAG, "requestVerificationCode(), email=$email, phoneNumber=$phoneNumber")
        val resultListener: ResultListener<Void> = object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "requestVerificationCode() onCompleted")
                verifyResult.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "requestVerificationCode() onError, errorCode=$errorCode, message=$message")
                verifyResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
            }
        }
        verifyResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // For example, with an email of "" and a phone number, isNullOrEmpty is true, so setQuota
        // gets the phone number; any non-empty email goes through setPermission instead.
        if (!email.isNullOrEmpty()) {
            loginInteractor.setPermission(null, null, email, null, 1, resultListener)
        } else {
            loginInteractor.setQuota(null, null, phoneNumber, null, 1, resultListener)
        }
    }

    companion object {
        private const val TAG = "AccountViewModel"
    }
}
