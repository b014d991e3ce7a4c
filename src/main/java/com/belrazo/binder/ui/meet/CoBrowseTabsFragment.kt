/*
 * Hosts the co-browse tab list. It builds a presenter over the meeting's co-browse provider and
 * lays the tabs out in a two-column grid, forwarding tab taps and closes to the presenter. The
 * presenter listens for events from onCreate to onDestroy, but is attached only from onViewCreated
 * to onDestroyView, so its callbacks reach this fragment only while the view exists. Closing the
 * last tab instead offers to stop co-browse. Adding a tab opens a URL page for a result.
 */
package com.belrazo.binder.ui.meet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.res.ColorResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.common.AlertDialogFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.meetsdk.MeetView
import com.belrazo.mxcb.MxItem

class CoBrowseTabsFragment : BaseViewFragment(), CoBrowseProgressView {
    private lateinit var presenter: CoBrowseTabsView
    private lateinit var adapter: TabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider: MeetView = MeetManager.getInst().coBrowseProvider
        presenter = CoBrowseTabsPresenter(provider)
        // Registers the presenter on the EventBus; this is balanced by presenter.destroy() in
        // onDestroy.
        presenter.bindModel(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_cobrowse_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = view.findViewById<Toolbar>(IdRes.cobrowse_tabs_toolbar)
        (getHostActivity() as AppCompatActivity?)?.setSupportActionBar(toolbar)
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
        val recyclerView = view.findViewById<RecyclerView>(IdRes.cobrowse_tabs_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        // The first callback leads to the presenter removing that item from the provider and
        // finishing the host activity. The second callback closes just that tab.
        adapter = TabAdapter(object : ControllerListener {
            override fun addListener(tab: MxItem) {
                presenter.onTabSelected(tab)
            }

            override fun removeListener(tab: MxItem) {
                // Counts the adapter's last loaded list, not the provider's current items.
                if (adapter.getTabs().size == 1) {
                    // last tab left, ask whether to stop co-browse
                    requestStopCoBrowse()
                    return
                }
                presenter.onTabClose(tab)
            }
        })
        recyclerView.adapter = adapter
        // The initial list is read directly before attaching. Later changes arrive through
        // onTabsUpdated, which needs the view to be attached.
        adapter.setTabs(presenter.getTabs())
        presenter.attachView(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_cobrowse_tabs, menu)
        val item = menu.findItem(IdRes.menu_add)
        if (item != null) {
            val actionView = MenuButton(requireContext())
            actionView.setText(getString(StringRes.Add))
            // A custom action view takes the clicks itself, so they never reach
            // onOptionsItemSelected; both paths therefore call openUrlPage.
            actionView.setOnClickListener { openUrlPage() }
            item.actionView = actionView
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                getHostActivity()?.finish()
                return true
            }
            IdRes.menu_add -> {
                openUrlPage()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the presenter from calling finishView or onTabsUpdated after the view and its
        // adapter are gone.
        presenter.detachView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ADD_URL) {
            // Only an OK result from the URL page closes this screen too; a cancel returns to the
            // tab list.
            if (resultCode == Activity.RESULT_OK) {
                val activity = getHostActivity()
                activity?.finish()
            }
        }
    }

    private fun openUrlPage() {
        val args = Bundle()
        // Tells the StartCoBrowseFragment page to open in URL mode.
        args.putBoolean("open_url", true)
        UiUtils.startStackActivityForResultFromFragmentSimple(
            getHostActivity(), this, REQUEST_CODE_ADD_URL,
            MXStackActivity::class.java, StartCoBrowseFragment::class.java.name, args
        )
    }

    private fun requestStopCoBrowse() {
        val activity = getHostActivity() ?: return
        val builder = AlertDialogFragment.Builder(activity)
        builder.setTitle(StringRes.stop_cobrowse_title)
            .setMessage(StringRes.stop_cobrowse_message).setPositiveButton(
                StringRes.stop_cobrowse_confirm,
                this, ApplicationDelegate.getColor2(ColorResources.destructive_action)
            )
            .setNegativeButton(StringRes.cancel, this)
        // The tag is what onPositiveButtonClick uses to tell this dialog apart from others.
        showDialogFragment(builder.create(), STOP_CO_BROWSE_DIALOG_TAG)
    }

    override fun onPositiveButtonClick(dlg: AlertDialogFragment?) {
        if (STOP_CO_BROWSE_DIALOG_TAG == dlg?.tag) {
            // This only starts quitting co-browse with progress shown; the screen closes later,
            // when the presenter receives its stop event and calls finishView.
            presenter.refreshTabs()
        } else {
            super.onPositiveButtonClick(dlg)
        }
    }

    override fun finishView() {
        val activity = getHostActivity()
        activity?.finish()
    }

    override fun onTabsUpdated() {
        adapter.setTabs(presenter.getTabs())
        // setTabs alone is not relied on to refresh, so the whole grid is rebound here.
        adapter.notifyDataSetChanged()
    }

    companion object {
        private const val REQUEST_CODE_ADD_URL = 219
        private const val STOP_CO_BROWSE_DIALOG_TAG = "stop_co-browse_dialog"
    }
}
