package app.action

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.model.Board
import app.model.WorkflowTask
import app.model.BinderTransaction
import app.model.SignatureFile
import app.model.Task
import app.model.UserBinder
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.ui.base.PresenterFragment
import app.util5.SortOrderPersistentUtils
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton as TopAppBarButton
import com.belrazo.util.Log
import org.parceler.Parcels
import session.SortType
import todo2.TodoDetailsFragment

/**
 * Declared open so a subclass can replace onActionSelected; firstResume is protected for the same
 * use.
 */
open class ActionsListFragment : PresenterFragment<ActionListPresenter>(), ActionListView,
    ActionListAdapter.Listener {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: ActionListAdapter
    lateinit var mEmptyView: View
    private lateinit var mEmptyText: AppCompatTextView
    private lateinit var mLoadingView: View
    /**
     * Null when the screen comes from the overview or the arguments carry no binder; otherwise a
     * Board that holds only the object id.
     */
    private var binder: Board? = null
    private lateinit var mToolbar: Toolbar
    private var filterMenuItem: MenuItem? = null
    /**
     * Filter codes returned by the picker: null until it first returns, and an empty array when
     * nothing was selected.
     */
    private var mFilters: IntArray? = null
    /**
     * Looks up the saved order for this binder, using a null key when there is none, and maps it:
     * "actions_alphabet" to ALPHABETICALLY, "actions_due_date" to DUE_DATE, and any other stored
     * value to CREATION_TIME. A missing setting at any level also gives CREATION_TIME.
     */
    private fun getSortOrder(): SortType {
        val uo =
            SortOrderPersistentUtils.getUserOrder(MyProfileInteractorImpl.getInstance().config.getOrderSettings())
        if (uo != null) {
            val bo = uo.getOrdersFor(
                if (binder != null) binder!!.boardId else null
            )
            if (bo != null) {
                val t = bo.getActionsOrder()
                if (t != null) {
                    val `val` = t.orderBy
                    return if ("actions_alphabet" == `val`) {
                        SortType.ALPHABETICALLY
                    } else if ("actions_due_date" == `val`) {
                        SortType.DUE_DATE
                    } else {
                        SortType.CREATION_TIME
                    }
                }
            }
        }
        return SortType.CREATION_TIME
    }

    /**
     * Expects the host to be an AppCompatActivity that has a support action bar after the toolbar
     * is set; the !! calls throw otherwise.
     */
    private fun setupToolbar() {
        if (getActivity() != null) {
            val activity: AppCompatActivity?
            activity = getActivity() as AppCompatActivity?
            activity!!.setSupportActionBar(mToolbar)
            val actionBar: ActionBar? = (getActivity() as AppCompatActivity?)!!.getSupportActionBar()
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * This flag decides both whether onCreate reads a binder from the arguments and whether the
     * filter button is visible.
     */
    private fun isFromOverview(): Boolean {
        if (arguments != null) {
            return requireArguments().getBoolean("arg_is_from_overview", false)
        }
        return false
    }

    /**
     * Request code 2021 routes the picker's answer to onActivityResult; the current filters are
     * passed in so the picker opens with them selected.
     */
    private fun openFilterPicker() {
        val bundle = Bundle()
        bundle.putIntArray("mSelectedItems", mFilters)
        UiUtils.startStackActivityForResultFromFragmentSimple(
            context,
            this,
            2021,
            MXStackActivity::class.java,
            ActionsFilterFragment::class.java.getName(),
            bundle
        )
    }

    /**
     * Casts the action view to the button set in onCreateOptionsMenu; before the menu exists,
     * filterMenuItem is null and nothing happens.
     */
    private fun setFilterLabel(label: String, enable: Boolean) {
        if (filterMenuItem != null) {
            val filter = filterMenuItem!!.actionView
            if (filter != null) {
                filter.setEnabled(enable)
            }
            (filterMenuItem!!.actionView as TopAppBarButton).setText(label)
        }
    }

    /**
     * Navigates straight from the list item by entity type; entities of any other type are
     * ignored.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        if (actionEntity.entity is WorkflowTask) {
            openTodoDetails(actionEntity.entity)
        } else if (actionEntity.entity is BinderTransaction) {
            openTransactionDetails(actionEntity.entity)
        } else if (actionEntity.entity is SignatureFile) {
            openSignatureFile(actionEntity.entity)
        }
    }

    override fun onLoadMore(empty: Boolean) {
    }

    /**
     * An empty result with no filters also disables the filter button and shows the plain empty
     * text; with filters the filtered empty text is shown and the button stays as it was. A
     * non-empty result replaces the adapter's rows entirely.
     */
    override fun showActions(
        completedActions: MutableList<ActionEntity>,
        needMoreActions: Boolean
    ) {
        hideProgress()
        if (completedActions.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE)
            mEmptyView.setVisibility(View.VISIBLE)
            if (mFilters == null || mFilters!!.size == 0) {
                val defString: String = ApplicationDelegate.getStringResource(StringRes.Filters)
                setFilterLabel(defString, false)
                mEmptyText.setText(StringRes.empty_actions)
            } else {
                mEmptyText.setText(StringRes.empty_filtered_actions)
            }
        } else {
            if (needMoreActions) {
                // The "load_more" row is appended to the list passed in, so the caller's list
                // gains it too.
                completedActions.add(ActionEntity(type = "load_more"))
            }

            mRecyclerView.setVisibility(View.VISIBLE)
            mEmptyView.setVisibility(View.GONE)
            mAdapter.actions.clear()
            mAdapter.actions.addAll(completedActions)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * True until onResume has loaded once; subclasses set it back to true to ask for another load.
     */
    protected var firstResume: Boolean = true

    override fun showProgress() {
        mLoadingView.setVisibility(View.VISIBLE)
    }

    override fun hideProgress() {
        mLoadingView.setVisibility(View.GONE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 2021) {
            // A RESULT_OK without the "result" extra throws on the !!.
            mFilters = data?.getIntArrayExtra("result")!!
            // Example: with 3 codes chosen, the label becomes Filters_x formatted with 3 and the
            // presenter reorders by them; an empty choice restores the plain label and reloads
            // instead.
            if (mFilters!!.size != 0) {
                val str: String = ApplicationDelegate.getFormattedString(
                    StringRes.Filters_x,
                    mFilters!!.size
                )
                setFilterLabel(str, true)
                presenter.reorderActions(mFilters!!)
            } else {
                val defString: String = ApplicationDelegate.getStringResource(StringRes.Filters)
                setFilterLabel(defString, true)
                presenter.loadMoreItems()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setHasOptionsMenu(true)
        // A non-empty "binder_id" string wins. Otherwise a wrapped UserBinderVO is unwrapped,
        // using the typed getParcelable from API 33 and the older call below it, and its board id
        // is used. When coming from the overview, binder stays null.
        if (getArguments() != null && !isFromOverview()) {
            val binder_id = requireArguments().getString("binder_id")
            if (!TextUtils.isEmpty(binder_id)) {
                binder = Board()
                binder!!.setObjectId(binder_id)
            } else {
                val binderVO: UserBinderVO?
                if (Build.VERSION.SDK_INT >= 33) {
                    binderVO = Parcels.unwrap(
                        requireArguments().getParcelable(
                            "UserBinderVO",
                            Parcelable::class.java
                        )
                    ) as UserBinderVO?
                } else {
                    @Suppress("deprecation")
                    binderVO = Parcels.unwrap(
                        requireArguments()
                            .getParcelable("UserBinderVO")
                    ) as UserBinderVO?
                }
                if (binderVO != null) {
                    val ub: UserBinder = binderVO.toUserBinder()
                    binder = Board()
                    binder!!.setObjectId(ub.getBoardId())
                }
            }
        }

        // The presenter is created before the views exist and is attached to this view only at the
        // end of onViewCreated.
        presenter = ActionsPresenter()
        presenter.bindModel(binder)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(LayoutRes.fragment_actions, parent, false)
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_actions, menu)
        // The filter item shows only when coming from the overview, and its action view is
        // replaced by a button whose clicks open the picker.
        filterMenuItem = menu.findItem(IdRes.menu_filter)
        if (filterMenuItem != null) {
            filterMenuItem!!.setVisible(isFromOverview())
        }
        if (filterMenuItem != null) {
            val menuButton = TopAppBarButton(requireContext(), true)
            val title = getString(StringRes.Filters)
            menuButton.setText(title)
            menuButton.setOnClickListener { this.onFilterClicked(it) }
            filterMenuItem!!.actionView = menuButton
        }

        // Each time the menu is created, the label goes back to the plain, enabled Filters text,
        // even while filters are set.
        val filter: String = ApplicationDelegate.getStringResource(StringRes.Filters)
        setFilterLabel(filter, true)
    }

    private fun onFilterClicked(view: View?) {
        openFilterPicker()
    }

    /**
     * Home finishes the host activity; the filter id also opens the picker, besides the click
     * listener on its action view.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.finish()
        } else if (item.itemId == IdRes.menu_filter) {
            openFilterPicker()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // While filters are set, the first resume skips loading and leaves firstResume true, so
        // the next resume checks again.
        if (firstResume) {
            if (mFilters != null && mFilters!!.size != 0) {
                return
            }
            presenter.applyFilter(getSortOrder())
            presenter.loadMoreItems()
            firstResume = false
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        mToolbar = view.findViewById(IdRes.toolbar)
        // The layout is also the conversation's Actions tab, which keeps its toolbar hidden.
        mToolbar.visibility = View.VISIBLE
        setupToolbar()
        mEmptyView = view.findViewById(IdRes.layout_empty)
        mEmptyText = view.findViewById(IdRes.completed_empty_textview)
        mLoadingView = view.findViewById(IdRes.loading_progressbar)
        mRecyclerView = view.findViewById(IdRes.recyclerView)
        mRecyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        mAdapter = ActionListAdapter(context)
        mAdapter.setListener(this)
        mRecyclerView.setAdapter(mAdapter)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // 0 is RecyclerView.SCROLL_STATE_IDLE, so the check runs only once scrolling has
                // stopped.
                if (newState == 0) {
                    val lm = recyclerView.layoutManager as LinearLayoutManager?

                    // Ask the presenter for more once scrolling stops at the end of the list
                    if (lm != null && lm.findLastVisibleItemPosition() + 1 == recyclerView.layoutManager?.getItemCount()) {
                        presenter.refresh()
                    }
                }
            }
        })

        // Attached last so every view field the presenter touches through this fragment is already
        // set.
        presenter.attachView(this)
    }

    fun openTodoDetails(todo: WorkflowTask) {
        val bundle = Bundle()
        val vo = BinderTodoVO()
        vo.copyFrom(todo)
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(vo))
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
        UiUtils.startStackActivityWithName(
            activity,
            MXStackActivity::class.java,
            TodoDetailsFragment::class.java.getName(),
            bundle,
            "TodoDetailsFragment"
        )
    }

    /**
     * Resolves the transaction to a flow through the presenter; a null flow opens nothing and
     * errors are only logged.
     */
    fun openTransactionDetails(transaction: BinderTransaction) {
        presenter?.loadEntity(transaction, object :
            ResultListener<Task> {
            override fun onSuccess(flow: Task?) {
                if (activity == null) {
                    return
                }
                if (flow != null) {
                    Navigator.navigateToFlow(context, flow, false)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    "ActionsCompletedFragment",
                    "fetchFlow: errorCode={}, message={}",
                    errorCode,
                    message
                )
            }
        })
    }

    fun openSignatureFile(signatureFile: SignatureFile) {
        // The binder id is null when the screen came from the overview.
        Navigator.navigateToFileDetails(context, binder?.getObjectId(), signatureFile)
    }

    /**
     * Like onLoadMore, this listener callback does nothing here.
     */
    override fun onBottomClicked() {}

    companion object
}
