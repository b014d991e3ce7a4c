package com.belrazo.mepsdk.timeline;

import app.model.UserBinder;

/**
 * A meet of the timeline's meet list. The binder's values are cached while the wrapper sits in the
 * sorted list; refresh re-reads them. The names are those the list reads: getEndTime is the
 * scheduled start, getStartTime the scheduled end, getMaxCount the actual start,
 * getRemainingCount the reminder time; position is 0 reminder, 1 ongoing, 2 invite.
 */
public class MeetWrapper {
    private final UserBinder binder;
    private int position;

    private MeetWrapper(UserBinder binder) {
        this.binder = binder;
        binder.setCacheEnabled(true);
    }

    public static MeetWrapper create(UserBinder binder) {
        return new MeetWrapper(binder);
    }

    public UserBinder getBinder() {
        return binder;
    }

    public MeetWrapper getMeet() {
        return this;
    }

    public void refresh() {
        binder.invalidate();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSessionKey() {
        return binder.getMeetSessionKey();
    }

    public String getTitle() {
        return binder.getMeetTopic();
    }

    public String getDetail() {
        return binder.getMeetAgenda();
    }

    public long getEndTime() {
        return binder.getScheduledStartTime();
    }

    public long getStartTime() {
        return binder.getScheduledEndTime();
    }

    public long getMaxCount() {
        return binder.getMeetStartTime();
    }

    public long getTotalCount() {
        return binder.getCreatedTime();
    }

    /** Has a reminder: a user or meet reminder interval is set. */
    public boolean hasLastMessageTime() {
        return binder.getReminderInterval() != -1L;
    }

    /** The reminder time: the reminder interval before the scheduled start. */
    public long getRemainingCount() {
        return binder.getScheduledStartTime() - binder.getReminderInterval();
    }

    /** Started. */
    public boolean isPaged() {
        return binder.isMeetStarted();
    }

    /** Ended. */
    public boolean isFavorite() {
        return binder.isMeetEnded();
    }

    /** Declined. */
    public boolean isLimitReached() {
        return binder.getRsvpStatus() == 20;
    }

    /** Dismissed. */
    public boolean isCanLoadMore() {
        return binder.getDismissedTime() > 0;
    }

    /** The host is in. */
    public boolean isArchived() {
        return binder.isHostJoined();
    }

    /** An invite waiting for the user's reply. */
    public boolean canSend() {
        return !binder.isOwner() && binder.getRsvpStatus() == 0 && (binder.getStatus() == 10 || hasPending());
    }

    /** The invite is still pending as a membership. */
    public boolean hasPending() {
        return binder.getStatus() == 0;
    }

    /** Not the user's own meet: joined, not started. */
    public boolean isLocked() {
        return !binder.isOwner();
    }

    /** One occurrence of a recurring meet: grouped by session key, the next one shown. */
    public boolean isHidden() {
        return binder.isRecurringMeet();
    }

    @Override
    public String toString() {
        return binder.getId() + "@" + position;
    }
}
