package app.viewmodel

/**
 * Base class for extras information to be passed to [ViewModelProvider.Factory.create].
 *
 * Instances of this class are essentially a bag of mappings of an object of
 * some class, usually a [CreationExtras.Key], to another object.
 */
abstract class CreationExtras {

    /**
     * Marker interface for a key in this `CreationExtras`.
     *
     * @param T the type of a value associated with this Key
     */
    interface Key<T>

    /**
     * Backing map shared with subclasses through getExtras. Empty never writes to it, so copying
     * from Empty adds no entries.
     */
    private val extras = mutableMapOf<Key<*>, Any?>()

    /**
     * Returns the live map itself, so code in this module that mutates the result changes this
     * instance.
     */
    internal fun getExtras(): MutableMap<Key<*>, Any?> = extras

    /**
     * Returns the element associated with the given key, or `null` if
     * there is no element for the key.
     *
     * @param key The key identifying the required element.
     */
    abstract operator fun <T> get(key: Key<T>): T?

    /** Default implementation of [CreationExtras] that holds no extras and returns `null` for all keys. */
    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
}
