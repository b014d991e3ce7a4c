/*
 * Shared entity base adding name, note, reminder, sequence and flag getters read through
 * BinderEntity, and assignee and creator objects built from stored ids.
 */
package app.model;

import android.text.TextUtils;

import util.StringUtils;

public abstract class Base extends BinderEntity {
    protected Feed baseObjectFeed;
    private GroupMembership assignee;
    private GroupMembership creator;

    public GroupMembership getAssignee() {
        // The stored id is re-read on each call; the kept GroupMembership is replaced only when
        // that id differs from its getId(), and dropped when the id is empty, so callers keep one
        // instance while the id holds.
        String assignee = getString("assignee");
        if (!TextUtils.isEmpty(assignee)) {
            if (this.assignee == null || !StringUtils.equals(this.assignee.getId(), assignee)) {
                this.assignee = new GroupMembership();
                this.assignee.setEntityId(assignee);
                this.assignee.setObjectId(objectId);
            }
        } else {
            this.assignee = null;
        }
        return this.assignee;
    }

    public GroupMembership getCreator() {
        // Same reuse rule as getAssignee, keyed on the creator id.
        String creator = super.getString("creator");
        if (!StringUtils.isEmpty(creator)) {
            if (this.creator == null || !StringUtils.equals(creator, this.creator.getId())) {
                this.creator = new GroupMembership();
                this.creator.setEntityId(creator);
                this.creator.setObjectId(objectId);
            }
        } else {
            this.creator = null;
        }
        return this.creator;
    }

    public String getName() {
        return getString("name");
    }

    public String getNote() {
        return getString("note");
    }

    public abstract long getDueDate();

    public long getMyReminderTime() {
        return getLong("my_reminder_time");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public abstract long getCreatedTime();

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public boolean isMarked() {
        return getBoolean("is_marked");
    }
}
