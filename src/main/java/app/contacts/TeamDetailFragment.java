/*
 * Shows one team's detail screen: cover, name, optional description, member count, a sorted member
 * list and a short chat list. onCreate unwraps the team argument and builds a TeamPresenter.
 * onViewCreated looks up the views and then attaches the fragment, and the presenter pushes team
 * info, members and chats back through the TeamDetailView callbacks. Footer and see-more taps add
 * list or search fragments to the same container with back-stack entries. The team field is filled
 * only by showTeamInfo, and the see-more handler reads it.
 */
package app.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.mvp.ContactSearchFragment;
import app.contacts.mvp.SearchResultAdapter;
import app.kit.ApplicationDelegate;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.parceler.Parcels;

import java.util.List;

import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserBinder;

public class TeamDetailFragment extends PresenterFragment<TeamPresenter> implements TeamDetailView, View.OnClickListener {

    private TeamListAdapter memberAdapter;
    private SearchResultAdapter chatAdapter;

    private TextView moreLabel;
    private TextView emptyLabel;
    private View moreContainer;

    private RecyclerView memberList;
    private RecyclerView chatList;

    private View emptyStateView;
    private View subtitleContainer;

    private MXCoverView coverView;
    private TextView nameView;
    private TextView subtitleView;
    private TextView memberCountView;
    private TextView teamCountView;

    /**
     * Set by showTeamInfo and read when building the arguments for the chat search screen.
     */
    private Group team;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.teamDetailFragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "UserTeamVO" entry gives the presenter a null team, but getArguments() itself
        // must be non-null or this throws. The same key is written again in onClick, so the two
        // must stay in step.
        Group team = getArguments().containsKey("UserTeamVO")
                ? ((UserTeamVO) Parcels.unwrap(getArguments().getParcelable("UserTeamVO"))).toUserTeam() : null;
        // The presenter is built here, before any view exists, and is only attached at the end of
        // onViewCreated. Results therefore cannot reach views that have not been looked up yet.
        presenter = new TeamPresenter();
        presenter.setTeam(team);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onViewCreated arrives as android.R.id.home and is turned into a
        // back press.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        // The cast assumes an AppCompatActivity host. The options menu, and with it the home
        // handling above, is switched on only when an action bar exists.
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }


        emptyStateView = view.findViewById(IdRes.emptyMembers);
        subtitleContainer = view.findViewById(IdRes.descriptionContainer);

        coverView = view.findViewById(IdRes.teamCover);
        nameView = view.findViewById(IdRes.teamName);
        memberCountView = view.findViewById(IdRes.teamMemberCount);
        subtitleView = view.findViewById(IdRes.teamDescription);

        teamCountView = view.findViewById(IdRes.membersHeader);
        // The header shows zero until showMembers supplies the real total.
        teamCountView.setText(getString(StringRes.membersCount, 0));

        memberList = view.findViewById(IdRes.memberList);
        memberList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Tapping a member opens that member's profile. Null items are ignored.
        memberAdapter = new TeamListAdapter(getActivity(), new TeamListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(@Nullable BizGroupMember item) {
                if (item != null) {
                    startActivity(ProfileDetailsActivity.newIntentWithChatFlags(getActivity(), item, true, true));
                }
            }

            @Override
            public void onFooterClick() {
                // The full list gets the same arguments bundle, so it reads the same "UserTeamVO"
                // entry. Using add rather than replace keeps this fragment underneath, and
                // addToBackStack lets the back button return to it.
                Fragment next = new TeamListFragment();
                next.setArguments(getArguments());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(IdRes.fragmentContainer, next, TeamListFragment.TAG)
                        .addToBackStack(null)
                        .commit();
            }
        });
        memberList.setAdapter(memberAdapter);

        chatList = view.findViewById(IdRes.chatList);
        chatList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        chatAdapter = new SearchResultAdapter(new SearchResultAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, UserBinder binder) {
                // Tapping a chat row opens that binder through OpenChat.
                OpenChat openChat = new OpenChat(getActivity(), null);
                openChat.execute(binder);
            }
        });
        chatList.setAdapter(chatAdapter);

        moreLabel = view.findViewById(IdRes.seeMoreChats);
        moreLabel.setOnClickListener(this);
        emptyLabel = view.findViewById(IdRes.emptyChats);
        moreContainer = view.findViewById(IdRes.seeMoreChatsContainer);

        // This must stay last. attachView calls showTeamInfo at once and starts the member and
        // chat loads, and their callbacks touch every view found above.
        presenter.attachView(this);

    }

    @Override
    public void onClick(View view) {
        // Only the see-more-chats label registers this fragment as its click listener.
        if (view.getId() == IdRes.seeMoreChats) {
            Fragment next = new ContactSearchFragment();
            Bundle bundle = new Bundle();
            // The VO is rebuilt from the team stored by showTeamInfo, so that call must have run
            // first. The search fragment receives the team under the same key that onCreate reads.
            UserTeamVO teamVO = new UserTeamVO();
            teamVO.copyFrom(this.team);
            bundle.putParcelable("UserTeamVO", Parcels.wrap(teamVO));
            next.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(IdRes.fragmentContainer, next, ContactSearchFragment.TAG7)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void showTeamInfo(Group team) {
        this.team = team;
        // The view fields are checked for null because the presenter may call in before
        // onViewCreated has set them.
        if (coverView != null) {
            CoverImageHelper.setTargetCover(coverView, team);
        }

        if (nameView != null) {
            nameView.setText(team.getGroupName());
        }

        // A null or empty description hides the whole description container rather than showing a
        // blank line.
        if (TextUtils.isEmpty(team.getGroupDescription())) {
            if (subtitleContainer != null) {
                subtitleContainer.setVisibility(View.GONE);
            }
        } else {
            if (subtitleContainer != null) {
                subtitleContainer.setVisibility(View.VISIBLE);
            }
            if (subtitleView != null) {
                subtitleView.setText(team.getGroupDescription());
            }
        }

        // Group type 20 uses the bundle plural and every other type uses the team plural. The
        // count is passed both as the quantity and as the format argument, so a count of 1 picks
        // the singular form and prints "1".
        if (memberCountView != null) {
            memberCountView.setText(getResources()
                    .getQuantityString(team.getGroupType() == 20 ? PluralRes.bundleMemberCount : PluralRes.teamMemberCount,
                            team.getMemberCount(), team.getMemberCount()));
        }
    }

    @Override
    public void showMembers(List<BizGroupMember> members, boolean displaySeemoreBtn, int totalCount) {
        // An empty list shows the empty state and leaves the adapter's old items in place, but the
        // header count below is still updated.
        if (members.isEmpty()) {
            emptyStateView.setVisibility(View.VISIBLE);
            memberList.setVisibility(View.GONE);
        } else {
            emptyStateView.setVisibility(View.GONE);
            memberList.setVisibility(View.VISIBLE);

            // The flag is handed to the adapter with the items. The presenter sets it when the
            // team has more than ten members.
            memberAdapter.setItems(members, displaySeemoreBtn);
            memberAdapter.notifyDataSetChanged();
        }
        // totalCount is the full member count, not the size of the shown list. For example, 25
        // members with 10 shown reads 25.
        teamCountView.setText(getString(StringRes.membersCount, totalCount));
    }

    @Override
    public void showUserList(List<UserBinder> userList) {
        // Both null, which the presenter sends on a load error, and an empty list show the empty
        // label.
        if (userList != null && !userList.isEmpty()) {
            if (emptyLabel != null) {
                emptyLabel.setVisibility(View.GONE);
            }
            // Only the first five chats are shown, but the label carries the full count. For
            // example, 8 chats give 5 rows and a "see all" count of 8. subList is a view backed by
            // userList.
            if (userList.size() > 5) {
                chatAdapter.setItems(userList.subList(0, 5));
                if (moreLabel != null) {
                    moreLabel.setText(ApplicationDelegate.getFormattedString(StringRes.seeAllChats, userList.size()));
                }
                if (moreContainer != null) {
                    moreContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // Five or fewer chats are all shown, and the see-more row is hidden.
                chatAdapter.setItems(userList);
                if (moreContainer != null) {
                    moreContainer.setVisibility(View.GONE);
                }
            }
            chatAdapter.notifyDataSetChanged();
        } else {
            if (emptyLabel != null) {
                emptyLabel.setVisibility(View.VISIBLE);
            }
            if (moreContainer != null) {
                moreContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPresenceUpdated(List<BizGroupMember> teams) {
        // The argument is ignored and every row is redrawn. The presenter changes member fields in
        // place and sometimes passes null here.
        memberAdapter.notifyDataSetChanged();
    }
}
