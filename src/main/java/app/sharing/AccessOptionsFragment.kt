/*
 * Shows a two-row list for choosing the access level of a share link, driven by the
 * activity-scoped BinderSharingViewModel. The checked row follows shareLinkLevel. A tap does not
 * check a row itself; it asks the view model to change the link type, and the row changes once the
 * observers see the new value. A progress bar is visible only while linkStatus equals 100.
 */
package app.sharing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseViewFragment
import com.talmelor.pestdaily.R

class AccessOptionsFragment : BaseViewFragment() {

  private val viewModel by activityViewModels<BinderSharingViewModel>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_access_options, container, false)
    view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
      requireActivity().onBackPressed()
    }
    // shareLinkLevel must already hold a value when the view is created, because the non-null
    // assertion throws otherwise.
    val type = viewModel.shareLinkLevel.value!!
    val adapter = OptionsAdapter(type)
    view.findViewById<RecyclerView>(R.id.rv_options).run {
      layoutManager = LinearLayoutManager(requireContext())
      setAdapter(adapter)
    }
    val loadIndicator = view.findViewById<ProgressBar>(R.id.cpi_progress)

    viewModel.linkStatus.observe(viewLifecycleOwner) { status ->
      loadIndicator.visibility = if (status == 100) View.VISIBLE else View.GONE
      // On status 300 the checked row is re-read from the current shareLinkLevel, so the list
      // matches the stored level even if no new level was emitted.
      if (status == 300) {
        adapter.setSelectedType(viewModel.shareLinkLevel.value!!)
      }
    }
    viewModel.shareLinkLevel.observe(viewLifecycleOwner) { level ->
      adapter.setSelectedType(level)
    }
    return view
  }

  /**
   * Row index and link type map one to one only for index 1 and type 100. Any other type selects
   * row 0, and row 0 sends type 0. For example, type 100 checks row 1, while type 0 or 50 checks
   * row 0.
   */
  private inner class OptionsAdapter(type: Int) : RecyclerView.Adapter<OptionViewHolder>() {

    override fun getItemCount() = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
      return OptionViewHolder(parent)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
      if (position == 1) {
        holder.titleView.setText(R.string.access_restricted_title)
        holder.subtitleView.setText(R.string.access_restricted_subtitle)
      } else {
        holder.titleView.setText(R.string.access_anyone_title)
        holder.subtitleView.setText(R.string.access_anyone_subtitle)
      }
      // Only the row whose position equals selectedType shows a checked radio button.
      holder.radioButton.isChecked = selectedType == position
      // The click only requests the change; the radio state updates when the shareLinkLevel
      // observer calls setSelectedType.
      holder.itemView.setOnClickListener { viewModel.changeShareLinkType(typeForIndex(position)) }
    }

    /**
     * Returns early when the index is unchanged, which avoids needless rebinds. Otherwise it
     * rebinds both the old and the new position so that one is unchecked and the other checked.
     * For example, with selectedType 0 and type 100, the index becomes 1 and rows 0 and 1 are
     * notified.
     */
    fun setSelectedType(type: Int) {
      var index = indexForType(type)
      if (selectedType == index) {
        return
      }
      val previousType = selectedType
      selectedType = index
      notifyItemChanged(previousType)
      notifyItemChanged(selectedType)
    }

    private fun typeForIndex(index: Int) = if (index==1) 100 else 0
    private fun indexForType(type: Int) = if (type==100) 1 else 0

    // Position of the checked option
    private var selectedType = indexForType(type)
  }

  private class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_access_option, parent, false)
  ) {
    val radioButton: RadioButton = itemView.findViewById(R.id.rb_select)
    val titleView: TextView = itemView.findViewById(R.id.tv_title)
    val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
  }
}
