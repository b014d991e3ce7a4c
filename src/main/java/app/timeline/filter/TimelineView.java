/*
 * Presenter for a TimelineListView, with Void as its second type parameter. Callers add, remove,
 * show, hide and retime MeetWrapper items, manage members, set the filter, star flags, visibility
 * and page count, and read back the item count and the current filter.
 */
package app.timeline.filter;

import app.ui.base.Presenter;
import app.model.UserBinder;

import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.MeetWrapper;

public interface TimelineView extends Presenter<TimelineListView, Void> {

    void addItem(MeetWrapper item);

    void addMember(UserBinder binder);

    void removeMember(UserBinder binder);

    void removeItem(MeetWrapper item);

    void showItem(MeetWrapper item);

    void hideItem(MeetWrapper item);

    void updateItemTime(MeetWrapper item, long time);

    void setFilterListener(ChatWrapper listener);

    int getItemCount();

    void setVisible(boolean visiable);

    void setItemFlag(String id, boolean starred);

    void setFilter(FilterData filter);

    FilterData getFilter();

    void setPageCount(int count);
}
