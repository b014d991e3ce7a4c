/*
 * Renders a preview cover for a flow being created: a brand logo, the current user's name, title
 * and avatar, a welcome message, the flow title, today's date, up to three workflow steps and
 * member avatars. onCreateView inflates the layout into contentView, and onViewCreated binds each
 * view and fills it from the activity-scoped CreateFlowViewModel, the current profile and the
 * session's organization data. The logo comes from a cached colored-rect image file, a download of
 * that image, or a generated text bitmap, tried in that order. Member avatars arrive
 * asynchronously through the view model's user loader.
 */
package app.flow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import branding.BrandingConfig
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.model.UserProfile
import app.model.BinderEntity.AssigneeListener
import app.model.UserBinder
import app.model.WorkflowStep
import app.res.ColorRes
import app.res.IdRes
import app.res.LayoutRes
import app.res.PluralRes
import app.res.StringRes
import app.sync.SessionManager
import theme.ThemeUtils
import app.ui.base.BaseViewFragment
import app.util4.ActorNameUtils
import app.util4.BitmapUtil
import app.util5.SessionDisplayUtil
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

class FlowCoverFragment : BaseViewFragment() {

    /**
     * Obtained with the activity as owner, so it holds the same instance as other fragments of
     * that activity and carries the topic, description and binder entered there.
     */
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var logo: ImageView
    private lateinit var cover: MXCoverView
    private lateinit var binderTitle: TextView
    private lateinit var timeTv: TextView
    private lateinit var userAvatarListView: MXCoverView
    private lateinit var stepCountTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var nameText: TextView
    private lateinit var titleText: TextView
    private lateinit var avatarView: MXCoverView
    private lateinit var welcomeMsg: TextView

    /**
     * Fallback logo that draws the organization's brand name as a bitmap in the theme's primary
     * color; the color is read through logo, so logo must already be bound.
     */
    private fun generateColorRectLogo() {
        val orgConfig = SessionManager.getInstance().messageCache.group
        val orgName = orgConfig.brandName
        val bitmap = BitmapUtil.createTextBitmap(
            orgName,
            ThemeUtils.getColor(logo, ColorRes.colorPrimary)
        )
        setLogoBitmap(bitmap)
    }

    /**
     * Uses the cached image path when one is set; otherwise it downloads the image and decodes the
     * returned file. A missing or undecodable file falls back to the generated text logo.
     */
    private fun showColoredRectLogo() {
        Log.d("FlowCoverFragment", "showColoredRectLogo: ")
        val mainLogoPath = BrandingConfig.getInstance().coloredRectMainLogoPath
        if (TextUtils.isEmpty(mainLogoPath)) {
            BrandingConfig.getInstance().downloadColoredRectMainLogo(object : AssigneeListener {
                override fun onStringProperty(requestId: String, path: String?) {
                    // A null path leaves the logo unchanged, with no fallback.
                    if (path != null) {
                        val bitmap: Bitmap? = BitmapFactory.decodeFile(path)
                        if (bitmap != null) setLogoBitmap(bitmap) else generateColorRectLogo()
                    }
                }

                // Download failure is logged, then the text logo is generated instead.
                override fun onIntProperty(requestId: String, errorCode: Int, errorMessage: String?) {
                    Log.e(
                        "FlowCoverFragment",
                        "downloadColoredRectMainLogo errorCode=" + errorCode + ",errorMessage=" + errorMessage
                    )
                    generateColorRectLogo()
                }

                // Download progress is not shown.
                override fun onLongProperty(requestId: String, totalSize: Long, downloadedSize: Long) {}
            })
        } else {
            val bitmap: Bitmap? = BitmapFactory.decodeFile(mainLogoPath)
            if (bitmap != null) {
                setLogoBitmap(bitmap)
            } else {
                generateColorRectLogo()
            }
        }
    }

    /**
     * Clears the old rows and hides both counters first, so a repeat call does not stack rows. For
     * example, five steps give a count text for 5, a "more" text for 5 - 3 = 2, and three rows
     * numbered 1 to 3.
     */
    private fun renderSteps(binder: UserBinder) {
        stepsLayout.removeAllViews()
        moreCountTv.visibility = View.INVISIBLE
        stepCountTv.visibility = View.GONE
        // A binder without a workflow leaves the section empty, with both counters hidden.
        val workflow = binder.workflow ?: return
        // Steps are sorted by orderNumber before the first three are chosen, so the list shows the
        // lowest-ordered ones.
        val steps = workflow.steps.sortedWith(StepComparator())
        if (steps.isEmpty()) {
            stepCountTv.visibility = View.GONE
        } else {
            stepCountTv.visibility = View.VISIBLE
            stepCountTv.text = resources.getQuantityString(PluralRes.steps_count, steps.size, steps.size)

            // more steps
            if (steps.size > 3) {
                moreCountTv.visibility = View.VISIBLE
                moreCountTv.text = resources.getString(StringRes.more_steps, steps.size - 3)
            }

            // only the first three steps are listed
            steps.forEachIndexed { index, step ->
                if (index < 3) {
                    // With no parent given, the item root's layout attributes are ignored, and
                    // addView applies the LinearLayout's default params.
                    val view = LayoutInflater.from(requireContext()).inflate(LayoutRes.item_step, null)
                    val titleTv = view.findViewById<TextView>(IdRes.tv_title)
                    titleTv.text = step.name

                    val indexTv = view.findViewById<TextView>(IdRes.tv_step_number)
                    val parallelIv = view.findViewById<ImageView>(IdRes.iv_check)
                    // Parallel workflows show a check icon on each row instead of a position
                    // number.
                    if (workflow.isProcessInParallel) {
                        indexTv.visibility = View.GONE
                        parallelIv.visibility = View.VISIBLE
                    } else {
                        indexTv.visibility = View.VISIBLE
                        parallelIv.visibility = View.GONE
                        // Converts the zero-based index to a one-based label.
                        val indexText = String.format("%d", index + 1)
                        indexTv.text = indexText
                    }

                    stepsLayout.addView(view)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        // Bound before showColoredRectLogo, since the fallback logo reads its color from this
        // view.
        logo = view.findViewById(IdRes.logo)
        showColoredRectLogo()

        nameText = view.findViewById(IdRes.tv_name)
        titleText = view.findViewById(IdRes.tv_title)
        avatarView = view.findViewById(IdRes.cv_user_avatar)
        welcomeMsg = view.findViewById(IdRes.tv_welcome_msg)
        // An empty description shows the default welcome string.
        if (!TextUtils.isEmpty(viewModel.conversationDescription)) {
            welcomeMsg.text = viewModel.conversationDescription
        } else {
            welcomeMsg.text = getString(StringRes.welcome_default)
        }
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        nameText.text = ActorNameUtils.getNameOrEmpty(currentUser)
        val title = SessionDisplayUtil.resolveFallbackName(currentUser)
        // The title line is hidden, not left blank, when no name resolves.
        if (!TextUtils.isEmpty(title)) {
            titleText.visibility = View.VISIBLE
            titleText.text = title
        } else {
            titleText.visibility = View.GONE
        }
        CoverImageHelper.setMemberCover(avatarView, currentUser, false)

        cover = view.findViewById(IdRes.cover)
        binderTitle = view.findViewById(IdRes.tv_flow_title)
        binderTitle.text = viewModel.conversationTopic

        timeTv = view.findViewById(IdRes.tv_time)
        // The cover shows the moment of rendering, with the date and year abbreviated, not a
        // stored creation time.
        val now = System.currentTimeMillis()
        val dateStr = DateUtils.formatDateTime(context, now, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL)
        timeTv.text = dateStr

        userAvatarListView = view.findViewById(IdRes.action_items_cover)
        stepCountTv = view.findViewById(IdRes.tv_step_count)
        moreCountTv = view.findViewById(IdRes.tv_more_count)
        // These step views must be bound before renderSteps runs below.
        stepsLayout = view.findViewById(IdRes.layout_steps)

        // A null binder leaves the cover image and step list unset.
        viewModel.binder?.let { binder ->
            CoverImageHelper.setBinderCoverDefault(cover, binder)
            renderSteps(viewModel.binder!!)
        }
        
        // Loads asynchronously; on error the avatar strip keeps its default state.
        viewModel.loadAllUsers(object : ResultListener<List<UserProfile>> {
            override fun onSuccess(users: List<UserProfile>?) {
                CoverImageHelper.setThreeMemberCover(userAvatarListView, users!!)
            }

            override fun onError2(code: Int, message: String?) {

            }

        })
    }

    private fun setLogoBitmap(bitmap: Bitmap) {
        logo.setImageBitmap(bitmap)
    }

    /**
     * The inflated view is also kept in the base class's contentView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(LayoutRes.fragment_flow_cover, container, false)
        return contentView
    }

    /**
     * Orders steps ascending by orderNumber.
     */
    class StepComparator : Comparator<WorkflowStep> {
        override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
            return compareValues(o1.orderNumber, o2.orderNumber)
        }
    }
}
