/*
 * Lets the user pick one group member to take over an assignment, and hands that choice back to
 * the calling activity as a result intent. Arguments set at creation drive the flow: they name the
 * current assignee to hide, choose whether a tap submits at once (create/edit) or enables a
 * Reassign toolbar action, say whether a signature access check comes first, and say whether
 * restricted members are refused. Toggling a member updates the Reassign item's enabled look, and
 * submitting, directly or after the access check, finishes the activity.
 */
package app.assignee

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import app.chat.item.ContactInfo
import app.meet3.ResultListener
import app.model.GroupMembership
import app.res.ColorRes
import app.res.DrawableResources
import app.res.IdRes
import app.res.StringRes
import app.util4.BinderActionUtil
import com.belrazo.binder.ui.util.AndroidUtils
import theme.ThemeUtils

internal class AssigneePickerFragment : MemberPickerFragment() {
    /**
     * Set only when onCreateOptionsMenu runs outside create/edit mode, and updateReassignMenu
     * writes to it.
     */
    private lateinit var reassignMenu: MenuItem
    private var currentAssigneeUserId: String? = null

    override fun getSelectionMode(): Int = 1

    /**
     * The whole title gets a ForegroundColorSpan with the enabled or disabled theme color, so the
     * text color follows the flag. The span is rebuilt from the string resource on each call.
     */
    private fun updateReassignMenu(enable: Boolean) {
        reassignMenu.isEnabled = enable
        val title = SpannableString(getString(StringRes.Reassign))
        val colorId = if (enable) {
            ColorRes.enabledTextColor
        } else {
            ColorRes.disabledTextColor
        }
        val color = ThemeUtils.getColor(requireContext(), colorId, 0)
        title.setSpan(
            ForegroundColorSpan(color),
            0,
            title.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        reassignMenu.title = title
    }

    /**
     * The base noDataView is always hidden, and emptyText shows only when the adapter reports zero
     * items. With no adapter, null == 0 is false, so emptyText stays hidden.
     */
    override fun updateEmptyState() {
        super.updateEmptyState()
        noDataView.visibility = View.GONE
        if (adapter?.itemCount == 0) {
            emptyText.visibility = View.VISIBLE
        } else {
            emptyText.visibility = View.GONE
        }
    }

    /**
     * Each flag is read from the arguments on every access and is false when the arguments or the
     * key are missing.
     */
    private val isCreateEdit: Boolean
        get() = arguments?.getBoolean("is_create_edit", false) ?: false

    private val isFromSignature: Boolean
        get() = arguments?.getBoolean("arg_is_from_signature", false) ?: false

    private val isInternalOnly: Boolean
        get() = arguments?.getBoolean("arg_is_internal_only", false) ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setListItems drops the member whose userId matches this value, which stays null if the
        // argument is absent.
        currentAssigneeUserId = arguments?.getString("current_assignee_user_id")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The inherited picker action is removed, and in create/edit mode nothing replaces it
        // because a tap submits directly.
        menu.removeItem(IdRes.pickerMenuItem)
        if (!isCreateEdit) {
            // onOptionsItemSelected matches item id 6, and the item starts disabled until a member
            // is toggled.
            reassignMenu = menu.add(2022, 6, Menu.NONE, StringRes.Reassign)
            reassignMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            updateReassignMenu(false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == 6) {
            submitSelectedUser()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copied to a local so the nullable property can be smart-cast.
        val toolbar = toolbar
        if (toolbar != null) {
            toolbar.setTitle(StringRes.assigneePickerTitle)
            toolbar.setNavigationIcon(DrawableResources.navigationIcon)
        }
    }

    // Leaves out the current assignee and deleted or disabled members.
    override fun setListItems(items: List<GroupMembership?>?) {
        // A null input is passed on as null; otherwise a new list is built. For example, members A
        // (current assignee), B (disabled) and C yield a list holding only C.
        var filteredItems: ArrayList<GroupMembership>? = null
        if (items != null) {
            filteredItems = ArrayList<GroupMembership>()
            for (groupMembership in items) {
                if (groupMembership!!.userId != currentAssigneeUserId
                    && !groupMembership.isBoardUserDeleted
                    && !groupMembership.isDisabled
                ) {
                    filteredItems.add(groupMembership)
                }
            }
        }
        super.setListItems(filteredItems)
    }

    private fun submitSelectedUser() {
        val selectedItems = this.selectedItems
        // With nothing selected the method returns silently and the activity stays open.
        if (selectedItems.isNullOrEmpty()) {
            return
        }
        // Only the first selected member is used, wrapped as a one-element ContactInfo list under
        // "contacts".
        val assignee = selectedItems.first()
        val intent = Intent()
        val contactInfos =
            arrayListOf(ContactInfo.ofUser(assignee))
        intent.putParcelableArrayListExtra("contacts", contactInfos)
        // signer_id is passed through only when the arguments contain the key; otherwise the extra
        // is absent.
        if (requireArguments().containsKey("signer_id")) {
            intent.putExtra("signer_id", requireArguments().getString("signer_id"))
        }
        intent.putExtra("is_board_member", true)
        intent.putExtra("is_team_board_member", assignee.isFromTeam)
        // For signatures the result waits on BinderActionUtil.checkAssigneeAccess. The Boolean
        // response is not inspected, so reaching onSuccess alone sets RESULT_OK and finishes.
        if (isFromSignature) {
            val activity = requireActivity()
            BinderActionUtil.checkAssigneeAccess(
                activity, assignee,
                object : ResultListener<Boolean> {
                    override fun onSuccess(response: Boolean?) {
                        val activity = requireActivity()
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }

                    // On error no result is set and the activity stays open.
                    override fun onError2(errorCode: Int, errorMessage: String) {
                        AndroidUtils.showOperationFailedAlert(requireActivity(), null)
                    }
                }
            )
        } else {
            val activity = requireActivity()
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    /**
     * The base toggle runs first, so the member is already toggled even when it is then refused
     * below.
     */
    override fun toggleSelection(item: GroupMembership?) {
        super.toggleSelection(item)
        val isInternalOnly = isInternalOnly
        var itemSelectable = true
        // In internal-only mode, a restricted member disables Reassign and shows the project alert
        // instead of going on.
        if (isInternalOnly && item != null && item.isRestricted) {
            updateReassignMenu(false)
            itemSelectable = false
        }
        if (!itemSelectable) {
            AndroidUtils.showProjectAlert(requireContext())
            return
        }
        // In create/edit mode the toggle submits at once. Otherwise a team member triggers a
        // status alert for its restricted flag, and Reassign is enabled.
        if (isCreateEdit) {
            submitSelectedUser()
        } else {
            if (item != null && item.isFromTeam) {
                AndroidUtils.showStatusAlert(requireContext(), item.isRestricted)
            }
            updateReassignMenu(true)
        }
    }

    companion object
}
