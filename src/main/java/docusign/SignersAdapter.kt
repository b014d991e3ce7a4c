/*
 * Shows each entry of the view model's signers list as a row with a colour swatch, an order badge,
 * a name, the assigned member and an on/off switch. The adapter keeps no list of its own. Each
 * bind reads viewModel.signers and the viewModel.recipients map, which is keyed by recipientId.
 * Each change it makes ends in notifyDataSetChanged, because every row's badge number depends on
 * the disabled flags of the rows before it. Switch toggles update the signer, change the
 * recipients map and are reported through SignerListener. Taps on the subtitle either open the
 * edit flow through the listener or, for disabled rows, show an information dialog.
 */
package docusign

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.util4.ActorNameUtils
import app.model.docs.DSRecipientList
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.kit.ApplicationDelegate
import app.model.UserProfile
import com.talmelor.pestdaily.R
import app.util5.SessionDisplayUtil
import theme.ThemeUtils

class SignersAdapter(
    val viewModel: NewEnvelopeViewModel
) : RecyclerView.Adapter<SignersAdapter.SignerViewHolder>() {
    /**
     * When no listener is set, the toggle and edit callbacks are silently skipped.
     */
    var listener: SignerListener? = null
    /**
     * The palette is read once, when the adapter is built. Rows cycle through it by adapter
     * position.
     */
    private val colors: Array<String> = ApplicationDelegate.getContext().resources.getStringArray(
        R.array.signer_color
    )
    /**
     * Read on each bind. Changing it takes effect only after the rows are bound again.
     */
    var numberVisible = true

    interface SignerListener {
        fun onSignerEdit(signer: DSRecipientList.Item)
        fun onSignerChecked(checked: Boolean)
    }

    /**
     * Unchecking also drops the member assigned to this recipient, and rechecking does not restore
     * it. The full rebind renumbers the enabled rows.
     */
    private fun unselectSigner(signer: DSRecipientList.Item, checked: Boolean) {
        // disabled is stored as the inverse of the switch state, and bind reads it back to set the
        // switch.
        signer.disabled = !checked
        if (!checked) {
            viewModel.recipients.remove(signer.recipientId)
        }
        notifyDataSetChanged()
    }

    /**
     * Used for taps on a disabled row's subtitle. The single OK button has no action, so the
     * dialog only informs.
     */
    private fun showConfirmDialog(view: View) {
        val builder = view.context?.let { MaterialAlertDialogBuilder(it) }
        builder!!.setTitle(ApplicationDelegate.getStringResource(R.string.edit_recipient))
            .setMessage(R.string.edit_recipient_message)
            .setPositiveButton(R.string.ok, null)
        builder.show()
    }

    /**
     * Replaces any member already mapped to this recipient id, then rebinds every row.
     */
    fun putMember(id: String, member: UserProfile) {
        viewModel.recipients[id] = member
        notifyDataSetChanged()
    }

    fun resetOrderCount() {
        // Only rebinds. Badge numbers are computed in bind, so a rebind recalculates them all.
        notifyDataSetChanged()
    }

    /**
     * Views are looked up once per holder. Because holders are reused, click handlers read the
     * current signer from itemView.tag instead of capturing it.
     */
    inner class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val orderNumberView: AppCompatTextView =
            itemView.findViewById(R.id.select_signer_order_number)
        private val titleView: AppCompatTextView =
            itemView.findViewById(R.id.select_signer_title)
        private val subtitleView: AppCompatTextView =
            itemView.findViewById(R.id.select_signer_subtitle)
        private val colorView: View = itemView.findViewById(R.id.select_signer_color)
        private val switchView: SwitchCompat = itemView.findViewById(R.id.select_signer_switch)

        init {
            switchView.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
                val signer = itemView.tag as DSRecipientList.Item
                // Only user taps pass this check. bind sets isChecked in code, which also fires
                // this listener, but then isPressed is false, so binding never changes data.
                if (compoundButton.isPressed) {
                    unselectSigner(signer, b)
                    listener?.onSignerChecked(b)
                }
            }
            subtitleView.setOnClickListener { view: View? ->
                val signer = itemView.tag as DSRecipientList.Item
                // Disabled rows cannot be edited, so the dialog is shown instead of calling
                // onSignerEdit.
                if (signer.disabled) {
                    showConfirmDialog(subtitleView)
                } else {
                    listener?.onSignerEdit(signer)
                }
            }
        }

        fun bind(signer: DSRecipientList.Item) {
            itemView.tag = signer
            // mutate keeps the colour change from spreading to other views that share the same
            // drawable state.
            val background = colorView.background.mutate() as GradientDrawable
            // Disabled rows still take a palette slot. With 5 colours, position 7 gives index 2
            // whether or not earlier rows are disabled.
            val index = absoluteAdapterPosition % colors.size
            if (signer.disabled) {
                background.setColor(Color.parseColor("#1F1F1F1F"))
            } else {
                background.setColor(Color.parseColor(colors[index]))
            }
            colorView.background = background

            // A null name shows as empty text.
            titleView.text = signer.name ?: ""
            val selectedMember = viewModel.recipients[signer.recipientId]
            // The subtitle has three cases: a disabled row shows the remove text, a row with an
            // assigned member shows that member's name, and any other row shows the
            // select-recipient prompt.
            if (signer.disabled) {
                subtitleView.text = ApplicationDelegate.getStringResource(R.string.remove)
                subtitleView.setTextAppearance(
                    subtitleView.context,
                    R.style.TextAppearance_TeamDoc_Body2Secondary
                )
                subtitleView.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null
                )
            } else if (selectedMember != null) {
                subtitleView.setTextAppearance(
                    subtitleView.context,
                    R.style.TextAppearance_TeamDoc_Body2Primary
                )
                subtitleView.text = ActorNameUtils.getNameOrEmpty(selectedMember)
                // Members owned by another host get a leading icon. Every other branch clears the
                // compound drawables, because a reused holder may still carry the icon.
                if (SessionDisplayUtil.isOwnedByOtherHost(selectedMember)) {
                    subtitleView.setCompoundDrawablesWithIntrinsicBounds(
                        ApplicationDelegate.getDrawable2(
                            R.drawable.ic_other_host
                        ), null, null, null
                    )
                } else {
                    subtitleView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, null, null
                    )
                }
            } else {
                subtitleView.setTextAppearance(
                    subtitleView.context,
                    R.style.TextAppearance_TeamDoc_Body2Secondary
                )
                subtitleView.text = ApplicationDelegate.getStringResource(R.string.select_recipient)
                subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            // Both backgrounds are mutated for the same reason as the swatch, so each row's
            // colours stay separate.
            val subtitleBackground = subtitleView.background.mutate() as GradientDrawable
            val drawable = orderNumberView.background.mutate() as GradientDrawable
            if (signer.disabled) {
                // Disabled rows show a bullet instead of a number. The badge, subtitle and title
                // are greyed with the theme's disabled colour.
                orderNumberView.text = "\u2022"
                orderNumberView.setTextColor(
                    ThemeUtils.getColor(
                        orderNumberView, R.attr.disabledTextColor
                    )
                )
                drawable.setColor(Color.parseColor("#1F1F1F1F"))
                subtitleView.setTextColor(
                    ThemeUtils.getColor(
                        subtitleView, R.attr.disabledTextColor
                    )
                )
                subtitleBackground.setColor(Color.parseColor("#1F1F1F1F"))
                titleView.setTextColor(ThemeUtils.getColor(titleView, R.attr.disabledTextColor))
            } else {
                // Numbers follow list order. For enabled, disabled, enabled rows,
                // the badges read 1, bullet, 2.
                val orderCount = viewModel.signers.takeWhile { it !== signer }.count { !it.disabled } + 1
                // takeWhile stops at this exact object because it compares by identity (!==), not
                // by equality. Worked example: in the list [on, off, on], the third row counts one
                // enabled row before it, so its badge reads 2.
                orderNumberView.text = "" + orderCount
                drawable.setColor(
                    ThemeUtils.getColor(
                        orderNumberView, R.attr.badgeBackgroundColor
                    )
                )
                orderNumberView.setTextColor(
                    ThemeUtils.getColor(
                        orderNumberView, R.attr.badgeTextColor
                    )
                )
                subtitleView.setTextColor(
                    ThemeUtils.getColor(
                        subtitleView, R.attr.subtitleTextColor
                    )
                )
                subtitleBackground.setColor(
                    ThemeUtils.getColor(
                        subtitleView, R.attr.subtitleBackgroundColor
                    )
                )
                titleView.setTextColor(
                    ThemeUtils.getColor(
                        titleView, R.attr.titleTextColor
                    )
                )
            }
            // GONE rather than INVISIBLE, so the badge takes no space when numbers are hidden.
            if (numberVisible) {
                orderNumberView.visibility = View.VISIBLE
            } else {
                orderNumberView.visibility = View.GONE
            }
            subtitleView.background = subtitleBackground
            // Set last. The change listener this fires is ignored because the switch is not
            // pressed.
            switchView.isChecked = !signer.disabled
        }
    }

    override fun onBindViewHolder(viewHolder: SignerViewHolder, position: Int) {
        // Indexes the view model's list directly, so it must stay in step with getItemCount. Any
        // change to that list needs a notify call.
        val signer = viewModel.signers[position]
        viewHolder.bind(signer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_signer, parent, false)
        return SignerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return viewModel.signers.size
    }
}
