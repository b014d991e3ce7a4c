/*
 * Callback for a new search state; the updateByUser flag defaults to false.
 */
package app.timeline.filter

interface FilterModeListener {
    fun onModeDataUpdated(state: BaseSearchState, updateByUser: Boolean = false)
}
