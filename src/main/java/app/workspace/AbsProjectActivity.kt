/*
 * Hosts a project screen with a collapsing app bar and header on top, and a bottom sheet whose
 * tabs switch between the chat, files and, when meets are allowed, meet views of the project.
 * onCreate wires the views, the observers and a manual window insets handler. When the
 * ProjectViewModel reports a loaded project, showProject attaches the workflow and chat fragments,
 * rebuilds the tabs and passes this activity to the view model as its ChatView, whose updateUI
 * callback then refreshes titles, header, members, menu and meet tab. The bottom sheet state
 * drives app bar scrolling and tab selection, while app bar offset changes drive status bar and
 * icon tinting.
 */
package app.workspace

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.LightingColorFilter
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowInsets
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.conversation.BinderFragment
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.AppBarStateListener
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.domain.OpenChatSetting
import app.chat.live.MEPChat
import app.chat.live.MepClientDelegate
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView

import org.greenrobot.eventbus.EventBus
import org.parceler.Parcels

import app.ui.base.BaseFragmentHostActivity
import app.util4.ActorNameUtils
import app.util4.BadgeNavigationDrawable
import app.util4.BoardMeetUtil
import app.util4.SnackbarUtils
import app.util4.WorkflowUtil
import app.call3.CallManager
import app.model.Board
import app.model.GroupMembership
import app.model.UserBinder
import app.res.ColorRes
import resourceids.DimenIds
import app.res.DrawableResources
import app.res.FeatureConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.MepClient
import app.res.MepClientInternal
import app.res.StringRes
import app.meet3.MyProfileInteractorImpl
import app.meet3.PresenceInteractor
import app.util5.SessionDisplayUtil
import app.sync.SessionManager
import app.conversation.ChatView
import app.conversation.WorkflowFragment
import app.meets.MeetListViewModel
import app.resource.LoadResult
import app.chat3.Chat
import app.meetings.model.BusEvent
import app.insets.InsetsApplier
import app.insets.InsetsUtils

// Tag used across this activity's logging.
private const val TAG = "AbsProjectActivity"

/**
 * Base Activity for showing a project. The chat, files and meet tabs live in a bottom
 * sheet below a collapsing app bar.
 */
open class AbsProjectActivity : BaseFragmentHostActivity(), ChatView,
        TabLayout.OnTabSelectedListener
{
    // Model for this screen.
    protected lateinit var viewModel: ProjectViewModel

    // Stub for the empty view of the project.
    protected lateinit var emptyViewStub: ViewStub

    protected lateinit var drawerLayout: DrawerLayout
    protected lateinit var bottomDrawer: View

    // Second view model scoped to this activity; it feeds the meet tab badge and is re-initialized
    // with the current board on every showProject call.
    private lateinit var meetListViewModel: MeetListViewModel
    // Null whenever no meet tab is present. setupTabs assigns it, refreshMeetTab removes the tab
    // and clears the field, and showMeetBadge drops counts while it is null.
    private var meetTab: TabLayout.Tab? = null

    // Last insets handled by the insets listener, null until the first dispatch. The listener
    // compares against it to skip identical dispatches, and snackbarOffset reads its bottom with 0
    // as fallback.
    private var systemInsets: Insets? = null

    // Properties used across the class.
    private lateinit var navigationDrawer: NavigationView
    private lateinit var toolbar: MaterialToolbar
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private lateinit var bsBehavior: BottomSheetBehavior<View>
    private lateinit var wsContainer: View
    private lateinit var headerViewHelper: ProjectHeaderViewHelper
    private lateinit var tabs: TabLayout
    private lateinit var docsTab: TabLayout.Tab
    private lateinit var chatTab: TabLayout.Tab
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbarLayout: SubtitleCollapsingToolbarLayout
    // Both fragment fields are reassigned in showProject from the fragment manager, so after
    // recreation they refer to the restored instances rather than new ones.
    private var workflowFragment: WorkflowFragment? = null
    private var chatFragment: BinderFragment? = null
    private lateinit var header: View
    // Records whether the toolbar scrim is treated as shown, so appBarOffsetListener retints only
    // when this flag flips; updateHeaderState also passes it to refreshTopAppBar.
    private var contentScrimVisible = false
    private var actionButton: Button? = null
    // Starts empty, is overwritten in onCreate by the intent's feed_id extra (which may be null),
    // and is set back to empty once sendPendingFeedId has run.
    private var pendingFeedId: String? = ""
    // Resolved once, on first read, from the theme attribute against the toolbar, so it must not
    // be read before onCreate has assigned toolbar.
    private val toolbarColor: Int by lazy {
        return@lazy MaterialColors.getColor(toolbar, ColorRes.toolbar_color)
    }
    private lateinit var badgeNavigationDrawable: BadgeNavigationDrawable

    // Hook that onCreate calls only when the current user is an owner, right after the drawer
    // indicator is enabled; the base implementation does nothing.
    open fun onCreateMeetTabs() {
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Inflate main layout
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The superclass setContentView is called directly. Because the decor no longer fits
        // system windows, every inset is applied by the listener set up further down.
        super.setContentView(LayoutRes.activity_project)

        emptyViewStub = findViewById(IdRes.empty_view_stub)

        // initViews runs right after the layout is set and before the view models or listeners
        // exist, so overrides can rely only on views in the content.
        initViews()

        // The receiver registered here is unregistered in onDestroy; on each local broadcast it
        // passes the new unread count to the drawer icon badge.
        val filter = IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED")
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadCountReceiver, filter)

        viewModel = ViewModelProvider(this).get(ProjectViewModel::class.java)

        // Only a COMPLETED result shows the project, and its data is then assumed non-null; every
        // other state, including the IDLE set in onDestroy, is only logged.
        viewModel.projectState.observe(this, Observer { binder ->
            if (binder.state == LoadResult.LoadState.COMPLETED) {
                showProject(binder.data!!)
            } else {
                Log.d(TAG, "onCreate: ignore it!")
            }
        })

        meetListViewModel = ViewModelProvider(this).get(MeetListViewModel::class.java)
        meetListViewModel.badgeCount.observe(this, Observer { unreadCount -> showMeetBadge(unreadCount) })
        // A completed update, creation or upcoming-meet load each calls refreshMeets, so the meet
        // list and its badge follow changes reported by any of these three sources.
        meetListViewModel.updatedMeets.observe(this, Observer { result ->
            if (result.state == LoadResult.LoadState.COMPLETED) {
                meetListViewModel.refreshMeets()
            }
        })
        meetListViewModel.createdMeets.observe(this, Observer { result ->
            if (result.state == LoadResult.LoadState.COMPLETED) {
                meetListViewModel.refreshMeets()
            }
        })
        meetListViewModel.upcomingMeets.observe(this, Observer { result ->
            if (result.state == LoadResult.LoadState.COMPLETED) {
                meetListViewModel.refreshMeets()
            }
        })

        // Setup DrawerLayout
        drawerLayout = findViewById(IdRes.drawer)
        Log.d(TAG, "onCreate: set LOCK_MODE_LOCKED_CLOSED")
        // Locked closed, the drawer cannot be opened by swiping from the screen edge.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        navigationDrawer = findViewById(IdRes.navigation_drawer)

        appBarLayout = findViewById(IdRes.app_bar)
        toolbarLayout = findViewById(IdRes.toolbar_layout)
        toolbar = findViewById(IdRes.ws_toolbar)
        setSupportActionBar(toolbar)

        // Up and home are enabled so the toolbar has a navigation icon for the drawer toggle to
        // manage.
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeButtonEnabled(true)
        }

        /*
         * Setup Toggle for NavigationDrawer - ActionBarDrawerToggle is a helper to handle
         * the DrawerLayout Open/Close by clicking the navigation icon of the Toolbar
         */
        actionBarDrawerToggle =
            ActionBarDrawerToggle(this, drawerLayout, toolbar, StringRes.navigation_drawer_description, StringRes.navigation_drawer_description)
        drawerLayout.addDrawerListener(actionBarDrawerToggle)

        // Setup NavigationDrawable.
        badgeNavigationDrawable = BadgeNavigationDrawable(toolbar.context, DrawableResources.ic_navigation_badge)
        // The toggle now draws a badge-capable icon; setUnreadCount changes its count and calls
        // syncState to redraw it.
        actionBarDrawerToggle.setDrawerArrowDrawable(badgeNavigationDrawable)

        // Initialize helper for setting header data
        header = findViewById(IdRes.header)
        val headerView: ViewGroup = findViewById(IdRes.top_view)
        // Clicks on the header go to onHeaderClick, which opens the workspace member list when a
        // board is loaded.
        headerViewHelper = ProjectHeaderViewHelper(this, headerView, View.OnClickListener { v ->
            onHeaderClick(v)
        })
        // Removed again in onDetachedFromWindow.
        appBarLayout.addOnOffsetChangedListener(appBarOffsetListener)

        // Setup BottomDrawer/Sheet.
        bottomDrawer = findViewById(IdRes.bottom_drawer)
        bsBehavior = BottomSheetBehavior.from(bottomDrawer)
        // Removed again in onDestroy.
        bsBehavior.addBottomSheetCallback(bottomSheetCallback)

        // Setup Tabs
        tabs = findViewById(IdRes.tabs)
        // No tabs are created here; setupBottomSheet builds them through resetTabSelection once a
        // project is shown.
        tabs.addOnTabSelectedListener(this)

        // Setup FragmentContainer
        wsContainer = findViewById(IdRes.ws_container)
        val spacing = findViewById<View>(IdRes.bottom_spacing)

        // Handle Window Insets manually.
        val navApplier =
            InsetsApplier(InsetsUtils.isFitsSystemWindows(drawerLayout), WindowInsetsCompat.Type.systemBars(), WindowInsetsCompat.Type.displayCutout()) { v: View, windowInsets: WindowInsetsCompat, insets: Insets ->
                    Log.d(TAG, "onCreate: insets=$insets")
                    // Identical insets end the dispatch at once, so layout params and paddings are
                    // not rewritten and the subclass hook is not called again.
                    if (systemInsets == insets) {
                        Log.d(TAG, "onCreate: window insets not changed, ignore it.")
                        return@InsetsApplier WindowInsetsCompat.CONSUMED
                    }

                    // The cache must be set before adjustAppBarLayout, which dereferences
                    // systemInsets with the not-null assertion.
                    systemInsets = insets
                    adjustAppBarLayout()
                    val view: View = bottomDrawer
                    // Bottom padding equal to the bottom inset keeps the sheet content above the
                    // navigation bar.
                    view.setPadding(
                        view.paddingLeft,
                        view.paddingTop,
                        view.paddingRight,
                        insets.bottom
                    )
                    // On API 30 and later the maximum sheet height is the window bounds height
                    // minus the top and bottom display cutout, e.g. 2400 with cutout top 80 and
                    // bottom 0 gives 2320. Only the Size height is used, so the width computed
                    // alongside does not affect the result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val wm = windowManager.currentWindowMetrics
                        val metricsInsets: WindowInsets = wm.windowInsets
                        val insets2 = metricsInsets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.displayCutout()
                        )
                        val insetsWidth = insets2.right + insets2.left
                        val insetsHeight = insets2.top + insets2.bottom
                        val b = wm.bounds
                        bsBehavior.maxHeight =
                            Size(
                                b.width() - insetsWidth,
                                b.height() - insetsHeight
                            ).height
                    } else {
                        // Older releases start from the display metrics height. When getSize and
                        // getRealSize report different heights, the real height minus the status
                        // bar height is used instead, e.g. 2400 - 72 = 2328.
                        val displayMetrics = view.resources.displayMetrics
                        var mHeight = displayMetrics.heightPixels
                        val realSize = Point()
                        view.display.getRealSize(realSize)
                        val size = Point()
                        view.display.getSize(size)
                        if (size.y != realSize.y) {
                            mHeight = realSize.y - UiUtils.getStatusBarHeight(this)
                        }

                        bsBehavior.maxHeight = mHeight
                    }
                    wsContainer.setPadding(
                        wsContainer.paddingLeft, wsContainer.paddingTop,
                        wsContainer.paddingRight, insets.bottom
                    )
                    // The navigation drawer is padded below the status bar and lifted above the
                    // navigation bar by its bottom margin.
                    navigationDrawer.setPadding(
                        navigationDrawer.paddingLeft,
                        insets.top,
                        navigationDrawer.paddingRight, navigationDrawer.paddingBottom
                    )
                    val navParams = navigationDrawer.layoutParams as DrawerLayout.LayoutParams
                    navParams.bottomMargin = insets.bottom
                    navigationDrawer.layoutParams = navParams
                    // Before the tabs are measured their height is 0, so the 72dp fallback is
                    // used. Peek height is tabs height plus the tabs' top margin plus the bottom
                    // inset, e.g. 168 + 16 + 48 = 232 px, so the collapsed sheet shows the tab row
                    // above the navigation bar.
                    val offset = if (tabs.height == 0) {
                        tabsHeightFallback
                    } else {
                        tabs.height
                    }
                    val tabsParams = tabs.layoutParams as ConstraintLayout.LayoutParams
                    bsBehavior.peekHeight = offset + tabsParams.topMargin + insets.bottom
                    // The spacing view's height is the bottom inset added to its dimension
                    // resource.
                    spacing.layoutParams.height =
                        insets.bottom + resources.getDimensionPixelSize(DimenIds.bottom_spacing_height)
                    // The subclass hook runs after every base layout change, and the insets are
                    // then returned as consumed.
                    onWindowInsetsApplied(v, windowInsets, insets)
                    WindowInsetsCompat.CONSUMED
                }
        // The same applier is registered on the drawer layout both as the insets animation
        // callback and as the insets listener.
        ViewCompat.setWindowInsetsAnimationCallback(drawerLayout, navApplier)
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, navApplier)

        val toggle = actionBarDrawerToggle

        // Owners get the drawer toggle and the meet tab hook; everyone else gets a back icon whose
        // click finishes the activity.
        if (MyProfileInteractorImpl.getInstance().currentUser.isOwner()) {
            toggle.isDrawerIndicatorEnabled = true
            onCreateMeetTabs()
        } else {
            toggle.isDrawerIndicatorEnabled = false
            toggle.setHomeAsUpIndicator(DrawableResources.ic_back)
            toggle.setToolbarNavigationClickListener { finish() }
        }

        // Setup the drawer icon with the unread chat count.
        setUnreadCount(MepClient.getUnreadCount())

        actionButton = findViewById(IdRes.btn_profile)
        actionButton?.setOnClickListener { performAccountSettings() }
        // A null bundle means first creation, so the project is opened from the UserBinderVO
        // extra. On recreation the view model still holds the project and it is shown directly,
        // because onDestroy reset projectState to IDLE and the observer will not show it.
        if (bundle == null) {
            val intent = getIntent()
            if (intent != null) {
                val userBinderVO: UserBinderVO? =
                    Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"))
                if (userBinderVO != null) {
                    viewModel.openPrimaryProject(userBinderVO.toUserBinder())
                }
            }
        } else {
            val info = viewModel.project
            if (info != null) {
                showProject(info)
            }
        }
        // A feed id other than empty or "0" expands the sheet 100 ms later on the main looper;
        // onPostResume separately hands the id to the view model.
        pendingFeedId = intent.getStringExtra("feed_id")
        if (!TextUtils.isEmpty(pendingFeedId) && pendingFeedId != "0") {
            Handler(Looper.getMainLooper()).postDelayed({ expandBottomSheet() }, 100)
        }
    }

    /**
     * Subclasses can override this to set up their views after the content view is set.
     */
    open fun initViews() {
    }

    /**
     * Subclasses can override this to perform something when the window insets are applied.
     *
     * @param v the widget to which the insets were applied
     * @param insets the applied insets
     */
    open fun onWindowInsetsApplied(
        v: View,
        windowInsets: WindowInsetsCompat,
        insets: Insets
    ) {
    }

    /**
     * Subclasses can override this to act once the project is shown.
     */
    open fun onProjectShown(project: UserBinder) {
    }

    /**
     * Subclasses can override this to act before the header of the project is shown.
     */
    open fun onProjectHidden(project: UserBinder) {
    }

    /**
     * Expands the bottom drawer when the project was opened for a feed still to be shown.
     */
    protected fun expandBottomDrawerIfNeeded() {
        // Same rule as in onCreate: empty, null and "0" mean there is no feed. Once
        // sendPendingFeedId has cleared the id, this does nothing.
        if (!TextUtils.isEmpty(pendingFeedId) && pendingFeedId != "0") {
            expandBottomSheet()
        }
    }

    /**
     * Expand the bottom drawer.
     */
    private fun expandBottomSheet() {
        bsBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    // Offset for snackbars: the bottom inset plus the collapsed sheet height.
    private val snackbarOffset: Int
        get() {
            // E.g. a 48 px bottom inset with the sheet collapsed at density 3 gives 48 + 336 = 384
            // px; in any other sheet state only the inset is used.
            val offset = systemInsets?.bottom ?: 0
            val sheetPeek = if (bsBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                UiUtils.dpToPx(this, 112f)
            } else {
                0
            }
            return offset + sheetPeek
        }

    // Used for the peek height calculation until the tab row has been measured.
    private val tabsHeightFallback: Int by lazy { return@lazy UiUtils.dpToPx(this, 72f) }

    /**
     * This method allows tracking of when the content scrim visibility changes.
     */
    private fun notifyScrimVisibilityChange(show: Boolean) {
        Log.d(TAG, "notifyScrimVisibilityChange: visible=$show")
        // Showing the scrim tints the icons with the toolbar color; hiding it goes through
        // refreshTopAppBar(false), which tints them white.
        if (show) {
            refreshStatusBar(false)
            setNavigationIconTint(toolbarColor)
        } else {
            refreshTopAppBar(false)
        }
    }

    // The argument chooses between the toolbar color and white for the navigation and overflow
    // icons, and the status bar appearance follows whether that color is light.
    private fun refreshTopAppBar(collapsed: Boolean) {
        Log.d(TAG, "refreshTopAppBar: contentScrimVisible=$collapsed")
        if (collapsed) {
            val toolbarColor = toolbarColor
            setNavigationIconTint(toolbarColor)
            refreshStatusBar(MaterialColors.isColorLight(toolbarColor))
        } else {
            // The theme-aware getColor overload exists from API 23; below that the older overload
            // is used.
            val color =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(
                    android.R.color.white,
                    super.getTheme()
                ) else resources.getColor(android.R.color.white)
            setNavigationIconTint(color)
            refreshStatusBar(MaterialColors.isColorLight(color))
        }
    }

    /**
     * Whether the content scrim of the toolbar layout is fully opaque.
     */
    private fun isToolbarScrimOpaque(): Boolean {
        // A missing scrim counts as not opaque, and only an alpha of 255 counts as opaque, so a
        // partly faded scrim reads as hidden.
        val bg: Drawable = toolbarLayout.contentScrim ?: return false
        return bg.alpha == 255
    }

    private fun refreshStatusBar(isLight: Boolean) {
        Log.d(TAG, "refreshStatusBar: ")
        val window = window
        // The status bar icon appearance is changed through the insets controller of the decor
        // view.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.setAppearanceLightStatusBars(!isLight)
    }

    /**
     * Set the color of the navigation icon. Here we use the given color to create a
     * ColorFilter which will be given to the ActionBarToggle.
     */
    private fun setNavigationIconTint(color: Int) {
        Log.d(TAG, "setNavigationIconTint: color=$color")
        // LightingColorFilter multiplies each RGB channel by mul and then adds add; a mul of
        // 0xFF000000 zeroes all RGB channels before the color is added, so the icon keeps its
        // alpha shape but is painted in that color.
        val filter = LightingColorFilter(-0x1000000, color);
        // While the drawer indicator is shown, the toggle's arrow drawable is filtered; otherwise
        // the toolbar's own navigation icon, the back icon, is tinted.
        if (actionBarDrawerToggle.isDrawerIndicatorEnabled) {
            val drawable: Drawable = actionBarDrawerToggle.drawerArrowDrawable
            drawable.setColorFilter(filter)
        } else {
            toolbar.setNavigationIconTint(color)
        }
        // The overflow icon may be absent, in which case it is skipped.
        val overflowDrawable: Drawable? = toolbar.overflowIcon
        overflowDrawable?.setColorFilter(filter)
    }

    /**
     * Sets the number of unread chats on the drawer icon.
     */
    private fun setUnreadCount(unreadCount: Int) {
        // syncState redraws the toggle so the new count shows on the drawer icon.
        badgeNavigationDrawable.setCount(unreadCount)
        actionBarDrawerToggle.syncState()
    }

    // The cover is shown only when a project exists and loaded only when a board exists; nothing
    // is hidden when either is missing.
    private fun refreshHeaderVisibility() {
        val project = viewModel.project
        if (project != null) {
            headerViewHelper.showCoverView(true)
        }
        val board = viewModel.board
        if (board != null) {
            headerViewHelper.loadCover(board)
        }
    }

    // Collapses the sheet, resets the banner and calls onProjectHidden before any fragment of the
    // new project is attached.
    private fun showProject(data: UserBinder) {
        Log.d(TAG, "showProject: ")

        if (this.bsBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
            this.bsBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        headerViewHelper.resetBanner()
        onProjectHidden(data)

        headerViewHelper.showHeader()

        // If WorkflowFragment already exists, but our Binder changed,
        // we should show a new WorkflowFragment anyway.
        val bundle = Bundle()
        // Both fragments get the activity's intent extras plus decorFitsSystemWindows set to
        // false, and finish_on_deleted set to false when shouldKeepOnDelete holds.
        if (intent != null) {
            bundle.putAll(intent.extras)
        }
        bundle.putBoolean("decorFitsSystemWindows", false)

        if (MyProfileInteractorImpl.shouldKeepOnDelete()) {
            bundle.putBoolean("finish_on_deleted", false)
        }
        val userBinderVO = UserBinderVO()
        userBinderVO.copyFrom(data)
        // The project is passed as a Parceler-wrapped UserBinderVO copy, under the same key that
        // onCreate reads from the intent.
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO))
        meetListViewModel.initialize(viewModel.board)
        // A new WorkflowFragment is made when none is found under its tag or when the view model
        // reports projectChanged. An existing one is replaced, otherwise the new one is added,
        // always under the fragment_workflow tag.
        workflowFragment =
            supportFragmentManager.findFragmentByTag("fragment_workflow") as? WorkflowFragment
        val isWorkflowFragmentExist = workflowFragment != null
        if (workflowFragment == null || viewModel.projectChanged) {
            workflowFragment = WorkflowFragment()
            workflowFragment!!.arguments = bundle
            if (isWorkflowFragmentExist) {
                supportFragmentManager.beginTransaction()
                    .replace(IdRes.ws_container, workflowFragment!!, "fragment_workflow").commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .add(IdRes.ws_container, workflowFragment!!, "fragment_workflow").commit()
            }
        }

        // If BinderFragment already exists, but our Binder changed,
        // we should show a new BinderFragment anyway.
        chatFragment = supportFragmentManager.findFragmentById(IdRes.chat_container) as? BinderFragment
        // An existing chat fragment is kept and handed to the view model if the project is
        // unchanged. Otherwise the view model creates one, which gets the same bundle and replaces
        // the old one or is added to chat_container.
        if (chatFragment != null && !viewModel.projectChanged) {
            viewModel.replaceChatFragment(chatFragment!!)
        } else {
            val isExist = chatFragment != null
            chatFragment = viewModel.createChatFragment()
            chatFragment?.arguments = bundle
            if (isExist) {
                supportFragmentManager.beginTransaction()
                    .replace(IdRes.chat_container, chatFragment!!, "fragment_chat").commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .add(IdRes.chat_container, chatFragment!!, "fragment_chat").commit()
            }
        }

        // Make sure the bottom drawer tabs are not set as selected.
        resetTabSelection()
        // The sheet is made visible here, when a project is shown.
        bottomDrawer.setVisibility(View.VISIBLE)

        // The view model receives this activity as its ChatView.
        viewModel.attachView(this)
        meetListViewModel.refreshMeets()
        onProjectShown(data)
        // When the client delegate has a chat open listener, each shown project that is not a self
        // chat is reported to it, wrapped as MEPChat.
        if ((MepClient.getClientDelegate() as MepClientDelegate).getChatOpenListener() != null && !data.isSelfChat()) {
            val chat = MEPChat(Chat(data))
            (MepClient.getClientDelegate() as MepClientDelegate).getChatOpenListener()!!.open(this, chat)
        }
    }

    // Called through ChatView. Each step reads current data from the view model, and
    // invalidateOptionsMenu makes onCreateOptionsMenu decide again which items are shown.
    override fun updateUI() {
        Log.d(TAG, "updateUI: ")

        showTitle()
        showSubtitle()
        refreshHeaderVisibility()
        updateHeaderState()
        refreshMemberList()

        refreshHeaderActions()
        refreshMeetTab()
        invalidateOptionsMenu()
    }

    // After the banner is shown, its callback reapplies the top bar tint for the current
    // contentScrimVisible value.
    private fun updateHeaderState() {
        val board = viewModel.board
        if (board != null) {
            headerViewHelper.showBanner(board) { refreshTopAppBar(contentScrimVisible) }
        }
    }

    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float
            ) {
            }

            // Collapsed lets the app bar scroll again, refreshes the chat badge and rebuilds the
            // tabs unselected. Expanded pins the app bar and selects the saved selectedPosition,
            // or the first tab when no position is saved and no tab is selected.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        enableScrolling(true)
                        updateChatBadge()
                        resetTabSelection()
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        enableScrolling(false)
                        val selectedTabId = viewModel.selectedPosition
                        if (selectedTabId != -1) {
                            // Selecting a tab calls onTabSelected, which stores the position again
                            // and asks the view model to switch content.
                            tabs.selectTab(tabs.getTabAt(viewModel.selectedPosition))
                        } else {
                            if (tabs.getSelectedTabPosition() == -1) {
                                tabs.selectTab(tabs.getTabAt(0))
                            }
                        }
                    }
                }
            }
        }

    /**
     * Helper method to disable/enable scrolling of the AppBarLayout.
     */
    private fun enableScrolling(enable: Boolean) {
        Log.d(TAG, "enableScrolling: enable=$enable")
        // SCROLL together with EXIT_UNTIL_COLLAPSED lets the collapsing layout scroll away down to
        // its minimum height, while 0 pins it; the params are set back so the change takes effect.
        val params = toolbarLayout.layoutParams as AppBarLayout.LayoutParams
        if (enable) {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        } else {
            params.scrollFlags = 0
        }
        toolbarLayout.layoutParams = params
    }

    private fun showSubtitle() {
        Log.d(TAG, "showSubtitle: ")
        // The board description is set both as the collapsing toolbar subtitle and in the header.
        val relation = viewModel.getBoardDescription()
        toolbarLayout.subtitle = relation
        headerViewHelper.showSubtitle(relation)
    }

    private fun showTitle() {
        Log.d(TAG, "showTitle: ")
        val title = viewModel.getBoardTitle()
        toolbarLayout.title = title
        headerViewHelper.showTitle(title)
    }

    override fun showActionFailedMessage() {
        // The snackbar is raised by snackbarOffset so it sits above the navigation bar and the
        // collapsed sheet.
        SnackbarUtils.showWithOffset(window.decorView, StringRes.action_failed, -1, snackbarOffset)
    }

    override fun showNoMembersMessage() {
        SnackbarUtils.showWithOffset(window.decorView, StringRes.no_members, -1, snackbarOffset)
    }

    override fun onBinderDeleted() {
        // do nothing here
    }

    override fun showMeetNotAvailableMessage() {
        SnackbarUtils.showWithOffset(window.decorView, StringRes.meet_not_available, -1, snackbarOffset)
    }

    override fun showCallNotAvailableMessage() {
        SnackbarUtils.showWithOffset(window.decorView, StringRes.call_not_available, -1, snackbarOffset)
    }

    override fun openConversation(selectedMemberList: List<GroupMembership>?, board: Board?) {
        OpenChat.ChatActivity.startConversation(this, viewModel.project, selectedMemberList, board)
    }

    override fun onJoinMeetFailed() {
        // do nothing here
    }

    override fun openChatWith(info: GroupMembership?) {
        OpenChat.ChatActivity.startChat(this, info)
    }

    override fun onMembersChanged() {
        // Do nothing here
    }

    override fun onPresenceChanged(state: PresenceInteractor.PresenceData?) {
    }

    override fun onUnreadCountChanged() {
        updateChatBadge()
    }

    override fun onCallEnded() {
    }

    private fun refreshMemberList() {
        Log.d(TAG, "refreshMemberList: ")
        headerViewHelper.reloadMembers(viewModel.getBoardMembers())
    }

    override fun hideProgress() {
        // do nothing here
    }

    // Scheduling starts from the meet list's start date in milliseconds, or 0 when no start date
    // is set.
    override fun navigatorToScheduleMeet(mStartedConverstionMembeList: List<GroupMembership>?) {
        Log.d(TAG, "navigatorToScheduleMeet: ")
        val project = viewModel.project
        val calendar = meetListViewModel.startDate
        Navigator.navigateToMeetSchedulerWithInvitees(
            this,
            project,
            mStartedConverstionMembeList,
            calendar?.timeInMillis ?: 0L
        )
    }

    /**
     * Updates the invite actions of the header.
     */
    private fun refreshHeaderActions() {
        // Inviting requires editable members, an org admin user and a board that is not read-only;
        // the second flag also needs the view model's invite setting.
        val canInviteMember = viewModel.isMemberEditable() &&
                MyProfileInteractorImpl.getInstance().currentUser.isOrgAdmin() &&
                !BoardMeetUtil.isReadOnly(viewModel.board)
        headerViewHelper.updateShareButton(canInviteMember, canInviteMember && viewModel.isInviteEnabled())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Pass the result information to our fragment(s).
        chatFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Notify the VM when a particular Tab is selected.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        Log.d(TAG, "onTabSelected: ")
        // The saved position lets the expanded branch of bottomSheetCallback reselect this tab
        // after the sheet has been collapsed and opened again.
        viewModel.selectedPosition = tabs.selectedTabPosition
        // Tab ids come from setupBottomSheet and setupTabs: 0 chat, 1 files, 3 meet. A null tab
        // switches to 0.
        viewModel.switchTab(tab?.id ?: 0)
        // Opening the meet tab sends a local action_reset_today broadcast and starts the meet
        // timer, which onTabUnselected stops.
        if (tab?.id == 3) {
            val intent = Intent("action_reset_today")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            meetListViewModel.startTimer()
        }
        if (tab?.id == 0) {
            Log.d(TAG, "onTabSelected: chat tab is opened")
            EventBus.getDefault().post(BusEvent(true, 219))
        }
        // Selecting a tab while the sheet is not expanded opens it, which then runs the expanded
        // branch of bottomSheetCallback.
        if (bsBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bsBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        Log.d(TAG, "onTabReselected: ")
    }

    override fun onPostResume() {
        // Any non-empty id, "0" included, is handed to the view model in a later main-thread
        // message.
        if (!TextUtils.isEmpty(pendingFeedId)) {
            Handler().post { sendPendingFeedId() }
        }
        super.onPostResume()
    }

    override fun onDestroy() {
        // Resetting projectState to IDLE after removing this observer means a recreated activity
        // sharing this ViewModel receives IDLE instead of the old COMPLETED value, so only the
        // restore branch of onCreate shows the project.
        viewModel.projectState.removeObservers(this)
        viewModel.projectState.value = LoadResult(LoadResult.LoadState.IDLE)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadCountReceiver)
        bsBehavior.removeBottomSheetCallback(bottomSheetCallback)
        headerViewHelper.release()
        super.onDestroy()
    }

    /**
     * Listener for cleaning up mainly.
     */
    override fun onDetachedFromWindow() {
        tabs.removeOnTabSelectedListener(this)
        appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener)
        super.onDetachedFromWindow()
    }

    // Called only from the insets listener after systemInsets is set, which the not-null assertion
    // below depends on. The toolbar takes the top inset as its top margin, and the scrim trigger
    // is top plus 320dp, e.g. 96 + 960 = 1056 px at density 3.
    private fun adjustAppBarLayout() {
        Log.d(TAG, "adjustAppBarLayout: ")
        val layoutParams =
            toolbar.layoutParams as SubtitleCollapsingToolbarLayout.LayoutParams

        // Consume the top inset.
        systemInsets?.let { layoutParams.topMargin = it.top }
        toolbar.layoutParams = layoutParams

        // The scrim trigger is based on the top window inset.
        val triggerValue =
            systemInsets!!.top + UiUtils.dpToPx(this, 320f)
        toolbarLayout.setScrimVisibleHeightTrigger(triggerValue)
    }

    private val appBarOffsetListener: AppBarStateListener =
        object : AppBarStateListener() {
            // EXPANDED and COLLAPSED force the scrim flag to hidden or shown, while SCROLLING
            // derives it from the scrim's opacity. Each branch retints only when the flag changes,
            // so tinting happens once per transition.
            override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateListener.AppBarState?) {
                when (state) {
                    AppBarStateListener.AppBarState.EXPANDED -> if (contentScrimVisible) {
                        notifyScrimVisibilityChange(false)
                        contentScrimVisible = false
                    }
                    AppBarStateListener.AppBarState.COLLAPSED -> if (!contentScrimVisible) {
                        notifyScrimVisibilityChange(true)
                        contentScrimVisible = true
                    }
                    AppBarStateListener.AppBarState.SCROLLING -> {
                        val currentVisibility: Boolean = isToolbarScrimOpaque()
                        if (currentVisibility != contentScrimVisible) {
                            Log.d(
                                TAG, "onStateChanged: the visibility of content scrim is changed."
                                        + " new value is " + currentVisibility
                            )
                            notifyScrimVisibilityChange(currentVisibility)
                            contentScrimVisible = currentVisibility
                        }
                    }
                    else -> {}
                }
            }
        }

    private fun resetTabSelection() {
        Log.d(TAG, "resetTabSelection: ")
        // Tabs are removed and created again rather than deselected. chatTab, docsTab and, when
        // meets are allowed, meetTab then refer to new instances, and none of them is selected.
        tabs.removeAllTabs()
        setupBottomSheet()
    }

    // The menu is rebuilt on each call. Settings is hidden for owners or when disabled by config,
    // workspace shows only without an active owner on a board that is not read-only, and edit
    // shows only for an editable workflow on a board that is not read-only.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(MenuRes.menu_project, menu)
        // This flag is set to false only in the settings branch, so the menu is cleared at the end
        // only when all three items are hidden.
        var existMenuItem = true
        var settingsMenuItem: MenuItem? = null
        if (menu != null) {
            settingsMenuItem = menu.findItem(IdRes.menu_settings)
        }
        if (MyProfileInteractorImpl.getInstance().currentUser.isOwner()
            || FeatureConfig.isSettingsDisabled()
        ) {
            settingsMenuItem?.isVisible = false
            existMenuItem = false
        }
        var workspaceMenuItem: MenuItem? = null
        if (menu != null) {
            workspaceMenuItem = menu.findItem(IdRes.menu_workspace)
        }
        val project: UserBinder? = viewModel.project
        val model: GroupMembership? = project?.getOwner()
        val hasActiveOwner: Boolean = project != null && model != null && !model.isBoardUserDeleted()
        if (!hasActiveOwner && !BoardMeetUtil.isReadOnly(viewModel.board)) {
            existMenuItem = true
        } else {
            workspaceMenuItem?.isVisible = false
        }
        var editMenuItem: MenuItem? = null
        if (menu != null) {
            editMenuItem = menu.findItem(IdRes.menu_edit)
        }
        if (editMenuItem != null) {
            // The edit item's title comes from one of two string resources, chosen by
            // useEditTitle.
            if (MepClientInternal.useEditTitle()) {
                editMenuItem.title = getString(StringRes.menu_edit)
            } else {
                editMenuItem.title = getString(StringRes.menu_edit_alt)
            }
        }
        val board = viewModel.board
        if (WorkflowUtil.isEditable(board?.getWorkflow()) && !BoardMeetUtil.isReadOnly(viewModel.board)) {
            existMenuItem = true
        } else {
            editMenuItem?.isVisible = false
        }
        // setOptionalIconsVisible on appcompat's MenuBuilder makes item icons show in the overflow
        // menu.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        MenuCompat.setGroupDividerEnabled(menu!!, true)
        Log.d(TAG, "onCreateOptionsMenu: hasMenuItems=$existMenuItem")
        if (!existMenuItem) {
            menu.clear()
            return super.onCreateOptionsMenu(menu)
        }
        return true
    }

    // Every branch falls through to the superclass result. Settings and edit act only when a
    // project exists and otherwise log a warning.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == IdRes.menu_settings) {
            val project = viewModel.project
            if (project != null) {
                OpenChatSetting(this, null, false).execute(project)
            }
            if (viewModel.project == null) Log.w(
                TAG, "onOptionsItemSelected: click settings menu, invalid user board!"
            )
        } else if (id == IdRes.menu_workspace && viewModel.board != null) {
            // Workspace settings open as a fragment inside a stack activity and receive a
            // Parceler-wrapped BinderObjectVO copy of the board.
            val bundle = Bundle()
            val binderObjectVO = BinderObjectVO()
            binderObjectVO.copyFrom(viewModel.board)
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO))
            UiUtils.startStackActivityWithFragmentClass(
                this,
                MXStackActivity::class.java,
                WorkspaceSettingsFragment::class.java,
                bundle
            )
        } else if (id == IdRes.menu_edit) {
            val project = viewModel.project
            if (project != null) {
                OpenChat.ChatActivity.startEdit(this, project, intent.extras)
            }
            if (viewModel.project == null) {
                Log.w(TAG, "onOptionsItemSelected: click edit menu, invalid board object!")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the chat tab badge with the unread count.
     */
    private fun updateChatBadge() {
        // The badge shows the value only when it is positive; zero or a negative value hides the
        // badge and resets its number to 0.
        val badge = chatTab.orCreateBadge
        val unreadCount = viewModel.getProjectType()
        if (unreadCount > 0) {
            badge.setVisible(true)
            badge.number = unreadCount
        } else {
            badge.setVisible(false)
            badge.number = 0
        }
    }

    /**
     * Creates the chat and files tabs, and the meet tab when meets are enabled.
     */
    private fun setupBottomSheet() {
        chatTab = tabs.newTab()
        chatTab.setText(StringRes.chat_tab)
        chatTab.id = 0
        chatTab.setContentDescription(StringRes.chat_tab)
        chatTab.setIcon(DrawableResources.ic_tab_chat)
        tabs.addTab(chatTab, false)
        docsTab = tabs.newTab()
        docsTab.setText(StringRes.files_tab)
        docsTab.id = 1
        docsTab.setContentDescription(StringRes.files_tab)
        docsTab.setIcon(DrawableResources.ic_tab_files)
        tabs.addTab(docsTab, false)
        // The meet tab is added only when meets are enabled for the group or the meet list reports
        // permission; refreshMeetTab keeps this in step on later updates.
        if (SessionManager.getInstance().getMessageCache().getGroup().isMeetEnabled() || meetListViewModel.hasMeetPermission()) {
            setupTabs()
        }
    }

    /**
     * Creates the meet tab.
     */
    private fun setupTabs() {
        meetTab = tabs.newTab()
        val tab = meetTab
        if (tab != null) {
            tab.setText(StringRes.meet_tab)
            tab.id = 3
            tab.setContentDescription(StringRes.meet_tab)
            tab.setIcon(DrawableResources.ic_tab_meet)
            // With a limit of three characters, the Material badge shows counts above 99 as 99+.
            tab.orCreateBadge.badgeTextColor = MaterialColors.getColor(tabs, ColorRes.meet_badge_text_color)
            tab.orCreateBadge.backgroundColor = MaterialColors.getColor(tabs, ColorRes.meet_badge_background_color)
            tab.orCreateBadge.maxCharacterCount = 3
            tabs.addTab(tab, false)
        }
    }

    override fun navigateToMeet(meetKey: String?) {
        Log.d(TAG, "navigateToMeet: sessionKey=$meetKey")
        // An empty bundle is passed; meetKey is only logged.
        val scheduleMeetDemoVO = Bundle()
        Navigator.navigateToLiveMeet(this, scheduleMeetDemoVO)
    }

    // The sheet expands only for an owner on a board whose workflow member list exists and is
    // empty; a null board, workflow or list leaves it as it is.
    fun updateMemberCount() {
        val board: Board? = viewModel.board
        val workflow = board?.getWorkflow()
        val memberList = workflow?.getMembers()
        if (board != null && workflow != null && memberList != null && memberList.isEmpty()) {
            if (MyProfileInteractorImpl.getInstance().currentUser.isOwner()) {
                bsBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onMeetEnded() {
        // do nothing
    }

    override fun onMeetListChanged() {
        // do nothing
    }

    override fun showAudioCallProgress() {
        Log.d(TAG, "showAudioCallProgress: ")
        ProgressDialogManager.showMessage(this, getString(StringRes.audio_call_progress))
    }

    override fun showCallFailedAlert() {
        Log.d(TAG, "showCallFailedAlert: ")
        UiUtils.showCallFailedAlert(this)
    }

    override fun showStartMeetProgress() {
        Log.d(TAG, "showStartMeetProgress: ")
        ProgressDialogManager.showMessage(this, getString(StringRes.start_meet_progress))
    }

    override fun showContinueDialog() {
        val userData = viewModel.project
        // The dialog appears only when a project is loaded and the call manager reports state 10.
        if (userData != null && CallManager.getInstance().getCallState() == 10) {
            val builder = MaterialAlertDialogBuilder(this).apply {
                setTitle(userData.getDisplayName())
            }

            val inflater = LayoutInflater.from(this)
            val contentView = inflater.inflate(LayoutRes.dialog_continue, null)

            val coverView = contentView.findViewById<MXCoverView>(IdRes.cover_view)
            val member = userData.getOwner()
            CoverImageHelper.setMemberCover(coverView, member, false)
            val nameTv = contentView.findViewById<TextView>(IdRes.tv_name)
            nameTv.text = ActorNameUtils.getName(member)
            val detailTv = contentView.findViewById<TextView>(IdRes.tv_detail)
            detailTv.text = SessionDisplayUtil.getSubtitle(member)
            val continueButton = contentView.findViewById<View>(IdRes.continue_button)
            val messageTv = contentView.findViewById<AppCompatTextView>(IdRes.tv_message)
            messageTv.text = getString(StringRes.continue_message)
            builder.setView(contentView)
            // The dialog cannot be cancelled, so only the continue button closes it.
            builder.setCancelable(false)

            val dialog = builder.create()
            (continueButton as MaterialButton).setOnClickListener {
                // Continue lets the view model act first, then rechecks the member count, which
                // may expand the sheet, before the dialog is dismissed.
                viewModel.handleContinue()
                updateMemberCount()
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // Leaving the meet tab stops the timer that onTabSelected started.
        if (tab?.id == 3) {
            meetListViewModel.stopTimer()
        }
    }

    private fun onHeaderClick(v: View) {
        // With no board loaded, the click does nothing.
        viewModel.board?.let {
            startActivity(WorkspaceMembersActivity.createIntent(this, it.objectId))
        }
    }

    private fun performAccountSettings() {
        Log.d(TAG, "performAccountSettings: ")
        val member = MyProfileInteractorImpl.getInstance().currentUser
        val intent = ProfileDetailsActivity.newIntent(this, member)
        startActivity(intent)
    }

    /**
     * Hands the pending feed id over to the view model.
     */
    private fun sendPendingFeedId() {
        // The id is cleared afterwards even when it was null, so later resumes do not send it
        // again.
        val feedid = pendingFeedId
        if (feedid != null) {
            viewModel.setFeedId(feedid)
        }
        pendingFeedId = ""
    }

    private val unreadCountReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED" == intent.action) {
                // A missing count extra is read as 0 and passed on to the badge like any other
                // count.
                val unreadCount = intent.getIntExtra(
                    "com.belrazo.EXTRA_UNREAD_COUNT",
                    0
                )
                setUnreadCount(unreadCount)
            }
        }
    }

    /**
     * Set the meet tab count
     */
    private fun showMeetBadge(unreadCount: Int) {
        Log.d(TAG, "showMeetBadge: unreadCount=$unreadCount")
        // Counts come from meetListViewModel.badgeCount and are dropped while there is no meet
        // tab; zero or less hides the badge.
        if (meetTab != null) {
            val badge = meetTab!!.orCreateBadge
            if (badge != null) {
                if (unreadCount > 0) {
                    badge.setVisible(true)
                    badge.number = unreadCount
                } else {
                    badge.setVisible(false)
                    badge.number = 0
                }
            }
        }
    }

    // Called from updateUI. When meets become available it adds the meet tab and refreshes meets;
    // when they are not, it removes the tab and clears meetTab.
    private fun refreshMeetTab() {
        val enable = SessionManager.getInstance().getMessageCache().getGroup().isMeetEnabled() || meetListViewModel.hasMeetPermission()
        if (enable) {
            if (meetTab == null) {
                setupTabs()
                meetListViewModel.refreshMeets()
            }
        } else {
            if (meetTab != null) {
                tabs.removeTab(meetTab!!)
                meetTab = null
            }
        }
    }
}
