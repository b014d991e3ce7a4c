package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionLink;

/**
 * The dashboard's quick links, two and a "more" row; taps go to the fragment that holds the layout.
 */
public class QuickLinkLayout extends LinearLayout {
    private final List<ActionLink> links = new ArrayList<>();
    private final FileAdapter adapter;

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new FileAdapter(context, 2, item -> ((FileAdapter.FileClickListener) FragmentManager.findFragment(this)).onFileClick(item));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        addView(list);
    }

    public void setQuickLinksData(List<ActionLink> data) {
        links.clear();
        links.addAll(data);
        adapter.setItems(links);
    }

    /** Known links take the new values, new ones are added. */
    public void updateQuickLinks(List<ActionLink> data) {
        for (ActionLink link : data) {
            ActionLink known = find(link);
            if (known != null) {
                known.copyFrom(link);
            } else {
                links.add(link);
            }
        }
        adapter.setItems(links);
    }

    public void addQuickLinks(List<ActionLink> data) {
        for (ActionLink link : data) {
            if (find(link) == null) {
                links.add(link);
            }
        }
        adapter.setItems(links);
    }

    private ActionLink find(ActionLink link) {
        for (ActionLink l : links) {
            if (l.isSameLink(link)) {
                return l;
            }
        }
        return null;
    }

    public boolean hasContent() {
        return getVisibility() == VISIBLE && !links.isEmpty();
    }
}
