/*
 * Runs the settings screen for one conversation. onViewCreated reads the board and user binder
 * from the fragment arguments, loads them into a fragment-scoped WorkspaceViewModel and uses that
 * model's statusHolder as the presenter. It then binds the lateinit views, wires the click
 * handlers and attaches itself to the presenter last. From then on the presenter drives the screen
 * through the view callbacks: the header, the archive button, the notification radio group and the
 * delete/leave button. User clicks go either to confirmation dialogs or straight to presenter
 * calls, and app-bar scrolling sets the alpha of two colour masks over the cover.
 */
package app.conversation.settings

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.conversation.ChatMembersFragment
import app.conversation.InviteSelectionView
import app.conversation.MemberListContract
import app.meet3.MyProfileInteractorImpl
import app.res.ColorRes
import app.res.ColorResources
import app.res.FeatureConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.sync.SessionManager
import app.sync.UserRelationManager
import app.ui.base.PresenterFragment
import app.util4.BoardMeetUtil
import app.util4.SharedPrefsUtil
import app.util4.BinderActionUtil
import app.workspace.WorkspaceViewModel
import theme.ThemeUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.parceler.Parcels
import app.model.Board
import app.model.GroupMembership
import app.model.UserBinder
import app.model.UserProfile

/**
 * Implements AppBarLayout.OnOffsetChangedListener so it can register itself on the app bar in
 * onViewCreated and tint the cover masks while scrolling.
 */
class ConversationSettingsFragment : PresenterFragment<MemberListContract>(), AppBarLayout.OnOffsetChangedListener,
    InviteSelectionView {

    companion object {
        private const val TAG = "WSSettingsFragment"
        /**
         * Both action strings are stored as the delete/leave button's tag by
         * updateWelcomeVisibility and compared again in onDeleteOrLeaveClick to choose the dialog.
         */
        private const val ACTION_DELETE = "action_delete"
        private const val ACTION_LEAVE = "action_leave"
    }

    /**
     * Resolved once, on first access from onOffsetChanged, so the fragment must be attached by
     * then; its RGB channels serve as the base colour for both cover masks.
     */
    private val colorLazy by lazy {
        resources.getColor(ColorResources.W)
    }

    /**
     * Assigned in onViewCreated; any callback that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: WorkspaceViewModel
    private lateinit var titleView: TextView
    private lateinit var descView: TextView
    private lateinit var toolbarCoverView: MXCoverView
    private lateinit var toolbarAvatarView: MXCoverView

    private lateinit var coverView: MXCoverView
    private lateinit var avatarView: MXCoverView
    private lateinit var expandCoverMask: View
    private lateinit var collapseCoverMask: View
    private lateinit var collapseCoverGroup: View
    private lateinit var archiveView: MaterialButton
    private lateinit var deleteOrLeaveView: MaterialButton
    private lateinit var notificationGroupView: RadioGroup
    private lateinit var rbRelated: RadioButton
    private lateinit var emailView: View

    /**
     * Set from outside through setShareListener; while it is null, a tap on the email row does
     * nothing.
     */
    private var shareListener: ChatMembersFragment.Listener? = null

    /**
     * Shows exactly one presentation, either the avatar pair or the cover pair, in both the
     * expanded header and the toolbar. With no board loaded it returns early and leaves all four
     * views as they were.
     */
    private fun refreshBasicInfo() {
        Log.d(TAG, "refreshBasicInfo: ")
        val binder = viewModel.board ?: return
        if (binder.hasCover() || BoardMeetUtil.isOwnedChannel(binder) || UserRelationManager.isInOwnConversation(binder)) { // show avatar
            avatarView.visibility = View.VISIBLE
            toolbarAvatarView.visibility = View.VISIBLE
            CoverImageHelper.setChatCoverAuto(avatarView, binder)
            CoverImageHelper.setChatCoverAuto(toolbarAvatarView, binder)
            // hide cover
            coverView.visibility = View.GONE
            toolbarCoverView.visibility = View.GONE
        } else { // show cover
            coverView.visibility = View.VISIBLE
            toolbarCoverView.visibility = View.VISIBLE
            CoverImageHelper.setChatCoverAuto(coverView, binder)
            CoverImageHelper.setChatCoverAuto(toolbarCoverView, binder)
            // hide avatar
            avatarView.visibility = View.GONE
            toolbarAvatarView.visibility = View.GONE
        }
    }

    private fun showArchiveAlert() {
        Log.d(TAG, "showArchiveAlert: ")
        // The base message is extended only when the user has a positive storage limit and
        // archiving is not enabled for them. trimIndent strips the raw string's blank first and
        // last lines and its indentation, so extraInfo is appended directly after the base text.
        var message = getString(StringRes.L1)
        val limit = SessionManager.getInstance().messageCache.currentUser.storageLimit
        if (limit > 0 && !MyProfileInteractorImpl.getInstance().currentUser.isArchiveEnabled) {
            val extraInfo = getString(StringRes.b, limit)
            val fullTitle = "$message" + """
                $extraInfo
                """.trimIndent()
            message = fullTitle
        }
        // Reached only from onArchiveClick, and only while the "archive_tag" preference is absent,
        // which onArchiveSuccess writes after the first successful archive.
        MaterialAlertDialogBuilder(requireActivity()).setTitle(StringRes.K1)
            .setMessage(message)
            .setPositiveButton(StringRes.u6) { dialog, which ->
                dismissDialog(dialog, which)
            }.show()
    }

    /**
     * Shown by the help button; its positive button calls ignoreDialog, which does nothing, so the
     * dialog closes through the builder's standard button handling.
     */
    private fun showArchiveQuestionAlert() {
        Log.d(TAG, "showArchiveQuestionAlert: ")
        MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.Tv)
            .setMessage(StringRes.Uv)
            .setPositiveButton(StringRes.u6) { dialog, which ->
                ignoreDialog(dialog, which)
            }.show()
    }

    private fun showDeleteAlert() {
        Log.d(TAG, "showDeleteAlert: ")
        // The positive label is wrapped in a span tinted with the theme colour ColorRes.b (0 if
        // unresolved) across its whole length, marking a destructive action.
        val actionTitle = SpannableString(getString(StringRes.M5))
        actionTitle.setSpan(
            ForegroundColorSpan(ThemeUtils.resolveColor(requireContext(), ColorRes.b, 0)),
            0, actionTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Only the positive button reaches presenter.deleteConversation; the negative button has a
        // null listener and just closes the dialog.
        MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.O5).setMessage(StringRes.Iu)
            .setPositiveButton(actionTitle) { dialog, which ->
                confirmDelete(dialog, which)
            }.setNegativeButton(StringRes.B3, null).show()
    }

    private fun showLeaveAlert() {
        Log.d(TAG, "showLeaveAlert: ")
        val actionTitle = SpannableString(getString(StringRes.ke))
        actionTitle.setSpan(
            ForegroundColorSpan(ThemeUtils.resolveColor(requireContext(), ColorRes.b, 0)),
            0, actionTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.me).apply {
            // A null board gives false here, so the Hu message is chosen.
            val message = if (viewModel.board?.isUserType == true) StringRes.Iu else StringRes.Hu
            setMessage(message)
        }.setPositiveButton(actionTitle) { dialog, which ->
            confirmLeave(dialog, which)
        }.setNegativeButton(StringRes.B3, null).show()
    }

    /**
     * Shown instead of the leave confirmation when onDeleteOrLeaveClick finds the current user
     * involved in an editable board.
     */
    private fun showLeaveFailedAlert() {
        Log.d(TAG, "showLeaveFailedAlert: ")
        MaterialAlertDialogBuilder(requireContext()).setTitle(StringRes.G3)
            .setMessage(StringRes.S2)
            .setPositiveButton(StringRes.u6, null).show()
    }

    /**
     * Unwraps the Parceler wrapper stored under "BinderObjectVO" and converts it to a Board;
     * returns null when there are no arguments or no such entry.
     */
    private fun getBinderObject(): Board? {
        val binderObject = Parcels.unwrap<Any>(arguments?.getParcelable<Parcelable>("BinderObjectVO")) as BinderObjectVO?
        return binderObject?.let {
            it.toBinderObject()
        }
    }

    /**
     * Same unwrapping for "UserBinderVO"; onViewCreated calls this twice, once for the view
     * model's project and once for presenter.bindModel.
     */
    private fun getUserBinder(): UserBinder? {
        val userBinder = Parcels.unwrap<Any>(arguments?.getParcelable<Parcelable>("UserBinderVO")) as UserBinderVO?
        return userBinder?.let {
            it.toUserBinder()
        }
    }

    /**
     * Maps a notification level to a label resource. For example, 10 in multi-select mode returns
     * Vf and otherwise Uf, 20 returns si, and any other value, including 0, returns C0.
     */
    private fun getLevelTitle(level: Int): Int {
        return when (level) {
            10 -> {
                if (presenter?.isMultiSelect() == true) {
                    StringRes.Vf
                } else {
                    StringRes.Uf
                }
            }
            20 -> {
                StringRes.si
            }
            else -> StringRes.C0
        }
    }

    /**
     * Leave takes priority over delete. canDelete needs isCompact, plus messageManager.canDelete
     * when a message manager exists, so with a null manager isCompact alone decides. If both
     * canLeave and canDelete are true, the tag becomes ACTION_LEAVE; if neither is, the button is
     * hidden.
     */
    override fun updateWelcomeVisibility() {
        Log.d(TAG, "updateLeaveView: ")
        val canLeave = presenter?.canLeave() ?: false
        var canDelete = presenter?.isCompact() ?: false
        val messageManager = SessionManager.getInstance().messageManager
        if (messageManager != null) {
            canDelete = canDelete && messageManager.canDelete()
        }
        Log.d(TAG, "updateLeaveView: canLeave=$canLeave, canDelete=$canDelete")
        if (canLeave) {
            deleteOrLeaveView.visibility = View.VISIBLE
            deleteOrLeaveView.tag = ACTION_LEAVE
        } else if (canDelete) {
            deleteOrLeaveView.visibility = View.VISIBLE
            deleteOrLeaveView.tag = ACTION_DELETE
        } else {
            deleteOrLeaveView.visibility = View.GONE
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // verticalOffset is zero when the app bar is fully expanded and grows more negative as it
        // collapses, so its absolute value is the number of pixels scrolled.
        val offset = Math.abs(verticalOffset)
        val scrollRange = appBarLayout!!.totalScrollRange
        // Worked example with scrollRange 400 and offset 100: scroll is 0.25, so the expand mask
        // alpha is 63 and the collapse alpha is 600 clamped to 255. At offset 350 these become 223
        // and 100.
        val scroll = offset.toFloat() / scrollRange
        val alpha = (255 * scroll).toInt()
        Log.d(TAG, "scroll=" + scroll + ", alpha=" + alpha)
        val color = getAvatarColor()
        val maskColor =
            Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        // The collapse mask fades in the opposite direction, with alpha twice the remaining scroll
        // in pixels, so it only reaches zero at full collapse; the value is clamped to the 0..255
        // alpha range.
        val collapseColor = Color.argb(
            ((scrollRange - offset) * 2).coerceIn(0, 255),
            Color.red(color), Color.green(color), Color.blue(color)
        )
        // The collapsed cover group appears only after more than half the range has scrolled; with
        // range 400 it stays invisible up to offset 200.
        val minHeight = scrollRange / 2

        if (offset <= minHeight) {
            collapseCoverGroup.visibility = View.INVISIBLE
        } else {
            collapseCoverGroup.visibility = View.VISIBLE
            collapseCoverMask.setBackgroundColor(collapseColor)
        }
        expandCoverMask.setBackgroundColor(maskColor)
    }

    override fun updateArchiveButton(archived: Boolean, loading: Boolean) {
        Log.d(TAG, "updateArchiveButton: ")
        // The label offers the opposite of the current state: the K1 text while unarchived and the
        // Qr text once archived.
        archiveView.setText(if (!archived) StringRes.K1 else StringRes.Qr)

        // disable on loading
        archiveView.isEnabled = !loading

        // update archive state
        archiveView.setTag(IdRes.z2, archived)
    }

    /**
     * Board owners see the radio group only when isFiltered is true; everyone else sees it unless
     * the feature flag hides it. This overrides the initial visibility set in onViewCreated.
     */
    override fun updatePermissionView() {
        Log.d(TAG, "updateNotificationView: ")
        if (presenter?.isBoardOwner() == true) {
            notificationGroupView.visibility = if (presenter?.isFiltered() == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            notificationGroupView.visibility = if (FeatureConfig.isChatNotificationsSettingHidden()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        // Returns without selecting a radio when there is no presenter. Values other than 0, 10
        // and 20 leave the current selection unchanged.
        val level = presenter?.getMemberCount() ?: return
        when (level) {
            0 -> {
                // The checked-change listener is already attached, so a check that changes the
                // selection also runs onNotificationChanged, which sends the same level back to
                // the presenter.
                notificationGroupView.check(IdRes.er)
            }

            10 -> {
                notificationGroupView.check(IdRes.qr)
                // For level 10 the radio label is also refreshed, because getLevelTitle picks its
                // text from the presenter's multi-select state.
                rbRelated.setText(getLevelTitle(10))
            }

            20 -> {
                notificationGroupView.check(IdRes.rr)
            }
        }
    }

    override fun updateHeader() {
        Log.d(TAG, "updateAbstractView: ")
        // A null presenter or title shows an empty title; refreshBasicInfo then chooses between
        // cover and avatar.
        titleView.text = presenter?.getTitle() ?: ""
        descView.text = viewModel.getBoardDescription()
        refreshBasicInfo()
    }

    private fun getAvatarColor(): Int {
        return colorLazy
    }

    override fun showConfirmDialog(titleResId: Int, listener: DialogInterface.OnClickListener?) {}

    override fun onArchiveSuccess() {
        Log.d(TAG, "markAsArchivedSuccess: ")
        // Recording "archive_tag" stops onArchiveClick from showing the informational archive
        // alert again.
        SharedPrefsUtil.putValue(requireActivity(), "archive_tag", true)
        viewModel.project?.let {
            // isAutoArchive is passed as the loading flag, so the button stays disabled while it
            // is true.
            updateArchiveButton(it.isArchive, it.isAutoArchive)
        }
    }

    override fun updateInviteButtons() {}
    override fun setLoading(visible: Boolean) {}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity?)?.let {
            val toolbar = view.findViewById<Toolbar>(IdRes.i7)
            toolbar.title = null
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(false)
                setDisplayShowTitleEnabled(false)
                // setHasOptionsMenu resolves to the Fragment method through the outer receiver,
                // not to the ActionBar the apply block targets.
                setHasOptionsMenu(true)
            }
        }
        val binderObject = getBinderObject()
        // ViewModelProvider(this) scopes the model to this fragment. The board and project must be
        // set before the presenter is taken from statusHolder, which the next line relies on.
        viewModel = ViewModelProvider(this).get(WorkspaceViewModel::class.java).also {
            it.initBoard(binderObject)
            it.project = getUserBinder()
        }
        presenter = viewModel.statusHolder
        presenter?.bindModel(getUserBinder())

        view.findViewById<AppBarLayout>(IdRes.n).apply {
            addOnOffsetChangedListener(this@ConversationSettingsFragment)
        }
        titleView = view.findViewById(IdRes.OE)
        descView = view.findViewById(IdRes.wA)
        toolbarCoverView = view.findViewById(IdRes.t7)
        toolbarAvatarView = view.findViewById(IdRes.s1)
        view.findViewById<AppCompatImageView>(IdRes.sf).setOnClickListener {
            onBackClick(it)
        }

        coverView = view.findViewById(IdRes.L6)
        avatarView = view.findViewById(IdRes.G6)
        expandCoverMask = view.findViewById(IdRes.zG)
        collapseCoverMask = view.findViewById(IdRes.yG)
        collapseCoverGroup = view.findViewById(IdRes.Vb)
        archiveView = view.findViewById(IdRes.z2)
        archiveView.setOnClickListener {
            onArchiveClick(it)
        }
        val team = viewModel.project
        // Worked example: if archiving is enabled for the user and the project is an inbox, the
        // condition below is false and the archive button keeps its visibility from the layout.
        val input = team?.isInbox == true || team?.isSr == true
        if (!MyProfileInteractorImpl.getInstance().currentUser.isArchiveEnabled || !input) {
            archiveView.visibility = View.VISIBLE
            team?.let {
                updateArchiveButton(it.isArchive, it.isAutoArchive)
            }
        }
        deleteOrLeaveView = view.findViewById(IdRes.Z2)
        deleteOrLeaveView.setOnClickListener {
            onDeleteOrLeaveClick(it)
        }
        notificationGroupView = view.findViewById(IdRes.Ln)
        // This is only the initial state; updatePermissionView sets the final visibility once the
        // presenter calls back.
        notificationGroupView.visibility = if (FeatureConfig.isChatNotificationsSettingHidden()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        rbRelated = view.findViewById(IdRes.qr)
        notificationGroupView.setOnCheckedChangeListener { group, checkedId ->
            onNotificationChanged(group, checkedId)
        }
        emailView = view.findViewById(IdRes.O6)
        emailView.setOnClickListener {
            onEmailClick(it)
        }
        // A null presenter hides the email row.
        if (presenter?.showEmail() == true) {
            emailView.visibility = View.VISIBLE
        } else {
            emailView.visibility = View.GONE
        }
        view.findViewById<View>(IdRes.S3).setOnClickListener {
            onHelpClick(it)
        }
        // Attached last, so any view callback the presenter makes during attachment finds every
        // lateinit view already bound.
        presenter?.attachView(this)
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun ignoreDialog(dialog: DialogInterface, which: Int) {}

    private fun confirmDelete(dialog: DialogInterface, which: Int) {
        presenter.deleteConversation()
    }

    private fun confirmLeave(dialog: DialogInterface, which: Int) {
        presenter.leaveConversation()
    }

    override fun setBadgeCount(level: Int) {}
    private fun onBackClick(view: View) {
        requireActivity().finish()
    }

    /**
     * The alert is informational only and does not block the state change below.
     */
    private fun onArchiveClick(view: View) {
        // show dialog
        if (!SharedPrefsUtil.containsKey(requireActivity(), "archive_tag")) {
            showArchiveAlert()
        }

        // update state
        var archived = view.getTag(IdRes.z2) as? Boolean ?: false
        presenter.setRefreshing(!archived)
    }

    /**
     * The tag comes from updateWelcomeVisibility. The pre-check for leaving applies only to
     * editable boards; with no board loaded, an empty Board is checked instead.
     */
    private fun onDeleteOrLeaveClick(view: View) {
        val tag = view.tag as String
        if (tag == ACTION_DELETE) {
            showDeleteAlert()
        } else if (tag == ACTION_LEAVE) {
            if (viewModel.isEditable()) { // editable
                val binder = viewModel.board ?: Board()
                val myId = MyProfileInteractorImpl.getInstance().currentUser.userId
                if (BinderActionUtil.isUserInvolved(binder, myId)) {
                    showLeaveFailedAlert()
                    return
                }
            }
            showLeaveAlert()
        }
    }

    /**
     * Mirrors the level-to-radio mapping in updatePermissionView: er, qr and rr stand for levels
     * 0, 10 and 20.
     */
    private fun onNotificationChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId == IdRes.er) {
            presenter?.updateNotificationLevel(0)
        } else if (checkedId == IdRes.qr) {
            presenter?.updateNotificationLevel(10)
        } else if (checkedId == IdRes.rr) {
            presenter?.updateNotificationLevel(20)
        }
    }

    private fun onEmailClick(view: View) {
        // Forwards the presenter's subtitle to the listener's onTitleChanged, or an empty string
        // when the subtitle is null.
        this.shareListener?.onTitleChanged(presenter.getSubtitle() ?: "")
    }

    override fun updateRelationPending(checked: Boolean) {}
    private fun onHelpClick(view: View) {
        showArchiveQuestionAlert()
    }

    override fun copyInviteLink(link: String) {}
    fun setShareListener(listener: ChatMembersFragment.Listener?) {
        this.shareListener = listener
    }

    /**
     * A reload request closes the hosting activity instead of rebuilding this screen.
     */
    override fun onReload() {
        requireActivity().finish()
    }

    override fun updateInviteVisibility() {}
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stored in the base class's contentView. attachToRoot is false because the fragment
        // manager adds the returned view to the container itself.
        contentView = inflater.inflate(LayoutRes.b8, container, false)
        return contentView
    }

    override fun openBinderDetails(view: View?) {}
    override fun showErrorToast() {}
    override fun showMembers(adds: MutableList<GroupMembership>?, addsTotal: Int, removes: MutableList<GroupMembership>?, removesTotal: Int) {}
    override fun refreshAdapters(members: List<UserProfile>?) {}
    override fun showBots(firstShown: MutableList<GroupMembership>?, page: Int) {}
    override fun updateCreateButton(binder: Board?) {}
    override fun onBinderUpdated(binder: UserBinder?, successfully: Boolean) {}
}
