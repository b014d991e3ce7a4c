/*
 * A vertical section holding a title and a RecyclerView. It owns the master list of ActionLink
 * quick links and hands it to a FileAdapter that, collapsed, shows two of them. Every mutator
 * edits the local links list first and then passes the whole list to adapter.setItems, which
 * copies it into the adapter and refreshes the rows. Row clicks go through to the listener given
 * to setOnActionClickListener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.actions.ActionLink;
import app.model.Feed;
import app.model.UserBinder;

/**
 * The dashboard's quick links, two and a "more" row. A link's owner is the chat it was pinned from, its object the file.
 */
public class QuickLinkLayout extends LinearLayout {
    private final List<ActionLink> links = new ArrayList<>();
    private final FileAdapter adapter;
    private FileAdapter.FileClickListener listener;

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The lambda reads the listener field at click time, so a listener set after construction
        // is still used; it must be set before any row is clicked.
        adapter = new FileAdapter(context, 2, item -> listener.onFileClick(item));
        setOrientation(VERTICAL);
        android.widget.TextView title = new android.widget.TextView(context);
        title.setText(com.talmelor.pestdaily.R.string.quick_links_item);
        title.setTextSize(18);
        addView(title);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        addView(list);
    }

    public void setOnActionClickListener(FileAdapter.FileClickListener listener) {
        this.listener = listener;
    }

    /** The links of these chats are gone. */
    public void updateBinders(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            // Drops every link whose owner id is the chat's board id; removeIf removes all matches
            // in one pass.
            links.removeIf(l -> TextUtils.equals(l.getOwnerId(), binder.getBoardId()));
        }
        adapter.setItems(links);
    }

    /** The links of these files are gone. */
    public void updateFeeds(List<Feed> files) {
        for (Feed file : files) {
            // A link goes only when both its owner id matches the file's board id and its object
            // id matches the file id.
            links.removeIf(l -> TextUtils.equals(l.getOwnerId(), file.getBoardId()) && TextUtils.equals(l.getObjectId(), file.getId()));
        }
        adapter.setItems(links);
    }

    public void setQuickLinksData(List<ActionLink> data) {
        links.clear();
        // Replaces the whole list; data must not be null, since addAll throws on a null
        // collection.
        links.addAll(data);
        adapter.setItems(links);
    }

    /** Known links take the new values, new ones are added. */
    public void updateQuickLinks(List<ActionLink> data) {
        for (ActionLink link : data) {
            // A known link is changed in place by copyFrom and keeps its position in the list.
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
            // Unlike updateQuickLinks, a link that is already held keeps its old values here.
            if (find(link) == null) {
                links.add(link);
            }
        }
        adapter.setItems(links);
    }

    private ActionLink find(ActionLink link) {
        for (ActionLink l : links) {
            // The first held link for which isSameLink is true is returned; null means the link is
            // new.
            if (l.isSameLink(link)) {
                return l;
            }
        }
        return null;
    }

    public boolean hasContent() {
        // True only while the section is visible and holds at least one link, even if the adapter
        // shows fewer rows.
        return getVisibility() == VISIBLE && !links.isEmpty();
    }
}
