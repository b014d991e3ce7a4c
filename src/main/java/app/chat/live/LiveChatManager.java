/*
 * Keeps one live-chat status item per routing channel and pushes changes to the chat-members
 * listener that the client delegate holds. subscribe() loads the channels, attaches ACD contacts
 * from the contact cache to them by board id, and seeds a status item per channel id. After that,
 * workspace callbacks edit the channel map, contact-cache callbacks update statuses, and a
 * main-thread handler polls office-hour status every 5 seconds. channels and liveChats share the
 * channel id as key, and each notification sends one batched list of changed items. cleanup()
 * tears all of this down so subscribe() can start again.
 */
package app.chat.live;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.RoutingChannelRepo;
import app.meet3.WorkspaceListLoader;
import app.model.UserBoard;
import app.model.UserBinder;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.resource.LiveChatStatus;
import app.resource.StatusItem;
import app.sync.AcdBoardSync;
import app.sync.ItemChangeListener;
import app.sync.SessionManager;
import app.ui.listener.ContextAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One singleton instance receives both contact-cache item events (ItemChangeListener) and channel
 * add, delete and update events (WorkspaceListCallback).
 */
public class LiveChatManager implements ItemChangeListener<UserBinder>, WorkspaceListLoader.WorkspaceListCallback {

    /**
     * Holder idiom: the JVM builds INSTANCE when getInstance first touches this class, so the
     * private constructor runs once.
     */
    private static class InstanceHolder {
        public static final LiveChatManager INSTANCE = new LiveChatManager();
    }

    /**
     * Builds the polling handler on the main looper, so handleMessage runs on the main thread;
     * message 100 is the only one it handles.
     */
    private LiveChatManager() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Poll tick: re-reads office-hour status, rewrites channel statuses, then
                    // reschedules itself. One message keeps a 5-second loop going until
                    // removeMessages(100) or cleanup() cancels it.
                    case 100:
                        final ContextAction<List<StatusItem>> listener = ((MepClientDelegate) MepClient.getClientDelegate()).getChatMembersListener();
                        // With no listener nothing is read, but the reschedule below still runs,
                        // so polling continues and takes effect once a listener appears.
                        if (listener != null) {
                            Log.v(TAG, "handleMessage: read office hour status");
                            SessionManager.getInstance().getMessageCache().readOfficeHourStatus2(new ResultListener<Integer>() {
                                @Override
                                public void onSuccess(Integer status) {
                                    if (liveChats != null) {
                                        List<StatusItem> chats = new ArrayList<>();
                                        for (UserBoard channel : channels.values()) {
                                            // Channels whose contact status passes
                                            // ignoreOfficeStatus keep their current item status
                                            // and are left out of this pass.
                                            if (channel.getAcdContact() != null && MepClientInternal.ignoreOfficeStatus((int) channel.getAcdContact().getAcdSrStatus())) {
                                                continue;
                                            }
                                            StatusItem liveChat = liveChats.get(channel.getId());
                                            int routingStatus;
                                            // An office-hour status of 60 forces every remaining
                                            // channel to code 60. Any other value falls back to
                                            // the channel's attached contact status, or 0 when no
                                            // contact is attached yet.
                                            if (status == 60) {
                                                routingStatus = 60;
                                            } else {
                                                routingStatus = (channel.getAcdContact() != null) ? (int) channel.getAcdContact().getAcdSrStatus() : 0;
                                            }
                                            LiveChatStatus liveChatStatus = toLiveChatStatus(routingStatus);
                                            // Only channels that already have a status item, and
                                            // whose status really changed, are updated and
                                            // reported. Items are created in subscribe,
                                            // onWorkspacesUpdated and onItemsAdded, never here.
                                            if (liveChat != null && liveChat.getStatus() != liveChatStatus) {
                                                ((MepLiveChatImpl) liveChat).setStatus(liveChatStatus);
                                                chats.add(liveChat);
                                            }
                                        }

                                        if (!chats.isEmpty()) {
                                            Log.d(TAG, "Notify callbacks due to office hours changed: liveChats={}", chats);
                                            listener.onAction(chats);
                                        }
                                    }
                                }

                                @Override
                                public void onError2(int errorCode, String errorMessage) {

                                }
                            });
                        }
                        // Rescheduled after every tick, whatever the listener or read result;
                        // sendEmptyMessageDelayed takes milliseconds, so 5000 is five seconds.
                        super.sendEmptyMessageDelayed(100, 5000);
                        break;
                }
            }
        };
    }

    protected static final String TAG = "LiveChatManager";

    private Handler handler;
    // ACD Channel/Office hours
    private boolean subscribed;
    /**
     * Created by subscribe() only when absent, and released in cleanup(); its workspace change
     * callbacks arrive on this instance.
     */
    private WorkspaceListLoader acdSubscription;
    /**
     * Channels keyed by channel id; findChannel scans the values by board id instead, because
     * contacts carry a board id.
     */
    private Map<String, UserBoard> channels = new HashMap<>();

    // Live Chat/Routing status
    private AcdBoardSync acdBoard;
    /**
     * Status item per channel id; the poll only touches entries that already exist here.
     */
    private Map<String, StatusItem> liveChats = new HashMap<>();

    public static LiveChatManager getInstance() {
        return LiveChatManager.InstanceHolder.INSTANCE;
    }

    /**
     * Releases the channel subscription, detaches from the contact cache, drops any pending poll
     * tick and empties both maps. Both references are nulled, so the next subscribe() creates a
     * new repo and fetches the contact cache again; resetting subscribed lets it run fully.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup: ");
        if (acdSubscription != null) {
            acdSubscription.release();
            acdSubscription = null;
        }

        if (acdBoard != null) {
            acdBoard.removeListener(this);
            acdBoard = null;
        }

        if(handler!= null) {
            handler.removeCallbacksAndMessages(null);
        }

        channels.clear();
        liveChats.clear();
        subscribed = false;
    }

    /**
     * A second call while subscribed only logs. The repo is created and subscribed to workspace
     * changes only when absent, so its change callbacks are registered once per cleanup cycle.
     */
    public void subscribe() {
        if (subscribed) {
            Log.w(TAG, "subscribe: already subscribed!");
            return;
        }

        Log.d(TAG, "subscribe: ");
        subscribed = true;
        channels.clear();
        liveChats.clear();

        if (acdSubscription == null) {
            acdSubscription = new RoutingChannelRepo();
            acdSubscription.subscribeWorkspaces(MyProfileInteractorImpl.getInstance().getTitle(), this);
        }

        // 1. Getting a list of ACD channels
        acdSubscription.loadWorkspaces(new ResultListener<List<UserBoard>>() {
            @Override
            public void onSuccess(List<UserBoard> acdChannels) {
                // A null list leaves both maps empty and adds no contact listener, while the poll
                // that was already scheduled keeps ticking over the empty maps.
                if (acdChannels != null) {
                    for (UserBoard channel : acdChannels) {
                        channels.put(channel.getId(), channel);
                    }

                    // 2. Getting a list of ACD board to get realtime status(routingStatus) of a channel.
                    if (acdBoard == null) {
                        // The contact cache is fetched once and kept until cleanup(); addListener
                        // below runs on each successful load.
                        acdBoard = SessionManager.getInstance().getContactCache();
                    }
                    acdBoard.addListener(LiveChatManager.this);
                    Log.d(TAG, "subscribe: associated ACD board with channel");
                    // To update the ACD contacts data to corresponding channels.
                    List <UserBinder> acdContacts = acdBoard.retrieve();
                    if (acdContacts != null) {
                        for (UserBinder acdContact : acdContacts) {
                            UserBoard channel = findChannel(acdContact.getBoardId());
                            if (channel != null) {
                                channel.setAcdContact(acdContact);
                            }
                        }
                    }

                    // Builds one item per channel, with its status taken from the attached
                    // contact, or MEPLiveChatClosed when no contact matched. This initial set
                    // sends no listener notification.
                    for (UserBoard channel : channels.values()) {
                        MepLiveChatImpl liveChat = new MepLiveChatImpl();
                        liveChat.setName(channel.getName());
                        UserBinder userBinder = channel.getAcdContact();
                        if (userBinder != null) {
                            liveChat.setStatus(toLiveChatStatus((int) userBinder.getAcdSrStatus()));
                        } else {
                            liveChat.setStatus(LiveChatStatus.MEPLiveChatClosed);
                        }
                        liveChats.put(channel.getId(), liveChat);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                // Failure undoes the subscription: the flag clears so subscribe() can be retried,
                // and any scheduled poll tick is removed.
                subscribed = false;
                handler.removeMessages(100);
            }
        });

        // Polling starts immediately, even before the channel load has answered, unless the load
        // has already failed (an error at once clears subscribed).
        if (subscribed) {
            handler.sendEmptyMessageDelayed(100, 5000);
        }
    }

    @Override
    public void onWorkspacesAdded(List<UserBoard> channels) {
        Log.d(TAG, "onACDChannelCreated: ");
        if (channels != null) {
            for (UserBoard channel : channels) {
                this.channels.put(channel.getId(), channel);
            }
        }
    }

    /**
     * Removes each deleted channel from both maps by id, so later polls and contact events ignore
     * it; no notification is sent.
     */
    @Override
    public void onWorkspacesDeleted(List<UserBoard> channels) {
        Log.d(TAG, "onACDChannelDeleted: ");
        if (channels != null) {
            for (UserBoard channel : channels) {
                this.channels.remove(channel.getId());
                liveChats.remove(channel.getId());
            }
        }
    }

    @Override
    public void onWorkspacesUpdated(List<UserBoard> channels) {
        Log.d(TAG, "onACDChannelUpdated: ");
        // Without a listener nothing happens, not even item creation. With one, a missing item is
        // created with the channel name (its status is not set here) and reported, and an existing
        // item is reported only when its name differs.
        ContextAction<List<StatusItem>> listener = ((MepClientDelegate) MepClient.getClientDelegate()).getChatMembersListener();
        if (listener != null) {
            List<StatusItem> changedLiveChats = new ArrayList<>(3);
            if(channels!= null) {
                for (UserBoard channel : channels) {
                    boolean statusChanged = false;
                    StatusItem liveChat = liveChats.get(channel.getId());
                    if (liveChat == null) {
                        liveChat = new MepLiveChatImpl();
                        ((MepLiveChatImpl) liveChat).setName(channel.getName());
                        liveChats.put(channel.getId(), liveChat);
                        statusChanged = true;
                    } else {
                        if (!TextUtils.equals(liveChat.getName(), channel.getName())) {
                            ((MepLiveChatImpl) liveChat).setName(channel.getName());
                            statusChanged = true;
                        }
                    }

                    if (statusChanged) {
                        Log.d(TAG, "onACDChannelUpdated: name changed");
                        changedLiveChats.add(liveChat);
                    }
                }
            }

            if (!changedLiveChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to name changed, liveChats={}", changedLiveChats);
                listener.onAction(changedLiveChats);
            }
        }
    }

    @Override
    public void onItemsRemoved(Collection<UserBinder> changeSet) {

    }

    @Override
    public void onItemsAdded(Collection<UserBinder> changeSet) {
        Log.d(TAG, "onUpdated: ");
        // Without a listener the contacts are not even attached to their channels. With one, each
        // contact whose board id matches a channel is attached, and that channel's status item is
        // created or updated.
        ContextAction<List<StatusItem>> listener = ((MepClientDelegate) MepClient.getClientDelegate()).getChatMembersListener();
        if (listener != null) {
            Collection<UserBinder> acdContacts = changeSet;

            List<StatusItem> changedLiveChats = new ArrayList<>(3);
            if (acdContacts != null) {
                for (UserBinder acdContact : acdContacts) {
                    UserBoard channel = findChannel(acdContact.getBoardId());
                    if (channel != null) {
                        channel.setAcdContact(acdContact);
                        boolean statusChanged = false;
                        StatusItem liveChat = liveChats.get(channel.getId());
                        if (liveChat == null) {
                            liveChat = new MepLiveChatImpl();
                            ((MepLiveChatImpl) liveChat).setName(channel.getName());
                            ((MepLiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) acdContact.getAcdSrStatus()));
                            liveChats.put(channel.getId(), liveChat);
                            statusChanged = true;
                        } else {
                            // An existing status is replaced when it is unset, or when its code is
                            // neither 60 nor the contact's code, so a code 60 written by the poll
                            // survives here. Example: item code 60 with contact code 0 gives no
                            // update, and equal codes give none either; any other mismatch is
                            // updated and reported.
                            if (liveChat.getStatus() == null || (liveChat.getStatus().getCode() != 60 && liveChat.getStatus().getCode() != (int) acdContact.getAcdSrStatus())) {
                                ((MepLiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) acdContact.getAcdSrStatus()));
                                statusChanged = true;
                            }
                        }

                        if (statusChanged) {
                            Log.d(TAG, "onUpdated: status changed");
                            changedLiveChats.add(liveChat);
                        }
                    }
                }
            }

            if (!changedLiveChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to routing status changed, liveChats={}", changedLiveChats);
                listener.onAction(changedLiveChats);
            }
        }
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> changeSet) {
        // Only re-attaches contacts to their channels, with no status change or notification. The
        // next poll tick reads the new contact status from the channel and reports it if it
        // differs, unless the channel is ignored or office status 60 overrides it.
        Log.d(TAG, "onCreated: ");
        // to cache information
        if (changeSet != null) {
            for (UserBinder acdContact : changeSet) {
                UserBoard channel = findChannel(acdContact.getBoardId());
                if (channel != null) {
                    channel.setAcdContact(acdContact);
                }
            }
        }
    }

    /**
     * Linear scan that compares each channel's board id (not its map key) with the given id. The
     * first match wins, and TextUtils.equals also matches two nulls. A null result makes callers
     * skip the contact.
     */
    private UserBoard findChannel(String channelId) {
        if (channels != null) {
            for (UserBoard channel : channels.values()) {
                if (TextUtils.equals(channel.getBoardId(), channelId)) {
                    return channel;
                }
            }
        }

        return null;
    }

    /**
     * Linear search of LiveChatStatus by code; any code without a constant becomes
     * MEPLiveChatClosed, so callers never get null.
     */
    private static LiveChatStatus toLiveChatStatus(int routingStatus) {
        Log.v(TAG, "toLiveChatStatus: routingStatus={}", routingStatus);
        for (LiveChatStatus status : LiveChatStatus.values()) {
            if (status.getCode() == routingStatus) {
                return status;
            }
        }

        return LiveChatStatus.MEPLiveChatClosed;
    }
}
