/*
 * Shows the attachments of an acknowledgement step in a list, records which ones the user has
 * opened, and reports that selection on an EventBus. onCreate rebuilds the BinderTransaction from
 * arguments and starts the presenter. onViewCreated builds the toolbar and list, then attaches the
 * presenter, whose callbacks refill the shared attachments list. Tapping a row opens the file and
 * adds its id to selectedIds, and the submit button is enabled only once every attachment has been
 * opened. Confirming submit, pressing back or tapping up posts the selected sequences. Incoming
 * bus events about this transaction show alerts or close the activity.
 */
package acknowledge

import app.actionobject.ActionObjectSubscriber
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseFragmentHostActivity
import app.ui.base.PresenterFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.belrazo.binder.ui.action.FileItemViewHolder
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.google.gson.reflect.TypeToken
import attachment.MandatoryReadAttachment
import app.meetings.model.BusEvent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.parceler.Parcels
import app.kit.ApplicationDelegate
import app.model.ReferenceEntry
import app.model.BinderEntity
import app.model.BinderFile
import app.model.BinderTransaction
import app.model.Board
import app.model.Page
import app.model.WorkflowStep
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.util4.BinderActionUtil

class AcknowledgementFragment : PresenterFragment<AcknowledgeReviewPresenter>(), AcknowledgeReviewView, BaseFragmentHostActivity.BackInterceptor {

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var actionButton: Button
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: AttachmentAdapter
    /**
     * Backing list for the adapter, filled and changed only by the presenter callbacks below.
     */
    val attachments = mutableListOf<ReferenceEntry>()
    /**
     * Ids of attachments the user has opened or that came preselected from arguments; ids are
     * added but never removed.
     */
    val selectedIds = mutableListOf<String>()
    lateinit var binderTransaction: BinderTransaction

    private var progressHelper: ActionObjectSubscriber? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (requireArguments().containsKey("BinderTransactionVO")) {
            val bundle = requireArguments()
            // Arguments hold a Parceler-wrapped value; from SDK 33 the typed getParcelable is
            // used, and older releases fall back to the deprecated untyped call.
            val binderVo: BinderTransactionVO = Parcels.unwrap(if (Build.VERSION.SDK_INT >= 33)
                bundle.getParcelable("BinderTransactionVO", Parcelable::class.java)
            else
                @Suppress("DEPRECATION") bundle.getParcelable<Parcelable>("BinderTransactionVO")
            )
            binderTransaction = binderVo.toBinderTransaction()
        }
        // Created here but attached to the view only in onViewCreated, once the adapter its
        // callbacks refresh exists.
        presenter = AcknowledgeReviewPresenter().apply { loadReview(binderTransaction) }
    }

    /**
     * Parses a JSON list of sequence numbers and selects the attachments whose sequence is in it.
     * For example, "[3,5]" against attachments with sequences 3, 4 and 5 adds the ids of the first
     * and third entries.
     */
    private fun loadPreselectedIds() {
        val args = requireArguments()
        if (!args.containsKey("extra_is_acknowledge_read_attachments")) return
        val raw = args.getString("extra_is_acknowledge_read_attachments")
        val sequences: List<Long> = Gson().fromJson(
            raw, object : TypeToken<List<Long>>() {}.getType()
        )
        val matched = attachments.filter { it.sequence in sequences }
        selectedIds.addAll(matched.map { it.id })
    }

    private fun updateSubmitButton() {
        // Enabled only when every attachment id has been selected, so a single unopened row keeps
        // it disabled; an empty list enables it, because containsAll of an empty set is true.
        actionButton.isEnabled = selectedIds.containsAll(attachments.associateBy { it.id }.keys)
    }

    override fun onAttachmentsAdded(added: List<ReferenceEntry>?) {
        added?.let { attachments.addAll(it) }
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    override fun onAttachmentsUpdated(updated: List<ReferenceEntry>?) {
        // The updated entries are already in the shared list, so only a redraw and a button check
        // are needed.
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    override fun onAttachmentsRemoved(removed: List<ReferenceEntry>?) {
        removed?.let { attachments.removeAll(it) }
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    override fun setAttachments(items: List<ReferenceEntry>) {
        attachments.clear()
        attachments.addAll(items)
        // Runs after the list is replaced because preselection matches by sequence against the new
        // entries.
        loadPreselectedIds()
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_acknowledgement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered per view and unregistered in onDestroyView, so bus events reach the handler
        // only while the view exists.
        EventBus.getDefault().register(this)
        toolbar = view.findViewById(IdRes.toolbar)
        val hostActivity = getHostActivity() as AppCompatActivity?
        hostActivity?.let { activity ->
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setTitle(getString(StringRes.acknowledge_title))
                setHasOptionsMenu(true)
            }
        }

        actionButton = view.findViewById(IdRes.btn_submit)
        recyclerView = view.findViewById(IdRes.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(hostActivity))
        // setAttachments and the onAttachments callbacks call adapter, so it must be set before
        // attachView below.
        adapter = AttachmentAdapter()
        recyclerView.setAdapter(adapter)

        presenter.attachView(this)
        actionButton.setOnClickListener { onSubmitClick(it) }
        // Paired with cleanup in onDestroyView.
        progressHelper = ActionObjectSubscriber().apply { subscribe(binderTransaction) }
    }

    private fun onSubmitClick(view: View) {
        val context = requireContext()
        val builder = MaterialAlertDialogBuilder(context).apply {
            setTitle(StringRes.acknowledge_dialog_title)
            setMessage(StringRes.acknowledge_dialog_message)
            setCancelable(false)
            setNegativeButton(StringRes.cancel, null)
            // Only the positive button submits; cancel just dismisses, and setCancelable(false)
            // blocks dismissing by tapping outside.
            setPositiveButton(StringRes.confirm) { dialog, which -> submitAndFinish(dialog, which) }
        }
        builder.show()
    }

    /**
     * Posts nothing when no attachment is selected. The sequences keep attachment order, because
     * filter walks attachments rather than selectedIds.
     */
    private fun submitAcknowledgements() {
        if (selectedIds.isEmpty()) return
        val selectedAttachments = attachments.filter { it.id in selectedIds }
        val sequences = selectedAttachments.map { it.sequence }
        EventBus.getDefault().post(BusEvent(sequences, 238))
    }

    private fun submitAndFinish(dialog: DialogInterface, which: Int) {
        val selectedAttachments = attachments.filter { it.id in selectedIds }
        val sequences = selectedAttachments.map { it.sequence }
        // Unlike submitAcknowledgements, this posts even when the selection is empty, with a
        // different event type, then closes the activity.
        EventBus.getDefault().post(BusEvent(sequences, 210))
        requireActivity().finish()
    }

    /**
     * Posts the current selection before the host handles back; returns false in every case.
     */
    override fun handleBackPressed(): Boolean {
        submitAcknowledgements()
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up posts the selection and finishes; super is still called for every item.
        if (item.itemId == android.R.id.home) {
            submitAcknowledgements()
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        progressHelper?.cleanup()
    }

    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.getType()) {
            222 -> requireActivity().finish()
            223 -> {
                // The payload is cast without a check, so type 223 must carry a BinderTransaction;
                // it is matched by equals against this fragment's transaction.
                val target = event.getPayload() as BinderTransaction
                if (target == binderTransaction) {
                    val context = requireContext()
                    // The alert's confirm action posts type 222 for other listeners and then
                    // closes this activity.
                    val action = {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                    BinderActionUtil.showRemoveStepAlert(context, StringRes.transaction_removed_message, action)
                }
            }
            224 -> {
                // Matched against the step of this fragment's transaction rather than the
                // transaction itself.
                val target = event.getPayload() as WorkflowStep
                if (target == binderTransaction.workflowStep) {
                    val context = requireContext()
                    val action = {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                    BinderActionUtil.showCancelAlert(context, action)
                }
            }
            227 -> {
                val target = event.getPayload() as BinderTransaction
                if (target == binderTransaction) {
                    confirmDiscard()
                }
            }
        }
    }

    /**
     * Runs for event 227 on this transaction; confirming the alert posts type 222 and closes the
     * activity.
     */
    fun confirmDiscard() {
        val context = requireContext()
        val action = {
            EventBus.getDefault().post(BusEvent(222))
            requireActivity().finish()
        }
        BinderActionUtil.showLeaveFlowAlert(context, action)
    }

    inner class AttachmentAdapter : RecyclerView.Adapter<AttachmentViewHolder>() {

        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder =
            AttachmentViewHolder(LayoutInflater.from(requireContext()).inflate(LayoutRes.item_acknowledgement_file, parent, false))

        override fun getItemCount(): Int = attachments.size

        public override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            bindItem(holder, attachments[position])
        }

        private fun bindItem(holder: AttachmentViewHolder, item: ReferenceEntry) {
            // Only the first referenced file is shown; an item with no files gets a cleared row
            // with no click action.
            item.fetchReferenceFiles()?.takeIf { it.isNotEmpty() }?.let { files ->
                bindFile(holder, files[0], item)
            } ?: run {
                holder.title.setText("")
                holder.subtitle.setVisibility(View.INVISIBLE)
                holder.itemView.setOnClickListener(null)
            }
        }

        /**
         * Only a BinderFile gets a name, subtitle and thumbnail; other entity types keep an empty
         * title but still get the selection state and click action.
         */
        private fun bindFile(holder: AttachmentViewHolder, fileHolder: BinderEntity, parentItem: ReferenceEntry) {
            if (fileHolder is BinderFile) {
                val helper = FileItemViewHolder.Companion
                holder.title.setText(helper.getDisplayName(requireContext(), fileHolder))
                val subtitle = helper.getSubtitle(requireContext(), fileHolder)
                // An empty subtitle is hidden with INVISIBLE, which keeps its space so row height
                // stays the same.
                if (subtitle.length > 0) {
                    holder.subtitle.setText(subtitle)
                    holder.subtitle.setVisibility(View.VISIBLE)
                } else {
                    holder.subtitle.setVisibility(View.INVISIBLE)
                }
                helper.bindThumbnail(fileHolder, holder.thumbnail)
            } else {
                holder.title.setText("")
                holder.subtitle.setVisibility(View.INVISIBLE)
            }

            // Selection UI
            val isSelected = parentItem.id in selectedIds
            if (isSelected) {
                // The three views are nullable because the row layout may not contain them, and
                // findViewById then returns null.
                holder.checkIcon?.setVisibility(View.VISIBLE)
                holder.actionButton?.setVisibility(View.INVISIBLE)
                holder.container?.setBackgroundResource(DrawableResources.selected_item_background)
            } else {
                holder.checkIcon?.setVisibility(View.INVISIBLE)
                holder.actionButton?.setVisibility(View.VISIBLE)
                holder.container?.background = null
            }

            holder.itemView.setOnClickListener { onItemClick(parentItem, fileHolder, it) }
        }

        private fun onItemClick(parentItem: ReferenceEntry, fileHolder: BinderEntity, view: View) {
            // Read before the id is added below, so only the first open of an attachment is passed
            // as shouldMarkAsRead; later taps leave the selection unchanged.
            val shouldSelect = parentItem.id !in selectedIds

            // A Board carrying only the binder id, built because openFile and the navigator take a
            // Board.
            val mockBoard = Board()
            mockBoard.setId(binderTransaction.getBinderId())
            val context = ApplicationDelegate.getContext()
            openFile(context, mockBoard, fileHolder, shouldSelect, parentItem)

            if (parentItem.id !in selectedIds) {
                selectedIds.add(parentItem.id)
            }
        }
    }

    /**
     * Returns without navigating when chat is null or the entity is neither a Page nor a
     * BinderFile. The from-overview flag comes from arguments and defaults to false.
     */
    private fun openFile(context: Context, chat: Board?, file: BinderEntity, shouldMarkAsRead: Boolean, parentItem: ReferenceEntry?) {
        chat ?: return
        if (file !is Page && file !is BinderFile) return
        val transactionAttachment = MandatoryReadAttachment().apply {
            title = getString(StringRes.attachments)
            referenceId = parentItem?.id
            subtitle = ""
            editable = false
            deletable = false
        }
        Navigator.navigateToAttachmentsPageView(
            context, chat, binderTransaction, file, transactionAttachment,
            true, true, shouldMarkAsRead,
            arguments?.getBoolean("extra_is_from_transaction_overview", false) == true,
            true
        )
    }

    /**
     * Title, subtitle and thumbnail are required in the row layout, while the last three views may
     * be absent.
     */
    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(IdRes.iv_thumbnail)
        val title: TextView = itemView.findViewById(IdRes.tv_title)
        val subtitle: TextView = itemView.findViewById(IdRes.tv_subtitle)
        val actionButton: MaterialButton? = itemView.findViewById(IdRes.btn_action)
        val container: ViewGroup? = itemView.findViewById(IdRes.layout_container)
        val checkIcon: ImageView? = itemView.findViewById(IdRes.iv_check)
    }
}
