/*
 * RecyclerView adapter for a calendar list that mixes meeting rows with date header rows, where a
 * header is a slot with no meeting. Items are ordered by a comparator that uses a meet's sort time
 * or the slot's date. removeItem and updateItem return a date key when the affected date had only
 * one slot. A data observer recomputes which meets can be restarted within their group on every
 * notifyDataSetChanged, posts that list on the event bus, and onBindViewHolder marks those rows;
 * setItems and addItems do not notify, so that list stays stale until a later notify.
 */
package app.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.item.MeetingSlot;
import app.model.UserBinder;
import app.util4.BoardMeetUtil;
import app.util4.DateStringUtils;
import com.belrazo.mepsdk.calendar.CalendarEventViewHolder;
import com.belrazo.util.Log;
import app.meetings.model.BusEvent;
import app.res.LayoutRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "vj.t";
    private Context context;
    private View.OnClickListener clickListener;
    private List<MeetingSlot> items = new ArrayList();
    /**
     * Groups meets by getMeetSessionKey rather than by calendar date; rebuilt from scratch in
     * updateRestartList.
     */
    private Map<String, List<UserBinder>> itemsByDate = new HashMap();
    /**
     * Meets currently allowed to restart; read by onBindViewHolder and isRestarting, and also
     * posted on the event bus.
     */
    private List<UserBinder> restartList = new ArrayList();
    // Recomputes the restartable meets whenever the data set changes.
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateRestartList();
        }
    };
    /**
     * Prefers a meet's sort time over the slot date, so a 09:00 header and a meet sorting at 08:00
     * on the same day place the meet first. Equal times compare as 0, which keeps their order
     * under Collections.sort.
     */
    private Comparator<MeetingSlot> dateComparator = new Comparator<MeetingSlot>() {
        public int compare(MeetingSlot item1, MeetingSlot item2) {
            UserBinder binder1 = item1.getMeeting();
            UserBinder binder2 = item2.getMeeting();
            long date1 = binder1 != null ? BoardMeetUtil.getSortTime(binder1) : item1.getDate().getTime();
            long date2 = binder2 != null ? BoardMeetUtil.getSortTime(binder2) : item2.getDate().getTime();
            if (date1 == date2) {
                return 0;
            }
            if (date1 - date2 > 0) {
                return 1;
            }
            return -1;
        }
    };

    class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public MemberListAdapter(Context c, View.OnClickListener l) {
        context = c;
        clickListener = l;
        registerAdapterDataObserver(dataObserver);
    }

    /**
     * Uses two passes so that each meet is checked against its complete group: the first builds
     * every group, and the second asks BoardMeetUtil about each meet with its group. The list is
     * posted even when empty, and this runs only through onChanged, not through range
     * notifications.
     */
    private void updateRestartList() {
        String dateKey;
        itemsByDate.clear();
        for (MeetingSlot slot : items) {
            UserBinder meet = slot.getMeeting();
            if (meet != null && meet.isMeet()) {
                dateKey = meet.getMeetSessionKey();
                List<UserBinder> list = (List) itemsByDate.get(dateKey);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(meet);
                itemsByDate.put(dateKey, list);
            }
        }
        restartList.clear();
        for (MeetingSlot slot : items) {
            UserBinder meet = slot.getMeeting();
            if (meet != null && meet.isMeet()) {
                dateKey = meet.getMeetSessionKey();
                if (BoardMeetUtil.canRestartMeetInSeries(meet, itemsByDate.get(dateKey))) {
                    restartList.add(meet);
                }
            }
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new BusEvent(restartList, 212));
        Log.d(TAG, "handlerItemsMap mRestartList = {}", restartList);
    }

    /**
     * Appends without sorting; callers that need order call sortItems, which also notifies.
     */
    public void addItem(MeetingSlot item, boolean notify) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void ensureTodayHeader() {
        // Removes today's header slots and, if no meeting is dated today and the list is not
        // empty, adds a fresh today header and sorts. [today header, today meet] keeps only the
        // meet; [today header, tomorrow meet] swaps in a new header; a list holding only today's
        // header ends up empty with no header added. The loop stops at the first today meeting
        // found after a header was collected, and count is at least 1 by then.
        if (items != null) {
            boolean deleted = false;
            int count = 0;
            List<MeetingSlot> finalDeleteItems = new ArrayList<>();
            for (MeetingSlot item : items) {
                // Compares formatted day strings, so any time on the current day matches.
                if (TextUtils.equals(DateStringUtils.formatDate(new Date().getTime()), DateStringUtils.formatDate(item.getDate().getTime()))) {
                    if (item.getMeeting() == null) {
                        finalDeleteItems.add(item);
                        deleted = true;
                    } else {
                        count++;
                        if (deleted) {
                            break;
                        }
                    }
                }
            }
            for (MeetingSlot item : finalDeleteItems) {
                items.remove(item);
            }
            if (count == 0 && !items.isEmpty()) {
                Date date = new Date();
                items.add(new MeetingSlot(date, DateStringUtils.formatDate(date.getTime()), null));
                sortItems();
            }
        }
    }

    public MeetingSlot getItemAt(int pos) {
        // Returns null for any position outside the list, and getItemViewType relies on this to
        // treat such positions as headers.
        if (items == null || pos <= -1 || pos >= items.size()) {
            return null;
        }
        return items.get(pos);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only meeting rows are bound, with their restart flag; header rows keep their inflated
        // layout unbound.
        if (getItemViewType(position) == 100) {
            MeetingSlot item = items.get(position);
            ((CalendarEventViewHolder) holder).bind(item, restartList.contains(item.getMeeting()));
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View row;
        // Type 100 is a meeting row; any other type gets the header layout.
        if (type == 100) {
            row = LayoutInflater.from(context).inflate(LayoutRes.calendar_event_item, viewGroup, false);
            return new CalendarEventViewHolder(context, row, clickListener);
        }
        row = LayoutInflater.from(context).inflate(LayoutRes.calendar_header_item, viewGroup, false);
        return new ItemViewHolder(row);
    }

    public int findPositionForDate(Date date) {
        // Returns the first slot on the same day as date or, failing that, the first slot dated
        // later; otherwise the last index. With slots on Monday and Wednesday, Tuesday gives 1 and
        // Friday gives 1; an empty list gives -1, as does a null list.
        int position = -1;
        if (items != null) {
            int i = 0;
            while (i < items.size()) {
                MeetingSlot item = items.get(i);
                if (TextUtils.equals(DateStringUtils.formatDate(date.getTime()), DateStringUtils.formatDate(item.getDate().getTime()))) {
                    position = i;
                    break;
                } else if (item.getDate().getTime() > date.getTime()) {
                    position = i;
                    break;
                } else {
                    i++;
                }
            }
            if (position == -1) {
                position = items.size() - 1;
            }
        }
        return position;
    }

    public void addItems(List<MeetingSlot> meetingSlots, int position) {
        // Inserts at position without sorting or notifying, so position must lie between 0 and the
        // current size.
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(position, meetingSlots);
    }

    public boolean containsMeet(UserBinder item) {
        // Matches by equals on each slot's meeting; header slots are skipped.
        boolean contains = false;
        if (!(items == null || item == null)) {
            for (MeetingSlot slot : items) {
                UserBinder slotItem = slot.getMeeting();
                if (slotItem != null && slotItem.equals(item)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    public String removeItem(UserBinder item, boolean notify) {
        // Counts slots per formatted date, headers included, and removes the last slot whose
        // meeting equals item. It returns that date only when the removed slot was alone on it; a
        // date with a header and a meet counts 2 and returns "". Not finding the item also returns
        // "", and notify fires either way.
        if (item == null) {
            return "";
        }
        MeetingSlot deleteItem = null;
        String dateKey = "";
        if (items != null) {
            Map<String, Integer> numOfMeets = new HashMap();
            for (MeetingSlot slot : items) {
                UserBinder slotItem = slot.getMeeting();
                String date = DateStringUtils.formatDate(slot.getDate().getTime());
                int num = 0;
                if (numOfMeets.containsKey(date)) {
                    num = numOfMeets.get(date).intValue();
                }
                numOfMeets.put(date, Integer.valueOf(num + 1));
                if (slotItem != null && slotItem.equals(item)) {
                    deleteItem = slot;
                }
            }
            if (deleteItem != null) {
                String date = DateStringUtils.formatDate(deleteItem.getDate().getTime());
                if (numOfMeets.get(date).intValue() <= 1) {
                    dateKey = date;
                } else {
                    dateKey = "";
                }
                items.remove(deleteItem);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
        return dateKey;
    }

    public boolean hasNoMeets() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == 100) {
                return false;
            }
        }
        return true;
    }

    public void sortItems() {
        Collections.sort(items, dateComparator);
        notifyDataSetChanged();
    }

    public String updateItem(UserBinder item, boolean notify) {
        // Counts slots per date as removeItem does, then moves the matched slot to the meet's sort
        // time. The new date goes through formatDate and parseDate, so the slot keeps only what
        // that format holds. The old date is returned if the slot was alone there, and reordering
        // happens only when notify is true.
        if (item == null) {
            return "";
        }
        MeetingSlot updateItem = null;
        String dateKey = "";
        if (items != null) {
            Map<String, Integer> numOfMeets = new HashMap();
            for (MeetingSlot slot : items) {
                UserBinder slotItem = slot.getMeeting();
                String date = DateStringUtils.formatDate(slot.getDate().getTime());
                int num = 0;
                if (numOfMeets.containsKey(date)) {
                    num = numOfMeets.get(date).intValue();
                }
                numOfMeets.put(date, Integer.valueOf(num + 1));
                if (slotItem != null && slotItem.equals(item)) {
                    updateItem = slot;
                }
            }
            if (updateItem != null) {
                String date = DateStringUtils.formatDate(updateItem.getDate().getTime());
                if (numOfMeets.get(date).intValue() <= 1) {
                    dateKey = date;
                } else {
                    dateKey = "";
                }
                String newDate = DateStringUtils.formatDate(BoardMeetUtil.getSortTime(item));
                updateItem.setDate(DateStringUtils.parseDate(newDate));
                updateItem.setLabel(newDate);
            }
        }
        if (notify) {
            sortItems();
        }
        return dateKey;
    }

    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public int getItemViewType(int position) {
        // Slots without a meeting and out-of-range positions are headers (101); all others are
        // meeting rows (100).
        return (getItemAt(position) == null || getItemAt(position).getMeeting() == null) ? 101 : 100;
    }

    public boolean isRestarting(UserBinder item) {
        return restartList.contains(item);
    }

    public void setItems(List<MeetingSlot> items) {
        // Holds the caller's list directly and does not notify, so the restart list is not rebuilt
        // until the next notifyDataSetChanged.
        this.items = items;
    }
}
