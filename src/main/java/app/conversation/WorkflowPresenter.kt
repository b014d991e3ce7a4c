/*
 * Loads a binder's workflow and keeps its milestones and steps, sorted by order number, on a
 * WorkflowView. bindModel registers with the EventBus, installs a connection listener and status
 * listener on the BinderActionsFactory, and adds a sync listener that updates the archive actions.
 * attachView then fetches the profile. On disconnect or on coming back online, handleLoadSuccess
 * refreshes, reconnects and runs reInitWorkflow, which configures the BinderWorkflowInteractor
 * with this presenter as step and milestone listener. Every step or milestone callback redraws
 * from the stored workflow, and destroy undoes each registration.
 */
package app.conversation

import app.meetings.model.BusEvent
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.BinderInteractorImpl
import app.meet3.BinderWorkflowInteractor
import app.meet3.ItemListListener
import app.meet3.ResultListener
import app.meet3.StepListener
import app.model.Feed as BinderFeed
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.sync.PagedChangeListener
import app.sync.SessionManager
import app.ui.base.Presenter
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WorkflowPresenter : Presenter<WorkflowView, UserBinder>, ApiClient.StatusListener, StepListener, ItemListListener
{
	private var view: WorkflowView? = null

	private var binder: UserBinder? = null
	private var workflow: Workflow? = null

	private var eventHelper = BinderActionsFactory()
	private val workflowManager = BinderWorkflowInteractor()

	// Only reacts to the binder with this presenter's boardId whose board-type flag is set; loaded
	// and removed batches are ignored.
	private val binderListener: PagedChangeListener<UserBinder> = object : PagedChangeListener<UserBinder>
	{
		override fun onItemsAdded(binders: Collection<UserBinder>)
		{
			// If several binders match, only the first one updates the actions.
			val binder = binders.firstOrNull { it.boardId == this@WorkflowPresenter.binder?.boardId && it.isBoardType100 }
			binder?.let { view?.updateActions(it.isArchive, it.isAutoArchive) }
		}

		override fun onItemsUpdated(binders: Collection<UserBinder>)
		{
			val binder = binders.firstOrNull { it.boardId == this@WorkflowPresenter.binder?.boardId && it.isBoardType100 }
			binder?.let { view?.updateActions(it.isArchive, it.isAutoArchive) }
		}

		override fun onItemsLoaded(binders: Collection<UserBinder>)
		{
		}

		override fun onItemsRemoved(binders: Collection<UserBinder>)
		{
		}
	}

	// greenrobot's EventBus.register throws if this subscriber is already registered, so bind once
	// per destroy; must precede attachView so that binder is set for fetchProfile.
	override fun bindModel(b1: UserBinder)
	{
		Log.d(TAG, "initialize: ")
		EventBus.getDefault().register(this)
		binder = b1
		eventHelper.setEventListener(object : ApiClient.FullListenerAdapter()
		{
			override fun onReset()
			{
				view?.showError(404, "flow template is deleted")
				view?.showTemplateDeleted()
			}

			override fun onConnected()
			{
				view?.onLoadComplete()
			}

			// Disconnect and back-online both go through the same reload path.
			override fun onDisconnected()
			{
				handleLoadSuccess()
			}

			override fun onOnlineChanged(online: Boolean)
			{
				if (online)
				{
					handleLoadSuccess()
				}
			}

			override fun onFailure(code: Int, message: String?)
			{
				view?.showError(code, message)
			}

			// Any status value makes the view refresh.
			override fun onStatus(status: Int)
			{
				view?.onWorkflowUpdated()
			}
		})
		eventHelper.setStatusListener(this)
		SessionManager.getInstance().syncManager.addListener(binderListener)
	}


	override fun attachView(view: WorkflowView)
	{
		Log.d(TAG, "onViewCreate: ")
		this.view = view
		binder?.let {
			eventHelper.fetchProfile(it, null)
		}
	}

	// The view hears onLoadComplete only after reInitWorkflow has pushed the steps.
	private fun handleLoadSuccess()
	{
		Log.d(TAG, "handleLoadSuccess: ")
		scheduleRefresh()
		eventHelper.reconnect()
		reInitWorkflow()
		view?.onLoadComplete()
	}

	@Subscribe
	fun onSubscribeEvent(event: BusEvent)
	{
		when (event.type) {
			// event data is a list of feeds
			218 -> {
				// The cast is unchecked; each element is checked when the loop reads it.
				val feeds = event.data as List<BinderFeed>

				// only these feed types change what the workflow view shows
				for (feed in feeds) {
					if (feed.type == 1229
						|| feed.type == 1225
						|| feed.type == 1200
						|| feed.type == 610
						|| feed.type == 1227) {
						this.view?.onWorkflowUpdated()
					}
				}
			}
			// event data is a collection of binders
			220 -> {
				val binders = event.data as Collection<UserBinder>
				// contains relies on UserBinder equality; the flag is only read once the binder is
				// found.
				if (binders.contains(binder) && binder?.isBoardType100!!) {
					this.view?.onWorkflowUpdated()
				}
			}
		}
	}

	// Keeps the earlier workflow when the session has none. With a workflow, it shows the sorted
	// lists animated, then configures the interactor, loads steps and subscribes to milestones;
	// without one, it shows empty lists.
	private fun reInitWorkflow()
	{
		val board = eventHelper.session

		board?.workflow?.let {
			Log.d(TAG, "reInitWorkflow: ")
			workflow = it
		}

		if (workflow != null)
		{
			workflow?.let {
				// Ascending orderNumber; sortedWith is stable, so order numbers 3, 1, 3 keep the
				// two 3s in their list order: 1, 3, 3.
				val milestoneList = it.milestones.sortedWith(MilestoneOrderComparator())
				val steps = it.steps.sortedWith(StepOrderComparator())
				view?.showSteps(milestoneList, steps, true)
				workflowManager.configure(it, this, this)
				workflowManager.loadSteps(null)
				workflowManager.subscribeMilestones(null)
			}
		}

		if (workflow == null) view?.showSteps(listOf<WorkflowMilestone>(), listOf<WorkflowStep>(), false)
	}

	val currentWorkflow: Workflow?
		get() = workflow

	// On success bus type 231 is posted; errors are dropped.
	fun handleStep(step: WorkflowStep)
	{
		workflowManager.moveStep(step, AddStepCallback())
	}

	// Stops the connection and interactor first, then removes the sync and bus registrations made
	// in bindModel.
	override fun destroy()
	{
		Log.d(TAG, "cleanup: ")
		eventHelper.disconnect()
		workflowManager.close()
		SessionManager.getInstance().syncManager.removeListener(binderListener)
		EventBus.getDefault().unregister(this)
	}

	// Posts bus type 221 before telling the view.
	override fun onWorkflowUpdated()
	{
		Log.d(TAG, "onWorkflowUpdated: ")
		EventBus.getDefault().post(BusEvent(221))
		view?.onWorkflowUpdated()
	}

	// Reinitialises only when no workflow is stored yet, so an existing setup is not configured
	// twice.
	override fun onWorkflowCreated()
	{
		if (workflow == null) {
			reInitWorkflow()
		}
	}

	// The milestone list passed in is not used; the view is rebuilt from the stored workflow.
	override fun onItemsChanged(milestones: List<WorkflowMilestone>)
	{
		Log.d(TAG, "onWorkflowMilestonesCreated: ")
		reloadSteps()
	}

	override fun onItemsAdded(milestones: List<WorkflowMilestone>)
	{
		Log.d(TAG, "onWorkflowMilestonesDeleted: ")
		reloadSteps()
	}

	override fun onItemsRemoved(milestones: List<WorkflowMilestone>)
	{
		Log.d(TAG, "onWorkflowMilestonesUpdated: ")
		reloadSteps()
	}

	// Progress is hidden on both success and error; errors are also shown.
	fun deleteMilestone(m: WorkflowMilestone) {
		Log.d(TAG, "deleteMilestone: ")
		view?.showProgress()
		workflowManager.removeMilestone(m, object :
			ResultListener<Void?> {
			override fun onSuccess(data: Void?) {
				view?.hideProgress()
			}
			override fun onError2(error: Int, message: String?) {
				view?.hideProgress()
				view?.showError(error, message)
			}
		})

	}

	// As with milestones, the step lists passed in are ignored and the stored workflow is redrawn.
	override fun onStepsAdded(steps: List<WorkflowStep>)
	{
		Log.d(TAG, "onWorkflowStepsCreated: ")
		reloadSteps()
	}

	override fun onStepsChanged(steps: List<WorkflowStep>)
	{
		Log.d(TAG, "onWorkflowStepsUpdated: ")
		reloadSteps()
	}

	override fun onStepsRemoved(steps: List<WorkflowStep>)
	{
		Log.d(TAG, "onWorkflowStepsDeleted: ")
		reloadSteps()
	}

	override fun onWorkflowDeleted()
	{
		Log.d(TAG, "onWorkflowDeleted: ")
		view?.onWorkflowDeleted()
	}

	override fun detachView()
	{
		view = null
	}

	// binder!! requires bindModel to have run; the outcome is discarded.
	fun sendToBinder(send: Boolean)
	{
		BinderInteractorImpl().setItemVisibility(binder!!, send, SilentCallback())
	}

	private class SilentCallback: ResultListener<Void?> {
		override fun onSuccess(data: Void?) {}
		override fun onError2(error: Int, message: String) {}
	}

	// Re-sorts the stored workflow's milestones and steps and shows them without animation; does
	// nothing before a workflow is stored.
	private fun reloadSteps()
	{
		Log.d(TAG, "reloadSteps: ")
		if (workflow != null)
		{
			val milestoneList = workflow!!.milestones.sortedWith(MilestoneSortComparator())
			val steps = workflow!!.steps.sortedWith(StepSortComparator())
			view?.showSteps(milestoneList, steps, false)
		}
	}

	// Passes the current time in milliseconds; the result is ignored.
	private fun scheduleRefresh()
	{
		eventHelper.updateDismissedTime2(System.currentTimeMillis(), RefreshCallback())
	}

	// Orders by orderNumber ascending; the !! throws if the list holds a null element.
	private class MilestoneOrderComparator: Comparator<WorkflowMilestone> {
		override fun compare(o1: WorkflowMilestone?, o2: WorkflowMilestone?): Int {
			return compareValues(o1!!.orderNumber, o2!!.orderNumber)
		}
	}

	private class StepOrderComparator: Comparator<WorkflowStep> {
		override fun compare(o1: WorkflowStep?, o2: WorkflowStep?): Int {
			return compareValues(o1!!.orderNumber, o2!!.orderNumber)
		}
	}

	private class MilestoneSortComparator: Comparator<WorkflowMilestone> {
		override fun compare(o1: WorkflowMilestone?, o2: WorkflowMilestone?): Int {
			return compareValues(o1!!.orderNumber, o2!!.orderNumber)
		}
	}


	private class StepSortComparator: Comparator<WorkflowStep> {
		override fun compare(o1: WorkflowStep?, o2: WorkflowStep?): Int {
			return compareValues(o1!!.orderNumber, o2!!.orderNumber)
		}
	}

	// Tells other subscribers that a step was moved by posting bus type 231.
	private class AddStepCallback : ResultListener<Void?> {
		override fun onSuccess(data: Void?) {
			EventBus.getDefault().post(BusEvent(231))
		}
		override fun onError2(error: Int, message: String) {}
	}

	private class RefreshCallback : ResultListener<Void?> {
		override fun onSuccess(data: Void?) {}
		override fun onError2(error: Int, message: String?) {}
	}

	companion object
	{
		private const val TAG = "WorkflowContract"
	}
}
