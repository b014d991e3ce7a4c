/*
 * Open subclass of OrderingBase that adds no members of its own.
 */
package app.ordering

open class OrderingAdapter : OrderingBase() {

}
