/*
 * Screen for searching the user's contacts: a toolbar with an always-expanded SearchView, a
 * contact list, and an empty-state view. The presenter is created in onCreate, attached in
 * onViewCreated, and pushes contacts through showContacts. Query text goes to the adapter's filter
 * along with the searching flag. The adapter's result callback then decides whether to show the
 * list or the empty view. Contacts that arrive while the search is expanded are held in
 * pendingContacts and applied when it collapses.
 */
package app.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;

import java.util.List;

import app.ui.base.PresenterFragment;
import app.util5.EdgeToEdgeUtils;
import app.util5.ViewMarginsKt;
import app.kit.ApplicationDelegate;
import app.model.UserRelation;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClient;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.SnackbarUtils;

public class ContactSearchFragment extends PresenterFragment<ContactSearchPresenter> implements ContactSearchView, ContactSearchAdapter.ContactActionListener {
    private Toolbar toolbar;
    /**
     * True between the search item's expand and collapse callbacks. It changes how empty queries
     * filter, whether incoming contacts are held back, and which empty-state text is shown.
     */
    private boolean searching;
    private RecyclerView contactList;
    private MXNoDataView emptyView;
    private ContactSearchAdapter adapter;
    /**
     * Latest contacts received while searching. Only the newest list is kept, and it is cleared
     * once applied.
     */
    private List<UserRelation> pendingContacts;

    private void applySearch(String query) {
        if (adapter != null) {
            adapter.setQuery(query, searching);
        }
    }

    /**
     * The empty view's title and info depend on searching, so the same empty list reads as "no
     * results" during a search and "no contacts" otherwise.
     */
    private void updateEmptyState() {
        List<UserRelation> contacts = adapter.getFilteredContacts();
        if (contacts == null || contacts.size() == 0) {
            contactList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            if (searching) {
                emptyView.setTitle(ApplicationDelegate.getString(StringRes.no_results_title));
                emptyView.setInfo(ApplicationDelegate.getString(StringRes.no_results_info));
            } else {
                emptyView.setTitle(ApplicationDelegate.getString(StringRes.no_contacts_title));
                emptyView.setInfo(ApplicationDelegate.getString(StringRes.no_contacts_info));
            }
        } else {
            emptyView.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar gets the status bar inset as its top margin and the content gets the navigation
     * bar inset as its bottom margin. The other margins are passed back unchanged, so they keep
     * their layout values.
     */
    private void applyInsets(View contentLayout, int statusBarInset, int navigationBarsInset) {
        ViewMarginsKt.setMargins(
                toolbar,
                ViewKt.getMarginLeft(toolbar),
                statusBarInset,
                ViewKt.getMarginRight(toolbar),
                ViewKt.getMarginBottom(toolbar));

        ViewMarginsKt.setMargins(
                contentLayout,
                ViewKt.getMarginLeft(contentLayout),
                ViewKt.getMarginTop(contentLayout),
                ViewKt.getMarginRight(contentLayout),
                navigationBarsInset);
    }

    @Override
    public void showContacts(List<UserRelation> contacts) {
        // Updates that arrive while searching are held until search closes so they do not
        // overwrite the filtered results.
        if (searching) {
            pendingContacts = contacts;
            return;
        }
        pendingContacts = null;
        adapter.setContacts(contacts);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // Shown only when the started activity reports RESULT_OK for this request code.
                SnackbarUtils.showStringRes(super.getView(), StringRes.channel_created, 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the search field
        // never appears.
        setHasOptionsMenu(true);
        presenter = new ContactSearchPresenterImpl();
        presenter.bindModel(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_contact_search, menu);

        MenuItem job_item = menu.findItem(IdRes.action_search);
        final SearchView sv = (SearchView) job_item.getActionView();
        // The search field stays open; the magnifier icon is hidden and the plate background
        // removed so the field sits plainly in the toolbar.
        sv.setIconified(false);
        sv.setIconifiedByDefault(false);

        ImageView searchIcon = (ImageView) sv.findViewById(androidx.appcompat.R.id.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        View searchPlate = sv.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        sv.setQueryHint(getString(StringRes.search_hint));

        job_item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            // Clears searching first so that setContacts and the empty query bring back the full
            // list. Held contacts are applied before the query reset.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                if (pendingContacts != null && adapter != null) {
                    adapter.setContacts(pendingContacts);
                    pendingContacts = null;
                }
                applySearch("");
                // Returning true lets the menu item actually collapse or expand.
                return true;
            }

            // With searching now true, the empty query makes the adapter show no rows until the
            // user types.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                applySearch("");
                return true;
            }
        });

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearch(newText);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearch(query);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setTitle(StringRes.contact_search_title);
        setupToolbar();

        // Insets are applied only where the app supports edge-to-edge drawing; otherwise the
        // layout margins stay as inflated.
        if (AndroidUtils.supportsEdgeToEdge()) {
            final View contentLayout = view.findViewById(IdRes.content_layout);
            EdgeToEdgeUtils.applyWindowInsets(requireActivity(), (statusBarInset, navigationBarsInset) -> {
                applyInsets(contentLayout, statusBarInset, navigationBarsInset);
            });
        }

        contactList = (RecyclerView) view.findViewById(IdRes.contact_list);
        contactList.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new ContactSearchAdapter();
        adapter.setActionListener(this);
        // All three outcomes: an empty result for a non-empty query shows the "no results" state.
        // A search still empty of text, or any non-empty result, shows the list. No query, no
        // search and no contacts shows the "no contacts" state.
        adapter.setResultListener(new ContactResultListener() {
            @Override
            public void onResultsChanged(int count, boolean filtering) {
                if (filtering) {
                    updateEmptyState();
                } else if (searching || count != 0) {
                    contactList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    updateEmptyState();
                }
            }

            @Override
            public void onContactClicked(UserRelation contact) {
                // Contacts with an email open the social channel screen when the group has any
                // integration; all others go to the presenter.
                if (SessionManager.getInstance().getMessageCache().getGroup().hasAnyIntegration() &&
                        !TextUtils.isEmpty(contact.getEmail())) {
                    startActivity(CreateSocialChannelActivity.createIntent(getContext(), contact, false));
                } else if (presenter != null) {
                    presenter.onContactSelected(contact);
                }
            }
        });

        emptyView = view.findViewById(IdRes.no_data_view);

        // The adapter and its listeners are ready before attachView, so contacts the presenter
        // pushes on attach have somewhere to go.
        contactList.setAdapter(adapter);
        presenter.attachView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_contact_search, container, false);
    }

    @Override
    public void showMessage(String message) {
        // Passes the presenter's message to MepClient.openChat.
        MepClient.openChat(message, 0L, null);
    }

    /**
     * Callbacks from ContactSearchAdapter to the fragment for filter results and taps on a
     * contact's action button.
     */
    interface ContactResultListener {
        void onResultsChanged(int resultCount, boolean filtering);

        void onContactClicked(UserRelation contact);
    }
}
