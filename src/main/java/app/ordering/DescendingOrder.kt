/*
 * Comparator that swaps the compareTo operands; reversing it yields AscendingOrder.
 */
package app.ordering

internal object DescendingOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = b.compareTo(a)
    override fun reversed() : Comparator<Comparable<Any>> = AscendingOrder
}
