/*
 * Holds a member row for a RecyclerView adapter; the row's layout is inflated inside the
 * superclass call, so itemView exists before the view properties below are initialised.
 */
package app.sharing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.widget.MXCoverView
import com.talmelor.pestdaily.R

/**
 * Caches the views of one member row so binding does no repeated lookups. The row is inflated
 * unattached because RecyclerView attaches it.
 */
internal class BinderMemberViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.list_item_binder_member, parent, false)
) {
    /**
     * Each property is declared non-null, so if the layout lacks an id, Kotlin's null check throws
     * while the holder is being constructed rather than at bind time.
     */
    val leftContent: View = itemView.findViewById(R.id.cl_left_content)
    val avatarView: MXCoverView = itemView.findViewById(R.id.cv_avatar)
    val extBadge: View = itemView.findViewById(R.id.iv_ext_badge)
    val titleView: TextView = itemView.findViewById(R.id.tv_title)
    val ownerIcon: View = itemView.findViewById(R.id.iv_owner)
    val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
    val labelLayout: View = itemView.findViewById(R.id.ll_label)
    val labelArrow: View = itemView.findViewById(R.id.iv_label_arrow)
    val moreIcon: ImageView = itemView.findViewById(R.id.iv_more)
}
