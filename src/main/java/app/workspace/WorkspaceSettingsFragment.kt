/*
 * Shows an edit screen for a board's title and description and saves changes through
 * WorkspaceViewModel. onViewCreated unwraps the board from the arguments, hands it to the view
 * model, observes saveState and fills the two fields. After that, each keystroke re-evaluates
 * whether the toolbar's save button is enabled. The save button is a MenuButton set as the action
 * view of the save menu item, and clicking it calls saveWorkspace with the current field text. A
 * COMPLETED save finishes the host activity, while any other non-requesting state just hides the
 * progress.
 */
package app.workspace

import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.model.Board
import org.parceler.Parcels
import com.talmelor.pestdaily.R
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import app.util4.BoardMeetUtil
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton

class WorkspaceSettingsFragment : BaseViewFragment(), TextWatcher {

    private lateinit var viewModel: WorkspaceViewModel
    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText

    private var saveItem: MenuItem? = null


    /**
     * The argument is a Parcels-wrapped BinderObjectVO stored under the key "BinderObjectVO"; the
     * result is null when no VO is present, which leaves both fields empty.
     */
    private fun getBoardArgument(): Board? {
        val vo = Parcels.unwrap<Any>(arguments?.getParcelable<Parcelable>("BinderObjectVO")) as BinderObjectVO?
        return vo?.toBinderObject()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.workspace_settings,menu)
        saveItem = menu.findItem(R.id.menu_save)
        val mbtn = MenuButton(requireContext())
        val saveText = getString(R.string.Save)
        mbtn.setText(saveText)
        mbtn.setOnClickListener {
            // Sends the raw field text; trimming happens only in the enabled check, not here.
            viewModel.saveWorkspace(etTitle.text.toString(),etDescription.text.toString())
        }
        saveItem!!.actionView = mbtn
        // Sets the initial enabled state, since text changes made before this menu item existed
        // found saveItem null and updated nothing.
        updateSaveButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binderObject = getBoardArgument()
        viewModel = ViewModelProvider(this).get(WorkspaceViewModel::class.java)
        viewModel.initBoard(binderObject)
        viewModel.saveState.observe(viewLifecycleOwner){ b->
            when(b.getState()){
                LoadResult.LoadState.REQUESTING->{
                    super.showProgress()
                }
                LoadResult.LoadState.COMPLETED->{
                    super.hideProgress()
                    requireActivity().finish()
                }
                else ->{
                    super.hideProgress()
                }
            }
        }
        setHasOptionsMenu(true)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        val actionbar: ActionBar? =
            (requireActivity() as AppCompatActivity).supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { requireActivity().finish() }
        toolbar.title = getString(R.string.toolbar_title)

        val etTitleLayout = view.findViewById<TextInputLayout>(R.id.layout_title)
        etTitleLayout.hint = getString(R.string.title_hint)
        etTitle = view.findViewById(R.id.et_title)
        etDescription = view.findViewById(R.id.et_description)
        // Listeners are added only after viewModel is initialised, because the setText calls below
        // fire onTextChanged and so updateSaveButton, which reads the view model.
        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)
        if(binderObject != null) {
            etTitle.setText(BoardMeetUtil.getBoardTitle(binderObject))
            if (!binderObject.getDescription().isNullOrEmpty()) {
                etDescription.setText(binderObject.getDescription())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v =  inflater.inflate(R.layout.fragment_workspace_settings, container, false)
        contentView = v
        return v
    }

    override fun afterTextChanged(edit: Editable?) {
        // No need
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // No need
    }

    override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {
        //when user edited the title and description then enabled the save.
        updateSaveButton()
    }

    /**
     * Enables save only when the trimmed title or description differs from the board's stored
     * values. For example, a stored title Alpha with field text "Alpha " compares equal and keeps
     * save disabled, while "Alpha2" enables it. A null stored description reads as an empty
     * string, matching an empty field.
     */
    private fun updateSaveButton() {
        val boardTitle = etTitle.text?.trim()
        val title = viewModel.getDisplayTitle2()
        val des = etDescription.text?.trim()
        val desc = viewModel.getBoardDescription()
        saveItem?.actionView?.isEnabled = (!TextUtils.equals(title,boardTitle) || !TextUtils.equals(desc,des))
    }
}
