/*
 * Search state holding sections in key insertion order; it is empty exactly when there are no
 * sections.
 */
package app.timeline.filter

class FilteredResultsState(
    filterData: FilterData,
    searchKey: String,
    updateBy: UpdateBy,
    val items: LinkedHashMap<String, out ExpandableSection>
) : BaseSearchState(filterData, searchKey, updateBy) {
    override fun isEmpty(): Boolean = items.isEmpty()
}
