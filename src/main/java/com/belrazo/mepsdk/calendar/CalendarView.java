package com.belrazo.mepsdk.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.calendar.ItemViewHolder;
import app.chat.item.DatedFlag;
import app.util4.DateStringUtils;

/**
 * The calendar's strip of day cells, one column per day, scrolled sideways. The selected day is
 * the leftmost column: a tap or a scroll by the user selects a day and reports it through the
 * DayListener, and selecting a day (selectDate, selectPosition) scrolls it to the left edge.
 * Placeholder days (flag set) come after the real ones so the last day can reach that edge. The
 * cells are made by the DayViewBinder.
 */
public class CalendarView extends RecyclerView {

    /** Told when a day is selected and when the user touches the strip. */
    public interface DayListener {
        void onItemSelected(int position);

        void onTouch(View v, MotionEvent event);
    }

    /** Makes the cell views of the strip. */
    public interface DayViewBinder {
        ItemViewHolder createViewHolder(ViewGroup viewGroup, int position);
    }

    private final List<DatedFlag> days = new ArrayList<>();
    private final LinearLayoutManager layoutManager;
    private DayListener listener;
    private DayViewBinder viewBinder;
    private int selectedPosition = -1;

    private final Adapter<ItemViewHolder> adapter = new Adapter<ItemViewHolder>() {
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return viewBinder.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.bindItem(days.get(position), position, selectedPosition);
            holder.itemView.setOnClickListener(v -> {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != NO_POSITION) {
                    holder.onItemClick(v, adapterPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    };

    public CalendarView(@NonNull Context context) {
        this(context, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    public CalendarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setOnTouchListener((v, event) -> {
            if (listener != null) {
                listener.onTouch(v, event);
            }
            return false;
        });
        addOnScrollListener(new OnScrollListener() {
            private boolean dragged;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING) {
                    dragged = true;
                } else if (newState == SCROLL_STATE_IDLE && dragged) {
                    // A scroll by the user selects the day it stopped at.
                    dragged = false;
                    int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (first != NO_POSITION) {
                        selectPosition(first);
                    }
                }
            }
        });
    }

    public void setViewHolderInterface(DayViewBinder viewBinder) {
        this.viewBinder = viewBinder;
        if (getAdapter() == null) {
            setAdapter(adapter);
        }
    }

    public void setListener(DayListener listener) {
        this.listener = listener;
    }

    public List<DatedFlag> getDataList() {
        return days;
    }

    /** Replaces the days. */
    public void setDatas(List<DatedFlag> list) {
        days.clear();
        if (list != null) {
            days.addAll(list);
        }
        selectedPosition = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts earlier days before the present ones; the strip keeps showing the day it showed.
     * totalPast is how many past days the presenter now holds in all.
     */
    public void addPreviousDays(List<DatedFlag> list, int totalPast) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int first = layoutManager.findFirstVisibleItemPosition();
        days.addAll(0, list);
        if (selectedPosition >= 0) {
            selectedPosition += list.size();
        }
        adapter.notifyItemRangeInserted(0, list.size());
        if (first != NO_POSITION) {
            layoutManager.scrollToPositionWithOffset(first + list.size(), 0);
        }
    }

    /** Puts the day in date order among the real days; notify redraws the strip at once. */
    public void addDay(DatedFlag day, boolean notify) {
        int index = 0;
        while (index < days.size() && days.get(index).getDate() != null
                && !days.get(index).getDate().after(day.getDate())) {
            index++;
        }
        days.add(index, day);
        if (selectedPosition >= index) {
            selectedPosition++;
        }
        if (notify) {
            adapter.notifyItemInserted(index);
        }
    }

    /** The day whose formatted date is given no longer has meets. */
    public void clearDay(String date, boolean notify) {
        for (int i = 0; i < days.size(); i++) {
            DatedFlag day = days.get(i);
            if (day.getDate() != null && TextUtils.equals(DateStringUtils.formatDate(day.getDate().getTime()), date)) {
                day.setActive(false);
                if (notify) {
                    adapter.notifyItemChanged(i);
                }
                return;
            }
        }
    }

    public void notifyDaysAdded() {
        adapter.notifyDataSetChanged();
    }

    public void notifyDaysChanged() {
        adapter.notifyDataSetChanged();
    }

    /** Selects the day of the date (the time of day aside), when the strip has it. */
    public void selectDate(Date date) {
        if (date == null) {
            return;
        }
        String wanted = DateStringUtils.formatDate(date.getTime());
        for (int i = 0; i < days.size(); i++) {
            Date day = days.get(i).getDate();
            if (day != null && TextUtils.equals(DateStringUtils.formatDate(day.getTime()), wanted)) {
                selectPosition(i);
                return;
            }
        }
    }

    /** Selects the day at position, scrolls it to the left edge and tells the listener. */
    public void selectPosition(int position) {
        if (position < 0 || position >= days.size() || days.get(position).getDate() == null) {
            return;
        }
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0 && old < days.size()) {
            adapter.notifyItemChanged(old);
        }
        adapter.notifyItemChanged(position);
        layoutManager.scrollToPositionWithOffset(position, 0);
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }
}
