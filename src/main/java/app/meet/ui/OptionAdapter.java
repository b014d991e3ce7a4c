/*
 * A single-choice list: selectedIndex is the one state the rows read when bound, and a tap writes
 * it and redraws all rows before the listener is told, so the listener reads the new choice
 * through getSelectedIndex or getSelectedOption. An index of -1 means nothing is chosen.
 */
package app.meet.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options of which one is chosen: tapping a row selects it and tells the listener.
 */
public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionHolder> {

    public interface OnOptionSelectedListener {
        void onOptionSelected();
    }

    private List<String> options = new ArrayList<>();
    private int selectedIndex = -1;
    private OnOptionSelectedListener listener;

    public List<String> getOptions() {
        return options;
    }

    /**
     * Keeps the given list itself and redraws; the selected index is not reset, so it may point
     * past a shorter list.
     */
    public void setOptions(List<String> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Accepts any index; the full redraw clears the old check mark and sets the new one.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /** The chosen option, or null when none is. */
    public String getSelectedOption() {
        // Out-of-range indexes give null, e.g. index 3 with two options, as does -1.
        return selectedIndex >= 0 && selectedIndex < getItemCount() ? options.get(selectedIndex) : null;
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        return new OptionHolder((CheckedTextView) view);
    }

    @Override
    public void onBindViewHolder(final OptionHolder holder, int position) {
        holder.text.setText(options.get(position));
        holder.text.setChecked(position == selectedIndex);
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the row's position at tap time, since the holder may have been bound for
                // another position; the selection is set before the listener runs.
                setSelectedIndex(holder.getAdapterPosition());
                if (listener != null) listener.onOptionSelected();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return options == null ? 0 : options.size();
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        OptionHolder(CheckedTextView text) {
            super(text);
            this.text = text;
        }
    }
}
