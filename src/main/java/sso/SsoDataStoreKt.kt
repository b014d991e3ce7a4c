package sso

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The shared preferences data store of the app.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "moxo_shared_data")
