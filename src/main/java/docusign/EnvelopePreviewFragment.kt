/*
 * Shows an envelope's attached documents and, when the envelope's DocuSign account cannot be used,
 * replaces the attachment list with a message about who must connect. That state is applied by
 * updateAuthState, which runs from three places: bindViews when isSignerPending holds, error code
 * 2083 arriving on the view model's failureEvents, and 2083 from a document download. For the
 * envelope's creator, the message holds a clickable reconnect link. The link fetches an access
 * token, launches OAuthActivity through authLauncher, and on success passes the result to
 * DocuSignClient.save, which restores the list and the send button. The nested adapter and view
 * holder list the documents, and tapping one opens DocPreviewFragment.
 */
package docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.registerAuthLauncher
import com.talmelor.central.auth.OAuthViewModel
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import app.model.BinderTransaction
import app.model.Board
import app.model.GroupMembership
import app.model.docs.DocumentList as DSDocumentList
import app.model.docs.UserCredentials
import app.res.ColorRes
import resourceids.DimenIds
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.kit.ApplicationDelegate
import app.util4.ActorNameUtils
import app.meet3.MyProfileInteractorImpl
import kotlinx.coroutines.launch
import app.files.FileInfo
import com.google.android.material.color.MaterialColors
import java.util.regex.Pattern
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop

class EnvelopePreviewFragment : ActionPreviewFragment() {
    /**
     * Assigned in bindViews, and updateAuthState writes to it, so that method must not run before
     * bindViews has bound this view.
     */
    private lateinit var notAuthorized: TextView
    private lateinit var attachmentTitle: TextView

    /**
     * Registered as a property initializer so registration happens when the fragment is
     * constructed, which the Activity Result API requires before the fragment starts. A null
     * result is ignored. A result for another service, or any failure, shows an alert.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = registerAuthLauncher(
        onSuccess = { authResult: AuthResult? ->
            Log.d("EnvelopePreviewFragment", "auth success: $authResult")
            if (authResult != null) {
                when (authResult.service) {
                    OAuthViewModel.SERVICE_DOCUSIGN -> doDocusignAuth(authResult)
                    else -> AndroidUtils.showVersionWarningAlert(requireContext())
                }
            }
        },
        onFailure = { error, message ->
            Log.e("EnvelopePreviewFragment", "auth failed: errorCode=$error, message=$message")
            AndroidUtils.showVersionWarningAlert(requireContext())
        }
    )

    /**
     * Shows a blocking progress dialog while DocuSignClient.save stores the result, and dismisses
     * it in both callbacks. On success it undoes updateAuthState: it hides the message, shows the
     * title and attachments, re-enables sending, and invalidates the options menu so the menu can
     * reflect the send state again.
     */
    private fun doDocusignAuth(authResult: AuthResult) {
        Log.d("ActionDetailsFragment", "doDocusignAuth: ")
        ProgressDialogManager.showDefault(requireContext())
        DocuSignClient.save(lifecycleScope,
            authResult,
            onSuccess = {
                ProgressDialogManager.dismissDialog()
                notAuthorized.visibility = View.GONE
                attachmentTitle.visibility = View.VISIBLE
                attachmentsLayout!!.visibility = View.VISIBLE
                setSendButtonEnabled(true)
                hostActivity?.invalidateOptionsMenu()
            },
            onFailure = { error, message ->
                ProgressDialogManager.dismissDialog()
                AndroidUtils.showVersionWarningAlert(requireContext())
            })
    }

    /**
     * True only when all of these hold: the current binder is a BinderTransaction of type 75,
     * DocuSignClient is not linked, the binder has docuSignData, and its creator user id equals
     * the signed-in user's id. Every other case returns false.
     */
    private fun isSignerPending(): Boolean {
        viewModel.currentBinder.let {
            if (it is BinderTransaction && it.type == 75 && !DocuSignClient.isLinked) {
                val dsData = it.docuSignData
                // Inside this block, it refers to dsData, not to the binder.
                dsData?.let {
                    val ownership = UserCredentials(it)
                    if (ownership.creatorUserId == MyProfileInteractorImpl.getInstance().config.userId) {
                        return true
                    }
                }
                return false
            }
            return false
        }
    }

    /**
     * Only code 2083 changes the view; every other code is ignored, including the code 0
     * placeholder that onViewCreated posts.
     */
    private fun handleAction(error: ActionCommitError) {
        if (error.errorCode == 2083) {
            updateAuthState()
        }
    }

    /**
     * Always disables sending. When the binder has no docuSignData, nothing else changes.
     * Otherwise it hides the attachments and shows one of three messages: a reconnect link for the
     * creator, a plain notice for an external user, or a message naming the creator among the
     * board's members.
     */
    private fun updateAuthState() {
        val binder = viewModel.currentBinder
        if (binder is BinderTransaction) {
            setSendButtonEnabled(false)
            hostActivity?.invalidateOptionsMenu()

            binder.docuSignData?.let {
                val ds = UserCredentials(it)
                notAuthorized.visibility = View.VISIBLE
                attachmentTitle.visibility = View.GONE
                attachmentsLayout!!.visibility = View.GONE

                if (ds.creatorUserId == MyProfileInteractorImpl.getInstance().config.userId) {
                    // The formatted text contains the creator's DocuSign email. The link pattern
                    // is then searched for in this full text, so the span offsets index into msg.
                    val msg = getString(StringRes.envelope_owner_not_authorized, ds.creatorDSEmail)
                    val pattern = getString(StringRes.reconnect_link_pattern)
                    val matcher = Pattern.compile(pattern).matcher(msg)
                    val spannable = SpannableStringBuilder().append(msg)
                    var start = 0
                    var end = 0
                    // The clickable range is the last match of the link pattern
                    while (matcher.find()) {
                        start = matcher.start()
                        end = matcher.end()
                    }
                    // The parameter ds in updateDrawState is the TextPaint, which shadows the
                    // outer UserCredentials. The underline is turned off, so the color span below
                    // alone marks the link.
                    spannable.setSpan(object : ClickableSpan() {
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }

                        override fun onClick(widget: View) {
                            doReconnected()
                        }

                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(
                        ForegroundColorSpan(
                            MaterialColors.getColor(
                                notAuthorized,
                                ColorRes.linkColor
                            )
                        ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    notAuthorized.visibility = View.VISIBLE
                    // A ClickableSpan only receives taps when the TextView has LinkMovementMethod.
                    notAuthorized.movementMethod = LinkMovementMethod.getInstance()
                    notAuthorized.text = spannable
                } else if (MyProfileInteractorImpl.getInstance().config.isExternal) {
                    notAuthorized.visibility = View.VISIBLE
                    notAuthorized.text = getString(StringRes.envelope_not_authorized)
                } else {
                    // A Board is built from the binder id only so that its members can be searched
                    // for the creator. If no member matches, greenDocsSigner stays null and is
                    // passed as is to getUserDisplayName.
                    val binderObject = Board()
                    binderObject.setBinderId(binder.binderId)
                    var greenDocsSigner: GroupMembership? = null
                    for (groupMember in binderObject.getMembers(true)) {
                        val member = groupMember as GroupMembership
                        if (ds.creatorUserId == member.userId) {
                            greenDocsSigner = member
                            break
                        }
                    }
                    notAuthorized.visibility = View.VISIBLE
                    notAuthorized.text = getString(
                        StringRes.envelope_signer_not_authorized,
                        ActorNameUtils.getUserDisplayName(greenDocsSigner),
                        ds.creatorDSEmail
                    )
                }
            }
        }
    }

    /**
     * The attachments argument is not used. The list content comes from the view model through the
     * adapter, and this method only hides the list while the signer is pending.
     */
    override fun updateAttachments(attachments: List<FileInfo>) {
        if (isSignerPending()) {
            attachmentsLayout!!.visibility = View.GONE
        } else {
            attachmentsLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * The cast requires the view model to be a NewEnvelopeViewModel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val failureEvents = (viewModel as NewEnvelopeViewModel).failureEvents
        // Replacing the held value before observing means the observer's first delivery is this
        // code 0, which handleAction ignores. Without it, an earlier 2083 still held by
        // failureEvents would be replayed.
        failureEvents.value = ActionCommitError(0, "init")
        failureEvents.observe(viewLifecycleOwner) {
            handleAction(it)
        }
    }

    /**
     * notAuthorized is bound before the isSignerPending check at the end, because updateAuthState
     * writes to it.
     */
    override fun bindViews(itemView: View) {
        super.bindViews(itemView)

        attachmentTitle = itemView.findViewById(IdRes.preview_attachment_title)
        attachmentTitle.text = getString(StringRes.attachment_title)

        val adapter = AttachmentAdapter(requireContext(), viewModel, object : OnDocumentClickListener {
            override fun onDocumentClick(documentInfo: DSDocumentList.Item) {
                showProgress()
                // With a current binder, the envelope's document is downloaded. Code 2083 goes to
                // the auth state and any other error to an alert.
                if (viewModel.hasCurrentBinder()) {
                    (viewModel as NewEnvelopeViewModel).downloadDocument(documentInfo, onSuccess = {
                        hideProgress()
                        parentFragmentManager
                            .beginTransaction()
                            .add(
                                IdRes.preview_container,
                                DocPreviewFragment.newInstance(
                                    it!!.path, documentInfo.name!!, true), "TAG_DOC_PREVIEW")
                            .addToBackStack(null)
                            .commit()
                    }, onFailure = { errorCode, _ ->
                        hideProgress()
                        if (errorCode == 2083) {
                            updateAuthState()
                        } else {
                            AndroidUtils.showVersionWarningAlert(requireContext())
                        }
                    })
                } else {
                    (viewModel as NewEnvelopeViewModel).loadDocument(documentInfo.id!!, documentInfo.name.toString(), onSuccess = { _, f ->
                        hideProgress()
                        parentFragmentManager
                            .beginTransaction()
                            .add(
                                IdRes.preview_container,
                                DocPreviewFragment.newInstance(
                                    f!!.path, documentInfo.name!!, true), "TAG_DOC_PREVIEW")
                            .addToBackStack(null)
                            .commit()
                    }, onFailure = { code, msg ->
                        hideProgress()
                        AndroidUtils.showVersionWarningAlert(requireContext())
                    })
                }
            }
        })
        notAuthorized = itemView.findViewById(IdRes.tv_not_authorized)
        mRvAttachments.adapter = adapter
        if (isSignerPending()) {
            updateAuthState()
        }
    }

    /**
     * Runs in lifecycleScope so that token generation is tied to the fragment's lifecycle. The
     * token and DocuSignClient.authId go into the OAuthActivity intent. The result then comes back
     * through authLauncher's callbacks.
     */
    private fun doReconnected() {
        lifecycleScope.launch {
            val accessTokenResult = DocuSignClient.generateMoxoAccessToken()
            Log.d("ActionDetailsFragment", "onViewCreated: connecting...")
            authLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    OAuthViewModel.SERVICE_DOCUSIGN,
                    accessTokenResult,
                    DocuSignClient.authId
                )
            )
        }
    }

    /**
     * Sets viewModel directly on the new instance instead of passing it through fragment
     * arguments.
     */
    companion object Factory {
        fun <T : ActionViewModel<*>> createFragment(viewModel: T): Fragment {
            return EnvelopePreviewFragment().also { it.viewModel = viewModel }
        }
    }

    /**
     * Reads documents from the view model on every count and bind, so it follows the current
     * customDocs. The view model must be a NewEnvelopeViewModel.
     */
    class AttachmentAdapter(private val context: Context, private val viewModel: ActionViewModel<*>, private val listener: OnDocumentClickListener?): RecyclerView.Adapter<AttachmentViewHolder>() {
        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            holder.bind(getDocuments()[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val view = LayoutInflater.from(context).inflate(LayoutRes.item_attachment, parent, false)
            return AttachmentViewHolder(context, viewModel, view, listener)
        }

        override fun getItemCount(): Int {
            return getDocuments().size
        }

        /**
         * A null customDocs yields an empty list. After the cast, the smart cast gives access to
         * customDocs, and data!! throws if customDocs is present but its data is null.
         */
        private fun getDocuments(): List<DSDocumentList.Item> {
            return if ((viewModel as NewEnvelopeViewModel).customDocs == null) {
                ArrayList()
            } else {
                viewModel.customDocs?.data!!
            }
        }

    }

    /**
     * Taps reach the listener through the item view's tag, which bind sets, so a tap on a holder
     * that has not been bound does nothing.
     */
    class AttachmentViewHolder(private val context: Context, private val viewModel: ActionViewModel<*>, itemView: View, private val listener: OnDocumentClickListener?): RecyclerView.ViewHolder(itemView) {

        private val titleView = itemView.findViewById<TextView>(IdRes.tv_title)

        private val subtitleView = itemView.findViewById<TextView>(IdRes.tv_subtitle)

        private val thumbnailView = itemView.findViewById<ImageView>(IdRes.iv_thumbnail)

        /**
         * The layout may lack this view, hence the safe call. It is only ever hidden, once, at
         * construction.
         */
        private var progressBar = itemView.findViewById<ProgressBar>(IdRes.progress_bar)

        init {
            progressBar?.visibility = View.GONE

            itemView.setOnClickListener {
                onItemClick(it)
            }
        }

        private fun onItemClick(view: View) {
            val tag = view.tag
            if (tag is DSDocumentList.Item) {
                listener?.onDocumentClick(tag)
            }
        }

        /**
         * Resets the title and the "-" subtitle on every bind, because holders are reused. The
         * thumbnail comes from a URL via loadPageThumbnail when there is a current binder, and
         * from a file via loadThumbnail by id otherwise. Both are center-cropped with rounded
         * corners.
         */
        fun bind(docInfo: DSDocumentList.Item) {
            itemView.tag = docInfo
            titleView.text = docInfo.name

            subtitleView.visibility = View.VISIBLE
            subtitleView.text = "-"

            if (viewModel.hasCurrentBinder()) {
                (viewModel as NewEnvelopeViewModel).loadPageThumbnail(docInfo) { url ->
                    val options = RequestOptions()
                    options.transform(CenterCrop(), RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenIds.thumbnail_corner_radius)))
                    // Loading into the view through Glide replaces any earlier request for the
                    // same view, so a recycled holder does not show the previous item's thumbnail
                    // once the new load is issued.
                    Glide.with(thumbnailView.context).load(url).apply(options).into(thumbnailView)
                }
            } else {
                (viewModel as NewEnvelopeViewModel).loadThumbnail(docInfo.id!!) { _, file ->
                    val options = RequestOptions()
                    options.transform(CenterCrop(), RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenIds.thumbnail_corner_radius)))
                    Glide.with(thumbnailView.context).load(file).apply(options).into(thumbnailView)
                }
            }
        }

    }

    /**
     * Implemented inside bindViews, which routes each tap to a download or a load depending on
     * whether a current binder exists.
     */
    interface OnDocumentClickListener {
        fun onDocumentClick(documentInfo: DSDocumentList.Item)
    }
}
