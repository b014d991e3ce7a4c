/*
 * Shows a list of backgrounds loaded by a view model and offers a toolbar "Set" action that
 * applies the chosen item and closes the activity. onViewCreated sets up the toolbar, the list
 * adapter and a menu provider, then observes the view model's status to switch between the
 * progress bar, the list and an error dialog. The adapter reports selection changes through
 * changeListener, which toggles the Set button. Loading starts only with the final init call.
 */
package com.belrazo.binder.ui.meet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.widget.MenuButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes

class MeetListFragment:BaseViewFragment() {
    /**
     * Assigned only in onCreateMenu, so a listener callback arriving before the menu exists would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var actionView: View
    private val changeListener: MeetingRosterCountListener = object : MeetingRosterCountListener {
        override fun onRosterCountChanged(count: Int, oldCount: Int) {
            // "Set" is only enabled when the selection differs from the current one
            actionView.isEnabled = oldCount != viewModel.selectedIndex
        }
    }

    private val viewModel: VirtualBackgroundsViewModel by viewModels()
    /**
     * Built when the fragment is constructed rather than per view, so the same adapter instance is
     * reattached whenever the view is recreated.
     */
    private val adapter: CoBrowseTabsAdapter = CoBrowseTabsAdapter(changeListener)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_virtual_backgrounds, container, false)

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<View>(IdRes.vvb_toolbar) as Toolbar).let {
            (requireActivity() as AppCompatActivity).setSupportActionBar(it)
        }
        val pb_loading = view.findViewById<View>(IdRes.vvb_loading) as ProgressBar
        val rv_loading = view.findViewById<View>(IdRes.vvb_list) as RecyclerView
        rv_loading.adapter = adapter

        //set menu
        requireActivity().addMenuProvider(object : MenuProvider {
            // Bound to viewLifecycleOwner at RESUMED, so the menu is added only while the fragment
            // is resumed and is removed when its view is destroyed.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clears any existing items before inflating, so the menu shows only the Set
                // action.
                menu.clear()
                menuInflater.inflate(MenuRes.menu_set_action, menu)
                // A new button is made each time the menu is created and starts disabled until the
                // adapter reports a selection change.
                actionView = MenuButton(requireContext()).apply {
                    setText(getString(StringRes.Set))
                    isEnabled = false
                    // Applies the adapter's current selection and then closes the host activity.
                    setOnClickListener { v: View ->
                        viewModel.applyBackground(adapter.selectedPosition)
                        requireActivity().finish()
                    }
                }
                menu.findItem(IdRes.action_set).actionView = actionView
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        requireActivity().finish()
                    }
                }
                // Returns true for every item, so all menu events are treated as handled here.
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        // 4: loading failed, 3: loaded, anything else: still loading
        viewModel.status.observe(viewLifecycleOwner) { status: Int? ->
            when (status) {
                4 -> {
                    pb_loading.visibility = View.GONE
                    // The dialog cannot be cancelled, so OK is the only way out and it finishes
                    // the activity.
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(StringRes.load_error_title)
                        .setMessage(StringRes.load_error_message)
                        .setPositiveButton(StringRes.OK) { di: DialogInterface, i: Int -> finishOnConfirm(di, i) }
                        .setCancelable(false)
                        .show()
                }
                3 -> {
                    pb_loading.visibility = View.GONE
                    rv_loading.visibility = View.VISIBLE
                    // Copies the loaded list and the current selection into the adapter, then
                    // redraws the whole list.
                    adapter.uris = viewModel.backgrounds
                    adapter.selectedPosition = viewModel.selectedIndex
                    adapter.notifyDataSetChanged()
                }
                else -> {
                    pb_loading.visibility = View.VISIBLE
                    rv_loading.visibility = View.GONE
                }
            }
        }
        // Called after the observer is registered, so status changes from loading reach the
        // observer.
        viewModel.init()
    }

    private fun finishOnConfirm(di: DialogInterface, i: Int) {
        requireActivity().finish()
    }


}
