package feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import org.parceler.Parcels;

import java.util.Collection;
import java.util.List;

import app.model.BinderItem;
import app.model.Board;
import app.model.Feed;
import app.model.FeedItem;
import app.model.WorkflowTask;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.StringRes;

import app.ui.base.PresenterFragment;

import app.util2.StringUtil;
import app.util4.SnackbarUtils;

import todo2.TodoDetailsFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BinderFeedFragment extends PresenterFragment<FeedPresenter> implements FeedView,
        FeedAdapter.OnItemClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View emptyView;
    private FeedAdapter adapter;

    /**
     * Item ids for the two context-menu entries, added in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    private static int MENU_ID_ACTION = 1;
    private static int MENU_ID_OPEN = 2;

    /**
     * Shows exactly one of the list and the empty view, based on the adapter's row count. It does
     * nothing before onViewCreated creates the adapter. Example: after removeItems leaves 0 rows,
     * emptyView becomes VISIBLE and the list becomes GONE.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            boolean empty = adapter.getItemCount() == 0;
            if (emptyView != null) {
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The host must be an AppCompatActivity or the cast throws. This enables the Up arrow that
     * onOptionsItemSelected handles as finish.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void openFeedItem(FeedItem feedItem) {
        if (StringUtil.isEmpty(feedItem.getFeed())) {
            //open file
            if (feedItem.getBaseObjectType().equals("file")) {
                openFile(feedItem);
            } else if (feedItem.getBaseObjectType().equals("todo")) {
                // The task is built from its ids only and copied into a parcelable value object,
                // which becomes the details screen's argument.
                WorkflowTask workflowTask = new WorkflowTask();
                workflowTask.setObjectId(feedItem.getBaseObject());
                workflowTask.setBinderId(feedItem.getBinderId());
                Bundle bundle = new Bundle();
                BinderTodoVO todoVO = new BinderTodoVO();
                todoVO.copyFrom(workflowTask);
                bundle.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
                bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
                UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                        TodoDetailsFragment.class.getName(), bundle,
                        "TodoDetailsFragment");
            }
        } else {
            Feed feed = new Feed();
            feed.setObjectId(feedItem.getFeed());
            feed.setBinderId(feedItem.getBinderId());
            if (feedItem.getBaseObjectType().equals("file") && feed.getType() != 200) {
                openFile(feedItem);
            } else {
                // When opened from the timeline, the chat is opened at the feed's sequence.
                // Otherwise a local broadcast asks the chat that is already open to scroll to that
                // sequence.
                if (getArguments() != null && getArguments().getBoolean("extra_arg_is_from_timeline", false)) {
                    MepClient.openChat(feedItem.getBinderId(), feed.getFeedSequence(), null);
                } else {
                    Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                    intent.putExtra("feed_id", "" + feed.getFeedSequence());
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(intent);
                }
                // In both cases this screen then broadcasts a return to the chat stream and
                // finishes its activity, so getActivity() must be non-null here.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("action_back_to_chat_stream"));
                getActivity().finish();
            }
        }
    }

    private void openFile(FeedItem feedItem) {
        BinderItem file = new BinderItem();
        file.setObjectId(feedItem.getBaseObject());
        file.setBinderId(feedItem.getBinderId());
        Board binder = new Board(feedItem.getBinderId());
        // Files whose parent has folder type 20 use the page view with three flags set to true;
        // every other file uses the default page view.
        if (file.getParent() != null && file.getParent().getFolderType() == 20) {
            Navigator.navigateToPageView2(getContext(), binder, file, true, true, true);
        } else {
            Navigator.navigateToPageViewDefault(getContext(), binder, file);
        }
    }

    @Override
    public void addItems(Collection<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.addItems(feedItems);
        }
        updateEmptyState();
    }

    /**
     * Unlike add, set and remove, this leaves the empty state as it is, because the adapter's row
     * count does not change.
     */
    @Override
    public void clearItems(Collection<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.clearItems(feedItems);
        }
    }

    @Override
    public void setItems(List<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.setItems(feedItems);
        }
        updateEmptyState();
    }

    @Override
    public void removeItems(Collection<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.removeItems(feedItems);
        }
        updateEmptyState();
    }

    /**
     * Acts on the item the adapter recorded at the last long press; if none was recorded, the
     * choice is ignored. Remove goes to the presenter, which on success calls showMessage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        FeedItem selecteditem = adapter.getSelectedItem();
        if (selecteditem != null) {
            if (item.getItemId() == MENU_ID_ACTION) {
                presenter.removeFeedItem(selecteditem.getBaseObjectType(),
                        selecteditem.getBaseObject());
            } else if (item.getItemId() == MENU_ID_OPEN) {
                openFeedItem(selecteditem);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Missing arguments give an empty binder id, which is still bound to a new presenter.
        String binderId = getArguments() != null ?
                getArguments().getString("binderId") : "";
        // The presenter is created here but attached only in onViewCreated, after the adapter
        // exists.
        this.presenter = new FeedPresenterImpl();
        this.presenter.bindModel(binderId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_ID_ACTION, Menu.NONE, StringRes.menu_remove);
        menu.add(Menu.NONE, MENU_ID_OPEN, Menu.NONE, StringRes.menu_open);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(IdRes.toolbar);
        setupToolbar();
        recyclerView = view.findViewById(IdRes.feed_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));

        // A long press that the adapter's handler does not consume opens the menu built in
        // onCreateContextMenu.
        registerForContextMenu(recyclerView);

        emptyView = view.findViewById(IdRes.empty_view);
        adapter = new FeedAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // This must come last: attachView immediately calls setItems, which needs the adapter and
        // views to be assigned.
        presenter.attachView(this);
    }

    @Override
    public void onItemClick(FeedItem item) {
        openFeedItem(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the inflated root in contentView, which showMessage uses as the snackbar's anchor.
        return contentView = inflater.inflate(LayoutRes.fragment_binder_feed, container, false);
    }

    @Override
    public void showMessage() {
        SnackbarUtils.showStringRes(contentView, StringRes.msg_removed,
                0);
    }
}
