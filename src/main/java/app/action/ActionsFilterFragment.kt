/*
 * Shows a filter screen of checkable action-type rows and returns the checked type numbers to the
 * hosting activity. The arguments may carry a previous selection as an int array under
 * "mSelectedItems", which onCreate stores. onCreateOptionsMenu wires a clear-all button.
 * onViewCreated finds each row, binds it with a label, a starting checked state and a type number,
 * and registers this fragment as its click listener. Every click recomputes whether apply and
 * clear-all are enabled. Apply finishes the activity with RESULT_OK and a "result" extra, while
 * home finishes it with RESULT_CANCELED.
 */
package app.action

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
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.talmelor.pestdaily.R
import app.sync.SessionManager
import app.util6.CollectionUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.actions.ActionsFilterItemLayout

/**
 * One listener instance serves every row, and onClick tells the rows apart by view id.
 */
class ActionsFilterFragment : Fragment(), View.OnClickListener {
    private lateinit var toolbar: Toolbar
    private lateinit var applyButton: MaterialButton
    private lateinit var clearAllButton: Button
    private lateinit var typeLayout: MaterialCardView
    private lateinit var typeTitle: AppCompatTextView
    private lateinit var acknowledgeItem: ActionsFilterItemLayout
    private lateinit var approvalItem: ActionsFilterItemLayout
    private lateinit var eSignItem: ActionsFilterItemLayout
    private lateinit var fileRequestItem: ActionsFilterItemLayout
    private lateinit var formRequestItem: ActionsFilterItemLayout
    private lateinit var meetingRequestItem: ActionsFilterItemLayout
    private lateinit var todoItem: ActionsFilterItemLayout
    private lateinit var transactionItem: ActionsFilterItemLayout
    private lateinit var integrationItem: ActionsFilterItemLayout
    private lateinit var createByMeItem: ActionsFilterItemLayout
    private lateinit var createByOthersItem: ActionsFilterItemLayout
    private lateinit var assignedToMeItem: ActionsFilterItemLayout
    private lateinit var assignedToOthersItem: ActionsFilterItemLayout
    /**
     * Holds the types chosen before this screen opened, and is null when there are no arguments or
     * the key is missing. It presets the rows and also keeps apply enabled when nothing is
     * checked, so an empty selection can replace an earlier filter.
     */
    private var selectedTypes: IntArray? = null
    /**
     * Rows are kept in the order onViewCreated adds them. submitSelection and hasSelection walk
     * this list, so the result array follows this order.
     */
    private val items: MutableList<ActionsFilterItemLayout> = ArrayList()

    private fun submitSelection() {
        val arr = ArrayList<Int>()
        for (item in items) {
            if (item.isChecked()) {
                arr.add(item.getType())
            }
        }
        val intent = Intent()
        intent.putExtra("result", CollectionUtils.toIntArray(arr))
        // Safe calls make this do nothing if the fragment is no longer attached to an activity.
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    /**
     * Apply stays enabled after clearing only when a previous selection exists, so an existing
     * filter can still be cleared by applying.
     */
    private fun clearSelection() {
        for (item in items) {
            item.setChecked(false)
        }
        applyButton.isEnabled = selectedTypes?.isNotEmpty() == true
        setClearAllEnabled(false)
    }

    /**
     * The host must be an AppCompatActivity, or the cast throws. The support action bar is read
     * right after it is set, which is why the non-null assertion holds.
     */
    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Returns at the first checked row, and returns false when the list is empty.
     */
    private fun hasSelection(): Boolean {
        for (i in items) {
            if (i.isChecked()) {
                return true
            }
        }
        return false
    }

    /**
     * Linear scan of the previous selection. A null array gives false, so every row then starts
     * unchecked.
     */
    private fun isTypeSelected(type: Int): Boolean {
        selectedTypes?.let {
            for (k in it) {
                if (type == k) {
                    return true
                }
            }
        }
        return false
    }

    private fun setClearAllEnabled(enabled: Boolean) {
        clearAllButton.isEnabled = enabled
    }

    /**
     * Type rows toggle independently. The creator pair and the assignee pair act like radio
     * groups: a click checks the clicked row and unchecks its partner, and clicking an already
     * checked row keeps it checked. Once one of these pairs has a checked row, only clear-all can
     * empty it again.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.item_acknowledge -> acknowledgeItem.toggleSelection()
            R.id.item_approval -> approvalItem.toggleSelection()
            R.id.item_esign -> eSignItem.toggleSelection()
            R.id.item_file_request -> fileRequestItem.toggleSelection()
            R.id.item_form_request -> formRequestItem.toggleSelection()
            R.id.item_meeting_request -> meetingRequestItem.toggleSelection()
            R.id.item_todo -> todoItem.toggleSelection()
            R.id.item_transaction -> transactionItem.toggleSelection()
            R.id.item_integration -> integrationItem.toggleSelection()
            R.id.item_create_by_me -> {
                createByMeItem.setChecked(true)
                createByOthersItem.setChecked(false)
            }
            R.id.item_create_by_others -> {
                createByMeItem.setChecked(false)
                createByOthersItem.setChecked(true)
            }
            R.id.item_assigned_to_me -> {
                assignedToMeItem.setChecked(true)
                assignedToOthersItem.setChecked(false)
            }
            R.id.item_assigned_to_others -> {
                assignedToMeItem.setChecked(false)
                assignedToOthersItem.setChecked(true)
            }
            else -> {
            }
        }
        // For example, with a previous selection of [2] and every row now unchecked, apply stays
        // enabled and submitting returns an empty array.
        applyButton.isEnabled = hasSelection() || selectedTypes?.isNotEmpty() == true
        // This uses clearAllButton, which is assigned only in onCreateOptionsMenu, so a click
        // before the menu exists would hit an uninitialised lateinit.
        setClearAllEnabled(hasSelection())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu would not run, and the clear-all button would
        // never be assigned.
        setHasOptionsMenu(true)
        arguments?.let {
            // getIntArray returns null when the key is absent, which leaves selectedTypes null.
            selectedTypes = it.getIntArray("mSelectedItems")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_clear_all, menu)
        val item = menu.findItem(R.id.menu_clear_all)
        // The menu item must have an action view that contains btn_menu, or the assertion or the
        // lookup fails.
        clearAllButton = item.actionView!!.findViewById(R.id.btn_menu)
        clearAllButton.text = getText(R.string.CLEAR_ALL)
        clearAllButton.setOnClickListener { clearSelection() }
        // The starting state comes from the previous selection, not from the rows, because the
        // rows may not be bound yet when the menu is built.
        setClearAllEnabled(selectedTypes?.isNotEmpty() == true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Cancels without any result extra, so changes made on this screen are dropped.
            android.R.id.home -> {
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.filter_toolbar)
        setupToolbar()
        applyButton = view.findViewById(R.id.btn_apply)
        // Apply starts enabled only if a previous, non-empty selection was passed in.
        applyButton.isEnabled = selectedTypes?.isNotEmpty() == true
        applyButton.setOnClickListener {
            submitSelection()
        }
        // A flag from the session's cached group decides whether the transaction row is visible.
        val transactionEnabled = SessionManager.getInstance().getMessageCache().getGroup().isTransactionShown()
        typeTitle = view.findViewById(R.id.filter_type_title)
        typeTitle.visibility = View.VISIBLE
        typeLayout = view.findViewById(R.id.type_card_layout)
        typeLayout.visibility = View.VISIBLE
        // Each item carries its numeric filter type, which is returned in the "result" extra.
        acknowledgeItem = view.findViewById(R.id.item_acknowledge)
        acknowledgeItem.visibility = View.VISIBLE
        items.add(acknowledgeItem)
        // Type rows pass true as the third argument, while the creator and assignee rows pass
        // false. The last argument is the number that ends up in the result array.
        acknowledgeItem.bind(ActionFilterEntity(getString(R.string.ACK),
            isTypeSelected(1), true,
            1))
        acknowledgeItem.setOnClickListener(this)
        approvalItem = view.findViewById(R.id.item_approval)
        approvalItem.visibility = View.VISIBLE
        items.add(approvalItem)
        approvalItem.bind(ActionFilterEntity(getString(R.string.APR), isTypeSelected(2), true, 2))
        approvalItem.setOnClickListener(this)
        eSignItem = view.findViewById(R.id.item_esign)
        eSignItem.visibility = View.VISIBLE
        items.add(eSignItem)
        eSignItem.bind(ActionFilterEntity(getString(R.string.requesting_eSignature),
            isTypeSelected(3), true,
            3))
        eSignItem.setOnClickListener(this)
        fileRequestItem = view.findViewById(R.id.item_file_request)
        fileRequestItem.visibility = View.VISIBLE
        items.add(fileRequestItem)
        fileRequestItem.bind(ActionFilterEntity(getString(R.string.REQUESTING_FILES),
            isTypeSelected(4), true,
            4))
        fileRequestItem.setOnClickListener(this)
        formRequestItem = view.findViewById(R.id.item_form_request)
        formRequestItem.visibility = View.VISIBLE
        items.add(formRequestItem)
        // Type numbers do not follow the row order: form requests use 12 but come before 5. The
        // result order follows the items list, not the numeric value.
        formRequestItem.bind(ActionFilterEntity(getString(R.string.form_requests),
                isTypeSelected(12), true,
                12))
        formRequestItem.setOnClickListener(this)
        meetingRequestItem = view.findViewById(R.id.item_meeting_request)
        // Unlike most rows, the meeting request row sets no visibility here and keeps whatever the
        // layout declares.
        items.add(meetingRequestItem)
        meetingRequestItem.bind(ActionFilterEntity(getString(R.string.AN_ACTION_FOR_FARTHER_NOTICE),
            isTypeSelected(5), true,
            5))
        meetingRequestItem.setOnClickListener(this)
        todoItem = view.findViewById(R.id.item_todo)
        todoItem.visibility = View.VISIBLE
        items.add(todoItem)
        todoItem.bind(ActionFilterEntity(getString(R.string.TODO),
            isTypeSelected(6), true,
            6))
        todoItem.setOnClickListener(this)
        transactionItem = view.findViewById(R.id.item_transaction)
        if (transactionEnabled) {
            transactionItem.visibility = View.VISIBLE
        } else {
            transactionItem.visibility = View.GONE
        }
        // The row is added to items even when hidden, so a preset type 7 stays checked and is
        // still returned on apply.
        items.add(transactionItem)
        transactionItem.bind(ActionFilterEntity(getString(R.string.REQUESTING_TRANSACTION),
            isTypeSelected(7), true,
            7))
        transactionItem.setOnClickListener(this)
        integrationItem = view.findViewById(R.id.item_integration)
        items.add(integrationItem)
        integrationItem.bind(ActionFilterEntity(getString(R.string.model_integration),
            isTypeSelected(14), true,
            14), false)
        integrationItem.setOnClickListener(this)
        createByMeItem = view.findViewById(R.id.item_create_by_me)
        items.add(createByMeItem)
        createByMeItem.bind(ActionFilterEntity(getString(R.string.created_by_me),
            isTypeSelected(8), false,
            8))
        createByMeItem.setOnClickListener(this)
        createByOthersItem = view.findViewById(R.id.item_create_by_others)
        items.add(createByOthersItem)
        createByOthersItem.bind(ActionFilterEntity(getString(R.string.created_by_others),
            isTypeSelected(9), false,
            9), false)
        createByOthersItem.setOnClickListener(this)
        assignedToMeItem = view.findViewById(R.id.item_assigned_to_me)
        items.add(assignedToMeItem)
        assignedToMeItem.bind(ActionFilterEntity(getString(R.string.assigned_to_me),
            isTypeSelected(10), false,
            10))
        assignedToMeItem.setOnClickListener(this)
        assignedToOthersItem = view.findViewById(R.id.item_assigned_to_others)
        items.add(assignedToOthersItem)
        assignedToOthersItem.bind(ActionFilterEntity(getString(R.string.assigned_to_others),
            isTypeSelected(11), false,
            11), false)
        assignedToOthersItem.setOnClickListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_actions_filter, container, false)
    }
}
