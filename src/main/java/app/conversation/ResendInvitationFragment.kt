/*
 * Shows one group member's avatar, name and title, and lets the user resend that member's
 * invitation. In onCreate the fragment reads a user binder and a member from its arguments, then
 * creates and binds the presenter. It attaches itself as the view only in onViewCreated, after
 * every widget is looked up, so presenter callbacks can touch those widgets. A resend click
 * disables the button and hands the member to the presenter, which calls back to re-enable the
 * button on error or to show a snackbar on success.
 */
package app.conversation

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import org.parceler.Parcels
import app.kit.ApplicationDelegate
import app.ui.base.PresenterFragment
import app.util4.ActorNameUtils
import app.util4.SnackbarUtils
import app.model.GroupMembership
import com.talmelor.pestdaily.R
import app.util5.SessionDisplayUtil

class ResendInvitationFragment : PresenterFragment<ResendInvitationPresenter>(),
    ResendInvitationView {
    private lateinit var resendButton: Button
    private lateinit var copyButton: Button
    /**
     * Nullable: refreshMemberViews and onResendClick do nothing while it is null.
     */
    private var member: GroupMembership? = null
    private lateinit var snackbarHolder: View
    private lateinit var toolbar: Toolbar
    private lateinit var coverView: MXCoverView
    private lateinit var badgeView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private val logTag = "MEP"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 33 and later the class-typed getParcelable overload is used, and older levels
        // fall back to the untyped one; both read the same key and yield the Parceler wrapper to
        // unwrap.
        val userBinderVO = Parcels.unwrap<UserBinderVO>(
            arguments?.let {
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable("UserBinderVO", Parcelable::class.java)
                } else {
                    it.getParcelable<Parcelable>("UserBinderVO")
                }
            }
        )
        val binderMemberVO = Parcels.unwrap<BinderMemberVO>(
            arguments?.let {
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable("BinderMemberVO", Parcelable::class.java)
                } else {
                    it.getParcelable<Parcelable>("BinderMemberVO")
                }
            }
        )
        member = binderMemberVO.toBinderMember()
        // The presenter is created and bound to the user binder before any view exists; attachView
        // waits for onViewCreated.
        presenter =  ResendInvitationPresenterImpl()
        presenter.bindModel(userBinderVO.toUserBinder())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_resend_invitation, container, false /* attachToRoot */
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts as the back button and consumes the event.
            android.R.id.home -> {
                requireActivity().onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        snackbarHolder = view.findViewById(R.id.root_layout)
        toolbar = view.findViewById(R.id.toolbar)
        val act = activity
        if (act is AppCompatActivity) {
            act.setSupportActionBar(toolbar)
            val actionBar = act.supportActionBar
            // The options menu, and with it the up arrow's click handling, is enabled only when
            // the host activity provides an action bar.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
        }
        coverView = view.findViewById(R.id.conversation_member_avatar)
        badgeView = view.findViewById(R.id.conversation_member_badge)
        nameView = view.findViewById(R.id.conversation_member_name)
        titleView = view.findViewById(R.id.conversation_member_title)
        resendButton = view.findViewById(R.id.btn_resend_invitation)
        resendButton.setOnClickListener { view: View -> onResendClick(view) }
        copyButton = view.findViewById(R.id.btn_copy_link)
        copyButton.setOnClickListener { view: View -> onCopyClick(view) }
        // Member views are filled before attachView, so the header is populated before the
        // presenter starts fetching.
        refreshMemberViews()
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun  refreshMemberViews(){
        val mem = member
        // With no member, the header views keep their layout defaults.
        if (null != mem) {
            // The badge shows only when the member is owned by another host.
            badgeView.visibility =
                if (SessionDisplayUtil.isOwnedByOtherHost(mem)) View.VISIBLE else View.GONE
            nameView.text = ActorNameUtils.getUserFallbackName(mem)
            val title: String
            // A host member is titled with the "You" string; anyone else gets a subtitle from the
            // session helper.
            title = if (mem.isHost) {
                (ApplicationDelegate.getStringResource(R.string.You)
                )
            } else {
                (SessionDisplayUtil.getSubtitle(mem)
                )
            }
            titleView.text = title
            CoverImageHelper.setMemberCover(coverView, mem, false)
        }
    }

    private fun onResendClick(view: View) {
        // The button stays disabled until the presenter reports an error through
        // enableResendButton; after a success it is not re-enabled, which blocks repeat sends.
        resendButton.isEnabled = false
        if (member != null) {
            presenter.resendInvitation(member!!)
        }
    }

    private fun onCopyClick(view: View) {
        copyButton.isEnabled = false
    }

    /**
     * Called by the presenter after a failed resend, so the user can try again.
     */
    override fun enableResendButton() {
        resendButton.isEnabled = true
    }

    /**
     * Called by the presenter after a successful resend; the message is anchored to the root
     * layout.
     */
    override fun showInvitationSent() {
        SnackbarUtils.showTextAndShow(
            snackbarHolder,
            ApplicationDelegate.getStringResource(R.string.invitation_sent),
            0
        )
    }
}
