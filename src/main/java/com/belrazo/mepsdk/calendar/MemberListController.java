/*
 * The controller keeps its own member list and rebuilds every row in the container after each
 * change, so the container always matches the list. setMembers replaces the list, addMembers and
 * addContacts merge into it without duplicates, and a tap on a row removes that member, redraws
 * and then tells the listener. The invite row's clicks also go to the listener.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.chat.item.ContactInfo;
import app.model.UserBinder;
import app.res.StringRes;

/**
 * Shows a meeting's invitees as rows in a container, then an invite row. While the list can be
 * edited, tapping an invitee removes it and tells the listener.
 */
public class MemberListController {
    public interface Listener {
        void onInviteClick(View v);

        void onMemberRemoved(ContactInfo contact);
    }

    private final Context context;
    private final Listener listener;
    /**
     * contains and remove match entries through ContactInfo.equals.
     */
    private final List<ContactInfo> members = new ArrayList<>();
    private ViewGroup container;
    /**
     * Rows can be removed only while both flags are true. The invite row depends on editable
     * alone.
     */
    private boolean checkable = true;
    private boolean editable = true;

    public MemberListController(Context context, int type, boolean checked, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public MemberListController(Context context, UserBinder binder, int type, Listener listener) {
        this(context, type, false, listener);
    }

    public void setUserBinder(UserBinder binder) {
    }

    public void setBinderType(int type) {
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        refresh();
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
        refresh();
    }

    public List<ContactInfo> getMembers() {
        // A copy, so callers cannot change the list behind the controller.
        return new ArrayList<>(members);
    }

    public void setMembers(List<ContactInfo> list, boolean editable) {
        members.clear();
        if (list != null) members.addAll(list);
        this.editable = editable;
        refresh();
    }

    /** Adds the contacts not listed yet; true when any was added. */
    public boolean addMembers(List<ContactInfo> contacts, boolean editable) {
        int size = members.size();
        for (ContactInfo contact : contacts) {
            // Existing entries are skipped. For example, 3 contacts with 1 already listed grows 5
            // members to 7 and returns true.
            if (!members.contains(contact)) members.add(contact);
        }
        this.editable = editable;
        refresh();
        return members.size() > size;
    }

    public void addContacts(List<ContactInfo> contacts) {
        // Keeps the current editable flag.
        addMembers(contacts, editable);
    }

    public void refresh() {
        // Before setContainer nothing is drawn. The list still changes and is drawn by the first
        // refresh after a container is set.
        if (container == null) return;
        container.removeAllViews();
        for (ContactInfo member : members) {
            TextView row = new TextView(context);
            row.setText(member.getDisplayName());
            if (editable && checkable) row.setOnClickListener(v -> {
                // The member is removed and the rows redrawn before the listener runs, so the
                // listener sees the updated list.
                members.remove(member);
                refresh();
                listener.onMemberRemoved(member);
            });
            container.addView(row);
        }
        if (editable) {
            TextView invite = new TextView(context);
            invite.setText(StringRes.invite_people);
            invite.setOnClickListener(listener::onInviteClick);
            container.addView(invite);
        }
    }
}
