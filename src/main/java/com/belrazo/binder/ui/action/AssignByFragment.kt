package com.belrazo.binder.ui.action

import com.talmelor.pestdaily.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import app.ui.base.BaseViewFragment

/**
 * The "assign by" option screen: lists the options of how many assignees must complete the action
 * (anyone, majority, all, as ActionAssigneesFragment offers them) and sets the chosen one on the
 * view model's action config.
 */
class AssignByFragment : BaseViewFragment() {

    companion object {
        const val TAG_FRAGMENT_ASSIGN_BY = "fragment_assign_by"

        /** The view model is set on a field, not put into arguments, as in ActionAssigneesFragment. */
        fun newInstance(vm: ActionViewModel<*>): AssignByFragment {
            val fragment = AssignByFragment()
            fragment.setViewModel(vm)
            return fragment
        }
    }

    private var viewModel: ActionViewModel<*>? = null

    fun setViewModel(viewModel: ActionViewModel<*>) {
        this.viewModel = viewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_assign_by, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val optionStrings = arrayOf<String>(
            getString(R.string.Anyone),
            getString(R.string.Majority),
            getString(R.string.All)
        )
        val listView = view.findViewById<ListView>(R.id.assign_by_list)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_list_item_single_choice, optionStrings
        )
        val vm = viewModel
        if (vm != null) {
            listView.setItemChecked(ActionAssigneesFragment.optionToIndex(vm.actionData.assigneeOptions), true)
        }
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                viewModel?.actionData?.assigneeOptions = ActionAssigneesFragment.toAssigneeOption(position)
            }
    }
}
