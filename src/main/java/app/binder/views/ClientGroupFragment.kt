/*
 * Shows the user's client groups as a selectable list, lets the user change which groups are
 * selected and sends the chosen groups to the view model. onViewCreated wires the list, the
 * selection tracker, the toolbar and a Save button, observes the view model's saveStatus and
 * updateStatus streams, and then requests the groups. A COMPLETED saveStatus fills the adapter and
 * preselects the user's current groups. Each later selection change enables Save only when the
 * selection differs from those groups. Pressing Save sends the selection to the view model, and
 * the updateStatus result either closes the activity or offers a retry.
 */
package app.binder.views

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log

import androidx.recyclerview.selection.SelectionTracker

import app.clientgroup.widget.GroupsTouchListener
import app.clientgroup.widget.ClientGroupsAdapter
import app.clientgroup.widget.ClientGroupsPager

import app.resource.LoadResult
import app.resource.LoadResult.LoadState

import org.parceler.Parcels

import app.model.UserProfile
import app.model.Group

import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes

import app.ui.base.BaseViewFragment

/**
 * The [BaseViewFragment] subclass to edit the client group membership of a user.
 */
class ClientGroupFragment : BaseViewFragment() {
    private lateinit var viewModel: EditGroupAssignmentViewModel
    private lateinit var clientGroupAdapter: ClientGroupsAdapter
    private lateinit var clientGroupsRecyclerView: RecyclerView
    private lateinit var clientGroupTouchListener: GroupsTouchListener
    /**
     * Assigned only in onCreateMenu, so setSaveEnabled can run only after the menu has been
     * created.
     */
    private lateinit var saveMenu: MenuItem

    /**
     * Returns null when there are no arguments or no "UserObjectVO" key; otherwise it unwraps the
     * Parceler-wrapped UserObjectVO and converts it with toUserObject.
     */
    private fun getUserObjectArgument(): UserProfile? {
        return arguments?.let { args ->
            if (args.containsKey("UserObjectVO")) {
                // API 33 and later use the type-safe overload; older versions use the deprecated
                // call, where as? yields null for a value that is not a Parcelable.
                val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    args.getParcelable("UserObjectVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    args.getParcelable("UserObjectVO") as? Parcelable
                }
                Parcels.unwrap<UserObjectVO>(parcelable).toUserObject()
            } else {
                null
            }
        }
    }

    /**
     * Observes saveStatus, where a COMPLETED state carries freshly loaded group data rather than
     * only an acknowledgement.
     */
    private fun handleSaveResult(result: LoadResult<*>) {
        when (result.state) {
            LoadState.REQUESTING -> {
                showProgress()
            }
            LoadState.COMPLETED -> {
                // Replaces the adapter's groups, allowed IDs and enabled IDs before redrawing, so
                // the rebound rows read the new data.
                clientGroupAdapter.setTeams(viewModel.groups)
                clientGroupAdapter.setAllowedIds(viewModel.teamIds)
                clientGroupAdapter.setEnabledIds(viewModel.userGroupIds)
                clientGroupAdapter.notifyItemRangeChanged(0, viewModel.groups.size)
                // Selecting each current membership makes the tracker start from the user's
                // groups; every select fires the observer, which keeps Save disabled because the
                // two sets still match.
                viewModel.userGroupIds.forEach { uid ->
                    clientGroupAdapter.tracker.select(uid)
                }
                hideProgress()
            }
            LoadState.FAILED -> {
                hideProgress()
                AndroidUtils.showOperationFailedAlert(requireContext(), null)
            }
            else -> Log.d("LOG_TAG", "onViewCreated: handle ${result.state}")
        }
    }

    /**
     * Observes updateStatus: COMPLETED closes the activity, and FAILED asks yes/no, where the
     * positive answer repeats the save.
     */
    private fun handleDeleteResult(result: LoadResult<*>) {
        when (result.state) {
            LoadState.REQUESTING -> {
                showProgress()
            }
            LoadState.COMPLETED -> {
                hideProgress()
                requireActivity().finish()
            }
            LoadState.FAILED -> {
                hideProgress()
                AndroidUtils.showYesNoAlert(requireContext(), true, { _, _ ->
                    onDiscardConfirmed()
                }, null)
            }
            else -> Log.d("LOG_TAG", "onViewCreated: handle ${result.state}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_client_groups, container, false)
    }

    override fun onDestroy() {
        // Removes the listener added in onViewCreated.
        clientGroupsRecyclerView.removeOnItemTouchListener(clientGroupTouchListener)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so loaded groups survive a configuration
        // change.
        viewModel = ViewModelProvider(this)[EditGroupAssignmentViewModel::class.java]
        clientGroupsRecyclerView = view.findViewById(IdRes.recycler_client_groups)
        clientGroupsRecyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        clientGroupTouchListener = GroupsTouchListener(requireContext(), clientGroupsRecyclerView)
        clientGroupsRecyclerView.addOnItemTouchListener(clientGroupTouchListener)
        clientGroupAdapter = ClientGroupsAdapter(requireContext())
        clientGroupsRecyclerView.setAdapter(clientGroupAdapter)
        // The tracker must exist before the observer is added and before handleSaveResult selects
        // keys.
        clientGroupAdapter.tracker = ClientGroupsPager.create(clientGroupsRecyclerView)
        // After each change, Save is enabled only if the two ID sets differ in either direction.
        // Example: the user has [a,b] and the selection is [b,c]; selection minus user is {c}, so
        // Save is enabled. With the selection [b,a], both differences are empty, so Save is
        // disabled.
        clientGroupAdapter.tracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onItemStateChanged(key: String, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                // Check if the group user selected is different with current groups the user already in
                val adapterGroupIds = clientGroupAdapter.getSelectedTeams()
                    .map { g: Group -> g.getGroupId() }
                setSaveEnabled(adapterGroupIds.subtract(viewModel.userGroupIds.toSet()).isNotEmpty() ||
                        viewModel.userGroupIds.subtract(adapterGroupIds.toSet()).isNotEmpty())
            }
        })
        val toolbar = view.findViewById<MaterialToolbar>(IdRes.toolbar)
        val activity = requireActivity()
        // Only an AppCompatActivity gets the toolbar as its action bar with an up arrow; the
        // navigation click closes the activity in either case.
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        }
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        // Tied to viewLifecycleOwner, so the provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(object: MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(MenuRes.menu_save, menu)
                saveMenu = menu.findItem(IdRes.menu_item_save)
                // Without a context the item keeps its default view and setSaveEnabled has nothing
                // to change; otherwise a MenuButton replaces it and starts disabled until the
                // selection differs.
                context?.let { ctx ->
                    // Replace save item view with button
                    val saveButton = MenuButton(ctx)
                    val text = getString(StringRes.Save)
                    saveButton.setText(text)
                    saveButton.setOnClickListener { v -> onSaveClick() }
                    saveMenu.actionView = saveButton
                    saveMenu.isVisible = true
                    setSaveEnabled(false)
                }
            }
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Reports every item routed to this provider as handled; the save action goes
                // through the button's click listener instead.
                return true
            }
        }, viewLifecycleOwner)

        /** Initializes observers in viewModel */
        viewModel.saveStatus.observe(viewLifecycleOwner, { result ->
            handleSaveResult(result)
        })
        viewModel.updateStatus.observe(viewLifecycleOwner, { result ->
            handleDeleteResult(result)
        })
        // The user from the arguments is set on the view model before the load is requested.
        viewModel.currentUser = getUserObjectArgument()
        viewModel.loadClientGroups()
    }

    private fun setSaveEnabled(enabled: Boolean) {
        val saveButton = saveMenu.actionView
        // Does nothing when the action view is missing or is not a MenuButton.
        if (saveButton != null && saveButton is MenuButton) {
            saveButton.isEnabled = enabled
        }
    }

    private fun onNavigationClick(view: View) {
        requireActivity().finish()
    }

    private fun onDiscardConfirmed() {
        // The retry from the failure dialog resends the current selection.
        saveClientGroups()
    }

    private fun saveClientGroups() {
        // Sends the tracker's current selection, not only the changed entries, as the user's full
        // group list.
        val userGroups = clientGroupAdapter.getSelectedTeams() as MutableList<Group>
        viewModel.updateClientGroupsToUser(userGroups)
    }

    private fun onSaveClick() {
        saveClientGroups()
    }
}
