/*
 * Shows a list of signature requests as RecyclerView rows. Each row has a cycling colour chip, the
 * actor's first name, an order number, a subtitle and a switch. All row state lives on the
 * SignatureRequest objects in signees. addSignees, assignMember and the switch change those
 * objects and then call notifyDataSetChanged, so every row is rebound from them. User actions go
 * out through SignerActionListener: tapping a pending row's subtitle asks the listener to choose a
 * signer, and that choice is expected back through assignMember.
 */
package esign

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import app.kit.ApplicationDelegate
import app.model.Board
import app.model.SignatureRequest
import app.model.UserProfile
import app.res.ColorRes
import app.res.ColorResources
import app.res.DrawableResources
import app.res.IdRes
import app.res.IntRes
import app.res.LayoutRes
import app.res.StringRes
import app.res.StyleResources
import app.util4.ActorNameUtils
import theme.ThemeUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The signers adapter
 */
class SignerSelectAdapter : RecyclerView.Adapter<SignerSelectAdapter.SignerViewHolder>() {
    lateinit var callback: Board
    /**
     * Must be set before a user taps a pending subtitle or presses a switch, otherwise the
     * lateinit access throws.
     */
    lateinit var mActionListener: SignerActionListener
    val signees: MutableList<SignatureRequest> by lazy { mutableListOf() }

    /**
     * Read once when the adapter is built; each entry must be a colour string that
     * Color.parseColor accepts, or binding throws IllegalArgumentException.
     */
    private val signerColors = ApplicationDelegate.getContext().resources.getStringArray(IntRes.signer_color)

    /**
     * Read only in onBindViewHolder, so a change shows only after rows are rebound.
     */
    var showOrderNumbers = true

    /**
     * Add signees
     *
     * @param signees a list of signees
     */
    fun addSignees(signees: List<SignatureRequest>) {
        this.signees.addAll(signees)
        // New signees are appended to the existing list, not replacing it, and all rows are
        // renumbered.
        notifyDataSetChanged()
    }


    /**
     * Opened from the subtitle of a ready row; the dialog's positive button has no listener, so it
     * only dismisses.
     */
    private fun showColorPicker(view: View) {
        val builder = MaterialAlertDialogBuilder(view.context)
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.chooseColor))
            .setMessage(StringRes.colorPickerMessage)
            .setPositiveButton(StringRes.ok, null)
            .show()
    }

    /**
     * The switch is on for pending rows, so isChecked true means not ready; turning it off also
     * drops the chosen next signer, and re-enabling the row then shows the select-signer prompt.
     */
    private fun updateSigneeState(signee: SignatureRequest, isChecked: Boolean) {
        signee.isReady = !isChecked
        if (!isChecked) {
            signee.nextSigner = null
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: SignerViewHolder, position: Int) {
        val signee = signees[position]
        // The layout's background must be a GradientDrawable, or the cast throws. The same
        // drawable is mutated first, so other rows keep their colour.
        val gradientDrawable = viewHolder.colorView.background.mutate() as GradientDrawable
        // Colours cycle by position: with three colours, position 4 uses index 1.
        gradientDrawable.setColor(Color.parseColor(signerColors[position % signerColors.size]))
        viewHolder.colorView.background = gradientDrawable

        // An actor or first name that is null gives an empty title.
        viewHolder.titleView.text = signee.actor?.firstName ?: ""

        if (signee.isReady) {
            viewHolder.subtitleView.text = ApplicationDelegate.getStringResource(StringRes.signerLocked)
            viewHolder.subtitleView.setTextAppearance(viewHolder.subtitleView.context, StyleResources.signerLockedStyle)
            viewHolder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            // A pending row with a chosen signer shows that signer's name, with a leading
            // restricted icon only when the signer is restricted.
            signee.nextSigner?.let { nextSigner ->
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context, StyleResources.signerActiveStyle)
                viewHolder.subtitleView.text = ActorNameUtils.getNameOrEmpty(nextSigner)
                val icon = if (nextSigner.isRestricted) {
                    ApplicationDelegate.getDrawable2(DrawableResources.restrictedIcon)
                } else
                    null
                viewHolder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            } ?: let {
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context, StyleResources.signerPlaceholderStyle)
                viewHolder.subtitleView.text = ApplicationDelegate.getStringResource(StringRes.selectSigner)
                viewHolder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        }

        // Mutated for the same reason as the colour chip, so the alpha and colour set below affect
        // only this row's subtitle.
        val bg = viewHolder.subtitleView.background.mutate() as GradientDrawable
        bg.alpha = 26

        // Ready rows show a bullet instead of a number, and their subtitle opens the colour dialog
        // rather than the signer picker.
        if (signee.isReady) {
            viewHolder.orderNumberView.text = "•"
            viewHolder.orderNumberView.setTextColor(
                ApplicationDelegate.getColor2(
                    ColorResources.bulletColor))
            viewHolder.subtitleView.setTextColor(
                ThemeUtils.resolveColor(viewHolder.subtitleView, ColorRes.signedColor))
            bg.setColor(ThemeUtils.resolveColor(viewHolder.subtitleView, ColorRes.signedColor))
            viewHolder.subtitleView.setOnClickListener {
                onColorClick(viewHolder, it)
            }
        } else {
            // The number counts the non-ready rows up to and including this position, so it does
            // not depend on bind order. Example: rows [pending, ready, pending] show 1, •, 2.
            val orderNumber = signees.take(position + 1).count { !it.isReady }
            viewHolder.orderNumberView.text = "$orderNumber"
            viewHolder.orderNumberView.setTextColor(
                ThemeUtils.resolveColor(viewHolder.orderNumberView, ColorRes.pendingColor))

            viewHolder.subtitleView.setTextColor(
                ThemeUtils.resolveColor(viewHolder.subtitleView, ColorRes.defaultColor))
            bg.setColor(ThemeUtils.resolveColor(viewHolder.subtitleView, ColorRes.defaultColor))
            viewHolder.subtitleView.setOnClickListener {
                onSigneeClick(signee, it)
            }
        }
        // Each bind sets visibility both ways, because a recycled holder may carry the previous
        // row's setting.
        if (showOrderNumbers) {
            viewHolder.orderNumberView.visibility = View.VISIBLE
        } else {
            viewHolder.orderNumberView.visibility = View.GONE
        }
        viewHolder.subtitleView.background = bg
        // Set before the new listener is attached, so a recycled holder's old listener, bound to
        // another signee, may fire here; the isPressed check in onSignSwitchChanged ignores that.
        viewHolder.switchView.isChecked = !signee.isReady
        viewHolder.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
            onSignSwitchChanged(signee, buttonView, isChecked)
        }

        // Only the last row hides its divider; because every change calls notifyDataSetChanged,
        // the former last row gets its divider back after an append.
        if (position == itemCount - 1) {
            viewHolder.dividerView.visibility = View.GONE
        } else {
            viewHolder.dividerView.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutRes.item_select_signer, parent, false)
        return SignerViewHolder(view)
    }

    /**
     * Assign member to signee
     * @param id the id of the signee
     * @param member the member to assign.
     */
    fun assignMember(id: String, member: UserProfile) {
        for (signee in signees) {
            if (signee.id == id) {
                signee.nextSigner = member
                break
            }
        }
        notifyDataSetChanged()
    }

    private fun onColorClick(viewHolder: SignerViewHolder, @Suppress("UNUSED_PARAMETER") view: View) {
        showColorPicker(viewHolder.subtitleView)
    }

    private fun onSigneeClick(signee: SignatureRequest, @Suppress("UNUSED_PARAMETER") view: View) {
        mActionListener.onSigneeSelected(signee)
    }

    /**
     * Only presses by the user count, so programmatic isChecked changes during binding never
     * change state or reach the listener.
     */
    private fun onSignSwitchChanged(signee: SignatureRequest, buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.isPressed) {
            updateSigneeState(signee, isChecked)
            mActionListener.onSignOrderToggled(isChecked)
        }
    }

    override fun getItemCount(): Int {
        return signees.size
    }

    /**
     * The listener to take action on when a signee is selected or the
     * toggle is on or off
     */
    interface SignerActionListener {
        /**
         * Handle toggled action
         * @param isChecked the state of the toggle
         */
        fun onSignOrderToggled(isChecked: Boolean)

        /**
         * Handle selected action
         * @param signee the signee selected
         */
        fun onSigneeSelected(signee: SignatureRequest)
    }

    /**
     * The view holder class
     */
    class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderNumberView: AppCompatTextView = itemView.findViewById(IdRes.select_signer_order_number)
        val titleView: AppCompatTextView = itemView.findViewById(IdRes.select_signer_title)
        val subtitleView: AppCompatTextView = itemView.findViewById(IdRes.select_signer_subtitle)
        var colorView: View = itemView.findViewById(IdRes.select_signer_color)
        var switchView: SwitchCompat = itemView.findViewById(IdRes.select_signer_switch)
        var dividerView: View = itemView.findViewById(IdRes.divider)
    }

}
