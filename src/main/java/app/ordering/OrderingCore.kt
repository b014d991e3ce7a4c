/*
 * Open subclass of OrderingAdapter, extended by NaturalOrdering; adds no members.
 */
package app.ordering

open class OrderingCore : OrderingAdapter() {

}
