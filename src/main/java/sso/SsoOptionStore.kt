/*
 * Contract for observing the SSO option as a flow and saving it with a suspend call.
 */
package sso

import app.model.SsoOption
import kotlinx.coroutines.flow.Flow

interface SsoOptionStore {
    // Read SSO Option.
    fun observeSsoOption(): Flow<SsoOption>

    suspend fun saveSsoOption(ssoOption: SsoOption)
}
