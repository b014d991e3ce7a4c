/*
 * Lets the user pick an action type for a new workflow step and passes that choice to the next
 * screen. The incoming extras supply the workflow. The adapter builds the list of action rows from
 * feature flags. A single-choice SelectionTracker, keyed by each row's icon resource id, turns a
 * tap into a numeric action code and an optional subtype, and that code also enables the Next
 * button. Next opens AddNewStepActivity or builds a temporary step for BinderActionUtil; for code
 * 70 with no linked account, it first runs an OAuth round trip under request code 100. EventBus
 * handlers, live between onCreate and onDestroy, close the screen when a step is added or the flow
 * ends.
 */
package com.belrazo.binder.ui.flow.step

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseFragmentHostActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderWorkflowVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chat.AddNewStepActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import docusign.DocuSignClient
import app.meetings.model.BusEvent
import app.meet3.MyProfileInteractorImpl
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.launch
import app.model.Workflow
import app.model.WorkflowStep
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import com.talmelor.pestdaily.R
import app.sync.SessionManager
import app.util4.AppManager
import app.util4.BoardMeetUtil
import app.util4.BinderActionUtil
import config.SignatureConfig

class NewFlowStepActivity : BaseFragmentHostActivity() {
    private var menuItem: MenuItem? = null
    /**
     * Set once in onCreate from the required BinderWorkflowVO extra; launchNewStep and the
     * flow-finished handler read it.
     */
    private var workflow: Workflow? = null
    private lateinit var viewModel: SignatureConfig
    private lateinit var actionTypesView: RecyclerView
    private lateinit var typesAdapter: ActionTypesAdapter

    /**
     * Current action code; 0 means nothing is selected, which keeps Next disabled. Only the
     * selection observer writes it.
     */
    private var actionType: Int = 0
    /**
     * Non-null only while the ID verification row is selected.
     */
    private var actionSubtype: String? = null

    /**
     * Does nothing while menuItem is null, that is before onCreateOptionsMenu. The flag goes on
     * the MenuButton action view, not on the menu item itself.
     */
    private fun updateNextEnabled(enabled: Boolean) {
        menuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Placeholder step built locally by launchNewStep: it always reports order 0, is never deleted
     * and is marked temporary.
     */
    internal class FlowStepInfo(
        boardId: String?,
        orgWfStepId: String?,
    ) : WorkflowStep(boardId, orgWfStepId) {
        override val orderNumber: Float
            get() = 0F

        override val isDeleted: Boolean
            get() = false

        override val isTemporary: Boolean = true
    }

    inner class ActionTypesAdapter : RecyclerView.Adapter<ActionTypeViewHolder>() {
        /**
         * Each row is [drawable resource id, string resource id]. The drawable id doubles as the
         * stable item id and the selection key, so a drawable may appear in only one row.
         */
        private val rows = ArrayList<IntArray>()
        var selectionTracker: SelectionTracker<Long>? = null

        init {
            setHasStableIds(true)

            // The second signature row and the upload row both need the signature V2 flag and the
            // profile's signature switch.
            val sigV2 = SessionManager.getInstance().getMessageManager().isSignatureV2Enabled() && MyProfileInteractorImpl.getInstance().getConfig().isSignatureEnabled

            // The order of adds fixes the display order; with every flag off, only the review,
            // decision, signature and data collection rows remain, four in all.
            rows.add(intArrayOf(R.drawable.bz_icon_review, R.string.Review))
            rows.add(intArrayOf(R.drawable.bz_icon_decision, R.string.get_decision))
            rows.add(intArrayOf(R.drawable.bz_icon_signature, R.string.request_signature))

            if (sigV2)
                rows.add(intArrayOf(R.drawable.bz_icon_qr_signature, R.string.request_signature_2))

            rows.add(intArrayOf(R.drawable.bz_icon_data_collection, R.string.Collect_data))

            if (sigV2)
                rows.add(intArrayOf(R.drawable.bz_icon_upload_document, R.string.request_file_upload))

            if (BoardMeetUtil.isMeetingFeatureEnabled())
                rows.add(intArrayOf(R.drawable.bz_icon_meeting, R.string.Meeting))

            if (SessionManager.getInstance().getMessageCache().getGroup().isMeetEnabled)
                rows.add(intArrayOf(R.drawable.bz_icon_binder_video_call, R.string.video_call))

            // ID verification needs push enabled on the group as well as the profile's signature
            // switch.
            if (SessionManager.getInstance().getMessageCache().getGroup().isPushEnabled && MyProfileInteractorImpl.getInstance().getConfig().isSignatureEnabled)
                rows.add(intArrayOf(R.drawable.bz_icon_id_verification, R.string.ID_VERIFICATION))
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ActionTypeViewHolder {
            val view =
                LayoutInflater.from(this@NewFlowStepActivity).inflate(R.layout.bz_adapter_item_action_type, parent, false)
            return ActionTypeViewHolder(this@NewFlowStepActivity, view)
        }

        override fun getItemCount(): Int {
            return rows.size
        }

        /**
         * For example, the review row's key is R.drawable.bz_icon_review, which the selection
         * observer maps back to code 40.
         */
        override fun getItemId(position: Int): Long {
            return rows[position][0].toLong()
        }

        override fun onBindViewHolder(
            holder: ActionTypeViewHolder,
            position: Int,
        ) {
            val row = rows[position]
            // The tick comes from the tracker; it is false until onCreate attaches the tracker to
            // the adapter.
            holder.bind(row, selectionTracker?.isSelected(getItemId(position)) ?: false)
        }
    }

    inner class ActionTypeViewHolder(
        private val context: Context,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        private val iconView = itemView.findViewById<ImageView>(R.id.iv_icon)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
        private val tickView = itemView.findViewById<ImageView>(R.id.iv_tick)

        init {
            itemView.setOnClickListener {
                onItemClicked(it)
            }
        }

        fun bind(row: IntArray, selected: Boolean) {
            iconView.setImageResource(row[0])
            titleView.setText(row[1])

            tickView.visibility = if (selected) View.VISIBLE else View.GONE
        }

        private fun onItemClicked(view: View) {
            // Selects by this holder's stable id; the single-select predicate makes the tracker
            // drop any earlier choice.
            typesAdapter.selectionTracker?.select(getItemId())
        }

        /**
         * Read by ActionTypeLookup so the tracker can resolve a touch to an adapter position and a
         * key.
         */
        val itemDetails: ItemDetailsLookup.ItemDetails<Long>
            get() {
                return object : ItemDetailsLookup.ItemDetails<Long>() {
                    override fun getPosition(): Int {
                        return bindingAdapterPosition
                    }

                    override fun getSelectionKey(): Long? {
                        return itemId
                    }
                }
            }
    }

    inner class ActionTypeLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
        /**
         * Returns null when the touch is over no row, so the tracker ignores it; the cast holds
         * because the adapter creates only ActionTypeViewHolder.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(e.x, e.y)
            if (view != null) {
                val holder = recyclerView.getChildViewHolder(view)
                return (holder as ActionTypeViewHolder).itemDetails
            }
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_flow_step_activity)

        // Paired with the unregister in onDestroy; onSubscribeEvent only receives events while
        // registered.
        EventBus.getDefault().register(this)

        findViewById<MaterialToolbar>(R.id.f_toolbar).let { toolbar ->
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            toolbar.setNavigationOnClickListener {
                onBackClicked(it)
            }
        }

        // The !! throws if the activity was started without extras; createIntent always puts the
        // caller's bundle in.
        val extras = intent.extras!!
        val workflowVO = Parcels.unwrap<BinderWorkflowVO>(extras.getParcelable<Parcelable>("BinderWorkflowVO"))
        workflow = workflowVO.toWorkflow()
        // The view model is scoped to this activity and given the workflow; its isRequired result
        // later picks the launchNewStep path.
        viewModel = ViewModelProvider(this)[SignatureConfig::class.java]
        SignatureConfig.bind(viewModel)
        viewModel.setWorkflow(workflow)

        actionTypesView = findViewById(R.id.rv_action_types)
        typesAdapter = ActionTypesAdapter()
        actionTypesView.layoutManager = FixedLinearLayoutManager(this)
        // The divider is inset 72dp from the start and omitted after the last row.
        actionTypesView.addItemDecoration(MaterialDividerItemDecoration(this, MaterialDividerItemDecoration.VERTICAL).apply {
            setLastItemDecorated(false)
            dividerInsetStart = UiUtils.dpToPx(this@NewFlowStepActivity, 72F)
            dividerColor = MaterialColors.getColor(actionTypesView, R.attr.bz_color_divider_line)
        })
        actionTypesView.adapter = typesAdapter

        // Keys come from the adapter's stable ids, which its init enables, and Long storage
        // matches them.
        SelectionTracker.Builder<Long>(
            "actionType",
            actionTypesView,
            StableIdKeyProvider(actionTypesView),
            ActionTypeLookup(actionTypesView),
            StorageStrategy.createLongStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectSingleAnything()).build().apply {
            // The adapter needs the tracker to draw ticks and to select on click.
            typesAdapter.selectionTracker = this
            addObserver(object : SelectionTracker.SelectionObserver<Long>() {
                override fun onItemStateChanged(
                    key: Long,
                    selected: Boolean
                ) {
                    super.onItemStateChanged(key, selected)
                    Log.i("Hello", "changes is index $key, and value is $selected")

                    // Starts at 0/null, so a deselection or a key with no branch clears the choice
                    // and disables Next.
                    var type = 0
                    var subtype: String? = null

                    if (selected) {
                        when (key) {
                            // Maps each icon key to an action code; only the ID verification row
                            // also sets a subtype.
                            R.drawable.bz_icon_id_verification.toLong() -> {
                                type = 73
                                subtype = "Ixrerex"
                            }
                            R.drawable.bz_icon_qr_signature.toLong() -> {
                                type = 50
                            }
                            R.drawable.bz_icon_upload_document.toLong() -> {
                                type = 20
                            }
                            R.drawable.bz_icon_signature.toLong() -> {
                                type = 41
                            }
                            R.drawable.bz_icon_decision.toLong() -> {
                                type = 30
                            }
                            R.drawable.bz_icon_review.toLong() -> {
                                type = 40
                            }
                            R.drawable.bz_icon_data_collection.toLong() -> {
                                // Chosen from the data collection V2 flag at the moment of
                                // selection: 74 when enabled, otherwise 60.
                                type =
                                    if (SessionManager.getInstance().getMessageManager().isDataCollectionV2Enabled())
                                        74
                                    else
                                        60
                            }
                            R.drawable.bz_icon_meeting.toLong() -> {
                                type = 31
                            }
                            R.drawable.bz_icon_binder_video_call.toLong() -> {
                                type = 70
                            }
                            R.drawable.ic_agreement_auto.toLong() -> {
                                type = 1000
                            }
                        }
                    }

                    actionSubtype = subtype
                    actionType = type

                    // Example: selecting the meeting row sets 31 and enables Next; deselecting it
                    // sets 0 and disables Next again.
                    updateNextEnabled(actionType != 0)
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bz_menu_activity_new_flow_step, menu)

        // Replaces the item's view with a MenuButton that routes clicks to onNextClicked; Next
        // starts disabled until a selection arrives.
        menuItem = menu.findItem(R.id.f_menu_next)
        menuItem?.let {
            MenuButton(this).apply {
                setText(getString(R.string.Next))
                setOnClickListener { view -> onNextClicked(view) }
            }.also { button ->
                it.actionView = button
            }
        }

        updateNextEnabled(false)

        return true
    }

    /**
     * 100 is the request code used by showRequiredDialog. Only RESULT_OK with an AuthResult goes
     * on; another service shows the warning alert, and a cancelled or empty result does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                val authResult = data?.let {
                    // API 33 and later use the typed overload; older versions cast the untyped
                    // result, which gives null on a mismatch.
                    if (Build.VERSION.SDK_INT >= 33)
                        it.getParcelableExtra("auth_result", AuthResult::class.java)
                    else
                        it.getParcelableExtra<Parcelable>("auth_result") as? AuthResult
                }
                authResult?.let {
                    if (it.service == OAuthViewModel.SERVICE_DOCUSIGN)
                        doDocusignAuth(authResult)
                    else
                        AndroidUtils.showVersionWarningAlert(this)
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    private fun doDocusignAuth(authResult: AuthResult) {
        Log.d("NewFlowStepActivity", "doDocusignAuth: ")
        ProgressDialogManager.showDefault(this)
        // The progress dialog is dismissed in both callbacks; on success, launchNewStep runs as if
        // Next had been pressed with a linked account.
        DocuSignClient.instance.save(
            lifecycleScope,
            authResult,
            {
                ProgressDialogManager.dismissDialog()
                launchNewStep()
            },
            { _, _ ->
                ProgressDialogManager.dismissDialog()
                AndroidUtils.showVersionWarningAlert(this)
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing appContext drops the caller context stored by createIntent.
        EventBus.getDefault().unregister(this)
        appContext = null
    }

    private fun onNextClicked(view: View) {
        onNextPressed()
    }

    private fun onNextPressed() {
        // Action type 70 needs a linked account before the step can be added
        if (actionType == 70 && !DocuSignClient.instance.isLinked)
            showRequiredDialog()
        else
            launchNewStep()
    }

    private fun launchNewStep() {
        val wf = workflow

        // When a workflow exists and the view model reports required, open AddNewStepActivity with
        // the incoming extras plus the chosen type and subtype; otherwise build a local
        // placeholder step below.
        if (wf != null && viewModel.isRequired()) {
            val args = (intent.extras ?: Bundle()).also { args ->
                args.putInt("arg_action_type", actionType)
                actionSubtype?.let {
                    args.putString("arg_action_subtype", it)
                }
            }
            startActivity(AddNewStepActivity.createIntent(this, args))
            return
        }

        // The board id comes from the optional UserBinderVO extra and is null when that extra is
        // absent.
        val binderId =
            if (intent.extras!!.containsKey("UserBinderVO"))
                Parcels.unwrap<UserBinderVO>(
                    if (Build.VERSION.SDK_INT >= 33)
                        intent.extras!!.getParcelable("UserBinderVO", Parcelable::class.java)
                    else
                        intent.extras!!.getParcelable<Parcelable>("UserBinderVO")
                ).toUserBinder()
                    .boardId
            else
                null

        // The random UUID gives each placeholder a distinct step id with a fixed "mock-" prefix.
        val step = FlowStepInfo(binderId, "mock-" + UUID.randomUUID())

        val args = (intent.extras ?: Bundle()).also { args ->
            args.putInt("arg_action_type", actionType)
            actionSubtype?.let {
                args.putString("arg_action_subtype", it)
            }
        }
        // Passes the extras, with type and subtype added, the placeholder step, the action code
        // and 200 to BinderActionUtil.
        BinderActionUtil.onNextClick(this, args, step, actionType, 200)
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Handles bus events with two codes and ignores all others.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.code) {
            // Logged as step-added: the new step exists, so this picker closes.
            228 -> {
                Log.d("NewFlowStepActivity", "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                finish()
            }
            232 -> {
                // Flow-finished events are ignored for a parallel workflow, or for a workflow
                // whose status equals 20.
                if ((workflow?.isProcessInParallel == true) || (workflow?.getStatus() == 20)) {
                    Log.d("NewFlowStepActivity", "onSubscribeEvent: ACTION_FLOW_FINISHED ignored!")
                    return
                }

                // The alert shows on whichever activity AppManager reports as current. Its
                // callback pops the stack back to the caller stored by createIntent, or finishes
                // this screen when that caller is not an Activity.
                BinderActionUtil.showUnableToAddStepAlert(AppManager.getInstance().currentActivity()) {
                    Log.d("NewFlowStepActivity", "onSubscribeEvent: ACTION_FLOW_FINISHED, contextFrom=$appContext")
                    appContext.let {
                        if (it is Activity)
                            AppManager.getInstance().popActivitiesExcept(it)
                        else
                            finish()
                    }
                }
            }
        }
    }

    private fun showRequiredDialog() {
        // Cancel just dismisses. Connect fetches a token in lifecycleScope, then starts
        // OAuthActivity, whose result returns to onActivityResult under code 100.
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.required_dialog_title))
            .setMessage(getString(R.string.required_dialog_message))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Connect) { _, _ ->
                lifecycleScope.launch {
                    val accessToken = DocuSignClient.instance.generateMoxoAccessToken()

                    Log.d("NewFlowStepActivity", "showRequiredDialog: connecting...")
                    startActivityForResult(
                        OAuthActivity.createIntent(
                            context = this@NewFlowStepActivity,
                            service = OAuthViewModel.SERVICE_DOCUSIGN,
                            accessToken = accessToken,
                            authId = DocuSignClient.instance.authId
                        ),
                        100
                    )
                }
            }
            .show()
    }

    companion object {
        /**
         * Set by createIntent and cleared in onDestroy; only the flow-finished handler reads it.
         */
        var appContext: Context? = null

        @JvmStatic
        fun createIntent(context: Context, args: Bundle): Intent {
            // Remembers the launching context so a later flow-finished event can return to it.
            appContext = context

            val intent = Intent(context, NewFlowStepActivity::class.java)
            intent.putExtras(args)

            return intent
        }
    }
}
