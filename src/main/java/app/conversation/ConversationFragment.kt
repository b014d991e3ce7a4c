/*
 * Shows a binder's workflow as one list that merges steps and milestones by order number. onCreate
 * unwraps the binder from the arguments, using the typed getParcelable on API 33 and later, and
 * binds it to the WorkflowPresenter. onViewCreated sets up the list, shows progress and attaches
 * the view. The presenter is detached with the view and destroyed with the fragment. The presenter
 * reports back through showSteps, showError and the deleted or updated callbacks. Open hooks let
 * subclasses change preview mode, editability, the members shown per step, and clicks.
 */
package app.conversation

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.UserBinder
import app.model.UserProfile
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import app.model.toWorkflowStep
import com.belrazo.binder.ui.vo.UserBinderVO
import com.talmelor.pestdaily.R
import org.parceler.Parcels

/**
 * Lists the steps of the binder's workflow, as the WorkflowPresenter reports them. The binder
 * comes from the "UserBinderVO" argument; "in_preview_mode" marks a read-only preview.
 */
open class ConversationFragment : Fragment(), WorkflowView {

    /**
     * Stays an empty UserBinder when the argument is missing or unwraps to null, so the presenter
     * always has a model to bind.
     */
    var mUserBinder: UserBinder = UserBinder()

    /**
     * Created with the fragment, so it outlives views: attach and detach follow the view, and
     * destroy follows the fragment.
     */
    protected val presenter = WorkflowPresenter()

    private var progressBar: ProgressBar? = null
    /**
     * One adapter per fragment, set on each new RecyclerView.
     */
    private val adapter = StepAdapter()

    /**
     * Read from the arguments on every call, including each row bind.
     */
    open fun isPreviewMode(): Boolean {
        return arguments?.getBoolean("in_preview_mode", false) ?: false
    }

    open fun isStepEditable(): Boolean {
        return !isPreviewMode()
    }

    open fun getStepMembers(step: WorkflowStep): List<UserProfile?> {
        return step.assignees
    }

    // Called when the workflow reports no steps at all.
    open fun onStepCleared() {
    }

    // A long press on a step, when steps are editable.
    open fun onEditClicked() {
    }

    protected open fun onStepClicked(step: WorkflowStep) {
    }

    // Extras for a step screen opened from this list.
    open fun putStepArgs(step: WorkflowStep, args: Bundle?) {
    }

    fun finishPreview() {
        activity?.finish()
    }

    protected fun exitPage() {
        finishPreview()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        val parcelable: Parcelable? = if (args != null) {
            // API 33 adds the typed getParcelable overload; older systems use the untyped one.
            if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable("UserBinderVO", Parcelable::class.java)
            } else {
                args.getParcelable<Parcelable>("UserBinderVO")
            }
        } else {
            null
        }
        // The argument must wrap a UserBinderVO; any other wrapped type fails this cast.
        val vo = if (parcelable != null) Parcels.unwrap<Any>(parcelable) as UserBinderVO? else null
        vo?.toUserBinder()?.let { mUserBinder = it }
        // Bound here, before any view exists; attachView follows in onViewCreated.
        presenter.bindModel(mUserBinder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_conversation_steps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.pbSteps)
        val list = view.findViewById<RecyclerView>(R.id.rvSteps)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // Progress shows before attaching, so a presenter that reports at once can hide it through
        // onLoadComplete or showError.
        showProgress()
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        // Detached first so presenter callbacks stop before progressBar is cleared.
        presenter.detachView()
        progressBar = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun showSteps(milestones: List<WorkflowMilestone>, steps: List<WorkflowStep>, animate: Boolean) {
        // The milestones sit among the steps by their order numbers, as MilestoneViewModel places them.
        adapter.milestones = milestones.associateBy { it.id }
        // Example: steps with order numbers 1 and 3 and a milestone with 2 give the rows step,
        // milestone, step. sortedBy is stable, so on equal order numbers steps stay ahead of
        // milestones.
        adapter.steps = (steps + milestones.map { it.toWorkflowStep() }).sortedBy { it.orderNumber }
        adapter.notifyDataSetChanged()
        // Only real steps count here: a workflow with milestones but no steps still calls
        // onStepCleared.
        if (steps.isEmpty()) {
            onStepCleared()
        }
    }

    override fun showError(code: Int, message: String?) {
        hideProgress()
        // A null message hides the progress with no toast.
        if (message != null) {
            showToast(message)
        }
    }

    override fun onLoadComplete() {
        hideProgress()
    }

    override fun showTemplateDeleted() {
        exitPage()
    }

    // "finish_on_deleted" is false when the owner keeps the page open after a delete.
    override fun onWorkflowDeleted() {
        // A missing key counts as true, so the page closes by default.
        if (arguments?.getBoolean("finish_on_deleted", true) != false) {
            exitPage()
        }
    }

    override fun onWorkflowUpdated() {
        adapter.notifyDataSetChanged()
    }

    override fun updateActions(isArchived: Boolean, isAutoArchive: Boolean) {
        // Both flags are ignored here; only the options menu is rebuilt.
        activity?.invalidateOptionsMenu()
    }

    override fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    override fun showToast(msg: String?) {
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }

    private inner class StepAdapter : RecyclerView.Adapter<StepHolder>() {
        var steps: List<WorkflowStep> = emptyList()
        var milestones: Map<String, WorkflowMilestone> = emptyMap()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return StepHolder(view)
        }

        override fun getItemCount(): Int = steps.size

        override fun onBindViewHolder(holder: StepHolder, position: Int) {
            val step = steps[position]
            holder.title.text = step.name
            // A milestone's row: its name and description.
            val milestone = milestones[step.id]
            if (milestone != null) {
                holder.subtitle.text = milestone.description
                // Milestone rows clear both listeners because a recycled holder may still carry a
                // step row's listeners.
                holder.itemView.setOnClickListener(null)
                holder.itemView.setOnLongClickListener(null)
                return
            }
            val members = getStepMembers(step).filterNotNull().joinToString(", ") { it.name }
            // Who the step is for, then (outside a template's preview) how far it is: a running
            // flow's steps start in turn.
            val state = if (isPreviewMode()) null else when (step.status) {
                // Example: status 10 shows in_progress, 20, 30 or 50 show completed, and any other
                // value shows Not_Started. Preview mode shows no state.
                10 -> getString(R.string.in_progress)
                20, 30, 50 -> getString(R.string.completed)
                else -> getString(R.string.Not_Started)
            }
            // Falls back to the step's subtitle when no non-null assignee names remain.
            val whom = if (members.isEmpty()) step.subtitle else members
            // Example: assignees named A and B with status 10 give "A, B · " followed by the
            // in_progress text.
            holder.subtitle.text = if (state == null) whom else "$whom · $state"
            holder.itemView.setOnClickListener { onStepClicked(step) }
            // Returns false when steps are not editable, so the long press goes unhandled.
            holder.itemView.setOnLongClickListener {
                if (isStepEditable()) {
                    onEditClicked()
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * The views come from the platform's two-line list item layout.
     */
    private class StepHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
        val subtitle: TextView = view.findViewById(android.R.id.text2)
    }
}
