/*
 * Lists the members to invite to a board, with the current user first, and handles invite and
 * remove actions. onCreate reads the board and any passed contacts from the arguments. It then
 * builds the ContactListAdapter and seeds an activity-scoped MembersCountViewModel with the same
 * list. onInvite checks the user cap and opens the invitation screen through a launcher registered
 * in the constructor. Picked contacts come back to onContactsPicked, which adds them to both the
 * adapter and the view model and then fetches users again.
 */
package app.conversation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.item.ContactInfo;
import app.contacts2.ContactListAdapter;
import app.contacts2.ContactsPanel;
import app.kit.ApplicationDelegate;
import app.model.Group;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.BaseListFragment;
import app.util5.MembersCountViewModel;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;

import app.result.contract.ContactPickerContract;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import app.meet3.MyProfileInteractorImpl;

import app.util4.AppViewModelFactory;
import app.util4.BoardMeetUtil;
import app.util4.UserCapUtil;

public class InviteMembersFragment extends BaseListFragment implements ContactsPanel, ContactListAdapter.ContactActionListener {

    public static final String TAG = InviteMembersFragment.class.getName();
    private UserBinder binder;
    private ContactListAdapter adapter;
    private SearchListener selectionListener;
    private RecyclerView recyclerView;
    private List<ContactInfo> members;
    private MembersCountViewModel viewModel;

    /**
     * Registered in the constructor because activity-result launchers must be registered before
     * the fragment is created.
     */
    private final ActivityResultLauncher<Intent> contactPickerLauncher;

    public InviteMembersFragment() {
        super();
        contactPickerLauncher = registerForActivityResult(new ContactPickerContract(), result -> {
            this.onContactsPicked(result);
        });
    }

    /**
     * A cancelled result, a missing intent or a missing contacts list each return without any
     * change. The adapter and the view model both receive the same picked items.
     */
    private void onContactsPicked(ActivityResult result) {
        final int resultCode = result.getResultCode();
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final Intent data = result.getData();
        if (data == null) {
            return;
        }
        final ArrayList items = data.getParcelableArrayListExtra("contacts");
        if (items == null) {
            return;
        }
        adapter.addContacts(items);
        viewModel.addItems(items);
        viewModel.fetchAllUsers2(null);
    }

    @Override
    public void onContactRemoved(ContactInfo contact) {
        // Only the view model is updated here; its total is what onInvite checks against the cap.
        viewModel.removeItem(contact);
        viewModel.fetchAllUsers2(null);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        // Relies on the adapter built in onCreate. The search text becomes a hint with the board's
        // meet title only when the arguments carried a board.
        super.setContentLayout(LayoutRes.fragment_invite_members);

        recyclerView = (RecyclerView) findViewById2(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        if (binder != null) {
            String meetTitle = BoardMeetUtil.buildMeetTitle(binder);
            String searchHint = getString(StringRes.invite_members_hint, meetTitle);
            adapter.setSearchText(searchHint);
        }
    }

    @Override
    public void onInvite(List<ContactInfo> contacts) {
        // The total comes from the view model seeded in onCreate and updated on each pick and
        // removal. A true result from the cap check stops the invite.
        int currentSize = viewModel.getTotalUserCount();
        if (UserCapUtil.checkBoardUsersFullDefault(getContext(), currentSize)) {
            return;
        }
        // Only UserProfile and Group values are passed on as initial members; contacts with other
        // values are left out of the list but are still in the intent.
        Intent intent = InviteActivity.newIntentWithType(getContext(), contacts, 1);
        ArrayList<Parcelable> initialMemberList = new ArrayList<>();
        for (ContactInfo m : contacts) {
            Object value = m.getValue();
            if (value instanceof UserProfile) {
                UserObjectVO binderVO = UserObjectVO.from((UserProfile) value);
                initialMemberList.add(Parcels.wrap(binderVO));
            } else if (value instanceof Group) {
                UserTeamVO binderVO = UserTeamVO.from((Group) value);
                initialMemberList.add(Parcels.wrap(binderVO));
            }
        }
        // Each entry is wrapped with Parcels so it fits the Parcelable list extra.
        intent.putParcelableArrayListExtra("initial_members", initialMemberList);
        contactPickerLauncher.launch(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The board arrives as a Parcels-wrapped UserBinderVO. Any other type leaves binder null,
        // which only skips the search hint.
        if (getArguments() != null) {
            Parcelable binder = getArguments().getParcelable("user_binder");
            Object st = Parcels.unwrap(binder);
            if (st instanceof UserBinderVO) {
                this.binder = ((UserBinderVO) st).toUserBinder();
            }
        }
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> passed = getArguments().getParcelableArrayList("arg_list");
            if (passed != null) {
                members = new ArrayList<>(passed);
            }
        }
        // With no passed list, or a null one, the current user becomes the only initial member.
        if (members == null) {
            members = new ArrayList<>();
        }

        // The current user always heads the member list
        ContactInfo myInfo = new ContactInfo(MyProfileInteractorImpl.getInstance().getConfig());
        // Inserting at index 0 shifts any passed members down by one. Because the list is a copy of
        // the arguments, the user is added once to each new list.
        members.add(0, myInfo);

        adapter = new ContactListAdapter(getContext(), members);
        // Takes the listener set before onCreate. A later setSearchListener call only updates the
        // field, not the adapter.
        adapter.setSearchListener(selectionListener);
        adapter.setContactListener(this);

        // Scoped to the activity, so other fragments of the same activity get this instance and
        // its counts.
        viewModel = new ViewModelProvider(requireActivity(),
                AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance()))
                .get(MembersCountViewModel.class);
        // Seeds the counts with the same list the adapter shows.
        viewModel.setInitialMemberList2(members, null);
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        // Works only after onCreate has built the adapter.
        return adapter.getItems();
    }

    @Override
    public void setSearchListener(SearchListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public String getSearchText() {
        return adapter.getSearchText();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setContactsEnabled(boolean enabled) {
        adapter.setInteractive(enabled);
    }
}
