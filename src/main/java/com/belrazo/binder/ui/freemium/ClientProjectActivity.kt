/*
 * Shows a client's project workspace, with a timeline in the side drawer for choosing projects and
 * an empty view used when there are none. Picking a timeline entry closes the drawer and, after a
 * short delay, asks the view model to open that project; an intent carrying a wrapped project
 * takes the same path. When the view model reports data ready or pending, a missing or deleted
 * current board makes the view model choose another project, and the empty view and drawer lock
 * are then refreshed. The empty view is lateinit and onCreate reads its children right after
 * super.onCreate, so initViews must have inflated it by then. The brand name and logo come from
 * the session's org config.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.timeline.TimelineFragment
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.meet3.MyProfileInteractorImpl
import app.model.UserBinder
import org.parceler.Parcels
import app.res.IdRes
import app.res.LayoutRes
import app.res.MepClient
import app.sync.SessionManager
import app.util5.AvatarFactory
import app.workspace.AbsProjectActivity

class ClientProjectActivity : AbsProjectActivity(), TimelineFragment.TimelineActionListener {

    private lateinit var emptyView: View
    private lateinit var avatarView: MXCoverView
    private lateinit var companyLogoView: ShapeableImageView
    private lateinit var orgLogoView: ShapeableImageView
    private lateinit var companyNameView: TextView
    private lateinit var orgNameView: TextView

    private var timelineFragment: TimelineFragment? = null

    /**
     * Bound to the main looper, so delayed project switches run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        /**
         * to get the intent to start ClientProjectActivity
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, ClientProjectActivity::class.java)
        }
    }

    /**
     * Clears the background first, which may still hold the circle drawn for initials, so the
     * loaded logo is not layered over it; onLoadCleared leaves the image in place.
     */
    class LogoTarget(private val view: ShapeableImageView) :
        CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            view.setBackgroundDrawable(null)
            view.setImageDrawable(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {}
    }

    override fun initViews() {
        Log.d("ClientProjectActivity", "initEmptyView: ")

        // The layout must be assigned before inflate(), which replaces the stub with the client
        // empty view.
        emptyViewStub.layoutResource = LayoutRes.client_empty_view
        emptyView = emptyViewStub.inflate()
    }

    /***
     *  Shows the timeline as drawer content.
     */
    override fun onCreateMeetTabs() {
        Log.d("ClientProjectActivity", "addDrawerContent: show timeline as drawer content")
        // Reuses a fragment already registered under the tag, for example after recreation, so a
        // second timeline is not added to the container; otherwise it creates one and adds it.
        timelineFragment = supportFragmentManager.findFragmentByTag("fragment_timeline") as? TimelineFragment
            ?: (TimelineFragment.newInstance(false, true) as TimelineFragment).also {
                supportFragmentManager.beginTransaction()
                    .add(IdRes.timeline_container, it, "fragment_timeline").commit()
            }
        // The listener is set on both paths, so timeline callbacks such as onOpenChat reach this
        // activity.
        timelineFragment!!.setListener(this)
    }

    override fun onOpenChat(chat: UserBinder?) {
        // A null chat is ignored and the drawer stays open.
        chat?.let {
            drawerLayout.closeDrawer(Gravity.START)
            // Opening the project is delayed 200 ms after the drawer starts closing, so the switch
            // does not happen in the same frame as the drawer animation.
            mainHandler.postDelayed({
                // Runs 200 ms later with the chat captured at click time.
                viewModel.openPrimaryProject(it)
            }, 200)
        }
    }

    override fun onJoinClicked(chat: UserBinder?) {
        // do nothing
    }

    /**
     * Called after a project is opened.
     */
    override fun onProjectShown(binder: UserBinder) {
        Log.d("ClientProjectActivity", "afterProjectOpened: ")
        // Keeps the timeline's highlighted entry in step with the project now on screen.
        timelineFragment?.setSelectedProject(binder)
        expandBottomDrawerIfNeeded()
    }

    /**
     * Called before a project is opened.
     */
    override fun onProjectHidden(binder: UserBinder) {
        Log.d("ClientProjectActivity", "beforeProjectOpened: ")
        refreshEmptyView()
    }

    override fun onDataReady() {
        Log.d("ClientProjectActivity", "onChatDataReady: ")
        val binder = viewModel.board
        // Both a null board and a deleted board lead to chooseProject; a live board is left as is.
        when {
            binder == null -> {
                Log.d(
                    "ClientProjectActivity",
                    "onChatDataReady: no projects or the current project is deleted, will pick new one."
                )
                viewModel.chooseProject()
            }

            binder.isDeleted -> {
                Log.d(
                    "ClientProjectActivity",
                    "onChatDataReady: no projects or the current project is deleted, will pick new one."
                )
                viewModel.chooseProject()
            }

            else -> {
            }
        }
        // Runs after any chooseProject call, so the empty view reflects whether any project is
        // left.
        refreshEmptyView()
    }

    override fun onDataPending() {
        val binder = viewModel.board
        when {
            binder == null -> {
                Log.d(
                    "ClientProjectActivity",
                    "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
                )
                viewModel.chooseProject()
            }

            binder.isDeleted -> {
                Log.d(
                    "ClientProjectActivity",
                    "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
                )
                viewModel.chooseProject()
            }

            else -> {
                // Even with a live board, a deleted project from the view model also triggers a
                // new choice.
                val board = viewModel.project
                if (board != null && board.isDeleted) {
                    Log.d(
                        "ClientProjectActivity",
                        "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
                    )
                    viewModel.chooseProject()
                }
            }
        }
        refreshEmptyView()
    }

    /***
     * The empty view is shown if there is no project.
     * Otherwise, the drawer is unlocked.
     */
    private fun refreshEmptyView() {
        // Show/Hide the empty view if no projects existed.
        if (viewModel.hasProjects()) {
            // With projects present, the empty view is hidden and the drawer follows its normal
            // swipe behaviour.
            emptyView.visibility = View.GONE
            Log.d("ClientProjectActivity", "refreshEmptyView: set LOCK_MODE_UNDEFINED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } else {
            emptyView.visibility = View.VISIBLE
            // With no projects, the bottom drawer is hidden as well. The side drawer is locked
            // closed, so the timeline cannot be opened.
            bottomDrawer.visibility = View.GONE
            Log.d("ClientProjectActivity", "refreshEmptyView: set LOCK_MODE_LOCKED_CLOSED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("ClientProjectActivity", "onCreate: set LOCK_MODE_UNDEFINED")
        // Starts unlocked; refreshEmptyView can lock it later once project data arrives.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)

        // company
        companyLogoView = emptyView.findViewById(IdRes.company_logo)
        refreshLogo(companyLogoView)
        companyNameView = emptyView.findViewById(IdRes.company_name)
        // The same brand name is shown in the empty view and in the header title.
        val company = SessionManager.getInstance().messageCache.orgConfig.brandName
        companyNameView.text = company

        // user profile
        avatarView = emptyView.findViewById(IdRes.profile_avatar)
        // Shows the current user's cover in the empty view's profile area.
        CoverImageHelper.setMemberCover(
            avatarView,
            MyProfileInteractorImpl.getInstance().currentUser,
            false
        )
        emptyView.findViewById<View>(IdRes.profile_settings)
            .setOnClickListener { performAccountSettings() }

        // org logo
        orgNameView = findViewById(IdRes.header_title)
        // The header name and logo come from the activity layout rather than the empty view, so
        // they are shown even when projects exist.
        orgNameView.text = company
        orgLogoView = findViewById(IdRes.header_logo)
        refreshLogo(orgLogoView)
    }

    private fun performAccountSettings() {
        Log.d("ClientProjectActivity", "performAccountSettings: ")
        val user = MyProfileInteractorImpl.getInstance().currentUser
        startActivity(ProfileDetailsActivity.newAccountSettingsIntent(this, user))
    }

    override fun onWindowInsetsApplied(v: View, windowInsets: WindowInsetsCompat, insets: Insets) {
        val params = emptyView.layoutParams as CoordinatorLayout.LayoutParams
        // Pushes the empty view up by the bottom inset so its content stays clear of the system
        // bars. Reassigning layoutParams applies the new margin.
        params.bottomMargin = insets.bottom
        emptyView.layoutParams = params
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("ClientProjectActivity", "onNewIntent: ")
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent)
        if (intent != null) {
            // Unwraps the Parceler-wrapped project from the "UserBinderVO" extra; if the result is
            // null, nothing is opened.
            val vo = Parcels.unwrap<Any>(intent.getParcelableExtra<Parcelable>("UserBinderVO")) as UserBinderVO?
            vo?.let {
                // Goes through onOpenChat, so the drawer closes and the project opens after the
                // same 200 ms delay.
                onOpenChat(it.toUserBinder())
            }
        }
    }

    private fun refreshLogo(view: ShapeableImageView) {
        Log.d("ClientProjectActivity", "refreshLogo: ")
        val orgConfig = SessionManager.getInstance().messageCache.orgConfig
        val logo = orgConfig.mainWhiteSquareLogoUrl
        // A non-empty logo URL is loaded into the view; an empty or null one falls back to drawn
        // initials.
        if (!TextUtils.isEmpty(logo)) {
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            // Caches all disk data for the logo. Glide.with(this) ties the request to this
            // activity's lifecycle.
            Glide.with(this).load(logo).apply(options).into(LogoTarget(view))
        } else {
            // draw initials
            AvatarFactory.DEFAULT.run {
                // The circle goes in the background and the initials in the foreground, both built
                // from the org config.
                view.setBackgroundDrawable(createCircleDrawable(this@ClientProjectActivity, orgConfig))
                view.setImageDrawable(createInitialsDrawable(this@ClientProjectActivity, orgConfig))
            }
        }
    }
}
