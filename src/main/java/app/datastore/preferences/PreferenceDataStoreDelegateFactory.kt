/*
 * Builds the Preferences DataStore property delegate, filling in defaults: no corruption handler,
 * no migrations, and a scope on Dispatchers.IO with a SupervisorJob, so one failing child does not
 * cancel the scope.
 */
package app.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Create Preference DataStore property delegate. Sample:
 *
 * ```kotlin
 * private val Context.dataStore by PreferenceDataStoreDelegateFactory.create("name")
 * ```
 */
object PreferenceDataStoreDelegateFactory {

    /**
     * Each call returns a new delegate with its own store and, by default, its own scope. Two
     * delegates created with the same name would therefore build two DataStore instances on one
     * file.
     */
    @JvmStatic
    fun create(
        name: String,
        corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
        produceMigrations: (Context) -> List<DataMigration<Preferences>> = {
            listOf()
        },
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    ): ReadOnlyProperty<Context, DataStore<Preferences>> =
        PreferenceDataStoreDelegate(name, corruptionHandler, produceMigrations, scope)
}
