/*
 * Fetches the base domain's SSO option from the server, publishes it in ssoOption and saves it to
 * the option store. loadLocalSsoOptions instead publishes the first value the store gives, for use
 * while offline.
 */
package app.util5

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.meet3.FileApi
import app.meet3.ResultListener
import app.model.SsoOption
import app.res.MepClientInternal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sso.SsoOptionStore

/**
 * The SSO option of the app's base domain: read from the server and kept in the option store,
 * which answers while there is no connection.
 */
class BaseDomainSsoViewModel(
    application: Application,
    private val loginInteractor: FileApi,
    private val store: SsoOptionStore
) : AndroidViewModel(application) {
    val ssoOption = MutableLiveData<SsoOption>()
    /**
     * Set only by a server success. An error leaves it false and leaves ssoOption unchanged.
     */
    private var retrieved = false

    fun hasRetrievedSsoOption(): Boolean = retrieved

    fun retrieveSsoOptions() {
        loginInteractor.querySsoOption(MepClientInternal.getBaseDomain(), object : ResultListener<SsoOption> {
            override fun onSuccess(option: SsoOption) {
                retrieved = true
                ssoOption.value = option
                // ssoOption is set before the save is launched, so observers get the option
                // whether or not the save finishes.
                viewModelScope.launch { store.saveSsoOption(option) }
            }

            override fun onError2(errorCode: Int, message: String?) {}
        })
    }

    fun loadLocalSsoOptions() {
        // first() waits for the store's first emission and publishes that one value; later changes
        // in the store are not followed.
        viewModelScope.launch { ssoOption.value = store.observeSsoOption().first() }
    }
}
