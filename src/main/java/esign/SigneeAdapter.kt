/*
 * A RecyclerView adapter lists signature requests. Each row shows the actor's avatar, ringed by a
 * color from the signer_color array, plus a name, a fallback name and a check icon on the selected
 * entry. updateSignees replaces the list and chooses the initial selection. Tapping a row moves
 * the selection and redraws every row, so only the row with the matching id shows the icon. The
 * selection lives in this adapter, and the host reads it through getSelectedSignee.
 */
package esign

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.model.UserProfile
import app.model.SignatureRequest
import resourceids.DimenIds
import app.res.IntRes
import app.res.IdRes
import app.res.LayoutRes
import app.util4.ActorNameUtils
import app.util5.SessionDisplayUtil
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView

class SigneeAdapter(
    context: Context
) : RecyclerView.Adapter<SigneeAdapter.SigneeViewHolder>() {

    private val signees: MutableList<SignatureRequest> = ArrayList()
    /**
     * Read once at construction. Each entry must be a string Color.parseColor accepts, and bind
     * needs at least one entry for its modulo.
     */
    private val signerColors: Array<String> = context.getResources().getStringArray(IntRes.signer_color)

    /**
     * Stays null only if no signee was ever passed in and every list given so far was empty.
     */
    private var selectedSignee: SignatureRequest? = null

    fun getSelectedSignee(): SignatureRequest? {
        return selectedSignee
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SigneeViewHolder {
        val inflater = LayoutInflater.from(parent.getContext())
        val view = inflater.inflate(LayoutRes.item_signee, parent, false)
        return SigneeViewHolder(view)
    }

    /**
     * A non-null signee always wins. Otherwise the first entry is chosen. If the list is empty,
     * the previous selection is kept.
     */
    fun updateSignees(binderSignees: List<SignatureRequest>, signee: SignatureRequest?) {
        signees.clear()
        signees.addAll(binderSignees)
        if (signee != null) {
            selectedSignee = signee
        } else if (signees.size > 0) {
            selectedSignee = signees.get(0)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return signees.size
    }

    override fun onBindViewHolder(holder: SigneeViewHolder, position: Int) {
        holder.bind(signees.get(position), position)
    }

    inner class SigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: MXCoverView
        private val nameView: TextView
        private val emailView: TextView
        private val selectedIcon: AppCompatImageView

        init {
            avatarView = itemView.findViewById<MXCoverView>(IdRes.user_avatar)
            nameView = itemView.findViewById<TextView>(IdRes.user_name)
            emailView = itemView.findViewById<TextView>(IdRes.user_email)
            selectedIcon = itemView.findViewById<AppCompatImageView>(IdRes.ic_selected)
        }

        fun bind(signee: SignatureRequest, position: Int) {
            val actor: UserProfile = signee.getActor()
            // Signer colors repeat when there are more signees than colors
            val signerId = position % signerColors.size
            // For example, with 3 colors, position 4 gives index 1 and shares the ring color of
            // row 1.
            val colorCode = Color.parseColor(signerColors[signerId])
            // mutate() gives this row its own drawable state, so changing the stroke does not
            // recolor other views that share the background. The cast requires the layout's avatar
            // background to be a GradientDrawable.
            val drawable = avatarView.getBackground().mutate() as GradientDrawable
            drawable.setStroke(
                ApplicationDelegate.getDimensionPixelSize2(DimenIds.avatar_border_width), colorCode
            )
            avatarView.setBackground(drawable)
            CoverImageHelper.setMemberCover(avatarView, actor, false)
            nameView.setText(ActorNameUtils.getNameOrEmpty(actor))
            emailView.setText(SessionDisplayUtil.resolveFallbackName(actor))
            // Rows match by id, not by object identity. When nothing is selected, the icon keeps
            // whatever visibility the recycled row last had.
            if (selectedSignee != null) {
                if (signee.getId() == selectedSignee?.getId()) {
                    selectedIcon.setVisibility(View.VISIBLE)
                } else {
                    selectedIcon.setVisibility(View.GONE)
                }
            }
            itemView.setOnClickListener(View.OnClickListener { v: View? ->
                selectedSignee = signee
                // Every row is refreshed because the position of the previously selected row is
                // not tracked, and that row must hide its icon.
                notifyItemRangeChanged(0, signees.size)
            })
        }
    }
}
