/*
 * Runs the signup network calls and publishes their progress through four LiveData fields that
 * fragments observe. Every request method first sets a REQUESTING LoadResult and then calls an
 * interactor with a ResultListener. That listener's onSuccess sets COMPLETED with the returned
 * data, and its onError sets FAILED with the error code and message. signupDataResult carries the
 * org lookup, loginResult the email call, verifyResult both token checks and registerResult all
 * four registration calls. Because setValue is used, each method and each listener callback must
 * run on the main thread.
 */
package signup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.resource.LoadResult
import api.json.JsonData
import com.belrazo.util.Log
import app.sync.GroupManager
import app.model.BizGroupMember
import app.model.OrgConfig
import app.meet3.FileApi
import app.meet3.ResultListener
import app.meet3.BizGroupInteractor

/**
 * The factory supplies all three dependencies; apart from the four LiveData fields the ViewModel
 * holds no state.
 */
class SignupViewModel(
    private val loginInteractor: FileApi,
    private val bizGroupInteractor: BizGroupInteractor,
    private val groupManager: GroupManager
) : ViewModel()
{

    /**
     * Holds only the latest value, so an observer that attaches late sees the newest state, not
     * the sequence of states.
     */
    val signupDataResult = MutableLiveData<LoadResult<OrgConfig>>()
    /**
     * Shared by all four register methods, so overlapping calls overwrite each other and an
     * observer cannot tell which call a result belongs to.
     */
    val registerResult = MutableLiveData<LoadResult<String>>()
    /**
     * Shared the same way by verifyAppleJwt and verifyGoogleJwt.
     */
    val verifyResult = MutableLiveData<LoadResult<BizGroupMember>>()
    val loginResult = MutableLiveData<LoadResult<JsonData>>()

    fun checkDomain(domain: String?)
    {
        // ExistingUserSignupFragment ignores this state, so its subtitle is left as it is until
        // COMPLETED or FAILED arrives.
        signupDataResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // Prefixes the https scheme, so callers pass a bare host; a value that already has a
        // scheme would end up with two.
        groupManager.retrieveGroupUsingCache("https://" + domain, object : ResultListener<OrgConfig> {
            override fun onSuccess(brandOrgInfo: OrgConfig?)
            {
                signupDataResult.setValue(LoadResult(brandOrgInfo, LoadResult.LoadState.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String)
            {
                // Only the code and message are passed here, with no config, so observers get no
                // brand name on failure.
                signupDataResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
            }
        }
        )
    }

    fun loginByEmail(email: String?)
    {
        // Setting REQUESTING before the call lets an observer show progress until the callback
        // arrives.
        loginResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.downloadThumbnail(
            email,
            object : ResultListener<JsonData> {
                override fun onSuccess(result: JsonData?)
                {
                    // The result may be null on success and is still wrapped as COMPLETED, so
                    // observers must check the data as well as the state.
                    loginResult.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String?)
                {
                    loginResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
                }
            })
    }

    /**
     * Every parameter is passed through unchanged, in declared order, ahead of the listener.
     */
    fun registerByApple(
        jwt: String?,
        useUpn: Boolean,
        domainName: String?,
        email: String?,
        firstName: String?,
        lastName: String?,
        phone: String?,
        countryId: String?,
        localeId: String?
    )
    {
        Log.d(TAG, "registerByAppleJWT()")
        registerResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.updateFile(
            jwt,
            useUpn,
            domainName,
            email,
            firstName,
            lastName,
            phone,
            countryId, localeId,
            object : ResultListener<String> {
                override fun onSuccess(result: String?)
                {
                    Log.d(TAG, "registerWithAppleJWT() onCompleted")
                    // As with the other successes, a null result still counts as COMPLETED.
                    registerResult.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String?)
                {
                    Log.e(TAG, "registerWithAppleJWT() onError, errorCode=$errorCode, message=$message")
                    registerResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
                }
            })
    }

    fun registerByGoogle(
        jwt: String?,
        useUpn: Boolean,
        domainName: String?,
        email: String?,
        firstName: String?,
        lastName: String?,
        phone: String?,
        countryId: String?,
        localeId: String?
    )
    {
        Log.d(TAG, "registerByGoogleJWT()")
        registerResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // Same flow as registerByApple; only the interactor method differs, and both report to
        // registerResult.
        loginInteractor.listShares(
            jwt,
            useUpn,
            domainName,
            email,
            firstName,
            lastName,
            phone,
            countryId,
            localeId,
            object : ResultListener<String> {
                override fun onSuccess(result: String?)
                {
                    Log.d(TAG, "registerWithGoogleJWT() onCompleted")
                    registerResult.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String?)
                {
                    Log.e(TAG, "registerWithGoogleJWT() onError, errorCode=$errorCode, message=$message")
                    registerResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
                }
            })
    }

    fun registerWithToken2(
        domainName: String?,
        token: String?,
        email: String?,
        pass: String,
        lastName: String?,
        phone: String?,
        countryId: String?,
        regionId: String?,
        invitationToken: String
    )
    {
        Log.d(TAG, "registerWithToken()")
        registerResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // The argument order differs from this method's parameter order: invitationToken goes
        // right after pass, and a null follows regionId. Edits must keep it aligned with
        // uploadFile's signature.
        loginInteractor.uploadFile(
            domainName,
            token,
            email,
            pass,
            invitationToken,
            lastName,
            phone,
            countryId,
            regionId,
            null,
            object : ResultListener<String> {
                override fun onSuccess(result: String?)
                {
                    Log.d(TAG, "registerWithToken() onCompleted")
                    registerResult.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String?)
                {
                    Log.e(TAG, "registerWithToken() onError, errorCode=$errorCode, message=$message")
                    registerResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
                }
            })
    }

    fun registerWithVerificationCode2(
        domainName: String?,
        useUpn: Boolean,
        email: String?,
        firstName: String?,
        lastName: String?,
        phone: String?,
        countryId: String?,
        regionId: String?,
        verificationCode: String?,
        localeId: String?,
        groupId: String?,
        accountId: String?
    )
    {
        Log.d(TAG, "registerWithVerificationCode(), domain=$domainName, isInternalUser=$useUpn, email=$email")
        registerResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // lastName is passed after verificationCode rather than in its place among this method's
        // parameters; keep the order aligned with createShare when editing.
        loginInteractor.createShare(
            domainName,
            useUpn,
            email,
            firstName,
            phone,
            countryId,
            regionId,
            verificationCode,
            lastName,
            localeId,
            groupId,
            accountId,
            object : ResultListener<String> {
                override fun onSuccess(result: String?)
                {
                    Log.d(TAG, "registerWithVerificationCode() onCompleted")
                    registerResult.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
                }

                override fun onError(errorCode: Int, message: String?)
                {
                    Log.e(TAG, "registerWithVerificationCode() onError, errorCode=$errorCode, message=$message")
                    registerResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
                }
            })
    }

    fun verifyAppleJwt(domainName: String?, jwt: String)
    {
        Log.d(TAG, "verifyAppleJWT(), domain=$domainName")
        verifyResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // jwt must be non-null while domainName may be null; the possibly null BizGroupMember
        // lands in verifyResult.
        loginInteractor.renameFile(domainName, jwt, object : ResultListener<BizGroupMember> {
            override fun onSuccess(groupMember: BizGroupMember?)
            {
                Log.d(TAG, "verifyAppleJWT() omCompleted, groupMember=$groupMember")
                val loadResult = LoadResult<BizGroupMember>(groupMember, LoadResult.LoadState.COMPLETED)
                verifyResult.setValue(loadResult)
            }

            override fun onError(errorCode: Int, message: String?)
            {
                Log.e(TAG, "verifyAppleJWT() onError, errorCode=$errorCode, message=$message")
                verifyResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
            }
        })
    }

    fun verifyGoogleJwt(domainName: String?, jwt: String)
    {
        Log.d(TAG, "verifyGoogleJWT(), domain=$domainName")
        verifyResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        // Mirrors verifyAppleJwt with createFile in place of renameFile. Since both write to
        // verifyResult, only the call that finished last is visible.
        loginInteractor.createFile(domainName, jwt, object : ResultListener<BizGroupMember> {
            override fun onSuccess(groupMember: BizGroupMember?)
            {
                Log.d(TAG, "verifyGoogleJWT() omCompleted, groupMember=$groupMember")
                verifyResult.setValue(LoadResult(groupMember, LoadResult.LoadState.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?)
            {
                Log.e(TAG, "verifyGoogleJWT() onError, errorCode=$errorCode, message=$message")
                verifyResult.setValue(LoadResult(LoadResult.LoadState.FAILED, errorCode, message))
            }
        })
    }

    companion object
    {
        private const val TAG = "SignupViewModel"
    }
}
