/*
 * Hosts a shared co-browse content view and a toolbar of pen, arrow, eraser and tabs controls,
 * wiring them to a MeetView presenter that it creates in onCreate and destroys in onDestroy.
 * Control taps become page indexes sent through setSelectedIndex. The presenter calls back through
 * MeetListener with onPageSelected, onPageUpdated and onDataRefresh, which keep the toolbar
 * highlight, presenter names and group visibility in step. In the view lifecycle, onViewCreated
 * binds every view and re-parents the presenter's content view before calling attachView, and
 * onDestroyView removes that content view before detachView. A popup lists joined rosters so the
 * presenter can switch whose page is shown, and erasing waits for a confirmation dialog.
 */
package com.belrazo.binder.ui.meet

import android.content.MutableContextWrapper
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.elevation.SurfaceColors
import com.belrazo.binder.ui.common.AlertDialogFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import app.kit.ApplicationDelegate
import app.model.SessionRoster
import app.ui.base.BaseViewFragment
import app.res.ColorRes
import app.res.ColorResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import theme.ThemeUtils
import app.util4.ActorNameUtils
import app.util4.SnackbarUtils

class BinderPage : BaseViewFragment(), MeetListener {

    /**
     * Enabled only while the current controller is the host; onPageUpdated sets it.
     */
    private lateinit var tabsButton: ImageView

    /**
     * Rotated 180 degrees while the presenter popup is open and back to 0 when it is dismissed.
     */
    private lateinit var presenterDropDownImageView: ImageView

    /**
     * The highlighted toolbar control, or null when none is; setSelectedControl keeps at most one
     * control styled as selected.
     */
    private var selectedControl: ImageView? = null

    /**
     * Created in onCreate, so it exists before any view callback runs and outlives view recreation
     * until onDestroy.
     */
    private lateinit var presenter: MeetView

    /**
     * Holds the presenter's content view; it is emptied in onDestroyView so the same view can be
     * added again on the next onViewCreated.
     */
    private lateinit var container2: CoordinatorLayout

    /**
     * Exactly one of these two groups is visible, chosen by presenter.isActive in onPageUpdated;
     * only the presenter group opens the roster menu.
     */
    private lateinit var presenterPresenterGroup: View
    private lateinit var viewerPresenterGroup: View

    private lateinit var presenterPresenterName: TextView
    private lateinit var viewerPresenterName: TextView

    /**
     * Returns the top edge of the window's visible display frame in pixels; onViewCreated uses it
     * as the content group's top margin so content starts below whatever covers the top of the
     * window.
     */
    private fun getVisibleTopOffset(): Int {
        val visibleFrame = Rect()
        val activity = requireActivity()
        activity.window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        return visibleFrame.top
    }

    // Tapping the selected control again deselects it.
    private fun setSelectedControl(control: ImageView) {
        if (this.selectedControl === control) {
            styler.apply(control, false)
            this.selectedControl = null
        } else {
            // Unstyles the previous control first so two controls are never shown as selected
            // together.
            this.selectedControl?.let { current -> styler.apply(current, false) }
            styler.apply(control, true)
            this.selectedControl = control
        }
    }

    private lateinit var penButton: ImageView

    /**
     * Sends 0 when the pen is already selected, turning it off, and 1 otherwise; if the provider
     * then reports 1, onPageSelected finds the pen already selected and returns.
     */
    private fun onPenClicked(v: View) {
        val index = if (selectedControl === penButton) 0 else 1
        presenter.setSelectedIndex(index)
        setSelectedControl(penButton)
    }

    private lateinit var arrowButton: ImageView

    /**
     * Same toggle as the pen, with 2 as the arrow's index.
     */
    private fun onArrowClicked(v: View) {
        val index = if (selectedControl === arrowButton) 0 else 2
        presenter.setSelectedIndex(index)
        setSelectedControl(arrowButton)
    }

    /**
     * Never selected by a tap; it is highlighted only when onPageSelected receives 3.
     */
    private lateinit var eraserButton: ImageView

    /**
     * The eraser asks for confirmation; the provider is only told once it is confirmed.
     */
    private fun onEraserClicked(v: View?) {
        showEraseAllDialog()
    }

    /**
     * Opens the co-browse tabs fragment in a new stack activity with no arguments.
     */
    private fun onTabsClicked(v: View?) {
        val activity = activity
        val clazz = CoBrowseTabsFragment::class.java
        UiUtils.startStackActivityWithFragmentName(activity, MXStackActivity::class.java, clazz.name, null)
    }

    /**
     * Opening the menu flips the dropdown arrow; onPresenterMenuDismissed turns it back.
     */
    private fun onPresenterGroupClicked(v: View) {
        showPresenterMenu()
        presenterDropDownImageView.rotation = 180f
    }

    private fun onPresenterMenuDismissed(menu: PopupMenu) {
        presenterDropDownImageView.rotation = 0f
    }

    private fun showEraseAllDialog() {
        // Shows nothing when the fragment is not attached to an activity.
        val activity = activity ?: return
        // This fragment listens to both buttons, so confirmation arrives in onPositiveButtonClick;
        // the confirm button is tinted with the destructive color.
        val builder = AlertDialogFragment.Builder(activity)
        builder.setTitle(StringRes.erase_all_title)
            .setMessage(StringRes.erase_all_message)
            .setPositiveButton(StringRes.erase_all_confirm, this,
                               ApplicationDelegate.getColor2(ColorResources.destructive_color)).setNegativeButton(StringRes.cancel, this)
        // This tag must match ERASE_ALL_DIALOG_TAG or onPositiveButtonClick will never act on it.
        showDialogFragment(builder.build(), "erase_all_dialog")
    }

    private fun showPresenterMenu() {
        val context = requireContext()
        val anchor = presenterPresenterGroup
        val menu = PopupMenu(context, anchor)
        val m = menu.menu
        // pages is rebuilt on each read, so this one snapshot both builds the items and, through
        // the click closure, resolves the picked index.
        val rosters = presenter.pages
        val currentPage = presenter.currentPage
        // The item id is the roster's index in the list.
        for ((index, roster) in rosters.withIndex()) {
            var name = ActorNameUtils.getFallbackName(roster)
            // Host entries get the host name format; the entry matching the current page by
            // display name then gets a leading check mark, so a current host gets both.
            if (roster.isHost) {
                name = getString(StringRes.roster_name_host_format, name)
            }
            if (roster.displayName == currentPage.displayName) {
                name = "\u2713 $name"
            }
            m.add(0, index, 0, name)
        }
        menu.setOnMenuItemClickListener { item ->
            onPresenterMenuItemSelected(rosters, item)
        }
        menu.setOnDismissListener { onPresenterMenuDismissed(it) }
        menu.show()
    }

    private fun onPresenterMenuItemSelected(rosters: List<SessionRoster>, item: MenuItem): Boolean {
        // Assigning currentPage sends the roster's display name to the provider; returning true
        // marks the click as handled.
        presenter.currentPage = rosters[item.itemId]
        return true
    }

    /**
     * Maps a provider page index to a control: 1 pen, 2 arrow, 3 eraser, anything else none. When
     * the index maps to none, the equality check just before guarantees selectedControl is
     * non-null, and passing it to setSelectedControl toggles it off.
     */
    override fun onPageSelected(index: Int) {
        val control = when (index) {
            1 -> penButton
            2 -> arrowButton
            3 -> eraserButton
            else -> null
        }
        if (selectedControl === control) {
            return
        }
        if (control == null) {
            setSelectedControl(selectedControl!!)
        } else {
            setSelectedControl(control)
        }
    }

    override fun onPositiveButtonClick(dialog: AlertDialogFragment) {
        super.onPositiveButtonClick(dialog)
        // Sends page 3 only when the erase-all dialog is confirmed; Cancel or dismissing it sends nothing.
        if (ERASE_ALL_DIALOG_TAG == dialog.tag) {
            presenter.setSelectedIndex(3)
        }
    }

    /**
     * Called when the provider closes; opens the start co-browse fragment in a new stack activity
     * with open_url set to true.
     */
    override fun onDataRefresh() {
        val args = Bundle()
        args.putBoolean("open_url", true)
        val activity = activity
        val clazz = StartCoBrowseFragment::class.java
        UiUtils.startStackActivityWithFragmentName(activity, MXStackActivity::class.java, clazz.name, args)
    }

    /**
     * A host controller enables tabs and shows the host label in both groups; anyone else disables
     * tabs and shows their fallback name. attachView passes notify false, so the snackbar appears
     * only for later controller changes.
     */
    override fun onPageUpdated(controller: SessionRoster, notify: Boolean) {
        if (controller.isHost) {
            tabsButton.isEnabled = true
            presenterPresenterName.setText(StringRes.presenter_name_host)
            viewerPresenterName.setText(StringRes.presenter_name_host)
            if (notify) {
                SnackbarUtils.showStringResAtBottom(container2, StringRes.presenter_changed_to_host, -1)
            }
        } else {
            tabsButton.isEnabled = false
            val presenterName = ActorNameUtils.getFallbackName(controller)
            viewerPresenterName.text = presenterName
            presenterPresenterName.text = presenterName
            if (notify) {
                val text = getString(StringRes.presenter_changed_format, presenterName)
                SnackbarUtils.showTextAndShow(container2, text, -1)
            }
        }
        // DefaultMeetPresenter reads isActive once when built, so this choice stays the same for
        // the fragment's life.
        if (presenter.isActive) {
            presenterPresenterGroup.visibility = View.VISIBLE
            viewerPresenterGroup.visibility = View.GONE
        } else {
            presenterPresenterGroup.visibility = View.GONE
            viewerPresenterGroup.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_cobrowse, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // bindModel registers the presenter on the meet event bus; it stays registered until
        // destroy in onDestroy.
        val provider = MeetManager.getInstance().coBrowseProvider
        presenter = DefaultMeetPresenter(provider)

        presenter.bindModel(null)
    }

    override fun onDestroy() {
        super.onDestroy()

        // destroy clears the provider listener and unregisters from the event bus.
        presenter.destroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // An Android view can have only one parent, so the shared content view must leave this
        // container before the next view can add it.
        container2.removeAllViews()

        // After detachView no presenter callbacks reach this fragment, whose views are now gone.
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val container = view.findViewById<ViewGroup>(IdRes.cobrowse_root)
        container.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(requireContext()))
        container2 = view.findViewById(IdRes.cobrowse_content_group)
        penButton = view.findViewById(IdRes.cobrowse_ctrl_pen)
        arrowButton = view.findViewById(IdRes.cobrowse_ctrl_arrow)
        eraserButton = view.findViewById(IdRes.cobrowse_ctrl_eraser)
        tabsButton = view.findViewById(IdRes.cobrowse_ctrl_tabs)

        presenterPresenterGroup = view.findViewById(IdRes.cobrowse_presenter_presenter_group)
        presenterPresenterName = view.findViewById(IdRes.cobrowse_presenter_presenter_name)
        presenterDropDownImageView = view.findViewById(IdRes.cobrowse_presenter_dropdown)

        viewerPresenterGroup = view.findViewById(IdRes.cobrowse_viewer_presenter_group)
        viewerPresenterName = view.findViewById(IdRes.cobrowse_viewer_presenter_name)

        // The shared content view may still carry an older activity as its base context.
        val page = presenter.getView()
        val context = page.context
        if (context is MutableContextWrapper && activity != null) {
            context.baseContext = activity
        }
        // Empties the container before adding; -1 by -1 layout params are MATCH_PARENT in both
        // directions.
        container2.removeAllViews()
        val params = CoordinatorLayout.LayoutParams(-1, -1)
        container2.addView(page, params)
        val lparams = container2.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the content down by the visible frame's top offset.
        lparams.topMargin = getVisibleTopOffset()
        container2.layoutParams = lparams

        // Each drawing control starts unselected; the tabs button is never styled.
        styler.apply(penButton, false)
        penButton.setOnClickListener { v -> onPenClicked(v) }
        styler.apply(arrowButton, false)
        arrowButton.setOnClickListener { v -> onArrowClicked(v) }
        styler.apply(eraserButton, false)
        eraserButton.setOnClickListener { v -> onEraserClicked(v) }
        tabsButton.setOnClickListener { v -> onTabsClicked(v) }
        presenterPresenterGroup.setOnClickListener { v -> onPresenterGroupClicked(v) }

        // Attached last because attachView immediately calls onPageUpdated, which reads the
        // lateinit views bound above.
        presenter.attachView(this)
    }

    private val styler: ControlStyler = ControlStyler()

    /**
     * Tints a control by its selection state with theme colors resolved from the control itself.
     */
    class ControlStyler {

        fun apply(view: ImageView, selected: Boolean) {
            applyState(view, selected)
        }

        // Selection swaps the icon and background tints.
        private fun applyState(control: ImageView, selected: Boolean) {
            // A multiply of 0xFF000000 zeroes every RGB channel and the add color fills them, so
            // each drawn pixel takes the resolved color and keeps its alpha.
            val selectedFilter = LightingColorFilter(-0x1000000,
                                                     ThemeUtils.resolveColor(control, ColorRes.ctrl_primary_color))
            val normalFilter = LightingColorFilter(-0x1000000,
                                                   ThemeUtils.resolveColor(control, ColorRes.ctrl_secondary_color))
            // With selected true the icon gets the secondary color and the background the primary;
            // with false, the reverse.
            if (selected) {
                setFilters(control, normalFilter, selectedFilter)
            } else {
                setFilters(control, selectedFilter, normalFilter)
            }
        }

        // The first filter tints the icon and the second tints the background drawable.
        private fun setFilters(control: ImageView, selectedFilter: ColorFilter,
                               normalFilter: ColorFilter) {
            control.colorFilter = selectedFilter
            control.background.colorFilter = normalFilter
        }
    }

    companion object {
        /**
         * Compared with the dialog's tag in onPositiveButtonClick.
         */
        private const val ERASE_ALL_DIALOG_TAG = "erase_all_dialog"
    }
}
