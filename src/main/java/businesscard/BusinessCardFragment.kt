/*
 * Shows a business-card page for joining a group under a domain, opened from a link or QR code,
 * and hands the user off to joining, signup, login or a chat. The arguments written by newInstance
 * are read in onCreate, which builds the presenter only when a domain is present. onViewCreated
 * binds the views and then attaches the fragment as the presenter's view, and the presenter calls
 * back into the show methods to switch between the invalid-card layout and the member card. Back
 * presses are intercepted with a leave-confirmation dialog until the user confirms.
 */
package businesscard

import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import branding.BrandingConfig

import app.sync.SessionManager
import app.util5.AvatarHelper
import app.kit.ApplicationDelegate
import app.link.LinkUtils
import app.link.PendingTask
import app.model.BizGroupMember
import app.model.OrgConfig
import app.ui.base.BaseFragmentHostActivity
import app.ui.base.BaseViewFragment
import app.res.MepClient
import app.res.MepClientInternal
import signup.SignupData
import theme.ThemeUtils
import app.util4.ActorNameUtils
import app.util4.AvatarUtil

import com.bumptech.glide.Glide
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.common.AlertDialogFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log

class BusinessCardFragment : BaseViewFragment(), ClientGroupsView, BaseFragmentHostActivity.BackInterceptor {

    /**
     * Login or QR token from the arguments. It is passed to the presenter, carried into onboarding
     * as a pending task and used when joining with a code.
     */
    private var qrToken: String? = null
    /**
     * Chooses between the QR-code and link wording on the invalid-card layout.
     */
    private var isQrCode: Boolean = false
    /**
     * Required argument. When it is empty, the presenter is never created and the page backs out.
     */
    private var domain: String? = null
    private lateinit var cardGroup: View
    private lateinit var invalidCardGroup: View
    /**
     * logoView and the other view fields are assigned in onViewCreated before the presenter is
     * attached, so presenter callbacks can use them.
     */
    private var logoView: MXCompoundedLogoView? = null
    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var textView: TextView
    private lateinit var subtextView: TextView
    private lateinit var loginLinkView: TextView
    private lateinit var connectButton: Button

    /**
     * This stays uninitialized when the domain is empty, which is why the teardown methods check
     * isInitialized.
     */
    private lateinit var presenter: ClientGroupsPresenter
    /**
     * Set only by the positive button of the leave dialog, so the next back press is no longer
     * intercepted.
     */
    private var leaveConfirmed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qrToken = arguments?.getString("qr_token")
        isQrCode = arguments?.getBoolean("is_qr_code", false) ?: false
        domain = arguments?.getString("domain")
        val objectId = arguments?.getString("object_id")
        val itemId = arguments?.getString("item_id")
        var bizGroupMember: BizGroupMember? = null
        // A member is built only when both IDs are non-empty. If either is missing, the presenter
        // receives null.
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
            bizGroupMember = BizGroupMember(objectId, itemId)
        }

        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            // This requests a back press without creating the presenter. onViewCreated repeats the
            // domain check so that it never touches the uninitialized presenter.
            activity?.onBackPressedDispatcher?.onBackPressed()
        } else {
            // The domain is non-empty here, so the !! cannot throw.
            presenter = ClientGroupsPresenterImpl(domain!!, qrToken, bizGroupMember)
            presenter.bindModel(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is not created when the arguments are invalid
        if (::presenter.isInitialized) {
            presenter.destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (::presenter.isInitialized) {
            // Detaching when the view is destroyed keeps the presenter from calling into views
            // that no longer exist. The presenter itself lives until onDestroy.
            presenter.detachView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If arguments not set correctly, do not bind any view further.
        // The parsing and validation are done in onCreate() method.
        if (TextUtils.isEmpty(domain)) {
            // The check returns before any lateinit view is assigned or the presenter is used,
            // since neither exists on this path.
            Log.w(TAG, "Illegal arguments, exit this page!")
            activity?.onBackPressedDispatcher?.onBackPressed()
            return
        }

        val toolbar = view.findViewById<Toolbar>(R.id.business_card_toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }

        cardGroup = view.findViewById(R.id.business_card_group)
        invalidCardGroup = view.findViewById(R.id.business_card_invalid_group)

        logoView = view.findViewById(R.id.business_card_logo)
        avatarView = view.findViewById(R.id.business_card_avatar)
        nameView = view.findViewById(R.id.business_card_name)
        titleView = view.findViewById(R.id.business_card_title)
        textView = view.findViewById(R.id.business_card_text)
        subtextView = view.findViewById(R.id.business_card_subtext)
        loginLinkView = view.findViewById(R.id.business_card_login_link)

        connectButton = view.findViewById(R.id.business_card_connect)
        // The same button triggers the refresh in every state. Only its label changes between
        // showLoading and showGroupInfo.
        connectButton.setOnClickListener { presenter.refreshGroups() }

        val watermarkView = view.findViewById<ImageView>(R.id.business_card_watermark)
        AvatarHelper.loadAvatarById(watermarkView, requireActivity(), domain)
        watermarkView.setOnClickListener { _ -> AvatarHelper.openBrowser(activity, true) }
        // When linked, the footer flag comes from the branding config. Otherwise it is read from
        // the group held in the session's message cache.
        if (MepClient.isLinked()) {
            Log.d(TAG, "onViewCreated: logged in, read from real group object.")
            watermarkView.visibility = if (!BrandingConfig.getInstance().isLogoFooterRemoved()) View.VISIBLE else View.GONE
        } else {
            // Not logged in yet. Read from mock group object.
            val accountProfile = SessionManager.getInstance().getMessageCache().getGroup()
            val removeLogoFooter = accountProfile.isVendorLogoHidden()
            Log.d(TAG, "onViewCreated: not logged in, read from mock group object, flag is {}", removeLogoFooter)
            watermarkView.visibility = if (!removeLogoFooter) View.VISIBLE else View.GONE
        }

        // This is done last so that any view callback from the presenter finds every view field
        // already assigned.
        presenter.attachView(this)
    }

    /**
     * Returning true consumes the press and shows the dialog instead. After the user confirms, the
     * flag is set and a new back press is dispatched, which this method then lets through by
     * returning false.
     */
    override fun handleBackPressed(): Boolean {
        if (leaveConfirmed) {
            return false
        }

        showLeaveDialog()
        return true
    }

    private fun setLoginLink(stringId: Int) {
        val prefix = resources.getString(R.string.Already_have_an_account) + " "
        val hint = resources.getString(stringId)
        val spannable = SpannableString(prefix + hint)
        // Only the hint part is clickable. For example, with a 10-character prefix and a
        // 6-character hint, the span covers offsets 10 to 16 of the text.
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // On a tablet with a linked client, the user joins directly with a code. Every
                // other case goes through onboarding.
                if (LinkUtils.isTablet() && MepClient.isLinked()) {
                    // The domain is non-empty here because the link is only set after
                    // onViewCreated passed its domain check.
                    MoxoSchemeActivity.navigateToJoinWithCode(domain!!, presenter.groupFilter.createOrgInfo(), null, null, qrToken, false)
                } else {
                    startOnboarding()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ThemeUtils.getColor(loginLinkView, R.attr.colorPrimary)
                ds.isUnderlineText = true
            }
        }, prefix.length, prefix.length + hint.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        loginLinkView.text = spannable
        // Without LinkMovementMethod, the ClickableSpan would never receive clicks.
        loginLinkView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showLeaveDialog() {
        val activity = activity ?: return
        val builder = AlertDialogFragment.Builder(activity)
        builder.setTitle(R.string.Leave_This_Page)
                .setMessage(R.string.This_page_may_not_be_recovered_if_you_leave_now)
                .setPositiveButton(R.string.Leave, this, ApplicationDelegate.getColor(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel)
        // The tag must match the one checked in onPositiveButtonClick. Passing this as the
        // positive listener routes the click back to this fragment.
        super.showDialogFragment(builder.create(), "dlg_leave")
    }

    private fun startOnboarding() {
        val activity = activity ?: return
        val intent = OnBoardingActivity.createLoginIntentWithDefaults(activity, domain,
                presenter.groupFilter.createOrgInfo(), null, null, true)
        // The token is copied into a local so the null check also smart-casts it. The pending task
        // is attached only when a token exists.
        val pendingTask = qrToken
        if (pendingTask != null) {
            val task = PendingTask(100)
            task.setData(pendingTask)
            intent.putExtra("pending_task", task)
        }
        requireActivity().startActivity(intent)
    }

    override fun showLoading() {
        // This presenter callback shows the invalid-card layout, not a spinner: the member card is
        // hidden and the invalid link or QR message is shown.
        cardGroup.visibility = View.GONE
        invalidCardGroup.visibility = View.VISIBLE

        val filter = presenter.groupFilter
        val isBillingEnabled = filter.isOnlineBilling

        val isTablet = LinkUtils.isTablet()
        // Falls back to the current account ID only when the domain is empty. Views are bound only
        // after the domain check passes, so in practice the domain is used.
        val accountId = if (TextUtils.isEmpty(domain)) MepClientInternal.getCurrentAccountId() else domain!!
        logoView!!.configure(17, isBillingEnabled, isTablet, accountId)

        if (isQrCode) {
            textView.setText(R.string.Invalid_QR_Code)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_QR_code)
        } else {
            textView.setText(R.string.Invalid_Link)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_link)
        }

        // The label says Create Account, but clicking the button still calls
        // presenter.refreshGroups.
        connectButton.setText(R.string.Create_Account)
        connectButton.visibility = View.VISIBLE

        loginLinkView.visibility = View.VISIBLE
        setLoginLink(R.string.Log_in)

        // Add elevation to card for Android Q or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && AndroidUtils.needsCardElevation(context!!)) {
            invalidCardGroup.elevation = 12f
        }
    }

    override fun showMessage(resId: Int) {
        val activity = activity ?: return
        // A resId of 200 selects the link error alert. Any other value selects the general error
        // alert.
        if (resId == 200) {
            AndroidUtils.showLinkErrorAlert(activity, null)
        } else {
            AndroidUtils.showGeneralErrorAlert(activity, null)
        }
    }

    // from ClientGroupsView
    override fun showGroupInfo(member: BizGroupMember, token: String) {
        invalidCardGroup.visibility = View.GONE
        cardGroup.visibility = View.VISIBLE

        // The avatar is chosen in order: the token-based URI, then the fallback URI for the
        // member, then the bundled default drawable. The default also serves as the placeholder
        // while a URI loads.
        var avatarUri = AvatarUtil.getAvatarUri(member, token)
        if (avatarUri == null) {
            avatarUri = AvatarUtil.getFallbackAvatarUri(member)
        }
        if (avatarUri == null) {
            Glide.with(this).load(R.drawable.user_default_avatar).into(avatarView)
        } else {
            Glide.with(this).load(avatarUri)
                    .placeholder(R.drawable.user_default_avatar).into(avatarView)
        }

        val name = ActorNameUtils.getDisplayName(member)
        nameView.text = name

        val title = member.getTitle()
        titleView.text = title
        // An empty title hides the row rather than leaving a blank line.
        titleView.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE

        val filter = presenter.groupFilter
        val isBillingEnabled = filter.isOnlineBilling

        val isTablet = LinkUtils.isTablet()
        val accountId = if (TextUtils.isEmpty(domain)) MepClientInternal.getCurrentAccountId() else domain!!
        logoView!!.configure(17, isBillingEnabled, isTablet, accountId)

        // Without a brand name, the text names the portal from filter.name. With one, the brand
        // name is used.
        if (TextUtils.isEmpty(filter.orgConfigBrandName)) {
            textView.text = getString(R.string.Join_x_on_the_y_Portal, name, filter.name)
        } else {
            textView.text = getString(R.string.Join_x_on_y, name, filter.orgConfigBrandName)
        }

        subtextView.visibility = View.GONE

        // The presenter's refreshing flag decides which state is shown, as the trailing comments
        // mark it: logged in or not. A logged-in user with more groups gets no connect button.
        if (presenter.isRefreshing) { // logged in
            if (presenter.hasMoreGroups()) {
                connectButton.visibility = View.GONE
            } else {
                connectButton.setText(R.string.Connect)
                connectButton.visibility = View.VISIBLE
            }

            loginLinkView.visibility = View.GONE
        } else { // not logged in yet
            // A user who is not logged in sees both a create-account button and a log-in link,
            // whose click is handled in setLoginLink.
            connectButton.setText(R.string.Create_Account_to_Connect)
            connectButton.visibility = View.VISIBLE

            loginLinkView.visibility = View.VISIBLE
            setLoginLink(R.string.Log_in_to_connect)
        }

        // Add elevation to card for Android Q or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && AndroidUtils.needsCardElevation(context!!)) {
            cardGroup.elevation = 12f
        }
    }

    // from ClientGroupsView
    override fun showGroupDialog(domain: String, organizationName: String?, binderName: String?, inviterName: String?, isCardType: Boolean) {
        // Joining continues in another screen, so the hosting activity is finished right after
        // navigating.
        MoxoSchemeActivity.navigateToJoinWithCode(domain, presenter.groupFilter.createOrgInfo(), organizationName, binderName, inviterName, isCardType)
        activity?.finish()
    }

    override fun showGroupMenu(domain: String, groupObject: OrgConfig, accountId: String?) {
        val activity = activity ?: return
        // Freemium orgs get a signup intent built from SignupData with this domain and account ID.
        // Other orgs use the plain signup intent with internal set to false.
        if (groupObject.isFreemium) {
            val signupData = SignupData()
            signupData.signupType = 100
            signupData.domain = domain
            signupData.internalUser = false
            signupData.accountId = accountId
            val intent = OnBoardingActivity.createSignupIntentWithData(activity, groupObject.createOrgInfo(), signupData, null, null)
            activity.startActivity(intent)
        } else {
            val intent = OnBoardingActivity.createSignupIntent(activity, domain, accountId, false)
            activity.startActivity(intent)
        }
    }

    // from ClientGroupsView
    override fun showToast2(binderId: String) {
        // The chat for the given binder is opened and the hosting activity is finished.
        MepClient.openChat(binderId, 0L, null)
        activity?.finish()
    }

    override fun onPositiveButtonClick(dialog: AlertDialogFragment) {
        super.onPositiveButtonClick(dialog)
        // Only the leave dialog is handled. Positive clicks from dialogs with other tags only
        // reach the superclass.
        when (dialog.tag) {
            "dlg_leave" -> {
                // The flag must be set before dispatching, or handleBackPressed would show the
                // dialog again.
                leaveConfirmed = true
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    companion object {
        @JvmField
        val TAG: String = BusinessCardFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(domain: String, qrToken: String?, groupMember: BizGroupMember?, isQrCode: Boolean): BusinessCardFragment {
            val fragment = BusinessCardFragment()

            val arguments = Bundle()
            arguments.putString("domain", domain)
            arguments.putString("qr_token", qrToken)
            if (groupMember != null) {
                arguments.putString("object_id", groupMember.getObjectId())
                arguments.putString("item_id", groupMember.id)
            }
            arguments.putBoolean("is_qr_code", isQrCode)
            fragment.arguments = arguments

            return fragment
        }
    }
}
