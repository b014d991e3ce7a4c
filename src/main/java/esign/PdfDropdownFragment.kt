/*
 * Presents a single-choice picker and returns the picked string to the host activity.
 * onViewCreated reads the choice list (a JSON string array), the current choice and a label from
 * the fragment arguments, then wires the toolbar, menu and list in that order. The adapter's rows
 * and the fragment share the selectedChoice and selectedIndex fields, and updateDoneButton enables
 * the menu's Done button only while a non-empty choice is held. Tapping Done puts selectedChoice
 * into a result Intent with RESULT_OK and finishes the activity, while the Up arrow finishes it
 * without setting a result here.
 */
package esign

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseViewFragment
import app.util2.StringUtil
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.util.Log
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes

class PdfDropdownFragment : BaseViewFragment() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private var doneButton: Button? = null

    private var adapter: ChoiceAdapter? = null
    private var selectedChoice: String? = ""
    /**
     * Position of the marked row, or -1 for none; submitChoices recomputes it, so a current choice
     * absent from the list leaves no row marked.
     */
    private var selectedIndex = -1

    private lateinit var label: AppCompatTextView

    inner class ChoiceAdapter :
        RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder>() {

        private val items = ArrayList<String>()

        inner class ChoiceViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            private val nameText: AppCompatTextView =
                itemView.findViewById(IdRes.choice_name)
            private val selectedIcon: AppCompatImageView =
                itemView.findViewById(IdRes.ic_selected)

            // Shows the check icon only on the row matching selectedIndex; the click handler
            // captures the position i that was current at bind time.
            fun bind(i: Int) {

                val item = items[i]
                nameText.text = item

                if (selectedIndex == i) {
                    selectedIcon.visibility = View.VISIBLE
                } else {
                    selectedIcon.visibility = View.INVISIBLE
                }
                itemView.setOnClickListener {
                    selectedChoice = item
                    selectedIndex = i
                    // Every row is rebound because the previously marked position is not kept
                    // separately, and its icon must be hidden.
                    this@ChoiceAdapter.notifyItemRangeChanged(
                        0, itemCount
                    )
                    updateDoneButton()
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): ChoiceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_pdf_dropdown_choice, parent, false)
            return ChoiceViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(
            holder: ChoiceViewHolder,
            position: Int
        ) {
            holder.bind(position)
        }

        /**
         * selectedChoice must already be set before this runs, or no row is preselected.
         */
        fun submitChoices(data: List<String>) {
            items.clear()
            items.addAll(data)
            // Matching is by string equality and takes the first hit, so with ["A","B","A"] and
            // current "A" only row 0 is marked.
            selectedIndex = items.indexOf(selectedChoice)

            notifyItemRangeChanged(0, itemCount)
        }
    }

    /**
     * Parses ARG_KEY_CHOICES as a JSON string array, so ["Yes","No"] gives two rows; a missing,
     * empty or unparsable value yields an empty list, and a parse failure is only logged.
     */
    private fun loadChoices(): List<String> {
        val data: MutableList<String> =
            ArrayList()
        var choicesJson = arguments?.getString(ARG_KEY_CHOICES)
        if (!StringUtil.isEmpty(choicesJson)) {
            try {
                val ss = Gson().fromJson(
                    choicesJson, Array<String>::class.java
                )
                data.addAll(ss.toList())
            } catch (e: Exception) {
                Log.i("PDFDropdownFragment", "parse choices data failed")
            }
        }

        return data
    }

    private fun setupToolbar() {
        // The host is cast to AppCompatActivity, so this screen needs an AppCompat host for the
        // toolbar to act as the action bar.
        if (hostActivity != null) {
            (hostActivity as AppCompatActivity).setSupportActionBar(toolbar)
            (hostActivity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupMenu() {
        // Bound to viewLifecycleOwner, so the provider is removed when this fragment's view is
        // destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(
                menu: Menu,
                menuInflater: MenuInflater
            ) {
                // Add menu items here
                menuInflater.inflate(MenuRes.menu_pdf_dropdown, menu)
                val doneItem = menu.findItem(IdRes.menu_item_done)
                // Done is a button inside the item's action view, so its taps go to this listener
                // rather than to onMenuItemSelected.
                doneButton = doneItem.actionView!!.findViewById<Button>(IdRes.btn_done)
                doneButton?.text = getText(StringRes.Done)
                // The menu can be created after onViewCreated has already loaded a preselected
                // choice, so the button state is synced here.
                updateDoneButton()
                doneButton?.setOnClickListener { it ->
                    val intent = Intent()
                    intent.putExtra(
                        ARG_KEY_NEW_SELECT_CHOICE, selectedChoice
                    )
                    hostActivity?.setResult(Activity.RESULT_OK, intent)
                    hostActivity?.finish()
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // The Up arrow enabled in setupToolbar arrives as android.R.id.home.
                if (menuItem.itemId == android.R.id.home) {
                    hostActivity?.finish()
                    return true
                }
                return false
            }
        }, viewLifecycleOwner)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(IdRes.toolbar)
        setupToolbar()
        setupMenu()

        // Read before the adapter is filled so submitChoices can find the preselected row.
        selectedChoice = arguments?.getString(ARG_KEY_CURRENT_SELECTED_CHOICE)

        label = view.findViewById(IdRes.pdf_label)
        // Without ARG_KEY_LABEL a localized prompt is shown instead.
        var labelText = arguments?.getString(ARG_KEY_LABEL) ?: resources.getString(StringRes.Please_Selecct)
        label.text = labelText

        recyclerView = view.findViewById(IdRes.pdf_options_recyclerview)

        recyclerView.layoutManager = LinearLayoutManager(
            requireContext()
        )
        adapter = ChoiceAdapter()
        recyclerView.adapter = adapter;
        adapter?.submitChoices(loadChoices())
    }

    private fun updateDoneButton() {
        // A null or empty choice keeps Done disabled; before the menu exists doneButton is null
        // and this does nothing.
        doneButton?.isEnabled = !StringUtil.isEmpty(selectedChoice)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(
            LayoutRes.fragment_pdf_dropdown,
            container, false
        )
        return rootView
    }

    companion object {
        /**
         * Callers pass the first three keys as arguments and read the picked string back from the
         * result under ARG_KEY_NEW_SELECT_CHOICE.
         */
        const val ARG_KEY_CHOICES = "arg_key_choices"
        const val ARG_KEY_CURRENT_SELECTED_CHOICE = "arg_key_current_selected_choice"
        const val ARG_KEY_LABEL = "arg_key_label"
        const val ARG_KEY_NEW_SELECT_CHOICE = "arg_key_new_select_choice"
    }
}
