/*
 * Comparator using each value's own compareTo; reversing it yields DescendingOrder.
 */
package app.ordering

internal object AscendingOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)
    override fun reversed() : Comparator<Comparable<Any>> = DescendingOrder
}
