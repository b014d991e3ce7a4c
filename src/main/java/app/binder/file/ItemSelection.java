package app.binder.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection state a list shares with its rows: whether selection mode is on and which positions
 * are selected. Rows are keyed by position; the id is not used.
 */
public class ItemSelection {
    private final List<Integer> selected = new ArrayList<>();
    private boolean anySelection;
    private boolean selectionMode;
    private boolean singleSelect;
    private boolean allowDeselect = true;

    public ItemSelection() {
        this(false);
    }

    /** anySelection: rows that are not editable may be selected too. */
    public ItemSelection(boolean anySelection) {
        this.anySelection = anySelection;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean on) {
        selectionMode = on;
    }

    /** Rows still uploading may be selected too. */
    public void setUploadingSelectMode(boolean on) {
        anySelection = on;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean on) {
        singleSelect = on;
    }

    /** Whether a selected row may be deselected by toggling it again. */
    public void setAllowDeselect(boolean on) {
        allowDeselect = on;
    }

    /** Adds the holder's row to the selection (as the only one when single-select) and shows it. */
    public void select(BaseViewHolder holder) {
        if (singleSelect) {
            selected.clear();
        }
        setSelected(holder.getLayoutPosition(), 0L, true);
        holder.setSelected(true);
    }

    public boolean allowsAnySelection() {
        return anySelection;
    }

    /** A copy, so callers may change the selection while going through it. */
    public List<Integer> getSelected() {
        return new ArrayList<>(selected);
    }

    public boolean isItemSelected(int position, long id) {
        return selected.contains(position);
    }

    public void setSelected(int position, long id, boolean on) {
        selected.remove(Integer.valueOf(position));
        if (on) {
            selected.add(position);
        }
    }

    public void clear() {
        selected.clear();
    }

    /** In selection mode flips the holder's row and returns true; otherwise returns false (a plain tap). */
    public boolean toggleSelection(BaseViewHolder holder) {
        if (!selectionMode) {
            return false;
        }
        boolean on = !holder.isSelected();
        if (!on && !allowDeselect) {
            return true;
        }
        setSelected(holder.getLayoutPosition(), 0L, on);
        holder.setSelected(on);
        return true;
    }
}
