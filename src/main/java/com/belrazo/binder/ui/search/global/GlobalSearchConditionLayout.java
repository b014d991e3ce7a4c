/*
 * Shows one of three states under a search box: an empty view, a scrollable list of search types,
 * or a list of recent queries. Recent queries are a JSON array of strings kept in shared
 * preferences under the current user's id. getSearchHistory reads that array and setSearchHistory
 * writes it. updateView chooses between the empty view and the history from the stored list, while
 * showSearchPanel switches to the type list. Taps on a history row go to the
 * OnHistoryClickListener, and taps on a type are reported by the SearchTypeAdapter listener.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.belrazo.mepsdk.widget.MXNoDataView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.meet3.MyProfileInteractorImpl;
import app.model.Board;
import app.res.IdRes;
import app.res.LayoutRes;
import app.util4.SharedPrefsUtil;
import app.typeref.TypeReference;

public class GlobalSearchConditionLayout extends ConstraintLayout {

    /**
     * Receives the stored query string of the tapped history row.
     */
    interface OnHistoryClickListener {
        void onHistoryClick(String query);
    }

    private MXNoDataView noDataView;
    private ConstraintLayout searchPanel;
    private RecyclerView typeList;
    /**
     * Kept alongside the adapter; setTypeActionListener also hands it to typeAdapter, which is
     * what actually reports the taps.
     */
    private SearchTypeAdapter.OnTypeSelectedListener typeListener;
    private SearchTypeAdapter typeAdapter;

    private ConstraintLayout historyPanel;
    private RecyclerView historyList;
    private HistoryAdapter historyAdapter;
    private OnHistoryClickListener actionListener;
    private Context context;
    public GlobalSearchConditionLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * Inflating with this as the root attaches the layout's views to this layout, so findViewById
     * on root finds them. The type list uses scroll mode. updateView runs last because it needs
     * historyAdapter and every panel in place before it chooses what to show.
     */
    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(LayoutRes.global_search_condition_layout, this);
        noDataView = root.findViewById(IdRes.no_data_view);
        searchPanel = (ConstraintLayout)root.findViewById(IdRes.search_type_panel);
        typeList = root.findViewById(IdRes.search_type_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        typeList.setLayoutManager(layoutManager);
        typeAdapter = new SearchTypeAdapter(context, SearchTypeAdapter.TYPE_SCROLL);
        typeList.setAdapter(typeAdapter);

        historyPanel = (ConstraintLayout)root.findViewById(IdRes.search_history_panel);
        historyList = root.findViewById(IdRes.search_history_list);
        layoutManager = new LinearLayoutManager(context);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        historyList.setLayoutManager(layoutManager);

        updateView();
    }

    /**
     * Leaves only the empty view visible; the null checks let it run even if a view was not found
     * in the inflated layout.
     */
    private void showNoData(){
        if (noDataView != null) {
            noDataView.setVisibility(VISIBLE);
        }

        if (searchPanel != null) {
            searchPanel.setVisibility(GONE);
        }

        if (historyPanel != null) {
            historyPanel.setVisibility(GONE);
        }
    }

    /**
     * Reloads the stored list into the adapter before making the history panel visible, so the
     * panel shows what is currently stored.
     */
    private void showHistory(){
        if (noDataView != null) {
            noDataView.setVisibility(GONE);
        }

        if (historyAdapter != null) {
            List<String> history = getSearchHistory();
            historyAdapter.setHistory(history);
            historyAdapter.notifyDataSetChanged();
        }

        if (searchPanel != null) {
            searchPanel.setVisibility(GONE);
        }

        if (historyPanel != null) {
            historyPanel.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns an empty list when nothing is stored for the current user. Otherwise Gson parses the
     * stored JSON array, and the Type from TypeReference makes its elements come back as strings.
     * The key is the current user's id, so each user has a separate history.
     */
    private List<String> getSearchHistory(){
        List<String> list = new ArrayList<>();
        String str = (String) SharedPrefsUtil.getValue(context, MyProfileInteractorImpl.getInstance().getCurrentUser().getId(), "");
        if (!TextUtils.isEmpty(str)) {
            Type type = new TypeReference<ArrayList<String>>(){}.getType();
            list = new Gson().fromJson(str, type);
        }
        return list;
    }

    /**
     * A null list is ignored and nothing is written. An empty list is written as an empty JSON
     * array, which getSearchHistory later reads back as an empty list.
     */
    private void setSearchHistory(List<String> history){
        if (history != null) {
            String str = new Gson().toJson(history);
            SharedPrefsUtil.putValue(context, MyProfileInteractorImpl.getInstance().getCurrentUser().getId(), str);
        }
    }

    /**
     * key must not be null because key.equals is called on it. Example with stored [a, b, c, d,
     * e]: adding c gives [c, a, b, d, e]; adding f gives [f, a, b, c, d, e], which is trimmed to
     * [f, a, b, c, d]. Only the history adapter is updated here and no panel is switched, so
     * callers use updateView for that.
     */
    public void addSearchHistory(String key){
        List<String> history = getSearchHistory();
        if (history != null) {
            // Move the query to the front and store at most five entries
            for (Iterator<String> iterator = history.iterator(); iterator.hasNext();) {
                String str = iterator.next();
                if (key.equals(str)) {
                    iterator.remove();
                    break;
                }
            }
            history.add(0, key);

            // Only the first five are saved, and the adapter below gets the same trimmed list,
            // so the on-screen list matches what is stored.
            if (history.size() > 5) {
                // Copied into a new ArrayList because subList is only a view backed by the longer
                // list.
                history = new ArrayList<>(history.subList(0, 5));
            }
            setSearchHistory(history);
        }

        if (historyAdapter != null) {
            historyAdapter.setHistory(history);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called at construction and again after the last history row is deleted.
     */
    public void updateView(){
        List<String> history = getSearchHistory();
        if (history == null || history.size() == 0) {
            showNoData();
        } else {
            showHistory();
        }
    }

    /**
     * Acts only while the type panel is hidden. The history adapter is not reloaded here, so going
     * back to the history needs updateView.
     */
    public void showSearchPanel(){

        if (searchPanel.getVisibility() != VISIBLE) {
            if (noDataView != null) {
                noDataView.setVisibility(GONE);
            }

            if (searchPanel != null) {
                searchPanel.setVisibility(VISIBLE);
            }

            if (historyPanel != null) {
                historyPanel.setVisibility(GONE);
            }
        }
    }

    /**
     * The type adapter picks which search types to list from this board, and a null board gives a
     * different set (see SearchTypeAdapter.updateTypes).
     */
    public void setFromBinderSearch(Board board){
        if (typeAdapter != null) {
            typeAdapter.updateTypes(board);
        }
    }

    public void setTypeActionListener( SearchTypeAdapter.OnTypeSelectedListener listener) {
        this.typeListener = listener;
        if (typeAdapter != null) {
            typeAdapter.setTypeListener(listener);
        }
    }

    public void setActionListener(OnHistoryClickListener listener) {
        actionListener = listener;
    }

    /**
     * Binds the recent queries. Its list is the very object passed to setHistory, so removals made
     * here change that list directly.
     */
    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        private List<String> history = new ArrayList<>();

        class HistoryViewHolder extends RecyclerView.ViewHolder {

            private TextView textView;
            private ImageView deleteButton;

            public HistoryViewHolder(View itemView) {
                super(itemView);

                textView = itemView.findViewById(IdRes.history_text);
                deleteButton = itemView.findViewById(IdRes.history_delete);
            }
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            String key = history.get(position);
            holder.textView.setText(key);
            // The listener captures the row's string rather than its position, so a tap reports
            // the right query even after rows shift.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null)
                        actionListener.onHistoryClick(key);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first equal string, refreshes the rows, then saves the shortened
                    // list. When the list becomes empty, updateView swaps the history panel for
                    // the empty view.
                    history.remove(key);
                    historyAdapter.notifyDataSetChanged();
                    setSearchHistory(history);
                    if (history.size() == 0)
                        updateView();
                }
            });
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.search_history_item, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return history.size();
        }

        public void setHistory(List<String> list) {
            history = list;
        }
    }
}
