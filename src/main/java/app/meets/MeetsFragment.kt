/*
 * Shows one binder's meets for the month in a list and reloads them whenever meets are created or
 * changed. onViewCreated builds the view model, an item helper and an adapter whose click listener
 * passes button tags to the helper. It then observes the month list and the created and updated
 * meets, sets the board taken from the arguments and requests the month. showMeets skips results
 * that are not completed, converts and sorts the boards, and keeps the adapter's item list and its
 * differ in step.
 */
package app.meets

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.UserBoard
import app.model.UserBinder
import app.resource.LoadResult
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.calendar.CalendarEventViewHolder
import com.talmelor.pestdaily.R
import org.parceler.Parcels

/**
 * The meets tab of a binder: this month's meets of the binder given as "UserBinderVO" in the
 * arguments, with the start/join/accept/decline buttons of each row handled by MeetListItemHelper.
 */
class MeetsFragment : BaseViewFragment() {
    private lateinit var viewModel: MeetListViewModel
    private lateinit var itemHelper: MeetListItemHelper
    private lateinit var adapter: MeetsAdapter
    private lateinit var emptyView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_binder_meets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(MeetListViewModel::class.java)
        itemHelper = MeetListItemHelper(requireContext(), viewModel)
        // Buttons carry an EventTag; a row itself carries only its meet and does nothing here.
        adapter = MeetsAdapter(requireContext(), View.OnClickListener { v ->
            (v.tag as? CalendarEventViewHolder.EventTag)?.let { itemHelper.performAction(it) }
        })
        emptyView = view.findViewById(R.id.binder_meets_empty)
        val list = view.findViewById<RecyclerView>(R.id.binder_meets_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        viewModel.monthlyMeets.observe(viewLifecycleOwner) { showMeets(it) }
        // Created, removed and changed meets reload the month so the list matches the server.
        viewModel.createdMeets.observe(viewLifecycleOwner) { viewModel.refreshMonthlyMeetList() }
        viewModel.updatedMeets.observe(viewLifecycleOwner) { viewModel.refreshMonthlyMeetList() }

        // With no arguments bundle, vo is null and initialize receives a null board.
        val vo: UserBinderVO? = arguments?.let {
            Parcels.unwrap(
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable(UserBinderVO::class.java.simpleName, Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION") it.getParcelable(UserBinderVO::class.java.simpleName)
                }
            )
        }
        viewModel.initialize(vo?.toUserBinder()?.board)
        viewModel.refreshMonthlyMeetList()
    }

    private fun showMeets(result: LoadResult<List<UserBoard>>) {
        // Any state other than COMPLETED leaves the shown list and the empty view as they are.
        if (result.state != LoadResult.LoadState.COMPLETED) {
            return
        }
        // Entries that are not already UserBinder are rebuilt from only their object and item IDs.
        // Null data gives an empty list, which shows the empty view.
        val meets = result.data.orEmpty().map { it as? UserBinder ?: UserBinder(it.objectId, it.itemId) }
            .sortedWith(MeetsAdapter.comparator)
        // Both items and the differ get the same sorted list, so the two stay consistent.
        adapter.items.clear()
        adapter.items.addAll(meets)
        adapter.differ.submitList(meets)
        emptyView.visibility = if (meets.isEmpty()) View.VISIBLE else View.GONE
    }
}
