/*
 * Maps a DataStore name to its file by appending ".preferences_pb" in the dataStoreFile location.
 */
package app.datastore.preferences

import android.content.Context
import app.datastore.dataStoreFile
import java.io.File

internal fun Context.getPreferencesFile(name: String): File =
    dataStoreFile("$name.preferences_pb")
