/*
 * Declares a DataStore corruption handler type, generic over the stored value.
 */
package adapters

import androidx.datastore.core.CorruptionHandler

class NoOpCallAdapter<T> : CorruptionHandler<T>
