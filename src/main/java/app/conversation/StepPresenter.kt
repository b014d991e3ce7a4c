/*
 * Keeps one binder's workflow and shows it on a StepView. bindModel (through initialize) registers
 * with the EventBus and installs a connection listener on the BinderActionsFactory. attachView
 * then stores the view and fetches the binder's profile. When the connection drops or comes back
 * online, reInitWorkflow reads the workflow from the session, shows it, configures the interactor
 * and reconnects. Bus events of type 220 that name the binder re-show the stored workflow, and
 * destroy undoes the connection and the bus registration.
 */
package app.conversation

import app.meetings.model.BusEvent
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.BinderWorkflowInteractor
import app.model.UserBinder
import app.model.Workflow
import app.ui.base.Presenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class StepPresenter : Presenter<StepView, UserBinder>, ApiClient.StatusListener
{
	private var view: StepView? = null

	private var binder: UserBinder? = null
	private var workflow: Workflow? = null

	private var eventHelper = BinderActionsFactory()
	private var workflowManager = BinderWorkflowInteractor()

	// Does nothing when the session or its workflow is null, so an earlier stored workflow is
	// kept. The workflow is stored before it is shown so that later bus events and
	// onWorkflowUpdated can re-show it.
	private fun reInitWorkflow()
	{
		val board = eventHelper.session

		board?.workflow?.let {
			workflow = it
			view?.showWorkflow(it)
			workflowManager.configure(it, null)
			eventHelper.setStatusListener(this)
			eventHelper.reconnect()
		}
	}

	// Must run before attachView, because attachView only fetches the profile once binder is set;
	// the EventBus registration made here lasts until destroy.
	fun initialize(b1: UserBinder)
	{
		EventBus.getDefault().register(this)

		binder = b1
		eventHelper.setEventListener(object : ApiClient.FullListenerAdapter()
		{
			override fun onDisconnected()
			{
				reInitWorkflow()
			}

			// Going offline is ignored; only the switch back to online reloads.
			override fun onOnlineChanged(online: Boolean)
			{
				if (online) reInitWorkflow()
			}

			override fun onFailure(code: Int, message: String?)
			{
				view?.showError(code, message)
			}

			// A reset is reported to the view as an error with code 404.
			override fun onReset()
			{
				view?.showError(404, "flow template is deleted")
			}
		})
	}

	override fun bindModel(model: UserBinder) = initialize(model)

	override fun attachView(view: StepView)
	{
		this.view = view
		binder?.let {
			eventHelper.fetchProfile(it, null)
		}
	}

	@Subscribe
	fun onSubscribeEvent(event: BusEvent) {
		// event data is a collection of binders
		if (event.type == 220) {
			val binders = event.data as Collection<UserBinder>
			// contains relies on UserBinder equality; the board-type flag is only read after the
			// binder is found in the collection.
			if (binders.contains(binder) && binder?.isBoardType100!!) {
				// Nothing is shown if a binder update arrives before reInitWorkflow has found a
				// workflow.
				workflow?.let { view?.showWorkflow(it) }
			}
		}
	}

	override fun destroy()
	{
		eventHelper.disconnect()
		EventBus.getDefault().unregister(this)
	}

	// Posts bus type 221 before refreshing; workflow!! expects reInitWorkflow to have stored a
	// workflow already.
	override fun onWorkflowUpdated()
	{
		EventBus.getDefault().post(BusEvent(221))
		view?.showWorkflow(workflow!!)
	}

	override fun onWorkflowCreated()
	{
	}

	// Only the view is dropped; listeners stay registered, and the view?. calls become no-ops
	// until a new view attaches.
	override fun detachView()
	{
		view = null
	}

	override fun onWorkflowDeleted() {
		view?.onWorkflowDeleted()
	}
}
