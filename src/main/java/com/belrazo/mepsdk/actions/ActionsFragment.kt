/*
 * Shows a board's actions in one RecyclerView built from a ConcatAdapter of three
 * ActionListAdapter instances: the "your turn" section, the "pending" section and a one-row
 * footer. onCreate works out the board id from the arguments and creates the presenter.
 * onViewCreated builds the adapters and attaches this fragment as the presenter's view. onResume
 * loads the saved sort order and asks the presenter to refresh, and the presenter answers through
 * setDataList, which turns the two result lists into header, data, load-more and empty rows. The
 * sort popup saves the chosen order per user and board before passing it to the presenter. A
 * UserBinderEvent from EventBus throws away the current presenter and builds a new one for that
 * event's board. An optional import panel hosts a child FileImportOptionsFragment, and a back
 * press closes that panel first.
 */
package com.belrazo.mepsdk.actions

import app.action.ActionEntity
import app.action.ActionListAdapter
import app.action.ActionsListFragment
import app.action.OverviewActionsPresenter
import app.action.OverviewActionsListView
import app.action.OverviewActionsView
import addfile.FileImportOptionsFragment
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.ui.base.PresenterFragment
import app.branding.OrgBranding
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.event.UserBinderEvent
import app.util4.BoardMeetUtil
import app.util4.FragmentUtil
import app.kit.ApplicationDelegate
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.Task
import app.model.UserBinder
import app.model.WorkflowTask
import org.parceler.Parcels
import resourceids.DimenIds
import app.res.FeatureFlags
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import session.SortType
import app.util5.BinderOrderStore
import app.util5.SortOrderPersistentUtils
import app.sync.SessionManager
import todo2.TodoDetailsFragment
import feature.FeatureToggles

/**
 * Serves as the presenter's list view and as the listener for every adapter, so row taps,
 * load-more taps and footer taps all come back here. The presenter is nullable because
 * reloadBinder and onDestroy replace it or clear it.
 */
open class ActionsFragment : PresenterFragment<OverviewActionsView?>(), OverviewActionsListView,
    ActionListAdapter.Listener {

    companion object {
        private const val TAG = "ActionsFragment"
    }

    /**
     * Holds the your-turn header, then either the your-turn rows (plus an optional load-more row)
     * or a single empty row; setDataList rebuilds it in full each time.
     */
    private lateinit var mYourTurnAdapter: ActionListAdapter
    private lateinit var mPendingAdapter: ActionListAdapter
    /**
     * Holds only the "bottom" footer row. It is left out of the ConcatAdapter when the adapter is
     * first built and is appended in setDataList once a non-empty result arrives.
     */
    private lateinit var mViewCompleteAdapter: ActionListAdapter
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var mRecyclerView: RecyclerView
    protected lateinit var mEmptyTitle: AppCompatTextView
    protected lateinit var mEmptySubtitle: AppCompatTextView
    protected lateinit var mEmptyView: View
    private lateinit var mAddAndSortLayout:ViewGroup
    private lateinit var mLoadingView: View
    private lateinit var mBtnAddFile: Button
    private lateinit var mSortTypeButton: Button
    /**
     * Branded theme wrapper created in onCreateView; once it is set, getContext returns it, so the
     * popup, the adapters and the dp conversions all use the organisation theme.
     */
    private lateinit var contextTheme: ContextThemeWrapper
    /**
     * The binder whose actions are listed.
     */
    private var mBinderVO: Board? = null

    /**
     * the Filter IDs, which used to filter the Actions data, if it is empty that means no filter.
     */
    protected var mFilterIds: IntArray? = null

    /**
     * A flag to indicate it need reload the Actions data.
     */
    protected var mShouldLoad = true

    /**
     * The three import fields stay null when setupActionButtons returns early (overview mode, or
     * canAddActions is false), which is why every use goes through ?. or a null check.
     */
    private var mImportLayout: ConstraintLayout? = null
    private var mImportView: View? = null
    private var mFileImportFragment: FileImportOptionsFragment? = null

    /**
     * Starts as CREATION_TIME; loadSortType and a pick in the sort menu overwrite it, and
     * showSortMenu reads it to decide which row gets the check mark.
     */
    private var mSortType: SortType = SortType.CREATION_TIME

    private fun onAddFileClicked(view: View) {
        showImportViews()
    }

    private fun showImportViews() {
        mImportView?.setVisibility(View.VISIBLE)
        mImportLayout?.setVisibility(View.VISIBLE)
    }

    private fun onSortButtonClicked(view: View) {
        showSortMenu(mSortTypeButton)
    }

    private fun onCancelImportClicked(view: View) {
        hideImportViews()
    }

    /**
     * Builds three rows in a fixed order: alphabetical, due date, creation date. PopupMenuAdapter
     * gives each row an id equal to its position, and the click handler turns that id into a type
     * with SortType.getTypeByIndex, so this list order and that index mapping must match.
     */
    private fun showSortMenu(anchor: View) {
        val popupWindow = ListPopupWindow(contextTheme)
        val menuDataList = ArrayList<PopupMenuAdapter.MenuData>()
        menuDataList.add(PopupMenuAdapter.MenuData(
            ApplicationDelegate.getString(StringRes.Alphabetically),
            mSortType == SortType.ALPHABETICALLY))
        menuDataList.add(PopupMenuAdapter.MenuData(
            ApplicationDelegate.getString(StringRes.Due_Date),
            mSortType == SortType.DUE_DATE))
        menuDataList.add(PopupMenuAdapter.MenuData(
            ApplicationDelegate.getString(StringRes.Creation_Date),
            mSortType == SortType.CREATION_TIME))
        val popupMenuAdapter = PopupMenuAdapter(contextTheme, menuDataList)
        popupWindow.setAdapter(popupMenuAdapter)
        popupWindow.setAnchorView(anchor)
        popupWindow.setWidth(UiUtils.dpToPx(
            getContext(),
            200f))
        // Height is the row count times the sort_menu_item_height dimension, plus 16dp of padding.
        // For example, 3 rows of 96px plus 16dp at density 2 (32px) gives 320px.
        val menuMaxHeight = popupMenuAdapter.getCount() * ApplicationDelegate.getDimensionPixelSize2(
            DimenIds.sort_menu_item_height) + UiUtils.dpToPx(getContext(), 16f)
        popupWindow.setHeight(menuMaxHeight)
        popupWindow.setOnItemClickListener { parent, view, position, id ->
            popupWindow.dismiss()
            // mSortType changes before the board id is checked, so even when the id is missing,
            // the next opening of the menu shows the new check mark, although nothing was saved
            // and the presenter was not told.
            mSortType = SortType.getTypeByIndex(id.toInt())
            val sortOrder = BinderOrderStore.SortOrder()
            when (mSortType) {
                // These orderBy strings must match the ones loadSortType reads back; any other
                // stored value is read as CREATION_TIME.
                SortType.ALPHABETICALLY -> sortOrder.setOrderBy("actions_alphabet")
                SortType.DUE_DATE -> sortOrder.setOrderBy("actions_due_date")
                SortType.CREATION_TIME -> sortOrder.setOrderBy("creation_time")
                else -> {}
            }
            val binderId = mBinderVO?.getBoardId()
            if (binderId == null) {
                return@setOnItemClickListener
            }
            // Saved under the current user's id and this board's id, then passed on to the
            // presenter so it can sort again.
            SortOrderPersistentUtils.setUserOrder(MyProfileInteractorImpl.getInstance().config.userId, binderId, sortOrder)
            presenter!!.setSortType(mSortType)
        }
        popupWindow.setVerticalOffset(UiUtils.dpToPx(getContext(), -8f))
        popupWindow.show()
    }

    /**
     * When hiding, only the sort button is always removed; the row around it stays visible when
     * canAddActions is true, so the add-file button can still be reached.
     */
    private fun setSortControlsVisible(visible: Boolean) {
        if (visible) {
            mAddAndSortLayout.setVisibility(View.VISIBLE)
            mSortTypeButton.setVisibility(View.VISIBLE)
        } else {
            if (canAddActions()) {
                mAddAndSortLayout.setVisibility(View.VISIBLE)
            } else {
                mAddAndSortLayout.setVisibility(View.GONE)
            }
            mSortTypeButton.setVisibility(View.GONE)
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so events keep arriving while there is
     * no view. With no thread mode given, EventBus calls this on the posting thread.
     */
    @Subscribe
    fun processEvents(event: UserBinderEvent) {
        val binder = event.binder
        reloadBinder(binder)
    }

    /**
     * Detaches and destroys the old presenter first so it cannot call back into this view. The
     * "binder_id" argument is rewritten only when it already holds a value, so a fragment started
     * from a UserBinderVO parcel keeps that parcel unchanged. mShouldLoad is cleared so the next
     * onResume does not refresh a second time.
     */
    private fun reloadBinder(binder: UserBinder) {
        if (presenter != null) {
            presenter!!.detachView()
            presenter!!.destroy()
            presenter = null
        }
        mBinderVO = Board()
        mBinderVO!!.setBoardId(binder.getBoardId())
        val arguments = getArguments()
        if (arguments != null) {
            val binderIdParam = arguments.getString("binder_id")
            if (!TextUtils.isEmpty(binderIdParam)) {
                arguments.putString("binder_id", binder.getBoardId())
            }
        }
        presenter = OverviewActionsPresenter()
        presenter!!.bindModel(mBinderVO)
        presenter!!.attachView(this)
        presenter!!.setSortOrder(loadSortType())
        presenter!!.refreshActions()
        mShouldLoad = false
    }

    /**
     * Returns false for a member who is restricted (deleted, or an owner delegate), before any
     * session feature is checked.
     */
    private fun canAddActions(): Boolean {
        if (!BoardMeetUtil.isNotRestricted(mBinderVO)) {
            return false
        }

        val features = SessionManager.getInstance().messageManager
        // abc requires both meet access and the org-enabled setting in the user's profile config.
        val abc = features.hasMeetAccess() && MyProfileInteractorImpl.getInstance().config.isEnabledForOrg
        return ((abc && (features.canRemoveUsers()
            || features.isMeetRecordingOn || features.canSummarize()
            || features.isMeetPublic || features.isMeetLocked
            || features.hasPendingRecording() || features.isTranscriptReady))
                || features.isMeetRecordingOn || features.canSummarize()
                || features.isMeetPublic
                || (features.isSecureMeet && FeatureToggles.getInstance().isEnabled(FeatureFlags.secure_meet))
                || features.canExportMeet()
                || features.hasPendingRecording() || features.isTranscriptReady)
    }

    /**
     * Closes the import panel first, then chooses a screen by the entity's runtime type; any other
     * entity type does nothing.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        hideImportViews()
        val entity = actionEntity.entity
        if (entity is WorkflowTask) {
            openTodoDetails(entity)
        } else if (entity is BinderTransaction) {
            showTransaction(entity)
        } else if (entity is SignDocument) {
            showSignatureFile(entity)
        }
    }

    /**
     * The empty-state view appears only when both lists are empty and hasLoadMore is false;
     * otherwise both sections are drawn, each with its own header, even when one of them is empty.
     * The per-section flags control each header label and load-more row.
     */
    override fun setDataList(yourTurns: List<ActionEntity>,
                             pendingActions: List<ActionEntity>,
                             hasLoadMore: Boolean,
                             pendingHasLoadMore: Boolean,
                             yourTurnHasLoadMore: Boolean) {
        hideProgress()
        if (yourTurns.isEmpty() && pendingActions.isEmpty() && !hasLoadMore) {
            mRecyclerView.setVisibility(View.GONE)
            mEmptyView.setVisibility(View.VISIBLE)
            hideSortControls()
        } else {
            //创建包含所有数据的List，包含头视图，尾视图，数据视图
            val entityList = ArrayList<ActionEntity>()
            // entityList is still empty when handed to prepareEntityList, so anything a subclass
            // adds ends up in the your-turn adapter ahead of the header.
            prepareEntityList(entityList, yourTurns, pendingActions, hasLoadMore)
            mRecyclerView.setVisibility(View.VISIBLE)
            mEmptyView.setVisibility(View.GONE)

            //Your turn 头视图
            val header = ActionEntity(type = "header")
            header.name = getString(StringRes.your_turn)
            // A section that can load more, or that has more than 50 rows, shows "50+"; for
            // example, 12 rows with no more to load shows "12", and 51 rows shows "50+".
            header.label = if (yourTurnHasLoadMore || yourTurns.size > 50) "50+" else yourTurns.size.toString()
            entityList.add(header)

            //Your turn 数据视图 和 Load mode视图
            if (!yourTurns.isEmpty()) {
                entityList.addAll(yourTurns)
                if (yourTurnHasLoadMore) {
                    val loadMore = ActionEntity(type = "data_load_more")
                    // read is the only field that tells the two load-more rows apart: true here
                    // for your turn, false in the pending section.
                    loadMore.read = true
                    entityList.add(loadMore)
                }
            } else {
                val empty = ActionEntity(type = "empty")
                // A non-null, non-empty filter gives the "no matching" text; a null filter or a
                // zero-length array gives the plain section text.
                if (mFilterIds != null) {
                    empty.name = if (mFilterIds!!.size > 0) getString(StringRes.no_matching_actions) else getString(
                        StringRes.no_your_turn_actions)
                } else {
                    empty.name = getString(StringRes.no_your_turn_actions)
                }
                entityList.add(empty)
            }

            // Each section's backing list is replaced in full and redrawn with
            // notifyDataSetChanged; onViewCreated turned off change animations, so this does not
            // flicker.
            mYourTurnAdapter.actions.clear()
            mYourTurnAdapter.actions.addAll(entityList)
            mYourTurnAdapter.notifyDataSetChanged()


            //Pending 头视图
            val pendingList = ArrayList<ActionEntity>()
            val pendingHeader = ActionEntity(type = "header")
            pendingHeader.name = getString(StringRes.pending)
            pendingHeader.label = if (pendingHasLoadMore || pendingActions.size > 50) "50+" else pendingActions.size.toString()
            pendingList.add(pendingHeader)

            //Pending 数据视图 和 Load mode视图
            if (!pendingActions.isEmpty()) {
                pendingList.addAll(pendingActions)
                if (pendingHasLoadMore) {
                    val loadMore = ActionEntity(type = "data_load_more")
                    loadMore.read = false
                    pendingList.add(loadMore)
                }
            } else {
                val empty = ActionEntity(type = "empty")
                if (mFilterIds != null) {
                    empty.name = if (mFilterIds!!.size > 0) getString(StringRes.no_matching_actions) else getString(
                        StringRes.no_pending_actions)
                } else {
                    empty.name = getString(StringRes.no_pending_actions)
                }
                pendingList.add(empty)
            }


            mPendingAdapter.actions.clear()
            mPendingAdapter.actions.addAll(pendingList)
            mPendingAdapter.notifyDataSetChanged()

            val otherList = ArrayList<ActionEntity>()
            //尾视图
            val bottom = ActionEntity(type = "bottom")
            otherList.add(bottom)

            mViewCompleteAdapter.actions.clear()
            mViewCompleteAdapter.actions.addAll(otherList)
            mViewCompleteAdapter.notifyDataSetChanged()

            // The footer joins the ConcatAdapter only here, so it appears only after the first
            // non-empty result, below both sections.
            concatAdapter.addAdapter(mViewCompleteAdapter)
        }
    }

    /**
    Called before the adapters are updated; subclasses may change the entity list
     */
    protected open fun prepareEntityList(entities: MutableList<ActionEntity>,
                                         yourTurns: List<ActionEntity>,
                                         pendingActions: List<ActionEntity>,
                                         hasLoadMore: Boolean) {
        setSortControlsVisible(true)
    }

    /**
    Let subclass override this method
     */
    protected open fun hideSortControls() {
        setSortControlsVisible(false)
    }

    /**
     * Only closes the import panel; showProgress and hideProgress control the spinner.
     */
    override fun showLoading() {
        hideImportViews()
    }

    /**
     * Forwards to the presenter and assumes one exists; isYourTurn picks which section to extend.
     */
    override fun onLoadMore(isYourTurn: Boolean) {
        presenter!!.loadMore(isYourTurn)
    }

    override fun showProgress() {
        mLoadingView.setVisibility(View.VISIBLE)
    }

    override fun hideProgress() {
        mLoadingView.setVisibility(View.GONE)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Builds the theme wrapper from the host context before getContext is overridden, so it
        // uses super.getContext() directly.
        contextTheme = ContextThemeWrapper(super.getContext(),
            OrgBranding.getInstance().getThemeRes(super.getContext()))
        val themedInflater = inflater.cloneInContext(contextTheme)
        val root = themedInflater.inflate(LayoutRes.fragment_actions, container, false)
        return root
    }

    /**
     * Before onCreateView this falls back to the host context; after it, callers get the themed
     * wrapper.
     */
    override fun getContext(): Context? {
        return if (::contextTheme.isInitialized) contextTheme else super.getContext()
    }

    /**
     * The board id comes from the "binder_id" string when it is not empty, and otherwise from a
     * Parceler-wrapped "UserBinderVO". API 33 and above use the typed getParcelable. If neither is
     * present, mBinderVO stays null and the presenter is bound to null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = getArguments()
        if (arguments != null) {
            val binderIdParam = arguments.getString("binder_id")
            if (!TextUtils.isEmpty(binderIdParam)) {
                mBinderVO = Board()
                mBinderVO!!.setBoardId(binderIdParam)
            } else {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    arguments.getParcelable("UserBinderVO", Parcelable::class.java)
                } else {
                    arguments.getParcelable<Parcelable>("UserBinderVO")
                }
                val userBinderVOParam = Parcels.unwrap<UserBinderVO>(parcelable)
                if (userBinderVOParam != null) {
                    val userBinder = userBinderVOParam.toUserBinder()
                    mBinderVO = Board()
                    mBinderVO!!.setBoardId(userBinder.getBoardId())
                }
            }
        }
        EventBus.getDefault().register(this)
        presenter = OverviewActionsPresenter()
        presenter!!.bindModel(mBinderVO)
    }

    /**
     * Unregisters from EventBus before releasing the presenter, so no event can rebuild a
     * presenter after this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        if (presenter != null) {
            presenter!!.destroy()
            presenter = null
        }
    }

    /**
     * Only detaches; the presenter survives so the next onViewCreated can attach it again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (presenter != null) {
            presenter!!.detachView()
        }
    }

    /**
     * Reloads only when mShouldLoad is set and no filter is active, then clears the flag, so later
     * resumes keep the current list; subclasses can set mShouldLoad again to force a reload.
     */
    override fun onResume() {
        super.onResume()
        // Check if we should reload it again?
        if (mShouldLoad && (mFilterIds == null || mFilterIds!!.size <= 0)) {
            presenter!!.setSortOrder(loadSortType())
            presenter!!.refreshActions()
            mShouldLoad = false
        }
    }

    /**
     * Walks the saved data by user, then by board, then by actions order; a miss at any level
     * gives CREATION_TIME. mSortType is set as a side effect so the menu's check mark matches what
     * the presenter was given.
     */
    private fun loadSortType(): SortType {
        val store = SortOrderPersistentUtils.getUserOrder(MyProfileInteractorImpl.getInstance().config.userId)
        if (store != null) {
            val sortOrder = store.getOrdersFor(mBinderVO?.getBoardId())
            if (sortOrder != null) {
                val actionsOrder = sortOrder.getActionsOrder()
                if (actionsOrder != null) {
                    val orderBy = actionsOrder.getOrderBy()
                    mSortType = when (orderBy) {
                        "actions_alphabet" -> SortType.ALPHABETICALLY
                        "actions_due_date" -> SortType.DUE_DATE
                        else -> SortType.CREATION_TIME
                    }
                    return mSortType
                }
            }
        }
        mSortType = SortType.CREATION_TIME
        return mSortType
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mEmptyView = view.findViewById(IdRes.layout_empty)
        mEmptyTitle = view.findViewById<AppCompatTextView>(IdRes.action_empty_title)
        mEmptySubtitle = view.findViewById<AppCompatTextView>(IdRes.action_empty_subtitle)
        mAddAndSortLayout =view.findViewById(IdRes.new_action_layout)
        mBtnAddFile = view.findViewById<Button>(IdRes.btn_add_actions)
        mSortTypeButton = view.findViewById(IdRes.actions_sort_by)
        mSortTypeButton.setOnClickListener { v -> onSortButtonClicked(v) }
        mLoadingView = view.findViewById(IdRes.loading_progressbar)
        mRecyclerView = view.findViewById<RecyclerView>(IdRes.recyclerview_actions)
        // Swallows and logs an IndexOutOfBoundsException thrown during layout instead of letting
        // it crash the screen.
        val layoutManager = object :LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
                try {
                    super.onLayoutChildren(recycler, state)
                } catch (e: IndexOutOfBoundsException) {
                    Log.e(TAG, "IndexOutOfBoundsException")
                }
            }
        };

        mRecyclerView.setLayoutManager(layoutManager)

        // context here resolves to the overridden getContext, so the adapters get the themed
        // wrapper; isFromOverview is passed to each one.
        mYourTurnAdapter = ActionListAdapter(context, isFromOverview())
        mYourTurnAdapter.setListener(this)
        mPendingAdapter = ActionListAdapter(context, isFromOverview())
        mPendingAdapter.setListener(this)
        mViewCompleteAdapter = ActionListAdapter(context, isFromOverview())
        mViewCompleteAdapter.setListener(this)
        // Only the two section adapters at first; setDataList appends the footer adapter.
        concatAdapter = ConcatAdapter(mYourTurnAdapter, mPendingAdapter)
        mRecyclerView.setAdapter(concatAdapter)
        (mRecyclerView.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
        setupActionButtons(view, savedInstanceState)
        // Attached last so any presenter callback finds the adapters and views already set up.
        presenter!!.attachView(this)
    }

    /**
     * In overview mode, or when canAddActions is false, this returns before touching anything,
     * leaving the import fields null and the add button as the layout defines it. The parent
     * fragment is cast to FileImportListener, so a non-null parent must implement it, and
     * mBinderVO must be set.
     */
    private fun setupActionButtons(view: View, savedInstanceState: Bundle?) {
        if (isFromOverview()) {
            return
        }
        if (!canAddActions()) {
            return
        }
        val importView = view.findViewById<View?>(IdRes.import_container)
        mImportView = importView
        mImportView?.setVisibility(View.GONE)
        mImportLayout = view.findViewById(IdRes.import_layout)
        // The child fragment is created only on a first start with no saved one; after a restore
        // or a view rebuild, the child manager's existing instance is looked up by container id
        // instead.
        if (savedInstanceState == null && mFileImportFragment == null) {
            val args = Bundle()
            args.putString("REQUEST_FROM", "actions")
            mFileImportFragment = FileImportOptionsFragment.newInstance(
                parentFragment as FileImportOptionsFragment.FileImportListener?,
                mBinderVO!!.getUserBoard().boardId, false, args)
            FragmentUtil.addFragmentWithBundle(getChildFragmentManager(),
                mFileImportFragment,
                null,
                IdRes.import_container)
        } else {
            mFileImportFragment = FragmentUtil.findFragmentById(getChildFragmentManager(),
                IdRes.import_container) as FileImportOptionsFragment
            // The listener is set again because the instance found by id may not hold one; the
            // non-null cast before this throws if no fragment sits in the container.
            mFileImportFragment!!.setListener(parentFragment as FileImportOptionsFragment.FileImportListener?)
        }
        mAddAndSortLayout.setVisibility(View.VISIBLE)
        mBtnAddFile.setVisibility(View.VISIBLE)
        // The label is built from the add_format template with the file label as its argument.
        mBtnAddFile.setText(ApplicationDelegate.getFormattedString(
            StringRes.add_format,
            getString(StringRes.file_label)))
        mBtnAddFile.setOnClickListener { v -> onAddFileClicked(v) }
        val btnCancelImport = view.findViewById<View>(IdRes.btn_cancel_import)
        btnCancelImport.setOnClickListener { v -> onCancelImportClicked(v) }
    }

    /**
     * Reads the "arg_is_from_overview" flag, which defaults to false when it is missing or there
     * are no arguments.
     */
    private fun isFromOverview(): Boolean {
        if (arguments != null) {
            return requireArguments().getBoolean("arg_is_from_overview", false)
        }
        return false
    }

    /**
     * Returns true only when the import container exists and is visible, after closing it; any
     * other state leaves the back press to the caller.
     */
    fun handleBackPressed(): Boolean {
        // First check if the import view is visible? Then hide it
        if (mImportView != null && mImportView!!.getVisibility() == View.VISIBLE) {

            hideImportViews()
            // Consumed by us
            return true
        }
        return false
    }

    /**
     * Also scrolls the child import fragment to the top, so the next opening starts there.
     */
    private fun hideImportViews() {
        mImportView?.setVisibility(View.GONE)
        mImportLayout?.setVisibility(View.GONE)
        if (mFileImportFragment != null) {
            mFileImportFragment!!.scrollToTop()
        }
    }

    fun openTodoDetails(todo: WorkflowTask) {
        val args = Bundle()
        val todoVO = BinderTodoVO()
        todoVO.copyFrom(todo)
        args.putParcelable("BinderTodoVO", Parcels.wrap(todoVO))
        args.putBoolean("extra_need_clear_focus_for_edittext", true)
        UiUtils.startStackActivityWithName(getActivity(),
            MXStackActivity::class.java,
            TodoDetailsFragment::class.java.getName(),
            args,
            "TodoDetailsFragment")
    }

    /**
     * Does nothing when there is no presenter. The details load asynchronously; the result is
     * dropped if the fragment has lost its activity or the task is null, and errors are only
     * logged.
     */
    fun showTransaction(transaction: BinderTransaction) {
        if (presenter != null) {
            presenter!!.loadTransactionDetails(transaction, object : ResultListener<Task> {
                override fun onSuccess(t: Task?) {
                    if (getActivity() == null) return
                    if (t != null) {
                        Navigator.navigateToTodo(getContext(), t, false)
                    }
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.e(TAG, "fetchFlow: errorCode={}, message={}", errorCode, message)
                }
            })
        }
    }

    /**
     * Opens ActionsListFragment with this fragment's own arguments, so it gets the same board id
     * and flags.
     */
    override fun onBottomClicked() {
        UiUtils.startStackActivityWithFragmentClass(getActivity(),
            MXStackActivity::class.java,
            ActionsListFragment::class.java,
            getArguments())
    }

    /**
     * Backs the sort popup; getItemId returns the position, which is the id the popup's click
     * handler receives.
     */
    class PopupMenuAdapter(private val context: Context, private val menuDataList: MutableList<MenuData>) : BaseAdapter() {
        data class MenuData(val title:String, val isChecked:Boolean)

        override fun getCount(): Int {
            return menuDataList.size
        }

        override fun getItem(position: Int): MenuData {
            return menuDataList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a row only when there is no view to recycle, and keeps the looked-up views in a
         * tag holder; a recycled row has its title and check icon reset every time.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var retView = convertView
            val holder: ViewHolder
            val menuData = menuDataList[position]
            if (retView == null) {
                retView = LayoutInflater.from(context).inflate(LayoutRes.popup_sort_layout, parent, false)
                holder = ViewHolder()
                holder.mTitle = retView.findViewById(IdRes.item_sort_type_title)
                holder.mCheckedIcon = retView.findViewById(IdRes.sort_type_checked)
                retView.setTag(holder)
            } else {
                holder = retView.getTag() as ViewHolder
            }
            holder.mTitle.setText(menuData.title)
            if (menuData.isChecked) {
                holder.mCheckedIcon.setVisibility(View.VISIBLE)
            } else {
                holder.mCheckedIcon.setVisibility(View.GONE)
            }

            return retView!!
        }

        protected class ViewHolder {
            lateinit var  mTitle: TextView
            lateinit var mCheckedIcon: ImageView
        }
    }

    /**
     * Passes the current board's entity id, which is null when no board was resolved.
     */
    fun showSignatureFile(signatureFile: SignDocument) {
        Navigator.navigateToFileDetails(getContext(), mBinderVO?.getEntityId(), signatureFile)
    }
}
