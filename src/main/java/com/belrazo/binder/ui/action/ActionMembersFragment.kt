/*
 * Lets the user pick who an action is assigned to, building on the shared member picker. Before
 * listing members, it drops disabled and deleted ones, and for a new to-do it puts an "Unassigned"
 * entry first. The picker's Done item is hidden and replaced by a Next item, or Save when editing.
 * Next copies the selection into viewModel.assignees. When the view model already has a current
 * binder, Next commits and watches the commit status; otherwise it pushes ActionPreviewFragment.
 * The viewModel field must be set before the menu or the view is created.
 */
package com.belrazo.binder.ui.action

import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import app.assignee.MemberPickerFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.BinderMember
import app.model.GroupMembership
import app.res.ColorRes
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import session.Assignee
import theme.ThemeUtils
import app.todo.ui.NewTodoViewModel

class ActionMembersFragment : MemberPickerFragment() {

    /**
     * Must be assigned before onViewCreated and onCreateOptionsMenu run. Both read it, and a
     * lateinit read before assignment throws.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * Stays null until the options menu is built, so every use goes through a safe call.
     */
    private var nextMenuItem: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items already in the menu, so only the picker's items plus Next remain.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        doneMenuItem.isVisible = false
        // Id 100 is the value onOptionsItemSelected matches to call performNext.
        nextMenuItem = menu.add(0, 100, 0, StringRes.Next).apply {
            // MenuItem.contentDescription can only be set from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contentDescription = getString(StringRes.Next_description)
            }
        }
        nextMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Sets the first enabled state and colored title; toggleSelection refreshes them after
        // each tap.
        updateNextMenu(hasSelectionChanged())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            100 -> {
                performNext()
            }
        }
        // The superclass still gets every item, including Next, and its return value is what is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        // Only edit mode observes commit progress and failures; in create mode Next opens the
        // preview instead.
        if (viewModel.hasCurrentBinder()) {
            Log.d(TAG, "onViewCreated: editing...")
            viewModel.commitStateLiveData.observe(viewLifecycleOwner) { handleCommitStatus(it) }
            viewModel.uploadFailureLiveData.observe(viewLifecycleOwner) { handleCommitResult(it) }
        }
        // A preview fragment that is already in the fragment manager, such as one restored with
        // the activity, is handed this fragment's view model again.
        val previewFragment = parentFragmentManager.findFragmentByTag(TAG_ACTION_PREVIEW_FRAGMENT)
        if (previewFragment is ActionPreviewFragment) {
            previewFragment.viewModel = viewModel
        }
    }

    /**
     * Edits the caller's list in place; removing through the iterator avoids a
     * ConcurrentModificationException.
     */
    override fun setListItems(members: MutableList<GroupMembership>) {
        val iterator = members.iterator()
        while (iterator.hasNext()) {
            val member = iterator.next()
            if (member.isDisabled || member.isBoardUserDeleted) {
                iterator.remove()
            }
        }

        // The placeholder goes at index 0, so "Unassigned" is listed first.
        if (viewModel is NewTodoViewModel) {
            val placeholder = MockUser().apply {
                mockName = getString(StringRes.Unassigned)
            }
            members.add(0, placeholder)
        }

        super.setListItems(members)
    }

    /**
     * Other view models enable Next only when the picker reports a changed selection.
     */
    override fun hasSelectionChanged(): Boolean {
        if (viewModel is NewTodoViewModel) {
            return true // always enable NEXT for a new to-do
        }
        return super.hasSelectionChanged()
    }

    override fun toggleSelection(member: GroupMembership?) {
        Log.d(TAG, "onListItemClick: ")
        // When a new to-do's completableControl is 10, tapping a restricted member shows a dialog
        // and leaves the selection unchanged.
        val onlyMe = viewModel is NewTodoViewModel && (viewModel as NewTodoViewModel).completableControl == 10
        if (onlyMe && member != null && member.isRestricted) {
            Log.d(TAG, "onListItemClick: external user not allowed!")
            showExternalUserNotAllowed()
            return
        }

        super.toggleSelection(member)
        updateNextMenu(hasSelectionChanged())

        // If a team member still cannot be selected after the toggle, a status alert is shown that
        // depends on whether the member is restricted.
        if (member?.isFromTeam == true && !isSelectable(member)) {
            AndroidUtils.showStatusAlert(requireActivity(), member.isRestricted)
        }
    }

    override fun canSelectDisabled(): Boolean {
        return true
    }

    /**
     * In edit mode, commit progress is shown on the Next item by handleCommitStatus.
     */
    override fun showProgress() {
        // do nothing
    }

    override fun hideProgress() {
        // do nothing
    }

    override fun createPlaceholderItem(): BinderMember {
        return MockUser()
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun getSelectionMode(): Int {
        return 1
    }

    /**
     * The dialog's callback finishes the activity.
     */
    private fun handleCommitResult(error: ActionCommitError) {
        showCommitErrorDialog(error, requireContext(), viewModel) { requireActivity().finish() }
    }

    private fun handleCommitStatus(status: CommitStatus?) {
        // A local copy gives the when branches one stable reference to the menu item.
        val nextMenuItem = nextMenuItem
        when (status) {
            CommitStatus.COMMITTING -> {
                // A spinner replaces Next while committing; FAILED clears it so the button shows
                // again.
                nextMenuItem?.setActionView(LayoutRes.menu_progress)
            }
            CommitStatus.COMMITTED -> {
                requireActivity().finish()
            }
            CommitStatus.FAILED -> {
                nextMenuItem?.actionView = null
            }
            else -> {
                Log.d(TAG, "onViewCreated: unknown status!")
            }
        }
    }

    private fun performNext() {
        Log.d(TAG, "performNext: ")
        // Collapses search so the list leaves its search state before moving on.
        onSearchExpandChanged(false)
        // Cleared first, so pressing Next again does not add duplicates.
        viewModel.assignees.clear()
        // Assignees are filled only when at least one selected member has a non-empty email. Then
        // every selected item is wrapped in an Assignee.
        val selection = selectedItems.filter { !TextUtils.isEmpty(it.email) }
        if (selection.isNotEmpty()) {
            viewModel.assignees.addAll(selectedItems.map {
                Assignee(
                    null,
                    it
                )
            })
        }
        // A transaction view model prepares its action view before either the commit or the
        // preview.
        if (viewModel is TransactionViewModel) {
            (viewModel as TransactionViewModel).prepareActionView()
        }
        // With a current binder the changes are committed here. Otherwise the preview is pushed
        // onto the back stack, so Back returns to this picker.
        if (viewModel.hasCurrentBinder()) {
            viewModel.commit()
            Log.d(TAG, "performNext: saving changes...")
        } else {
            Log.d(TAG, "performNext: opening preview...")
            val fragment = ActionPreviewFragment.newInstance(viewModel)
            parentFragmentManager.beginTransaction()
                .replace(
                    IdRes.container,
                    fragment,
                    TAG_ACTION_PREVIEW_FRAGMENT
                )
                .addToBackStack(null)
                .commit()
        }
    }

    private fun showExternalUserNotAllowed() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.External_user_not_allowed)
            .setMessage(StringRes.External_user_not_allowed_message)
            .setPositiveButton(StringRes.OK, null)
            .show()
    }

    private fun updateNextMenu(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=" + enabled)
        // The label is Save in edit mode and Next otherwise. The whole text is colored with the
        // theme's enabled or disabled color, with 0 as the fallback color.
        val title = SpannableString(
            getString(if (viewModel.hasCurrentBinder()) StringRes.Save else StringRes.Next)
        )
            .apply {
                setSpan(
                    ForegroundColorSpan(
                        if (enabled) ThemeUtils.getThemeColor(
                            requireContext(),
                            ColorRes.colorEnabled,
                            0
                        ) else ThemeUtils.getThemeColor(
                            requireContext(),
                            ColorRes.colorDisabled,
                            0
                        )
                    ),
                    0,
                    length,
                    0
                )
            }
        nextMenuItem?.isEnabled = enabled
        nextMenuItem?.title = title
    }

    companion object {
        /**
         * The same tag adds the preview in performNext and finds it again in onViewCreated.
         */
        private const val TAG_ACTION_PREVIEW_FRAGMENT = "action_preview_fragment"
    }
}
