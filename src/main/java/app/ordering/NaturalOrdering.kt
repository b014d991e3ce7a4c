package app.ordering

/**
 * Static entry points that delegate to OrderingBase, so Java callers can use them without the
 * INSTANCE field.
 */
object NaturalOrdering : OrderingCore() {
    // Compares two values in natural order.
    @JvmStatic
    fun compareNatural(a: Comparable<*>?, b: Comparable<*>?): Int = OrderingBase.compareNatural(a, b)

    // Returns the comparator for natural order.
    @JvmStatic
    fun naturalOrder(): Comparator<Comparable<Any>> = OrderingBase.naturalOrder()
}
