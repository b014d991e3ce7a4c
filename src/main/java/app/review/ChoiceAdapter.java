/*
 * Lists strings in a RecyclerView and tracks which are selected, reporting each change to a
 * listener. A click either replaces the selection with that item or, in any mode other than the
 * default single mode, toggles it. The whole list is then rebound so check marks and backgrounds
 * match. Selection is kept by string value, so equal strings share one selected state.
 */
package app.review;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ColorRes;

import theme.ThemeUtils;

public class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder>{
    private List<String> items;
    private Context context;
    /**
     * Any value other than this default switches clicks to multi-select toggling.
     */
    private String choiceMode = "single_choiceMode";
    private List<String> selectedItems = new ArrayList<>();
    private SelectionListener listener;

    interface SelectionListener {
        void onSelectionChanged(List<String> selected);
    }

    public ChoiceAdapter(Context context,SelectionListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    public void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
        // Reports the now-empty list but does not rebind rows; the caller has to refresh them.
        if (listener != null) {
            listener.onSelectionChanged(selectedItems);
        }
    }


    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, final int position) {
        holder.titleView.setText(items.get(position));
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer)v.getTag();
                // With items [A, B] and selection [A], clicking B gives [B] in single mode and [A,
                // B] in multi mode; in multi mode a further click on A then leaves [B].
                if (TextUtils.equals(choiceMode,"single_choiceMode")) {
                    selectedItems.clear();
                    selectedItems.add(items.get(pos));
                } else {
                    if (selectedItems.contains(items.get(pos))) {
                        selectedItems.remove(items.get(pos));
                    } else {
                        selectedItems.add(items.get(pos));
                    }
                }

                // The listener receives the live selection list, not a copy.
                if (listener != null) listener.onSelectionChanged(selectedItems);

                notifyDataSetChanged();
            }
        });


        // Selected rows use the selected color at 10% opacity; others use the normal color fully
        // opaque.
        boolean isItemSelected = selectedItems.contains(items.get(position));
        holder.checkView.setVisibility(isItemSelected ? View.VISIBLE : View.GONE);

        if (isItemSelected) {
            holder.background.setBackgroundColor(ThemeUtils.resolveColor(holder.background, ColorRes.choice_selected));
            holder.background.setAlpha(0.1f);
        } else {
            holder.background.setBackgroundColor(ThemeUtils.resolveColor(holder.background, ColorRes.choice_normal));
            holder.background.setAlpha(1.0f);
        }
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_choice,parent,false);
        return new ChoiceViewHolder(view);
    }

    class ChoiceViewHolder extends RecyclerView.ViewHolder{
        private TextView titleView;
        private ImageView checkView;
        private View background;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(IdRes.choice_title);
            checkView = (ImageView) itemView.findViewById(IdRes.choice_check);
            background = itemView.findViewById(IdRes.choice_background);
        }
    }

    /**
     * Items may be null, which shows an empty list.
     */
    public void setItems(List<String> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelection(List<String> selection) {
        if (selection == null) {
            if (selectedItems != null) {
                selectedItems.clear();
            }
            return;
        }
        // A non-null selection becomes the adapter's own list, so later clicks change the caller's
        // list; neither branch notifies the listener or rebinds rows.
        if (selectedItems != null) {
            selectedItems = selection;
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public List<String> getSelectedItems() {
        // Returns the live list, which later clicks keep changing.
        return selectedItems;
    }

    public void setChoiceMode(String choiceMode) {
        this.choiceMode = choiceMode;
    }

}
