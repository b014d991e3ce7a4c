/*
 * Shares one view model across callers as a static singleton, tied to whichever board was last
 * passed to getInstance. Switching to a different board id resets the unread count and the
 * reference count to 0. retain and onCleared count users and drop the singleton when the count
 * falls to zero.
 */
package com.belrazo.binder.ui.chat;

import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Board;
import app.model.GroupMembership;
import app.sync.UnreadBinderIndex;
import app.util4.BoardMeetUtil;

public class ChatFeedViewModel extends ViewModel {
    private static ChatFeedViewModel instance = null;
    private int refCount = 0;

    private Board binder = null;
    private MutableLiveData<Integer> unreadCount;
    private ObservableBoolean flags = new ObservableBoolean();

    private ChatFeedViewModel(Board model) {
        setBinder(model);
    }

    public synchronized static ChatFeedViewModel getInstance(Board model) {
        if (instance == null) {
            instance = new ChatFeedViewModel(model);
        } else {
            // isSameBinder is false when either board is null, so a null model always triggers
            // setBinder.
            if (!instance.isSameBinder(model)) {
                // Not same binder, set the new one.
                instance.setBinder(model);
            }
        }
        return instance;
    }

    private void setBinder(Board binder) {
        this.binder = binder;
        //init unread count
        if (unreadCount == null) {
            unreadCount = new MutableLiveData<>();
        }
        unreadCount.setValue(0);
        // The count restarts at 0 for each new board, so retains made for the previous board no
        // longer count.
        refCount = 0;
    }

    private boolean isSameBinder(Board binder) {
        if (binder == null || this.binder == null) {
            return false;
        }
        return TextUtils.equals(binder.getBoardId(), this.binder.getBoardId());
    }

    @Override
    public void onCleared() {
        // After two retain calls, the first onCleared leaves 1 and the second clears the board and
        // the singleton. A count already at 0 is clamped back to 0.
        refCount--;
        if (refCount <= 0) {
            refCount = 0;
            binder = null;
            instance = null;
        }
    }

    /**
     * Returns -1 when there is no board, or when a pending call has no fallback member. For a
     * pending call with a member, it gives 10 when that member's status is 10 and 0 for any other
     * status.
     */
    public int getFeedType() {
        if (binder == null) {
            return -1;
        } else if (BoardMeetUtil.isPendingCall(binder)) {
            GroupMembership groupMembership = UnreadBinderIndex.findFallbackMember(binder);
            if (groupMembership == null) {
                return -1;
            } else if (groupMembership.getStatus() == 10) {
                return 10;
            } else {
                return 0;
            }
        } else {
            return BoardMeetUtil.getChannelStatus(binder);
        }
    }

    public long getFeedId() {
        return binder != null ? BoardMeetUtil.getFeedId(binder) : 0;
    }

    public MutableLiveData<Integer> getUnreadCount() {
        if (unreadCount == null) {
            unreadCount = new MutableLiveData<>();
        }
        return unreadCount;
    }

    public boolean isFlagSet() {
        return flags.get();
    }

    public void setFlag(boolean open) {
        flags.set(open);
    }

    public void retain() {
        refCount++;
    }
}
