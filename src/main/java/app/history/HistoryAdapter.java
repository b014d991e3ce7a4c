/*
 * Shows saved search-history strings in a RecyclerView, one inflated row per entry with its text
 * in a TextView. The list is swapped in through setHistory, which triggers a full rebind. A tap on
 * a row hands that row's string to the OnHistoryClickListener given at construction.
 */
package app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private OnHistoryClickListener listener;
    private List<String> history;

    public HistoryAdapter(Context context, OnHistoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        String item = history.get(position);
        holder.label.setText(item);
        // The row's string is stored as the view tag, so the click handler reads whatever item the
        // row shows now instead of a captured position.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String item = (String) v.getTag();
                if (listener != null) {
                    listener.onHistoryPicked(item);
                }
            }
        });
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        android.view.View view = inflater.inflate(LayoutRes.item_search_history, parent, false);
        return new HistoryViewHolder(view);
    }

    public void setHistory(List<String> history) {
        this.history = history;
        // Redraws every row; the list reference itself is kept as given.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows until setHistory supplies a list.
        return history != null ? history.size() : 0;
    }

    interface OnHistoryClickListener {
        void onHistoryPicked(String item);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public HistoryViewHolder(android.view.View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(IdRes.tv_history);
        }
    }
}
