/*
 * Shows a read-only list of meeting participants that arrives through an Intent, with each row
 * labelled by its role. The companion's createIntent packs the contacts and the host and assignee
 * ids into extras. onCreate reads them back into contacts, hostId and assigneeId, sorts the list
 * once with comparator, and then wires up the toolbar and the RecyclerView. ParticipantAdapter
 * reads that shared list and both ids at bind time, and it draws a UserProfile, GoogleContact or
 * LocalContact value differently.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.item.ContactInfo
import app.meet3.MyProfileInteractorImpl
import app.model.UserProfile
import app.res.FeatureConfig
import com.talmelor.pestdaily.R
import app.ui.base.BaseFragmentHostActivity
import app.util4.ActorNameUtils
import app.util4.PhoneFormatter
import app.util5.SessionDisplayUtil
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView

class FenvaRiaParticipantActivity : BaseFragmentHostActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ParticipantAdapter
    /**
     * Set only in onCreate from the "contacts" extra. It stays null when the extras or that key
     * are absent.
     */
    var contacts: MutableList<ContactInfo<*>>? = null
        private set

    var hostId: String = ""
        private set
    var assigneeId: String = ""
        private set

    // Host first, then assignee, then the member alias, then by display name
    private val comparator = Comparator<ContactInfo<*>> { o1, o2 ->
        val memberAlias = MyProfileInteractorImpl.getInstance().config.orgMemberAlias
        // A contact with no userId2 that wraps a LocalContact uses its name as the key. For
        // example, such a contact whose name equals assigneeId sorts right after the host.
        var uid1 = o1.userId2
        if (uid1.isNullOrEmpty() && o1.value is LocalContact) {
            uid1 = (o1.value as LocalContact).name
        }
        var uid2 = o2.userId2
        if (uid2.isNullOrEmpty() && o2.value is LocalContact) {
            uid2 = (o2.value as LocalContact).name
        }

        when {
            // A side wins a rule only when the other side does not match it too. For example, with
            // hostId "u1", keys "u1" and "u2" give -1, so o1 goes first. Two keys that are both
            // "u1" fall through to the later rules.
            uid1 == hostId &&
                    uid2 != hostId -> -1

            uid2 == hostId &&
                    uid1 != hostId -> 1

            uid1 == assigneeId &&
                    uid2 != assigneeId -> -1

            uid2 == assigneeId &&
                    uid1 != assigneeId -> 1

            uid1 == memberAlias &&
                    uid2 != memberAlias -> -1

            uid2 == memberAlias &&
                    uid1 != memberAlias -> 1

            // Uses plain String.compareTo, so the order is case-sensitive, with uppercase letters
            // before lowercase ones.
            o1.displayName != null && o2.displayName != null -> return@Comparator o1.displayName.compareTo(
                o2.displayName
            )

            else -> 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.p_chat_meet_request_view_participants)
        // The extras are read before sorting because comparator reads hostId and assigneeId.
        // getString with a default returns "" when the stored value is null, which createIntent
        // can produce, so neither id is ever null.
        intent.extras?.apply {
            contacts = getParcelableArrayList<ContactInfo<*>>("contacts")
            hostId = getString("host_id", "")
            assigneeId = getString("assignee_id", "")
        }

        // Sorts in place, and the adapter indexes this same list, so rows appear in sorted order.
        contacts?.let {
            it.sortWith(comparator)
        }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { v -> navigateBack(v) }
        toolbarTitle = toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)
        // With five contacts the title reads the participants label followed by " (5)". It falls
        // back to 0 when contacts is null.
        toolbarTitle.text =
            String.format("%s (%d)", getString(R.string.participants), contacts?.size ?: 0)

        recyclerView = findViewById(R.id.recyclerView_participants)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ParticipantAdapter()
        recyclerView.adapter = adapter
    }

    private fun navigateBack(v: View) {
        onBackPressed()
    }

    /**
     * Holds the views of one row_view_participant row, looked up once when the holder is created
     * and reused as rows recycle.
     */
    inner class ParticipantViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val itemRoot: View
        private val layoutRoot: View
        val titleView: TextView
        val roleView: TextView
        val subtitleView: TextView
        val externalIndicator: ImageView
        val avatarView: MXCoverView

        init {
            this.itemRoot = itemView
            layoutRoot = view.findViewById(R.id.layout_root)
            titleView = view.findViewById<TextView>(R.id.tv_title)
            roleView = view.findViewById<TextView>(R.id.tv_role)
            subtitleView = view.findViewById<TextView>(R.id.tv_subtitle)
            externalIndicator = view.findViewById<ImageView>(R.id.external_indicator)
            avatarView = view.findViewById<MXCoverView>(R.id.user_avatar)
        }
    }

    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ParticipantViewHolder {
            val view =
                LayoutInflater.from(this@FenvaRiaParticipantActivity).inflate(
                    R.layout.row_view_participant,
                    parent, false
                )
            return ParticipantViewHolder(view)
        }

        /**
         * Reads the size straight from the shared contacts list, so it matches the indexes used in
         * onBindViewHolder.
         */
        override fun getItemCount(): Int = contacts!!.size

        override fun onBindViewHolder(
            holder: ParticipantViewHolder,
            position: Int
        ) {
            val contact = contacts!!.get(position)
            val value = contact.value

            // Holders are recycled, so visibility and alpha are reset first. Without this, a
            // GoogleContact or LocalContact row could keep the half alpha of a disabled profile
            // shown in that holder earlier.
            holder.subtitleView.visibility = View.VISIBLE
            holder.itemRoot.alpha = 1f
            if (value is UserProfile) {
                holder.titleView.text = ActorNameUtils.getNameOrEmpty(value)
                holder.externalIndicator.visibility =
                    if (SessionDisplayUtil.isOwnedByOtherHost(value)) View.VISIBLE else View.GONE

                val supportPresence = FeatureConfig.isUserPresenceEnabled()
                val supportOOOOnly = FeatureConfig.isShowOooOnly()
                // The avatar is drawn as disconnected only when presence is on, OOO-only mode is
                // off and the profile is not a member. For example, true, false and a non-member
                // give true.
                val isDisconnected = supportPresence && !supportOOOOnly && !value.isMember
                CoverImageHelper.setMemberCover(holder.avatarView, value, isDisconnected)


                // When one user is both host and assignee, both labels are joined with " | ".
                // createIntent copies the assignee into host_id when no host is given, so this
                // combined label then appears for the assignee.
                if (value.userId == this@FenvaRiaParticipantActivity.hostId && value.userId == this@FenvaRiaParticipantActivity.assigneeId) {
                    holder.roleView.text = String.format(
                        "%s | %s",
                        getString(R.string.host), getString(R.string.assignee)
                    )
                } else if (value.userId == this@FenvaRiaParticipantActivity.hostId) {
                    holder.roleView.text = getString(R.string.host)
                } else if (value.userId == this@FenvaRiaParticipantActivity.assigneeId) {
                    holder.roleView.text = getString(R.string.assignee)
                } else {
                    holder.roleView.text = getString(R.string.participant)
                }

                // Disabled profiles show the Disconnected subtitle and are dimmed to half opacity.
                // Other profiles get a fallback name as the subtitle.
                if (value.isDisabled) {
                    holder.subtitleView.setText(R.string.Disconnected)
                    holder.itemRoot.alpha = 0.5f
                } else {
                    holder.itemRoot.alpha = 1f
                    holder.subtitleView.text = SessionDisplayUtil.resolveFallbackName(value)
                }
            } else if (value is GoogleContact) {
                // Google contacts carry no profile, so the avatar is cleared with a null uri. The
                // row shows Unknown as the title and the email as the subtitle, with a plain
                // participant role.
                CoverImageHelper.setUriCover(holder.avatarView, null)
                holder.titleView.text = getString(R.string.Unknown)
                holder.subtitleView.text = value.email
                holder.roleView.text = getString(R.string.participant)
                holder.externalIndicator.visibility = View.GONE
            } else if (value is LocalContact) {
                CoverImageHelper.setUriCover(holder.avatarView, null)
                val localContact = value
                // A named local contact gets its role by matching its userId against the ids. A
                // nameless one shows Unknown, always counts as a participant, and takes its
                // subtitle from the phone formatted from the whole ContactInfo.
                if (!localContact.name.isNullOrEmpty()) {
                    holder.titleView.text = localContact.name
                    holder.subtitleView.text = "-"

                    if (localContact.userId == this@FenvaRiaParticipantActivity.hostId && localContact.userId == this@FenvaRiaParticipantActivity.assigneeId) {
                        holder.roleView.text = String.format(
                            "%s | %s",
                            getString(R.string.host), getString(R.string.assignee)
                        )
                    } else if (localContact.userId == this@FenvaRiaParticipantActivity.hostId) {
                        holder.roleView.text = getString(R.string.host)
                    } else if (localContact.userId == this@FenvaRiaParticipantActivity.assigneeId) {
                        holder.roleView.text = getString(R.string.assignee)
                    } else {
                        holder.roleView.text = getString(R.string.participant)
                    }
                } else {
                    holder.titleView.text = getString(R.string.Unknown)
                    holder.subtitleView.text = PhoneFormatter.formatContactPhone(contact)
                    holder.roleView.text = getString(R.string.participant)
                }
                // The external indicator is hidden for both local-contact cases.
                holder.externalIndicator.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Precedence example: hostId null and assigneeId "a7" store "a7" under both keys. That
         * user then sorts first and is labelled host | assignee.
         */
        fun createIntent(
            context: Context,
            userList: List<ContactInfo<*>>,
            hostId: String?,
            assigneeId: String?
        ): Intent = Intent(context, FenvaRiaParticipantActivity::class.java).apply {
            val bundle = Bundle()
            // The cast needs the caller's list to really be an ArrayList at runtime; any other
            // List implementation throws ClassCastException here.
            bundle.putParcelableArrayList("contacts", userList as ArrayList<ContactInfo<*>>)
            bundle.putString(
                "host_id",
                if (hostId.isNullOrEmpty()) assigneeId else hostId
            )
            bundle.putString("assignee_id", assigneeId)
            putExtras(bundle)
        }
    }
}
