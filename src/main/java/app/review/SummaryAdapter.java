/*
 * Shows one row per summary total, each with an optional currency key and a value formatted to two
 * decimals. setSummaryData copies a map into two parallel lists in the map's insertion order,
 * keeping each key and value at the same index, and then refreshes the whole list.
 */
package app.review;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.kit.ApplicationDelegate;

// 显示 summary
public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.SummaryViewHolder>{
    private List<String> items;
    private List<Double> values;


    public SummaryAdapter(Context context) {
        super();
        items = new ArrayList<>();
        values = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(SummaryViewHolder holder, int position) {
        String currency = items.get(position);
        Double value = values.get(position);

        // An empty key shows the bare label and hides the subtitle; a key such as "USD" gives the
        // label followed by " (USD)" and also shows USD as the subtitle.
        if (TextUtils.isEmpty(currency) ) {
            holder.titleView.setText(StringRes.summary_label);
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.titleView.setText(ApplicationDelegate.getStringResource(StringRes.summary_label) + " (" + currency + ")");
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(currency);
        }
        // Always two decimals with no grouping separator: 1234.5 shows as "1234.50" and 0.5 as
        // "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        df.setGroupingUsed(false);
        holder.valueView.setText(df.format(value));

    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_summary,parent,false);
        return new SummaryViewHolder(view);
    }

    public void setSummaryData(LinkedHashMap<String,Double> data) {
        // Both lists are cleared first, so each call replaces the previous data rather than
        // appending.
        items.clear();
        values.clear();
        for(Map.Entry<String,Double> entry : data.entrySet()) {
            items.add(entry.getKey());
            values.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The lists are created in the constructor, so this is the number of entries from the last
        // setSummaryData.
        return items != null ? items.size() : 0;
    }

    class SummaryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView valueView;
        private TextView subtitleView;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(IdRes.summary_title);
            valueView = itemView.findViewById(IdRes.summary_value);
            subtitleView = itemView.findViewById(IdRes.summary_currency);
        }
    }
}
