/*
 * Hosts a ChoiceAdapter list as a pick screen configured by its arguments: the choices, the choice
 * mode, an initial selection and a request code that picks the toolbar title. The done button
 * shows the selection count and is disabled when nothing is selected; clicking it clears the
 * selection. Callers read the result through getSelectedItems.
 */
package app.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.ui.base.BaseViewFragment;

import app.kit.ApplicationDelegate;

public class ChooseFragment extends BaseViewFragment implements ChoiceAdapter.SelectionListener, View.OnClickListener {
    public static final String TAG50 = ChooseFragment.class.getSimpleName();
    private ChoiceAdapter adapter;
    private RecyclerView recyclerView;
    private List<String> dataIds;
    private TextView doneView;

    private List<String> getInitialSelection() {
        // Arguments must be set; without the key the initial selection is null, which the adapter
        // treats as empty.
        if (getArguments().containsKey("arg_select")) {
            return getArguments().getStringArrayList("arg_select");
        }
        return null;
    }

    @Override
    public void onSelectionChanged(List<String> selected) {
        // The button stays visible either way; for example, three selected items enable it with
        // the count text for 3.
        if (selected == null || selected.isEmpty()) {
            doneView.setVisibility(View.VISIBLE);
            doneView.setEnabled(false);
            doneView.setText(getString(StringRes.no_selection));
        } else {
            doneView.setVisibility(View.VISIBLE);
            doneView.setEnabled(true);
            doneView.setText(ApplicationDelegate.getFormattedString(StringRes.selected_count, selected.size()));
        }
    }

    public List<String> getSelectedItems() {
        if (adapter != null) {
            // Returns the adapter's live selection list, or null before onCreate has built the
            // adapter.
            return adapter.getSelectedItems();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btn_selection) {
            if (adapter != null) {
                // clearSelection updates the button through onSelectionChanged but does not
                // rebind, so the rows are refreshed here.
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_choose, container, false);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().containsKey("arg_data")) {
            dataIds = getArguments().getStringArrayList("arg_data");
        }
        // The adapter is created before the view so onViewCreated can hand it the selection and
        // items.
        adapter = new ChoiceAdapter(getActivity(), this);

        if (getArguments().containsKey("arg_choose")) {
            String choiceMode = getArguments().getString("arg_choose");
            adapter.setChoiceMode(choiceMode);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        doneView = view.findViewById(IdRes.btn_selection);
        doneView.setOnClickListener(this);

        // The selection is set before the items so the first bind already shows check marks.
        adapter.setSelection(getInitialSelection());
        adapter.setItems(dataIds);

        // Called by hand because setSelection does not notify the listener; doneView must already
        // be found at this point.
        onSelectionChanged(getInitialSelection());

        recyclerView = view.findViewById(IdRes.choice_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);


        // Bundle.getInt returns 0 when the key is missing, which matches no branch and leaves the
        // toolbar title unchanged.
        int requestCode = getArguments().getInt("arg_request_code");
        if (requestCode == 201){
            toolbar.setTitle(StringRes.choose_user);
        } else if (requestCode == 202){
            toolbar.setTitle(StringRes.choose_reviewer);
        } else if (requestCode == 203){
            toolbar.setTitle(StringRes.choose_approver);
        }
    }
}
