/*
 * Drives a search screen that switches between a list of past queries and a list of matching
 * transactions. The keyboard search key, a tab change and a tapped history row all go through
 * runSearch, which hands the query and two filter flags to a SearchPresenterImpl created in
 * onCreate. The presenter calls back into showHistory and showResults. Views are looked up in
 * onViewCreated, and the presenter is attached only after that, so its immediate history load can
 * reach historyRecycler. Clearing the input returns to the history list.
 */
package app.history;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;

import java.util.List;

import app.model.Transaction;
import app.res.IdRes;
import app.res.LayoutRes;
import app.review.CardListAdapter;
import app.ui.base.PresenterFragment;

public class SearchFragment extends PresenterFragment<SearchPresenter> implements
        android.view.View.OnClickListener, HistorySearchView, HistoryAdapter.OnHistoryClickListener {
    /**
     * Bundle key whose boolean becomes closedFilter; when the key is absent, closedFilter stays
     * false.
     */
    public static final String ARG_SELECTED_FILTER = "arg_closed";
    public static final String TAG58 = SearchFragment.class.getSimpleName();
    private EditText searchInput;
    private EmptyRecyclerView resultsRecycler;
    private RecyclerView historyRecycler;
    private View resultsView;
    private boolean openFilter = true;
    private CardListAdapter resultsAdapter;
    private TabLayout tabLayout;
    private int selectedTab = 0;
    private Toolbar toolbar;
    boolean closedFilter = false;

    private HistoryAdapter historyAdapter;


    /**
     * Blank or null keywords do nothing. Tab 0 sets openFilter true and any other tab sets it
     * false; e.g. tab 1 with "rent" calls saveAndSearch("rent", false, closedFilter).
     */
    public void runSearch(String keywords) {
        if (!TextUtils.isEmpty(keywords)) {
            if (selectedTab == 0) {
                openFilter = true;
            } else {
                openFilter = false;
            }

            if (presenter != null) {
                presenter.saveAndSearch(keywords, openFilter, closedFilter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_SELECTED_FILTER)) {
            closedFilter = getArguments().getBoolean(ARG_SELECTED_FILTER);
        }
        resultsAdapter = new CardListAdapter(getHostActivity());
        historyAdapter = new HistoryAdapter(getHostActivity(), this);

        this.presenter = new SearchPresenterImpl();
        // bindModel must run before the presenter touches history, because it sets the preferences
        // and the user-specific key that loadHistory reads.
        presenter.bindModel(null);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so this screen shows none of them.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            // The toolbar becomes the host's action bar so its up arrow can be shown.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity
                    .getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        searchInput = (EditText) view.findViewById(IdRes.et_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a query and is consumed; other actions
                // return false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String cc = searchInput.getText().toString();
                    runSearch(cc);
                    return true;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // an emptied query switches back to the search history
                if (s.length() <= 0) {
                    resultsView.setVisibility(View.GONE);
                    historyRecycler.setVisibility(View.VISIBLE);
                    if (presenter != null) {
                        presenter.loadHistory();
                    }
                }
            }
        });

        tabLayout = (TabLayout) view.findViewById(IdRes.tab_layout);

        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab reruns the current query with the new open filter; with an empty
                // field, runSearch does nothing.
                selectedTab = tab.getPosition();
                String cc = searchInput.getText().toString();
                runSearch(cc);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        resultsView = view.findViewById(IdRes.layout_results);
        resultsRecycler = (EmptyRecyclerView) view.findViewById(IdRes.rv_results);
        resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsRecycler.setAdapter(resultsAdapter);
        View emptyView = view.findViewById(IdRes.empty_view);
        resultsRecycler.setEmptyView(emptyView);
        // Both lists start hidden; the history list appears only once showHistory receives saved
        // entries.
        resultsView.setVisibility(View.GONE);

        historyRecycler = (RecyclerView) view.findViewById(IdRes.rv_history);
        historyRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRecycler.setVisibility(View.GONE);

        if (presenter != null) {
            // attachView loads history at once, so it must follow the view lookups above.
            presenter.attachView(this);
        }
    }

    @Override
    public void showResults(List<Transaction> data) {
        // Results replace the history list on screen.
        resultsAdapter.setCards(data);
        resultsView.setVisibility(View.VISIBLE);
        historyRecycler.setVisibility(View.GONE);
    }

    @Override
    public void onHistoryPicked(String item) {
        historyRecycler.setVisibility(View.GONE);
        // Setting non-empty text leaves the history hidden, since afterTextChanged reacts only to
        // an empty field; the cursor is then placed after the last character.
        searchInput.setText(item);
        searchInput.requestFocus();
        searchInput.setSelection(item.length());
        runSearch(item);
    }

    @Override
    public void showHistory(List<String> history) {
        if (historyAdapter != null) {
            if (historyRecycler != null) {
                // The adapter is attached here rather than in onViewCreated, so the history list
                // has no adapter until history is first shown.
                historyRecycler.setAdapter(historyAdapter);
                historyRecycler.setVisibility(View.VISIBLE);
            }
            historyAdapter.setHistory(history);
        }
    }

    @Override
    public void onClick(android.view.View view) {

    }

    @Nullable
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is also stored in the inherited contentView field.
        return contentView =  inflater.inflate(LayoutRes.fragment_transaction_search, container, false);
    }
}
