/*
 * Lets the user edit timeline filter toggles and returns them to the host activity. onCreate
 * resolves the FilterData from arguments or a default one, and onViewCreated copies its flags into
 * six toggle items and hides the sections the data disables. Each toggle change enables Apply and
 * recomputes whether Clear all is allowed. Apply writes the toggles back into the same FilterData
 * and finishes with RESULT_OK; the home item finishes with RESULT_CANCELED. The menu provider
 * creates the clear button after the view exists, and the check listener and reset both use it.
 */
package app.timeline.filter

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.talmelor.pestdaily.R
import com.google.android.material.elevation.SurfaceColors as DrawLayer
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.timeline.TimelineFilterItem
import app.sync.SessionManager

class TimelineFilterFragment : Fragment() {
    /**
     * Resolved in onCreate and changed in place by onApplyClicked, so the object returned is the
     * one onCreate resolved.
     */
    private lateinit var filterData: FilterData

    /**
     * Assigned in onCreateMenu, not onViewCreated, because it lives in the toolbar menu's action
     * view.
     */
    private lateinit var clearAllButton: Button
    private lateinit var applyButton: Button
    /**
     * Bound in onViewCreated; isDefaultFilterState, the listeners and the reset all read them.
     */
    private lateinit var unreadItem: TimelineFilterItem
    private lateinit var clientItem: TimelineFilterItem
    private lateinit var internalItem: TimelineFilterItem
    private lateinit var directItem: TimelineFilterItem
    private lateinit var groupItem: TimelineFilterItem
    private lateinit var flowItem: TimelineFilterItem

    // True when every visible filter is at its default, so there is nothing to clear
    private val isDefaultFilterState: Boolean
        get() {
            // Defaults are unread off and every other toggle on; for example, client unchecked
            // while member type is enabled gives false.
            if (unreadItem.isChecked) return false
            // Member-type toggles count only when that section is enabled; otherwise an unchecked
            // client or internal toggle still counts as default.
            if (filterData.isMemberTypeEnabled) {
                if (!clientItem.isChecked) return false
                if (!internalItem.isChecked) return false
            }
            // flowItem is included here even when onViewCreated hides it by org config.
            if (filterData.isConversationTypeEnabled) {
                if (!directItem.isChecked || !groupItem.isChecked || !flowItem.isChecked) return false
            }
            return true
        }

    /**
     * The provider follows the view lifecycle at RESUMED: it is added when the view resumes and
     * removed when the view drops below that state.
     */
    private fun setupMenuProvider() {
        requireActivity().addMenuProvider(object : MenuProvider {
            // Returns true for every item, so no selection is passed on to other handlers, even
            // one that is not home.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        // Edits not yet applied are discarded, and the result carries no data.
                        requireActivity().setResult(Activity.RESULT_CANCELED)
                        requireActivity().finish()
                    }
                }
                return true
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clearing first drops any items already in the menu, including ones added before
                // this provider ran.
                menu.clear()
                menuInflater.inflate(R.menu.menu_timeline_filter, menu)
                // Both lookups are non-null asserted, so the menu resource must define
                // menu_clear_all with an action view that contains btn_clear_all.
                val clearButton = (menu.findItem(R.id.menu_clear_all)!!.actionView!!.findViewById<View>(R.id.btn_clear_all) as Button).apply {
                    setText(getString(R.string.clear_all))
                    setOnClickListener { view: View -> resetFilters(view) }
                    // The button's enabled state is computed when the menu is built, since the
                    // button does not exist before then.
                    isEnabled = !isDefaultFilterState
                }
                // Each menu rebuild replaces the stored button, so later enable updates reach the
                // current one.
                clearAllButton = clearButton
            }

            // Restores defaults, unread off and all others on, whichever sections are visible.
            private fun resetFilters(view: View) {
                unreadItem.isChecked = false
                clientItem.isChecked = true
                internalItem.isChecked = true
                directItem.isChecked = true
                groupItem.isChecked = true
                flowItem.isChecked = true
                // Apply is enabled so the reset can be committed; Clear all is disabled because
                // the defaults now hold.
                applyButton.isEnabled = true
                clearAllButton.isEnabled = false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Runs before any view exists; a missing bundle, a missing key or a wrong type all fall back
     * to a fresh FilterData().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var data: FilterData? = null
        if (arguments != null) {
            // API 33 and above use the type-checked overload; older versions cast the result, and
            // as? turns a mismatched type into null.
            data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments!!.getParcelable("filter_data", FilterData::class.java)
            } else {
                arguments!!.getParcelable<Parcelable>("filter_data") as? FilterData
            }
        }
        filterData = data ?: FilterData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))

        // All three cards share the elevation-1 surface colour resolved from the current theme.
        val backgroundColor = DrawLayer.SURFACE_1.getColor(requireContext())
        view.findViewById<MaterialCardView>(R.id.card_unread).setCardBackgroundColor(backgroundColor)
        view.findViewById<MaterialCardView>(R.id.card_member_type).setCardBackgroundColor(backgroundColor)
        view.findViewById<MaterialCardView>(R.id.card_conversation_type).setCardBackgroundColor(backgroundColor)

        // Hidden sections still have their toggles seeded and saved on Apply.
        view.findViewById<View>(R.id.layout_member_type).visibility = if (filterData.isMemberTypeEnabled) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.layout_conversation_type).visibility = if (filterData.isConversationTypeEnabled) View.VISIBLE else View.GONE

        // One listener is shared by all toggles; it only refreshes button states and never touches
        // filterData.
        val listener = CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onFilterCheckedChanged(buttonView, isChecked)
        }

        // Toggles are seeded before the listeners below are attached, so the initial values do not
        // enable Apply.
        unreadItem = view.findViewById(R.id.item_unread)
        unreadItem.isChecked = filterData.isUnreadChecked

        clientItem = view.findViewById(R.id.item_client)
        clientItem.isChecked = filterData.isClientChecked

        internalItem = view.findViewById(R.id.item_internal)
        internalItem.isChecked = filterData.isInternalChecked

        directItem = view.findViewById(R.id.item_direct)
        directItem.isChecked = filterData.isDirectChecked

        groupItem = view.findViewById(R.id.item_group)
        groupItem.isChecked = filterData.isGroupChecked

        flowItem = view.findViewById(R.id.item_flow)
        flowItem.isChecked = filterData.isFlowChecked
        // Flow visibility comes from the org config in the session's message cache; the toggle's
        // stored value is still restored and applied.
        flowItem.visibility = if (SessionManager.getInstance().messageCache.orgConfig.isFlowEnabled) View.VISIBLE else View.GONE

        arrayOf(unreadItem, clientItem, internalItem, directItem, groupItem, flowItem).forEach { item ->
            item.setOnClickListener { toggleItemChecked(item, it) }
            item.setOnCheckedChangeListener(listener)
        }
        applyButton = view.findViewById<Button>(R.id.btn_apply).apply {
            // Starts disabled and stays enabled once any toggle changes, even if that toggle is
            // changed back.
            isEnabled = false
            setOnClickListener { onApplyClicked(it) }
        }
        // Called last, so the menu's clear button can read the toggles bound above.
        setupMenuProvider()
    }

    private fun toggleItemChecked(item: TimelineFilterItem, view: View) {
        item.isChecked = !item.isChecked
    }

    /**
     * For example, turning unread on and then off leaves Apply enabled, while Clear all returns to
     * disabled if every other toggle is at its default.
     */
    private fun onFilterCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        applyButton.isEnabled = true
        // Relies on onCreateMenu having already assigned clearAllButton.
        clearAllButton.isEnabled = !isDefaultFilterState
    }

    /**
     * Copies every toggle, visible or hidden, into filterData and returns it under the same
     * filter_data key that onCreate reads.
     */
    private fun onApplyClicked(view: View?) {
        filterData.apply {
            isUnreadChecked = unreadItem.isChecked
            isClientChecked = clientItem.isChecked
            isInternalChecked = internalItem.isChecked
            isDirectChecked = directItem.isChecked
            isGroupChecked = groupItem.isChecked
            isFlowChecked = flowItem.isChecked
        }
        requireActivity()
            .apply {
                setResult(Activity.RESULT_OK, Intent().putExtra("filter_data", filterData))
                finish()
            }
    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated once the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_timeline_filter, container, false)
    }

    companion object
}
