/*
 * Stores an SsoOption in the app's preferences DataStore as a JSON string plus a separate long
 * update time, and rebuilds it through SsoOptionsUtil on read. Reads come either as a flow from an
 * instance or as one blocking read from the companion, which reaches the DataStore through
 * ApplicationDelegate rather than a constructor argument. Both read paths share the keys in
 * DataStoreKeys with the writer.
 */
package sso

import android.app.Application
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.kit.ApplicationDelegate
import app.model.SsoOption
import app.util5.SsoOptionsUtil
import com.belrazo.util.Log
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The base implementation of [SsoOptionStore]
 *
 */
class SsoOptionStoreImpl(application: Application) : SsoOptionStore {
    private val dataStore = application.applicationContext.dataStore

    override fun observeSsoOption(): Flow<SsoOption> {
        Log.v("MXDataStoreImpl", "readSSOOption()")
        // An IOException from reading is replaced by empty preferences so the flow keeps emitting;
        // any other exception reaches the collector.
        return dataStore.data.catch {
            if (it is IOException) {
                emit(emptyPreferences())
            } else {
                throw it
            }
        }.map { prefs: Preferences ->
            val idps = prefs[DataStoreKeys.idpsKey] ?: ""
            // Absent keys fall back to an empty string and 0 before parsing, so the result for a
            // never-saved store is whatever parseSsoOptions returns for those values.
            val updateTime = prefs[DataStoreKeys.updateTimeKey] ?: 0L
            SsoOptionsUtil.parseSsoOptions(idps, updateTime)
        }
    }

    override suspend fun saveSsoOption(ssoOption: SsoOption) {
        Log.v("MXDataStoreImpl", "saveSSOOption()")
        val json = SsoOptionsUtil.toJson(ssoOption)
        // Both keys are written in one edit, so readers never see the JSON from one save paired
        // with the time from another.
        dataStore.edit { settings ->
            settings[DataStoreKeys.idpsKey] = json
            settings[DataStoreKeys.updateTimeKey] = ssoOption.updateTime
        }
    }

    companion object {
        /**
         * Reads the SSO option, blocking the calling thread until it is available.
         */
        @JvmStatic
        fun readSsoOptionSync(): SsoOption {
            Log.v("MXDataStoreImpl", "readSSOOptionSync()")
            // runBlocking holds the calling thread until the first value arrives, so calling this
            // on the main thread stalls it for the disk read.
            return runBlocking {
                val prefs = ApplicationDelegate.getInstance().applicationInstance
                    .applicationContext.dataStore.data.catch {
                        if (it is IOException) {
                            emit(emptyPreferences())
                        } else {
                            throw it
                        }
                    }.map { prefs ->
                        val idps = prefs[DataStoreKeys.idpsKey] ?: ""
                        val updateTime = prefs[DataStoreKeys.updateTimeKey] ?: 0L
                        SsoOptionsUtil.parseSsoOptions(idps, updateTime)
                    }
                // first() takes the current stored value and then cancels the collection.
                prefs.first()
            }
        }
    }

    private object DataStoreKeys {
        /**
         * Saved data is found only under these exact key names, so renaming either one leaves
         * earlier saves unread.
         */
        val idpsKey = stringPreferencesKey("moxo_idps")
        val updateTimeKey = longPreferencesKey("moxo_idps_update_time")
    }
}
