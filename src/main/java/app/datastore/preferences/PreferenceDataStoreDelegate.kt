/*
 * Creates one Preferences DataStore per delegate, lazily, the first time any Context reads the
 * property. It uses double-checked locking on a volatile field, so concurrent first reads build
 * only one store. The file path and migrations use the application context, so the store does not
 * hold on to the calling Context. Later reads return the cached store whatever Context they pass.
 */
package app.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

/**
 * A property delegate for a read-only Preference DataStore instance with a migration.
 */
internal class PreferenceDataStoreDelegate(
    private val fileName: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val migrationsProducer: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile so that a store assigned inside the lock is visible to the unlocked read in
     * getValue.
     */
    @Volatile
    private var dataStore: DataStore<Preferences>? = null

    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        // The unlocked read is the fast path. The second null check inside the lock stops a thread
        // that was waiting on the lock from building a second store.
        return dataStore ?: synchronized(lock) {
            if (dataStore == null) {
                val applicationContext = thisRef.applicationContext
                dataStore = PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    produceFile = { applicationContext.getPreferencesFile(fileName) },
                    migrations = migrationsProducer(applicationContext),
                    scope = scope
                )
            }

            return dataStore!!
        }
    }
}
