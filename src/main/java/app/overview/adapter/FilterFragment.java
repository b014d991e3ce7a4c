/*
 * Shows a single-choice list of filter labels, given as string resource ids in the fragment
 * arguments, and returns the chosen index to the hosting activity. createArgs builds those
 * arguments. onCreateView reads them, builds the adapter and wires the toolbar and the apply
 * button, while the options menu adds a clear button. Row clicks and clear both go through select,
 * which updates the checked row and enables apply only when the choice differs from the one the
 * fragment opened with. Apply finishes the activity with RESULT_OK; the toolbar navigation
 * finishes it with RESULT_CANCELED.
 */
package app.overview.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

public class FilterFragment extends Fragment {
    private Button applyButton, clearButton;
    private FilterAdapter adapter;
    /**
     * The selection read from the arguments; it stays fixed afterwards, and select compares each
     * new choice against it.
     */
    private int selectedIndex = -1;

    /**
     * filters are label resource ids shown in order; selectedIndex is the row checked on open,
     * with -1 for none.
     */
    public static Bundle createArgs(int title, int selectedIndex, int... filters) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("selected_index", selectedIndex);
        args.putIntArray("filters", filters);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.filter_menu, menu);

        MenuItem item = menu.findItem(IdRes.menu_clear);
        View itemView = item.getActionView();
        clearButton = itemView.findViewById(IdRes.action_button);
        clearButton.setText(StringRes.clear);
        clearButton.setOnClickListener(this::onClearClicked);

        // The clear button exists only once the menu is built, so the initial selection is applied
        // again here to give that button its enabled state.
        select(selectedIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int title = 0;
        int[] filters = null;
        Bundle args = getArguments();
        if (getArguments() != null) {
            title = args.getInt("title", 0);
            selectedIndex = args.getInt("selected_index", -1);
            filters = args.getIntArray("filters");
        }
        if (filters == null) {
            filters = new int[0];
        }
        // An out-of-range index, such as 5 with three filters, falls back to -1, meaning no row is
        // checked.
        if (selectedIndex < 0 || selectedIndex >= filters.length) {
            selectedIndex = -1;
        }
        adapter = new FilterAdapter(filters);
        View view = inflater.inflate(LayoutRes.filter_fragment, container, false);
        Toolbar toolbar = view.findViewById(IdRes.filter_toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }

        RecyclerView recyclerView = view.findViewById(IdRes.filter_list);
        applyButton = view.findViewById(IdRes.filter_apply);
        TextView titleView = view.findViewById(IdRes.filter_title);

        toolbar.setNavigationOnClickListener(v -> finishWithCancel(activity, v));
        titleView.setText(title);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        applyButton.setOnClickListener(v -> finishWithResult(activity, v));
        // Runs after applyButton is assigned because select enables or disables it; clearButton
        // may still be null at this point, which setClearEnabled allows for.
        select(selectedIndex);
        return view;
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < adapter.getItemCount();
    }

    private void onClearClicked(View v) {
        select(-1);
    }

    private static void finishWithCancel(AppCompatActivity activity, View v) {
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    private void finishWithResult(AppCompatActivity activity, View v) {
        if (activity == null) {
            return;
        }

        Intent result = new Intent();
        // The extra is left out when no valid row is selected, so a missing extra means no filter
        // was chosen.
        if (isValidIndex(adapter.selectedPosition)) {
            result.putExtra("selected_index", adapter.selectedPosition);
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    private void select(int index) {
        adapter.selectedPosition = index;
        adapter.notifyDataSetChanged();
        // For example, if the fragment opened with index 1, clicking row 1 keeps apply disabled,
        // while clicking row 2 or clear enables it.
        applyButton.setEnabled(index != selectedIndex);
        setClearEnabled(isValidIndex(index));
    }

    private void setClearEnabled(boolean enabled) {
        if (clearButton != null) {
            clearButton.setEnabled(enabled);
        }
    }

    private static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final View indicator;
        private final TextView titleView;
        private final ImageView checkView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(IdRes.filter_item_divider);
            titleView = itemView.findViewById(IdRes.filter_item_title);
            checkView = itemView.findViewById(IdRes.filter_item_check);
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {
        private final int[] filters;
        private int selectedPosition = -1;

        private FilterAdapter(int[] filters) {
            this.filters = filters;
        }

        @Override
        public int getItemCount() {
            return filters.length;
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.filter_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, final int position) {
            // The divider is hidden only on the first row, so there is no line above the list.
            holder.indicator.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            holder.titleView.setText(filters[position]);
            holder.checkView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            // The position is captured when the row is bound, so a click selects the row it was
            // bound for.
            holder.itemView.setOnClickListener(v -> onItemClick(position, v));
        }

        private void onItemClick(int position, View v) {
            select(position);
        }
    }
}
