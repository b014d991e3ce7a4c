/*
 * View side of a timeline list: the presenter pushes items, a total count, a title and a subtitle,
 * asks it to open one item with arguments, and sends filter-mode callbacks.
 */
package app.timeline.filter;

import android.os.Bundle;

import app.ui.base.BaseView;
import call.CallInfo;

import com.belrazo.mepsdk.timeline.MeetWrapper;

import java.util.ArrayList;

public interface TimelineListView extends BaseView, FilterModeListener {

    void openItem(CallInfo callInfo, Bundle args);

    void setTotalCount(int count);

    void showTitle(String title);

    void showSubtitle(String subtitle);

    void showItems(ArrayList<MeetWrapper> items);
}
