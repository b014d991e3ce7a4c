/*
 * Shows a list of meet entries in a RecyclerView, picking one of three row layouts for each entry
 * from the value its getPosition returns, plus a footer row that shows or hides the rest. When
 * there are more than two entries, only the first two and the footer are shown until the footer is
 * tapped, which flips the shared expanded flag and rebinds every row. Row buttons and the popup
 * menu pass the chosen action back through TimelineListener, and the adapter never edits the list
 * itself. setItems swaps the list without notifying, so the caller must ask for a redraw
 * separately.
 */
package com.belrazo.mepsdk.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import com.belrazo.binder.ui.meet.MeetManager;

import java.util.ArrayList;

import app.util4.DateTimeUtils;

class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    private final Context context;
    @NonNull
    private final Resources resources;
    @NonNull
    private final TimelineListener listener;
    /**
     * Entries being shown, replaced whole by setItems; row n binds items[n], and only the footer
     * row has no entry.
     */
    private ArrayList<MeetWrapper> items = new ArrayList<>();
    /**
     * True while every entry is shown; setItems clears it when fewer than three entries arrive,
     * because such lists have no footer.
     */
    private boolean expanded = false;

    public TimelineAdapter(@NonNull Context context, @NonNull TimelineListener listener) {
        this.context = context;
        this.listener = listener;
        this.resources = context.getResources();
    }

    /**
     * The row count moves between 3 and size + 1 here, so the whole data set is rebound rather
     * than single rows; the listener is told only when the list collapses.
     */
    private void toggleExpanded(@NonNull View view) {
        expanded = !expanded;
        notifyDataSetChanged();
        if (!expanded) {
            listener.onCollapseList();
        }
    }

    /**
     * Maps a menu id to an action. Id 0 stops a type-1 row and snoozes a type-0 row with -1. Ids 1
     * to 6 snooze with a lead time in milliseconds: 0, 5, 10, 15, 30 and 60 minutes, so id 4 gives
     * 900000 ms. The method returns true so the click counts as consumed.
     */
    private boolean handleMenuItem(@NonNull MeetWrapper item, @NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 0:
                if (item.getPosition() == 1) {
                    listener.onStopItem(item);
                } else if (item.getPosition() == 0) {
                    listener.onSnoozeItem(item, -1);
                }
                break;
            case 1:
                listener.onSnoozeItem(item, 0);
                break;
            case 2:
                listener.onSnoozeItem(item, 300000);
                break;
            case 3:
                listener.onSnoozeItem(item, 600000);
                break;
            case 4:
                listener.onSnoozeItem(item, 900000);
                break;
            case 5:
                listener.onSnoozeItem(item, 1800000);
                break;
            case 6:
                listener.onSnoozeItem(item, 3600000);
        }

        return true;
    }

    @SuppressLint("NewApi")
    private void showPopupMenu(@NonNull MeetWrapper item, @NonNull View anchor) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        // PopupMenu.setGravity exists only from API 23, which is why the version check and the
        // NewApi suppression are needed.
        if (Build.VERSION.SDK_INT >= 23) {
            popupMenu.setGravity(Gravity.END);
        }

        Menu menu = popupMenu.getMenu();
        menu.add(0, 0, 0, StringRes.timeline_menu_hide);
        int position = item.getPosition();
        long elapsedTime;
        // Reminder choices are offered only for type-0 rows, and only while that much time is left
        // before getEndTime. With 20 minutes left (1200000 ms), the menu offers at start, 5, 10
        // and 15 minutes, but not 30 minutes or 1 hour.
        if (position == 0) {
            elapsedTime = item.getEndTime() - System.currentTimeMillis();
            if (elapsedTime > 0L) {
                menu.add(0, 1, 0, StringRes.timeline_remind_at_start);
            }

            if (elapsedTime > 300000L) {
                menu.add(0, 2, 0, resources.getString(StringRes.timeline_remind_minutes_before, new Object[]{5}));
            }

            if (elapsedTime > 600000L) {
                menu.add(0, 3, 0, resources.getString(StringRes.timeline_remind_minutes_before, new Object[]{10}));
            }

            if (elapsedTime > 900000L) {
                menu.add(0, 4, 0, resources.getString(StringRes.timeline_remind_minutes_before, new Object[]{15}));
            }

            if (elapsedTime > 1800000L) {
                menu.add(0, 5, 0, resources.getString(StringRes.timeline_remind_minutes_before, new Object[]{30}));
            }

            if (elapsedTime > 3600000L) {
                menu.add(0, 6, 0, resources.getString(StringRes.timeline_remind_hours_before, new Object[]{1}));
            }
        }

        // The lambda captures the item, so the chosen action applies to the row that opened this
        // menu.
        popupMenu.setOnMenuItemClickListener((menuItem -> this.handleMenuItem(item, menuItem)));
        popupMenu.show();
    }

    private void bindMoreHolder(MoreViewHolder holder) {
        if (expanded) {
            // Expanded shows the collapse label; collapsed shows the total entry count from
            // items.size(), not the two rows on screen.
            holder.showMoreView.setText(StringRes.timeline_show_less);
        } else {
            holder.showMoreView.setText(context.getResources().getString(StringRes.timeline_show_all, items.size()));
        }

        holder.showMoreView.setOnClickListener(this::toggleExpanded);
    }

    private void bindDualButtonHolder(DualButtonViewHolder holder, @NonNull MeetWrapper item) {
        // The status line reads pending when the entry has pending state, and invited otherwise.
        if (item.hasPending()) {
            holder.statusView.setText(StringRes.timeline_status_pending);
        } else {
            holder.statusView.setText(StringRes.timeline_status_invited);
        }

        // The range starts at the getEndTime value and ends at the getStartTime value, the same
        // pairing the timer rows use.
        long startTime = item.getEndTime();
        long endTime = item.getStartTime();
        holder.titleView.setText(item.getTitle());
        holder.timeView.setText(formatTimeRange(startTime, endTime));
        holder.detailView.setText(item.getDetail());
        holder.rightButton.setOnClickListener((view) -> {
            this.onViewItemClick(item, view);
        });
        holder.leftButton.setOnClickListener((view) -> {
            this.onCancelItemClick(item, view);
        });
    }

    private void bindButtonHolder(@NonNull ButtonViewHolder holder, @NonNull MeetWrapper item) {
        // A positive getEndTime counts as confirmed. Otherwise the range is built from getMaxCount
        // with a fixed one-hour span, so getMaxCount 1000 gives 1000 to 3601000.
        boolean confirmed = item.getEndTime() > 0L;
        long startTime = confirmed ? item.getEndTime() : item.getMaxCount();
        long endTime = confirmed ? item.getStartTime() : item.getMaxCount() + 3600000L;
        holder.titleView.setText(item.getTitle());
        holder.timeView.setText(formatTimeRange(startTime, endTime));
        // The checks run in order: the current meet gets the return action, an entry that is not
        // paged but is locked gets dismiss, and anything else gets delete.
        if (MeetManager.isCurrentMeet(item.getSessionKey())) {
            holder.actionButton.setText(StringRes.timeline_return_to_meet);
            holder.actionButton.setOnClickListener((view) -> {
                this.onStartItemClick(item, view);
            });
        } else if (!item.isPaged() && item.isLocked()) {
            holder.actionButton.setText(StringRes.timeline_dismiss);
            holder.actionButton.setOnClickListener((view) -> {
                this.onDismissItemClick(item, view);
            });
        } else {
            holder.actionButton.setText(StringRes.timeline_delete);
            holder.actionButton.setOnClickListener((view) -> {
                this.onDeleteItemClick(item, view);
            });
        }

        holder.menuView.setOnClickListener((view) -> {
            this.onButtonHolderMenuClick(item, holder, view);
        });
    }

    private void bindTimerHolder(@NonNull TimerViewHolder holder, @NonNull MeetWrapper item) {
        long startTime = item.getEndTime();
        long endTime = item.getStartTime();
        // The meet is refreshed on every bind, before its values are displayed.
        item.getMeet().refresh();

        holder.titleView.setText(item.getTitle());
        holder.timeView.setText(formatTimeRange(startTime, endTime));
        // The countdown runs to startTime, which holds the getEndTime value.
        holder.remainingView.setText(formatRemaining(resources, startTime));
        holder.menuView.setOnClickListener((view) -> {
            this.onTimerHolderMenuClick(item, holder, view);
        });
    }

    /**
     * Picks the largest unit the remaining time reaches and floors the count. Anything under 2
     * minutes, including times already past, shows one minute. 90 minutes (5400000 ms) is under
     * 7200000 and shows one hour, and 3 hours (10800000 ms) shows floorDiv 3 hours. Days and weeks
     * follow the same pattern, with a singular band before each plural one.
     */
    private static String formatRemaining(Resources r, long endTime) {
        long remaining = endTime - System.currentTimeMillis();
        if (remaining < 120000L) {
            return r.getString(StringRes.timeline_in_minute, 1);
        } else if (remaining < 3600000L) {
            return r.getString(StringRes.timeline_in_minutes, Math.floorDiv(remaining, 60000L));
        } else if (remaining < 7200000L) {
            return r.getString(StringRes.timeline_in_hour, 1);
        } else if (remaining < 86400000L) {
            return r.getString(StringRes.timeline_in_hours, Math.floorDiv(remaining, 3600000L));
        } else if (remaining < 172800000L) {
            return r.getString(StringRes.timeline_in_day, 1);
        } else if (remaining < 604800000L) {
            return r.getString(StringRes.timeline_in_days, Math.floorDiv(remaining, 86400000L));
        } else {
            return remaining < 1209600000L ? r.getString(StringRes.timeline_in_week, 1) : r.getString(StringRes.timeline_in_weeks, Math.floorDiv(remaining, 604800000L));
        }
    }

    /**
     * The start is formatted with its date-aware format and the end as a time of day, joined by a
     * hyphen.
     */
    private static String formatTimeRange(long startTime, long endTime) {
        return DateTimeUtils.formatSmartDateTime(startTime, false) + "-" +
                DateTimeUtils.formatTodayTime(endTime);
    }

    /**
     * Only the reference is stored, and no notify is sent; the expanded state survives only for
     * lists of three or more entries.
     */
    void setItems(ArrayList<MeetWrapper> items) {
        this.items = items;
        if (items.size() < 3 ) {
            expanded = false;
        }
    }

    /**
     * Up to two entries are all shown with no footer. Longer lists show two entries plus the
     * footer when collapsed, or every entry plus the footer when expanded, so 5 entries give 3
     * rows or 6.
     */
    public int getItemCount() {
        int size = items.size();
        if (size <= 2) {
            return size;
        }
        return expanded ? size + 1 : 3;
    }

    /**
     * With more than two entries the last row is the footer, type 3. Every other row uses its
     * entry's getPosition value, which must be 0, 1 or 2 to match onCreateViewHolder.
     */
    public int getItemViewType(int position) {
        return (items.size() <= 2 || position != getItemCount() - 1) ?
                items.get(position).getPosition() : 3;
    }

    /**
     * Dispatches on the holder class; position indexes items directly because the footer is always
     * the last row.
     */
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TimerViewHolder) {
            bindTimerHolder((TimerViewHolder) holder, items.get(position));
        } else if (holder instanceof ButtonViewHolder) {
            bindButtonHolder((ButtonViewHolder) holder, items.get(position));
        } else if (holder instanceof DualButtonViewHolder) {
            bindDualButtonHolder((DualButtonViewHolder) holder, items.get(position));
        } else if (holder instanceof MoreViewHolder) {
            bindMoreHolder((MoreViewHolder) holder);
        }
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Types 0 to 3 map to the timer, single-button, dual-button and footer layouts; any other
        // type returns null.
        if (viewType == 0) {
            return new TimerViewHolder(layoutInflater.inflate(LayoutRes.timeline_timer_item, parent, false));
        } else if (1 == viewType) {
            return new ButtonViewHolder(layoutInflater.inflate(LayoutRes.timeline_button_item, parent, false));
        } else if (2 == viewType) {
            return new DualButtonViewHolder(layoutInflater.inflate(LayoutRes.timeline_dual_button_item, parent, false));
        } else {
            return 3 == viewType ? new MoreViewHolder(layoutInflater.inflate(LayoutRes.timeline_more_item, parent, false)) : null;
        }
    }

    private void onViewItemClick(MeetWrapper item, View view) {
        this.listener.onViewItem(item);
    }

    private void onCancelItemClick(MeetWrapper item, View view) {
        this.listener.onCancelItem(item);
    }

    private void onStartItemClick(MeetWrapper item, View view) {
        this.listener.onStartItem(item);
    }

    private void onDeleteItemClick(MeetWrapper item, View view) {
        this.listener.onDeleteItem(item);
    }

    private void onDismissItemClick(MeetWrapper item, View view) {
        this.listener.onDismissItem(item);
    }

    /**
     * The popup is anchored to the row's menu view, not to the clicked view passed in.
     */
    private void onButtonHolderMenuClick(@NonNull MeetWrapper item, @NonNull ButtonViewHolder holder, @NonNull View view) {
        showPopupMenu(item, holder.menuView);
    }

    private void onTimerHolderMenuClick(@NonNull MeetWrapper item, @NonNull TimerViewHolder holder, @NonNull View view) {
        showPopupMenu(item, holder.menuView);
    }

    /**
     * The holders look up their child views once at creation, so binding only sets text and
     * listeners.
     */
    private static class TimerViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView timeView;
        private final TextView remainingView;
        private final View menuView;

        public TimerViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(IdRes.timeline_item_title);
            this.timeView = view.findViewById(IdRes.timeline_item_time);
            this.remainingView = view.findViewById(IdRes.timeline_item_remaining);
            this.menuView = view.findViewById(IdRes.timeline_item_menu);
        }
    }

    private static class ButtonViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView timeView;
        private final Button actionButton;
        private final View menuView;

        public ButtonViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(IdRes.timeline_item_title);
            this.timeView = view.findViewById(IdRes.timeline_item_time);
            this.actionButton = view.findViewById(IdRes.timeline_item_action);
            this.menuView = view.findViewById(IdRes.timeline_item_menu);
        }
    }

    private static class DualButtonViewHolder extends RecyclerView.ViewHolder {
        private final TextView statusView;
        private final TextView titleView;
        private final TextView timeView;
        private final TextView detailView;
        private final Button leftButton;
        private final Button rightButton;

        public DualButtonViewHolder(View view) {
            super(view);
            this.statusView = view.findViewById(IdRes.timeline_item_status);
            this.titleView = view.findViewById(IdRes.timeline_item_title);
            this.timeView = view.findViewById(IdRes.timeline_item_time);
            this.detailView = view.findViewById(IdRes.timeline_item_detail);
            this.leftButton = view.findViewById(IdRes.timeline_item_left_button);
            this.rightButton = view.findViewById(IdRes.timeline_item_right_button);
        }
    }

    private static class MoreViewHolder extends RecyclerView.ViewHolder {
        private final TextView showMoreView;

        public MoreViewHolder(View view) {
            super(view);
            this.showMoreView = view.findViewById(IdRes.timeline_show_more);
        }
    }

    /**
     * Callbacks for row actions. For onSnoozeItem, the delay is in milliseconds, with 0 for a
     * reminder at start and -1 when a type-0 row is hidden.
     */
    interface TimelineListener {
        void onViewItem(@NonNull MeetWrapper item);

        void onCancelItem(@NonNull MeetWrapper item);

        void onStartItem(@NonNull MeetWrapper item);

        void onDeleteItem(@NonNull MeetWrapper item);

        void onDismissItem(@NonNull MeetWrapper item);

        void onSnoozeItem(@NonNull MeetWrapper item, long delayInMilliseconds);

        void onCollapseList();

        void onStopItem(@NonNull MeetWrapper item);
    }
}
