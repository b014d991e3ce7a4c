package app.actions

/**
 * Presenter for the flows list, driving a FlowsView.
 */
interface FlowsPresenter {

    fun initManager(v: Void?)

    fun attach(view: FlowsView)

    fun detachView()

    fun destroy()

    fun setArchivedMode(archived: Boolean)

    fun loadFlows(keyWords: String, append: Boolean)

    fun reloadWithQuery(keyWords: String)
}
