/*
 * Runs the place picker screen: a toolbar title for the selected place, a search field, and one
 * list that shows either search results or suggestions. onCreate builds a PlaceSearchPresenterImpl
 * and hands it to the MeetController from the app's ClientProvider. Most lifecycle callbacks and
 * user actions are then forwarded to that controller, and the presenter's calls reach the
 * PlaceSearchView methods here. setSearchMode switches between the two list states by hiding the
 * toolbar and search container and swapping the list's adapter, and back leaves search mode first.
 * The chosen place goes back to the caller as an activity result.
 */
package app.place;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.meet.api.MeetController;
import app.kit.ApplicationDelegate;
import app.kit.ClientProvider;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.PresenterFragment;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;

public class PlaceSearchFragment extends PresenterFragment<PlaceSearchPresenter> implements PlaceSearchView, View.OnClickListener,
        BaseFragmentHostActivity.BackInterceptor {
    private static final String TAG = PlaceSearchFragment.class.getSimpleName();

    /**
     * Null when ApplicationDelegate returns no ClientProvider. Every call into it outside onCreate
     * checks for null, so those actions are then skipped.
     */
    private MeetController controller;
    private Toolbar toolbar;
    private ImageButton clearButton;
    public TextView titleView;
    public AutoCompleteTextView searchField;
    private ListView resultList;
    private RelativeLayout searchContainer;
    public ProgressBar progressBar;
    private PlaceAdapter resultAdapter;
    /**
     * Suggestion rows, shown in resultList while search mode is on. The search field's own
     * dropdown uses the adapter passed to setSuggestionAdapter instead.
     */
    public PlaceAdapter suggestionAdapter;
    private Drawable defaultIcon;
    public android.graphics.drawable.Drawable selectedIcon;
    /**
     * Starts as an empty PlaceInfo rather than null, so updateTitle and setImagePaths can run before
     * any place has been picked.
     */
    public PlaceInfo selectedPlace = new PlaceInfo();

    /**
     * Attached to the search field's dropdown; a picked row only passes its position on to
     * selectSuggestion.
     */
    private AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            selectSuggestion(position);
        }
    };

    @Override
    public void showSuggestions(ArrayList<PlaceInfo> places) {
        // A null list, or an adapter not yet created, leaves the current suggestions as they are.
        if (suggestionAdapter != null && places != null) {
            suggestionAdapter.clear();
            suggestionAdapter.addAll(places);
        }
    }

    @Override
    public void finishWithPlace() {
        // selectedPlace starts non-null, but showPlace can replace it with null, and then nothing
        // is returned.
        if (selectedPlace != null) {
            returnPlace(selectedPlace);
        }
    }

    @Override
    public void updateTitle() {
        titleView.setCompoundDrawables(selectedIcon, null, null, null);
        // Falls back from title to address to the place_unnamed string. trim only decides whether
        // text counts as empty; the untrimmed value is shown. For title " " and address "Main St",
        // the first test fails after trimming and the title line shows "Main St". The isEmpty test
        // before each trim keeps a null value from reaching trim.
        if (!TextUtils.isEmpty(selectedPlace.getTitle()) && !TextUtils.isEmpty(selectedPlace.getTitle().trim())) {
            titleView.setText(selectedPlace.getTitle());
        } else if (!TextUtils.isEmpty(selectedPlace.getAddress()) && !TextUtils.isEmpty(selectedPlace.getAddress().trim())) {
            titleView.setText(selectedPlace.getAddress());
        } else {
            titleView.setText(getString(StringRes.place_unnamed));
        }
    }

    @Override
    public void setResultsVisible(boolean visible) {
        // The clear button is tied to the list, so it is offered only while results are visible.
        if (visible) {
            resultList.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            resultList.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPlace(PlaceInfo place, boolean fromSearch, boolean cleanView) {
        // The place is stored in every case, so finishWithPlace and setImagePaths act on it. The
        // title only changes when fromSearch is set: cleanView restores the default text and icon,
        // otherwise the unnamed text with the selected icon is shown.
        selectedPlace = place;
        if (fromSearch) {
            if (cleanView) {
                resetTitle();
            } else {
                showDefaultTitle();
            }
        }
    }

    /**
     * Forwards the suggestion position to the controller, then refreshes the title from
     * selectedPlace, which this method does not change, and returns the list to result mode.
     */
    public void selectSuggestion(int position) {
        if (controller != null) {
            controller.setRingMode(position);
        }
        updateTitle();
        setSearchMode(false);
    }

    @Override
    public void setSuggestionAdapter(PlacesAutocompleteAdapter placesAutocompleteAdapter) {
        if (searchField != null && placesAutocompleteAdapter != null) {
            searchField.setAdapter(placesAutocompleteAdapter);
        }
    }

    @Override
    public void clearResults() {
        if (resultAdapter == null) {
            return;
        }
        // Reset before clearing so the next list starts with row 0 highlighted, as showResults
        // also does.
        resultAdapter.selectedIndex = 0;
        resultAdapter.clear();
    }

    @Override
    public void setImagePaths(String path, String path1) {
        // Writes into the held PlaceInfo itself: the first path becomes the original, the second
        // the thumbnail. returnPlace later sends that same object.
        if (selectedPlace != null) {
            selectedPlace.setOriginalPath(path);
            selectedPlace.setThumbnailPath(path1);
        }
    }

    public void selectPlace(PlaceInfo place) {
        if (controller != null) {
            // Hands the chosen place to the controller; the callers refresh the title themselves.
            controller.onRosterUpdate(place);
        }
    }

    public void clearPlace() {
        if (controller != null) {
            controller.leaveMeet();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            // Passed on with this fragment after the base class has handled the result.
            controller.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the search field is given this fragment as its click listener; a tap on it switches
        // the list to suggestions.
        if (view.getId() == IdRes.place_search_field) {
            setSearchMode(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first so that controller.setPresenter below receives it. The presenter gets its
        // view only at the end of onViewCreated.
        this.presenter = new PlaceSearchPresenterImpl();
        this.presenter.bindModel(null);
        ClientProvider client = ApplicationDelegate.getInstance().getSdkListener();
        if (client != null) {
            this.controller = client.getClient();
            this.controller.setPresenter(this.presenter);
            this.controller.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater mi) {
        super.onCreateOptionsMenu(m, mi);
        // The locate entry is an action view holding a Button, so its click listener goes on the
        // button rather than through onOptionsItemSelected; it leads to requestLocation. The menu
        // appears only after setHasOptionsMenu(true) in onViewCreated, which needs an activity
        // with an action bar.
        mi.inflate(MenuRes.menu_place_search, m);
        MenuItem menuItem = m.findItem(IdRes.action_locate);
        Button btn = (Button) menuItem.getActionView().findViewById(IdRes.action_button);
        btn.setText(StringRes.action_locate_label);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocateButtonClicked(v);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (controller != null) {
            controller.updateUser(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The controller's onDestroyView gives the search field its suggestions; its onDestroy
        // releases the map and the clients, so it belongs to onDestroy.
        if (controller != null) {
            controller.onDestroyView(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // addUser connects the location client, removeUser disconnects it.
        if (controller != null) {
            controller.addUser(this);
        }
    }

    @Override
    public void onStop() {
        if (controller != null) {
            controller.removeUser(this);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.fragment_place_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar setup needs an AppCompatActivity host to cast to.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            // The toolbar's up arrow acts as a back press on the host activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
        // Called before titleView, searchField, resultList, progressBar and both adapters are
        // assigned below. During this call they still hold their earlier values, which are null on
        // a first creation.
        if (controller != null) {
            controller.onViewCreated(this, view, savedInstanceState);
        }
        // Bounds are set by hand because setCompoundDrawables draws nothing for a drawable without
        // bounds; both icons use their minimum size.
        defaultIcon = getResources().getDrawable(DrawableResources.place_icon_default);
        defaultIcon.setBounds(0, 0, defaultIcon.getMinimumWidth(), defaultIcon.getMinimumHeight());
        selectedIcon = getResources().getDrawable(DrawableResources.place_icon_selected);
        selectedIcon.setBounds(0, 0, selectedIcon.getMinimumWidth(), selectedIcon.getMinimumHeight());
        titleView = (TextView) view.findViewById(IdRes.place_title);
        titleView.setText(getString(StringRes.place_title_default));
        searchContainer = (RelativeLayout) view.findViewById(IdRes.search_container);
        searchField = (AutoCompleteTextView) view.findViewById(IdRes.place_search_field);
        searchField.setOnClickListener(this);

        //for editor search button
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Non-empty text starts a search
                // through the controller, and empty text just hides the progress bar. Other
                // actions return false so the default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchTerm = searchField.getText().toString();
                    if (!TextUtils.isEmpty(searchTerm)) {
                        searchPlaces(searchTerm);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        //for text change
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field, by typing or by setSearchMode(false), hides the progress
                // bar.
                if (editable.toString().length() == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        searchField.setOnItemClickListener(suggestionClickListener);
        suggestionAdapter = new PlaceAdapter(getActivity());
        resultList = (ListView) view.findViewById(IdRes.place_list);
        progressBar = (ProgressBar) view.findViewById(IdRes.place_progress);
        resultAdapter = new PlaceAdapter(getActivity());
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "onItemClick position:" + position);
                if (controller != null) {
                    controller.endMeet();
                }
                // A visible toolbar means result mode, since setSearchMode(true) hides it, so the
                // position indexes resultAdapter and that row gets highlighted. Otherwise the list
                // is showing suggestionAdapter, and the same position indexes that adapter
                // instead.
                if (toolbar.isShown()) {
                    resultAdapter.selectedIndex = position;
                    resultAdapter.notifyDataSetChanged();
                    selectedPlace = resultAdapter.getItem(position);
                    selectPlace(selectedPlace);
                    updateTitle();

                } else {
                    selectedPlace = suggestionAdapter.getItem(position);
                    // Trims the stored address in place before it is passed on and shown; this
                    // expects a non-null address.
                    selectedPlace.setAddress(selectedPlace.getAddress().trim());
                    selectPlace(selectedPlace);
                    updateTitle();
                    setSearchMode(false);
                }
            }
        });
        clearButton = (ImageButton) view.findViewById(IdRes.clear_button);
        // Resets only the title text and icon and tells the controller; selectedPlace keeps its
        // last value.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText(getString(StringRes.place_title_default));
                titleView.setCompoundDrawables(defaultIcon, null, null, null);
                clearPlace();
            }
        });

        // The presenter gets the view last, once every field the PlaceSearchView methods use has
        // been assigned.
        if (this.presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * The caller reads the result under the "place" extra. PlaceInfo must stay Serializable for this
     * to work.
     */
    public void returnPlace(PlaceInfo place) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("place", place);
        intent.putExtras(bundle);
        UiUtils.finishActivityWithResultNoTransition(getActivity(), Activity.RESULT_OK, intent);
    }

    /**
     * Reached from the locate menu button through onLocateButtonClicked and locate.
     */
    public void requestLocation() {
        if (controller != null) {
            controller.startRecording();
        }
    }

    /**
     * The editor action calls this with non-empty text; the query goes to the controller
     * unchanged.
     */
    public void searchPlaces(String query) {
        if (controller != null) {
            controller.setMeetId(query);
        }
    }

    /**
     * Default text with the default icon, the same state the clear button sets.
     */
    public void resetTitle() {
        if (titleView != null) {
            titleView.setText(getString(StringRes.place_title_default));
            titleView.setCompoundDrawables(defaultIcon, null, null, null);
        }
    }

    public void setSearchMode(boolean enabled) {
        // Search mode hides the toolbar and search container and shows suggestionAdapter in the
        // single list. The row click handler and handleBackPressed tell the modes apart by that
        // visibility.
        if (enabled) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
            if (searchContainer != null) {
                searchContainer.setVisibility(View.GONE);
            }
            resultList.setAdapter(suggestionAdapter);
            progressBar.setVisibility(View.GONE);
        } else {
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
            if (searchContainer != null) {
                searchContainer.setVisibility(View.VISIBLE);
            }
            resultList.setAdapter(resultAdapter);
            searchField.setText("");
            AndroidUtils.hideSoftKeyboard2(getActivity(), searchField);
            suggestionAdapter.clear();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unnamed text with the selected icon, used when a search-driven place is shown without
     * cleanView.
     */
    public void showDefaultTitle() {
        if (titleView != null) {
            titleView.setText(getString(StringRes.place_unnamed));
            titleView.setCompoundDrawables(selectedIcon, null, null, null);
        }
    }

    @Override
    public void showResults(ArrayList<PlaceInfo> place2List) {
        if (resultAdapter == null) {
            return;
        }
        // Each new result set replaces the old one and moves the highlight back to row 0.
        resultAdapter.selectedIndex = 0;
        resultAdapter.clear();
        resultAdapter.addAll(place2List);
    }

    @Override
    public boolean handleBackPressed() {
        // A hidden search container means search mode: back leaves it and is consumed. Otherwise
        // false lets the host handle back.
        if (!searchContainer.isShown()) {
            setSearchMode(false);
            return true;
        }
        return false;
    }

    private void onLocateButtonClicked(View v) {
        locate();
    }

    private void locate() {
        requestLocation();
    }
}
