package app.viewmodel

/** Default mutable implementation of [CreationExtras]. */
class MutableCreationExtras(initialExtras: CreationExtras = Empty) : CreationExtras() {
    /**
     * Copies the mappings once. Later calls to set on either instance are not seen by the other.
     */
    init {
        getExtras().putAll(initialExtras.getExtras())
    }

    /**
     * Associates the [key] with the value [t].
     *
     * @param key The key identifying the element.
     * @param t The element.
     */
    operator fun <T> set(key: Key<T>, t: T) {
        getExtras()[key] = t
    }

    /**
     * Unchecked cast. set ties each value's type to its key's T, which keeps reads consistent.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun <T> get(key: Key<T>): T? = getExtras()[key] as T?
}
