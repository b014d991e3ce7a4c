/*
 * Shows the selected contacts, with the current user put first, through a ContactListAdapter, and
 * keeps an activity-scoped MembersCountViewModel in step with that list. Tapping invite opens
 * InviteActivity after a user-cap check. Contacts it returns are merged into the adapter and the
 * view model, removals from the adapter are copied into the view model, and each change is
 * followed by a user-count refresh. The adapter holds the fragment's own list by reference, so
 * getSelectedContacts returns whatever the adapter currently shows.
 */
package app.contacts2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;

import java.util.ArrayList;
import java.util.List;

import app.chat.item.ContactInfo;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.Group;
import app.model.UserProfile;
import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseListFragment;
import app.util4.AppViewModelFactory;
import app.util4.UserCapUtil;
import app.util5.MembersCountViewModel;
import app.result.contract.ContactPickerContract;
import org.parceler.Parcels;

public class ContactPickerFragment extends BaseListFragment implements ContactsPanel,ContactListAdapter.ContactActionListener{
    public static final String TAG = ContactPickerFragment.class.getName();

    private MembersCountViewModel viewModel;

    private ContactListAdapter adapter;

    private ContactsPanel.SearchListener searchListener;

    private List<ContactInfo> contacts;

    private RecyclerView recyclerView;

    public ContactPickerFragment() {
        // Registered in the constructor because the Activity Result API requires registration
        // before the fragment is created.
        pickLauncher  = registerForActivityResult(new ContactPickerContract(),this::onPickResult);
    }

    public static Fragment newInstance(List<ContactInfo> selected) {
        ContactPickerFragment fragment = new ContactPickerFragment();
        Bundle args = new Bundle();
        // The raw cast needs the caller's list to be an ArrayList; any other List type throws
        // here.
        args.putParcelableArrayList("arg_list", (ArrayList) selected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onContactRemoved(ContactInfo contactItem) {
        // The adapter has already dropped the row from the shared list, so only the view model is
        // updated here before the counts are fetched again.
        viewModel.removeItem(contactItem);
        viewModel.fetchAllUsers2(null);
    }

    private ActivityResultLauncher<Intent> pickLauncher;

    private void onPickResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // A non-OK result, missing data or an absent contacts extra leaves everything
            // unchanged.
            List<ContactInfo> contacts = result.getData().getParcelableArrayListExtra("contacts");
            if (contacts != null) {
                // Adds and re-sorts the entries in the adapter, then adds the same entries to the
                // view model.
                adapter.addContacts(contacts);
                viewModel.addItems(contacts);
                viewModel.fetchAllUsers2(null);
            }
        }
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.setContentLayout(LayoutRes.fragment_contact_picker);
        recyclerView = (RecyclerView) findView(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onInvite(List<ContactInfo> contactItems) {
        int count = viewModel.getTotalUserCount();
        // Stops here when checkBoardUsersFullDefault reports that the current total is full.
        if (UserCapUtil.checkBoardUsersFullDefault(getContext(), count)) {
            return;
        }
        Intent intent = InviteActivity.newIntentWithType(getContext(), contactItems, 1);
        ArrayList<Parcelable> initialMembers = new ArrayList<>();
        // Wraps profiles and groups as parcelable VOs for initial_members. Entries of any other
        // type are left out of that extra but stay in the intent's contact list.
        for (ContactInfo contact : contactItems) {
            Object value = contact.getValue();
            if (value instanceof UserProfile) {
                initialMembers.add(Parcels.wrap(UserObjectVO.from((UserProfile) value)));
            } else if (value instanceof Group) {

                initialMembers.add(Parcels.wrap(UserTeamVO.from((Group) value)));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", initialMembers);
        pickLauncher.launch(intent);
    }



    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("arg_list")) {
            ArrayList<ContactInfo> selected = getArguments().getParcelableArrayList("arg_list");
            if (selected != null) {
                // Copies the passed list, so insertions here do not change the list stored in the
                // arguments.
                contacts = new ArrayList<>(selected);
            }
        }
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        ContactInfo self = new ContactInfo<>(MyProfileInteractorImpl.getInstance().getConfig());
        // The current user goes first, and keeps that place until addContacts re-sorts the list.
        contacts.add(0, self);
        adapter = new ContactListAdapter(getHostContext(), contacts);
        adapter.setFocusRequested(true);
        adapter.setSearchListener(searchListener);
        adapter.setContactListener(this);
        // Scoped to the activity, so other fragments of the same activity get the same view model.
        ViewModelProvider provider = new ViewModelProvider(requireActivity(), AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance()));
        viewModel = provider.get(MembersCountViewModel.class);
        viewModel.setInitialMemberList2(contacts, null);
        viewModel.fetchAllUsers2(null);
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return adapter.getItems();
    }

    @Override
    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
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
    public void setContactsEnabled(boolean enable) {
        adapter.setInteractive(enable);
    }
}
