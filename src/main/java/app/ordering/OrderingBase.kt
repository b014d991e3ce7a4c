package app.ordering

/**
 * Root of the ordering layers: compares two values in natural order, a null before any value,
 * and gives the natural-order comparator (AscendingOrder).
 */
open class OrderingBase {
    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun compareNatural(a: Comparable<*>?, b: Comparable<*>?): Int {
            if (a === b) return 0
            if (a == null) return -1
            if (b == null) return 1
            return (a as Comparable<Any>).compareTo(b)
        }

        @JvmStatic
        fun naturalOrder(): Comparator<Comparable<Any>> = AscendingOrder
    }
}
