/*
 * Feeds a sharing panel with three rows: a share action, an icon row describing the current access
 * level, and an empty row. State arrives through updateAccess, which sends no notifications
 * itself. A caller must refresh the list when it returns true. The list is empty when sharing is
 * disabled or the board's conversation is blocked.
 */
package app.sharing

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talmelor.pestdaily.R
import app.model.Board
import app.util4.BoardMeetUtil

class ShareItemsAdapter(
  private val context: Context,
  private val binderObject: Board,
  private val onShareClickListener: View.OnClickListener,
  private val onEditClickListener: View.OnClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private var enabled: Boolean = true
  private var anyone: Boolean = false
  private var canEdit = false

  /**
   * Returns false when all three values already match, so the caller can skip a refresh. It
   * returns true after storing any change.
   */
  fun updateAccess(isEnabled: Boolean, isAnyone: Boolean, canEdit: Boolean): Boolean {
    if (enabled == isEnabled && anyone == isAnyone && this.canEdit == canEdit) {
      return false
    }
    enabled = isEnabled
    anyone = isAnyone
    this.canEdit = canEdit
    return true
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ActionViewHolder) {
      holder.bind(context.getString(R.string.share_title), actionText = context.getString(R.string.share_action), onClickListener = onShareClickListener)
    } else if (holder is IconTitleViewHolder) {
      // The edit listener is passed only when canEdit is true, and without it the access row is
      // not clickable.
      val actionListener = if (canEdit) onEditClickListener else null
      if (anyone) {
        holder.bind(R.drawable.ic_access_anyone, R.string.access_anyone_title, R.string.access_anyone_subtitle, actionListener)
      } else {
        holder.bind(R.drawable.ic_access_restricted, R.string.access_restricted_title, R.string.access_restricted_subtitle, actionListener)
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // 100: action row, 900: empty row, anything else: icon row
    return when (viewType) {
      100 -> ActionViewHolder(parent)
      900 -> EmptyViewHolder(parent)
      else -> IconTitleViewHolder(parent)
    }
  }

  override fun getItemCount(): Int {
    // The panel has either no rows or exactly three.
    return if (!enabled || BoardMeetUtil.isConversationBlocked(binderObject)) 0 else 3
  }

  /**
   * Position 0 is the action row (100), position 2 is the empty row (900), and position 1 gets
   * 200, which onCreateViewHolder turns into an icon row through its else branch.
   */
  override fun getItemViewType(position: Int): Int {
    return when (position) {
      0 -> 100
      2 -> 900
      else -> 200
    }
  }
}
