/*
 * Collects a title and description for a new blank workspace and submits them through
 * WorkspaceViewModel.createBlankWorkspace. Edits in either field re-run updateCreateButton, so the
 * toolbar's MenuButton is enabled only while the trimmed title is non-empty. The view model's
 * createState drives the button: while requesting it shows a progress indicator, on completion it
 * opens the new binder as a chat and finishes the activity, otherwise it restores the label and
 * shows an alert. updateCreateButton reads the lateinit titleInput, so it needs onViewCreated to
 * have run first.
 */
package app.workspace

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import org.greenrobot.eventbus.EventBus
import app.meetings.model.BusEvent
import app.model.UserBinder
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.ui.base.BaseViewFragment
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.domain.OpenChat

class NewBlankWorkspaceFragment : BaseViewFragment(), TextWatcher {
    private lateinit var titleInput: TextInputEditText
    private lateinit var descriptionInput: TextInputEditText
    private var menuItem: MenuItem? = null
    private var progressView: View? = null
    /**
     * Label view inside the MenuButton; it and progressView stay null until onCreateOptionsMenu
     * runs, hence the ?. calls.
     */
    private var contentView5: View? = null
    private lateinit var viewModel: WorkspaceViewModel

    /**
     * Any state other than REQUESTING and COMPLETED goes to the else branch and is shown as a
     * failure.
     */
    private fun onViewModelStateChanged(result: LoadResult<*>) {
        when (result.state) {
            // Show the progress indicator inside the menu button while the request runs
            LoadState.REQUESTING -> {
                contentView5?.visibility = View.GONE;progressView?.visibility =
                    View.VISIBLE
            }
            LoadState.COMPLETED -> {
                // Notifies EventBus subscribers before the activity finishes.
                EventBus.getDefault().post(BusEvent(this, 235))
                val openChat = OpenChat(requireContext(), null)
                // COMPLETED results are expected to carry a UserBinder; the cast throws on null or
                // any other type.
                openChat.open(result.data as UserBinder)
                requireActivity().finish()
            }
            else -> {
                // Brings the label back so the user can retry.
                contentView5?.setVisibility(View.VISIBLE);
                progressView?.setVisibility(View.GONE);
                AndroidUtils.showOperationFailedAlert(requireContext(), null)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Stored in BaseViewFragment's contentView as well as returned.
        contentView = inflater.inflate(LayoutRes.fragment_new_blank_workspace, container, false)
        return contentView
    }

    private fun performNewWorkspace() {
        Log.d("NewBlankWorkspaceFragment", "performNewWorkspace: ")
        val name = titleInput.text.toString()
        val note = descriptionInput.text.toString()
        // The raw text is passed on untrimmed; trimming only affects the button state.
        viewModel.createBlankWorkspace(name, note)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops items already in the menu so only this fragment's items remain.
        menu.clear()
        inflater.inflate(MenuRes.menu_new_blank_workspace, menu)
        menuItem = menu.findItem(IdRes.menu_create)
        // A custom action view replaces the plain menu item, giving room for the label and the
        // progress indicator.
        val button = MenuButton(requireContext())
        contentView5 = button.findViewById(IdRes.menu_button_text)
        progressView = button.findViewById(IdRes.menu_button_progress)
        progressView?.visibility = View.GONE
        contentView5?.visibility = View.VISIBLE
        button.setText(getString(StringRes.Create))
        button.setOnClickListener { view: View -> this.onCreateClicked(view) }
        // Throws if the inflated menu has no menu_create item.
        menuItem!!.setActionView(button)
        // Fields may already hold text when the menu is rebuilt, so the enabled state is set at
        // once.
        updateCreateButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(WorkspaceViewModel::class.java)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed.
        viewModel.createState.observe(viewLifecycleOwner) { this.onViewModelStateChanged(it) }
        // Requests the options menu, which leads to onCreateOptionsMenu.
        setHasOptionsMenu(true)
        val toolbar = view.findViewById<Toolbar>(IdRes.toolbar)
        toolbar.title = getString(StringRes.new_workspace)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { view: View -> this.onNavigateUpClicked(view) }
        titleInput = view.findViewById(IdRes.et_title)
        descriptionInput = view.findViewById(IdRes.et_description)
        val textWatcher: TextWatcher = this
        titleInput.addTextChangedListener(textWatcher)
        descriptionInput.addTextChangedListener(textWatcher)
    }

    private fun updateCreateButton() {
        val actionView = menuItem?.actionView
        // For example, a title of "  " trims to empty and disables the button, while " a " enables
        // it.
        actionView?.isEnabled = !TextUtils.isEmpty(titleInput.text?.trim())
    }

    private fun onCreateClicked(view: View) {
        performNewWorkspace()
    }

    private fun onNavigateUpClicked(view: View) {
        requireActivity().finish()
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Only this callback is used; it fires on every edit in either field.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        updateCreateButton()
    }

    override fun afterTextChanged(text: Editable?) {}
}
