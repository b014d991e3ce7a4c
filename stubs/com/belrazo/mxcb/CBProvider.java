package com.belrazo.mxcb;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native co-browse engine (a shared browser drawn on every member's screen):
 * nothing is loaded or drawn. It keeps the shared tabs, the selected one, the title and the
 * page, as the engine would.
 */
public class CBProvider {
    public enum CBErrorCode {
        START_CB_DENIED
    }

    private final List<MxItem> tabs = new ArrayList<>();
    private final View view;
    private String title;
    private int page;

    /** The meeting whose co-browse server this engine shares its browser on. */
    private final String meeting;

    public CBProvider(Context context, String meeting) {
        view = new FrameLayout(context);
        this.meeting = meeting;
    }

    /** Opens the shared browser on url (the first tab). */
    public void open(String name, String url) {
        title = name;
        if (url != null) addTab(new MxItem(name, url, null));
        if (url != null) MxBinderSdkCoreWrapper.coBrowse(meeting, url);
    }

    public void close() {
        MxBinderSdkCoreWrapper.coBrowse(meeting, null);
        tabs.clear();
        page = 0;
    }

    public List<MxItem> getTabs() {
        return new ArrayList<>(tabs);
    }

    /** Adds item and selects it. */
    public void addTab(MxItem item) {
        for (MxItem tab : tabs) tab.setSelected(false);
        item.setSelected(true);
        tabs.add(item);
    }

    public void removeTab(MxItem item) {
        tabs.remove(item);
        if (item.isSelected() && !tabs.isEmpty()) tabs.get(tabs.size() - 1).setSelected(true);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Goes to page; false when there is no such page. */
    public boolean gotoPage(int page) {
        if (page < 0 || page >= getPageCount()) return false;
        this.page = page;
        return true;
    }

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return Math.max(1, tabs.size());
    }

    public View getView() {
        return view;
    }
}
