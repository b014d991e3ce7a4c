/*
 * Base for search states. It holds the filter settings, the search key and the update source; each
 * subclass decides when it counts as empty.
 */
package app.timeline.filter

abstract class BaseSearchState(val filterData: FilterData, val searchKey: String, private val updateBy: UpdateBy) {

    abstract fun isEmpty(): Boolean

    fun isFilteredOut(): Boolean {
        return !filterData.matchesFilter()
    }

    fun isUpdateByUser(): Boolean {
        return updateBy.updateType == UpdateBy.BY_USER
    }

    fun hasSearchKey(): Boolean {
        return searchKey.isNotEmpty()
    }
}
