/*
 * Hosts the member list. onCreate reads the restart flag and binder from the arguments and binds a
 * MemberPresenter; onViewCreated builds the toolbar, list and adapter, then attaches the
 * presenter. After each showMembers, and whenever scrolling stops, it asks the presenter for
 * presence of the rows on screen. A removed-contact callback with a BinderEntity value is turned
 * into a new membership passed to addMember.
 */
package app.meet.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.calendar.MemberListController;
import com.belrazo.util.Log;

import java.util.List;

import app.chat.item.ContactInfo;
import app.model.BinderEntity;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;

public class MembersFragment extends PresenterFragment<MembersPresenter> implements MemberListController.Listener, MemberView{
    public static final String TAG = MembersFragment.class.getSimpleName();
    private UserBinder binder;
    private MembersAdapter adapter;
    private int memberCount = 0;
    private Toolbar toolbar;
    protected RecyclerView recyclerView;
    /**
     * Stays false when the arguments have no restart key.
     */
    private boolean restartFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_members, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restart key is optional, but the arguments must exist, since the binder parcel below
        // is read without a check.
        if(super.getArguments().containsKey("start_meet_is_restart_flag")) {
            restartFlag = getArguments().getBoolean("start_meet_is_restart_flag");
        }

        UserBinderVO userBinderVO = (UserBinderVO) org.parceler.Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        presenter = new MemberPresenter();
        binder = userBinderVO.toUserBinder();
        // The model is bound here, before onViewCreated attaches the view, because attaching needs
        // it.
        presenter.bindModel(binder);
        presenter.setRestartFlag(restartFlag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar)view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getBaseActivity() != null) {
                    getBaseActivity().onBackPressed();
                }
            }
        });
        recyclerView = (RecyclerView) view.findViewById(IdRes.member_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The activity context is passed because the adapter starts the profile activity with it.
        adapter = new MembersAdapter(getBaseActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Presence is queried only after scrolling stops, not while the list is moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });
        // Attached last, so the adapter exists when the first showMembers arrives; showMembers
        // ignores data while the adapter is null.
        if(presenter != null)
            presenter.attachView(this);
    }

    /**
     * Example: visible rows 3 to 9 give lastPos 10 and subList(3, 10), which is seven items. With
     * no visible rows, or a layout manager that is not linear, lastPos becomes 0 and nothing is
     * queried, as it is when lastPos exceeds the item count.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int firstPos = -1;
        int lastPos = -1;
        if(layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstPos = linearLayoutManager.findFirstVisibleItemPosition();
            lastPos = linearLayoutManager.findLastVisibleItemPosition();
        }

        final List<MemberItem> items = adapter.getItems();
        if (firstPos < 0) {
            firstPos = 0;
        }
        // Adds one because subList's end index is exclusive.
        lastPos = lastPos + 1;
        if (lastPos <= 0 || lastPos > items.size()) {
            return;
        }
        Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
        List<MemberItem> subItems = items.subList(firstPos, lastPos);
        if (presenter != null) {
            presenter.queryPresence(subItems);
        }
    }

    private void updateTitle() {
        if (toolbar != null) {
            // Example: with 12 members the title reads "<members_title>(12)".
            toolbar.setTitle(getString(StringRes.members_title) + "(" + memberCount + ")");
        }
    }

    private void onListLaidOut() {
        queryVisiblePresence();
    }

    @Override
    public void showMembers(List<MemberItem> friends) {
        if (friends == null || binder == null) {
            return;
        }
        if (adapter != null) {
            memberCount = friends.size();
            adapter.setItems(friends);
            // Posted so the query runs after the list has laid out the new items and the visible
            // positions are current.
            recyclerView.post(this::onListLaidOut);
            updateTitle();
        }
    }

    @Override
    public void onPresenceChanged(List<MemberItem> items) {
        // The given items are ignored; every row is rebound.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInviteClick(View view) {

    }

    @Override
    public void onBinderDeleted() {
        UiUtils.goBack(getBaseActivity());
    }

    /**
     * Only a BinderEntity value is handled: its name and id are copied into a new GroupMembership
     * passed to presenter.addMember. A null info or any other value does nothing.
     */
    @Override
    public void onMemberRemoved(ContactInfo info) {
        if (info == null) {
            return;
        }
        Object o = info.getValue();
        if (o instanceof BinderEntity) {
            GroupMembership membership = new GroupMembership();
            BinderEntity entity = (BinderEntity) o;
            membership.setName(entity.getName());
            membership.setId(entity.getId());
            if (presenter != null) {
                presenter.addMember(membership);
            }
        }
    }
}
