/*
 * Shows a searchable list of binders for one user or team passed in the fragment arguments.
 * onCreate builds the adapter and presenter and tells the presenter which entity to load.
 * onViewCreated sets up the toolbar and the list and then attaches the fragment as the view, which
 * starts the first load. Loaded contacts go to the adapter through showContacts, each change of
 * the search text filters them in the adapter, and tapping a row opens a chat for it. Back from
 * the toolbar goes to an optional BackListener and otherwise finishes the activity.
 */
package app.contacts.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;

import java.util.List;

import app.appcompat.AppCompatIdRes;
import app.model.Group;
import app.model.UserBinder;
import app.model.UserProfile;
import org.parceler.Parcels;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;

public class ContactSearchFragment extends PresenterFragment<ContactListPresenter> implements ContactListView, SearchResultAdapter.ItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Lets a host handle back navigation instead of the activity being finished.
     */
    public interface BackListener {
        void onBack();
    }

    public static final String TAG7 = ContactSearchFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private SearchResultAdapter adapter;

    private BackListener backListener;

    @Override
    public void showContacts(List<UserBinder> contacts) {
        // A null list, sent on load failure, clears the adapter's items; the current query is then
        // reapplied to whatever was set.
        if (adapter != null) {
            adapter.setItems(contacts);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SearchResultAdapter(this);

        // The presenter is created and bound before the arguments are read, so even with no usable
        // argument it exists and attachView works.
        presenter = new ContactListPresenterImpl();
        presenter.bindModel(null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("user")) {
                Object parcelable = Parcels.unwrap(bundle.getParcelable("user"));
                if (parcelable == null) {
                    // With an unwrappable user entry the presenter gets no source, so the list
                    // stays empty.
                    return;
                }
                UserProfile user;
                // Any parcel that is not a UserRelationVO is cast to UserObjectVO, which throws if
                // it is neither.
                if (parcelable instanceof UserRelationVO) {
                    user = ((UserRelationVO) parcelable).toUserRelation();
                } else {
                    user = ((UserObjectVO) parcelable).toUserObject();
                }
                presenter.loadContact(user);
            } else if (bundle.containsKey("UserTeamVO")) {
                Group team = ((UserTeamVO) Parcels.unwrap(getArguments().getParcelable("UserTeamVO"))).toUserTeam();
                presenter.loadContact(team);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs only because onViewCreated calls setHasOptionsMenu(true).
        inflater.inflate(MenuRes.search_menu, menu);

        MenuItem item = menu.findItem(IdRes.search_menu_item);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(item);
        // Both calls keep the field expanded from the start and stop it collapsing back to an
        // icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchIcon = (ImageView) searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        // hide search icon
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);
        // Clearing the plate background removes the default underline around the query text.
        View panel = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (panel != null) {
            panel.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));
        // Routes text changes to onQueryTextChange, which drives the adapter's filter.
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Unlike onBackClicked, with no listener the press is consumed and the activity is not
            // finished.
            if (backListener != null) {
                backListener.onBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        if (activity != null) {
            // The toolbar must be installed first, or getSupportActionBar would not return an
            // action bar for it.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
                // Set only when an action bar exists, so without an activity the toolbar's
                // navigation icon does nothing.
                toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
            }
        }

        recyclerView = (RecyclerView)view.findViewById(IdRes.search_result_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Attached last so the adapter is already on the list when the first results arrive.
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }
    }

    @Override
    public void onItemClick(View view, UserBinder item) {
        (new OpenChat(getActivity(), null)).open(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_contact_search, container, false);
    }

    /**
     * A set listener takes over completely; the return stops the activity from also finishing.
     */
    private void onBackClicked(View v) {
        if (backListener != null) {
            backListener.onBack();
            return;
        }
        this.getActivity().finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled; filtering already happened as the text
        // changed.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text matches every item, so clearing the field restores the full list.
        adapter.applyQuery(newText);
        return true;
    }

    /**
     * Read at click time, so it can be set or replaced after the view is created.
     */
    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }
}
