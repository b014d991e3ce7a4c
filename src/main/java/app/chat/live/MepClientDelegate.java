/*
 * Holds the callbacks the host app registers and hands them to the rest of the chat code through
 * getters, and reacts to sync-state changes as a SyncListener. ensureInitialized must run before
 * bus events or unread-count broadcasts can reach this delegate, and it registers both only once.
 * onSyncStateChanged compares each new state with userState, the last state it saw: a drop to NONE
 * runs logout cleanup, and a rise to ONLINE runs login setup. The static getCustomContentProvider
 * exposes handleCustomChatContent only while geotagListener is set; that handler then routes
 * outgoing messages for user or temp boards to the listener.
 */
package app.chat.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import annotation.AnnotationElement;
import org.greenrobot.eventbus.Subscribe;
import call.CallInfo;
import app.chat3.Chat;
import app.chatconfig.ChatDispatcher;
import app.chatconfig.MessageConsumer;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.chat.model.CallbackResult;
import message.OutgoingMessage;
import app.core.UserLookup;
import app.data.DisplayOptions;
import app.meetings.model.BusEvent;
import app.kit.ApplicationDelegate;
import app.ui.listener.Callback;
import app.ui.listener.ContextAction;
import app.ui.listener.ViewDataListener;
import locale.LanguageUtils;
import app.meet.api.MeetSessionBase;
import app.model.Board;
import app.model.UserBinder;
import app.model.UserProfile;
import app.util4.SharedPrefsUtil;
import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.resource.ChatChannel;

import app.resource.StatusItem;
import app.sync.SessionManager;
import app.sdk.BinderSdkApi.SyncListener;
import app.sdk.BinderSdkApi.SyncState;
import app.util5.AppHelper;
import app.util5.TimeZoneUtils;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import java.util.List;
import java.util.TimeZone;

public class MepClientDelegate implements res.ClientDelegate, SyncListener
{
    /**
     * Receives the count that unreadReceiver reads from each unread-count broadcast; while it is
     * null, those broadcasts are dropped.
     */
    private IntListener unreadCountListener;
    /**
     * The last state passed to onSyncStateChanged; it is null before the first call, which keeps
     * the first callback from counting as a logout.
     */
    private SyncState userState;
    private StringBooleanListener subscribeHandler;
    private ContextAction<String> subscribeListener;
    private ContextAction<Context> meetLinkDetectedListener;
    private VoidListener upgradeRequestListener;
    /**
     * Whether this is set decides both whether getCustomContentProvider returns a dispatcher and
     * whether handleCustomChatContent does any work.
     */
    private EntityCallback geotagListener;
    private ChatDispatcher customContentProvider;

    public MepClientDelegate() {
        // Binds handleCustomChatContent as the dispatcher that getCustomContentProvider hands out.
        this.customContentProvider = this::handleCustomChatContent;
    }

    /**
     * Set at the end of the first ensureInitialized call; later calls return early, so the bus and
     * the receiver are not registered twice.
     */
    private boolean initialized;

    /** Registers this delegate once: its bus handlers and the unread count receiver. */
    public void ensureInitialized() {
        if (initialized) {
            return;
        }
        MeetEventBus.register(this);
        // The action string must match the one unreadReceiver checks, or every broadcast it
        // receives would be ignored.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(unreadReceiver,
                new IntentFilter("com.belrazo.ACTION_UNREAD_COUNT_UPDATED"));
        initialized = true;
    }

    /**
     * Create custom chat content
     *
     * @param board    The board which will add custom content
     * @param message  The existing chat content
     * @param consumer The chat content consumer
     */
    private void handleCustomChatContent(final Board board, final OutgoingMessage message,
                                         MessageConsumer consumer) {
        // Without a geotagListener the consumer is never called, only logged;
        // getCustomContentProvider returns null in that state.
        if (this.geotagListener != null) {
            // A board whose id resolves to a user is checked first, so a user board that is also
            // temporary takes the user branch.
            UserBinder userBinder = UserLookup.findUser(board.getId());
            if (userBinder != null) {
                Log.i("Geotagging", "onCreateCustomChatContent: it's user board");
                this.geotagListener.onEntityDetails(new MEPChat(new Chat(userBinder)), message, consumer);
            } else if (board.isTemp()) {
                Log.i("Geotagging", "onCreateCustomChatContent: it's temp board");
                this.geotagListener.onEntityDetails(new MEPChat(new Chat(board)), message, consumer);
            } else {
                Log.i("Geotagging", "onCreateCustomChatContent: no user board, bypass it.");
                // A null result tells the consumer there is no custom content, so the message goes
                // on without it.
                consumer.accept(null);
            }
        } else {
            Log.d("Geotagging", "onCreateCustomChatContent: no custom chat content listener");
        }
    }

    public static ChatDispatcher getCustomContentProvider() {
        // Assumes the delegate registered with MepClient is this class; any other type makes the
        // cast throw ClassCastException.
        final MepClientDelegate delegate = (MepClientDelegate) MepClient.getClientDelegate();
        if (delegate.geotagListener != null) {
            return delegate.customContentProvider;
        }
        return null;
    }

    public void setMeetLinkDetectedListener(final ContextAction<Context> listener) {
        Log.i("MEPClientDelegate", "setOnMeetLinkDetectedListener: listener={}", listener);
        meetLinkDetectedListener = listener;
    }

    /**
     * Reads the count extra, which defaults to 0 when absent, and forwards it only if
     * unreadCountListener is set.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                if(MepClientDelegate.this.unreadCountListener != null){
                    MepClientDelegate.this.unreadCountListener.onCode(intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0));
                }
            }
        }
    };

    /**
     * Set by setReadyListener and called only on the logout transition in onSyncStateChanged.
     */
    private ReadyListener userLoggedOutListener;

    @Override
    public void setReadyListener(ReadyListener listener) {
        Log.i("MEPClientDelegate", "setOnUserLoggedOutListener: listener={}", listener);
        userLoggedOutListener = listener;
    }

    @Override
    public void onSyncStateChanged(SyncState state, int code) {
        Log.d("MEPClientDelegate", "onUserStateChanged(), state={}, detailCode={}, currentState={}", state, code, userState);
        MeetSessionBase manager = MepClientInternal.getMeetManager();

        // Logout runs only when the previous state was known and not NONE. For example, null to
        // NONE does nothing, NONE to NONE does nothing, and ONLINE to NONE clears the stored
        // register_uri, notifies listeners and resets the chat state.
        if (state == SyncState.NONE && userState != null && userState != SyncState.NONE) {
            SharedPrefsUtil.removeValue(ApplicationDelegate.getContext(), "register_uri");
            if (userLoggedOutListener != null) {
                userLoggedOutListener.onUserLoggedOut();
            }
            if (MepClientInternal.getErrorListener() != null) {
                MepClientInternal.getErrorListener().setErrorCode(code);
            }
            // Resets the saved last-active time to 0 as part of the logout cleanup.
            MepClientInternal.saveLastActiveTime(0);
            AnnotationElement element = AnnotationElement.getInstance();
            element.onLoggedOut();
            LiveChatManager.getInstance().cleanup();
        } else if (userState != SyncState.ONLINE && state == SyncState.ONLINE) {

            // This branch runs on any change to ONLINE from another state, including the first
            // call when userState is null; an ONLINE to ONLINE repeat skips it.
            if (manager != null) {
                manager.join(null);
            }

            String id = TimeZone.getDefault().getID();
            // The zone lookup is asynchronous. Only a non-empty result is stored through setTitle,
            // and errors are ignored, so the login setup below does not wait for it.
            TimeZoneUtils.resolveZoneIdAsync(id, new ResultListener<String>() {
                @Override
                public void onSuccess(String zoneId) {
                    if (!TextUtils.isEmpty(zoneId)) {
                        MyProfileInteractorImpl.getInstance().setTitle(zoneId, null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });

            UserProfile profile = MyProfileInteractorImpl.getInstance().getConfig();

            // set the language if none is set yet
            if (!profile.hasLanguage()) {
                String language = LanguageUtils.getDefaultLanguage();
                // An unsupported default language is only logged, and the profile is left without
                // a language.
                if (LanguageUtils.isSupported(language)) {
                    MyProfileInteractorImpl.getInstance().removeTag(language, null);
                } else {
                    Log.i("MEPClientDelegate", "Not supported language:{}", language);
                }
            }

            // The get-started tag is handled only when the setting is enabled and the profile is
            // an owner.
            if (SessionManager.getInstance().getMessageCache().getSettings().isGetStartedEnabled()) {
                if (profile.isOwner()) {
                    // set get started if not set before
                    MxTag tag = MyProfileInteractorImpl.getInstance().findEntryByKey("Internal_User_Get_Started");
                    // With no tag yet, a new one is written with loggedInMobile set to true. With
                    // an existing tag, a value that fails to parse is replaced by fresh options,
                    // and the tag is written only when the flag is null or false, so a tag already
                    // set to true causes no write.
                    if (tag == null) {
                        DisplayOptions options = new DisplayOptions();
                        options.setLoggedInMobile(Boolean.TRUE);
                        Log.d("MEPClientDelegate", "create user tag \"Internal_User_Get_Started\"");
                        MyProfileInteractorImpl.getInstance().setPreference("Internal_User_Get_Started", options.getJson().toString(), null);
                    } else {
                        DisplayOptions options = DisplayOptions.parse(tag.getValue());
                        if (options == null) {
                            options = new DisplayOptions();
                        }

                        if (options.getLoggedInMobile() == null || !options.getLoggedInMobile().booleanValue()) {
                            options.setLoggedInMobile(Boolean.TRUE);
                            Log.d("MEPClientDelegate", "update user tag \"Internal_User_Get_Started\"");
                            MyProfileInteractorImpl.getInstance().updateUserTag2(tag, options.getJson().toString(), null);
                        }
                    }
                }
            }

            AccountManager.getInstance().updateCurrentAccount();
            AnnotationElement.getInstance().onLoggedIn();
            LiveChatManager.getInstance().subscribe();
        }
        Log.d("MEPClientDelegate", "onUserStateChanged(), end");
        // Stored only after both branches have run, so their checks compare against the previous
        // state; the new state is saved even when neither branch fires.
        userState = state;
    }

    private Callback<String> addChatMemberListener;

    /**
     * Like the other logging getters here, it logs the current value on every call; a null return
     * means no listener has been stored.
     */
    public Callback<String> getAddChatMemberListener() {
        Log.d("MEPClientDelegate", "getAddChatMemberListener: listener={}", addChatMemberListener);
        return addChatMemberListener;
    }

    private ContextAction<List<StatusItem>> chatMembersListener;

    private CallButtonListener callButtonListener;

    public CallButtonListener getCallButtonListener() {
        Log.d("MEPClientDelegate", "getCallButtonListener: listener={}", callButtonListener);
        return callButtonListener;
    }

    private MeetNowListener meetNowListener;

    public MeetNowListener getMeetNowListener() {
        return meetNowListener;
    }

    private ContextEntityListener chatOpenListener;

    public ContextEntityListener getChatOpenListener() {
        Log.d("MEPClientDelegate", "getChatOpenListener: listener={}", chatOpenListener);
        return chatOpenListener;
    }

    private EntityEventListener chatHandler;
    private Callback<ChatChannel> callButtonHandler;
    private ViewDataListener<String> chatNameListener;
    private ViewDataListener<String> willSubmitESignListener;
    private EntityUpdateListener contactHandler;
    private EntityPredicate chatActionHandler;
    private PairCallback chatLeaveListener;
    private EntityTimestampListener resendInvitationListener;
    private Callback<Chat> chatContentListener;
    private Callback<Void> closeButtonListener;

    public Callback<Void> getCloseButtonListener() {
        Log.d("MEPClientDelegate", "getCloseButtonListener: listener={}", closeButtonListener);
        return closeButtonListener;
    }

    private Callback<CallInfo> editMeetListener;

    public Callback<CallInfo> getEditMeetListener() {
        Log.d("MEPClientDelegate", "getEditMeetListener: listener={}", editMeetListener);
        return editMeetListener;
    }

    private Callback<CallInfo> joinMeetListener;

    public Callback<CallInfo> getJoinMeetListener() {
        Log.d("MEPClientDelegate", "getJoinMeetListener: listener={}", joinMeetListener);
        return joinMeetListener;
    }

    private Callback<Void> logoutButtonListener;

    public Callback<Void> getOnLogoutButtonListener() {
        Log.d("MEPClientDelegate", "getOnLogoutButtonListener: listener={}", logoutButtonListener);
        return logoutButtonListener;
    }

    private Callback<CallInfo> viewMeetListener;

    public Callback<CallInfo> getViewMeetListener() {
        Log.d("MEPClientDelegate", "getViewMeetListener: listener={}", viewMeetListener);
        return viewMeetListener;
    }

    /**
     * Acts only on bus events of type 170, closing other activities through AppHelper with a null
     * argument; all other types are ignored.
     */
    @Subscribe
    public void onLogoutEvent(BusEvent event) {
        if (event.getType() == 170) {
            AppHelper.finishOtherActivities(null);
        }
    }

    /**
     * Handles type 257 only. subscribeListener takes precedence, and subscribeHandler is used only
     * when it is null. The flag passed to subscribeHandler is false unless the second value is a
     * Boolean true, and a data value that is not a String throws on the cast.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent event) {
        if (event.getType() == 257) {
            if (subscribeListener != null) {
                subscribeListener.onAction((String) event.data);
            } else if (subscribeHandler != null) {
                subscribeHandler.onResult((String) event.data,
                        event.second instanceof Boolean && (Boolean) event.second);
            }
        }
    }

    public ContextAction<Context> getMeetLinkDetectedListener() {
        Log.d("MEPClientDelegate", "getMeetLinkDetectedListener: listener={}", meetLinkDetectedListener);
        return meetLinkDetectedListener;
    }

    private Callback<Void> newChatButtonListener;

    public Callback<Void> getNewChatButtonListener() {
        Log.d("MEPClientDelegate", "getNewChatButtonListener: listener={}", newChatButtonListener);
        return newChatButtonListener;
    }

    private Callback<CallbackResult> removeChatMemberListener;

    public Callback<CallbackResult> getRemoveChatMemberListener() {
        Log.d("MEPClientDelegate", "getRemoveChatMemberListener: listener={}", removeChatMemberListener);
        return removeChatMemberListener;
    }

    public EntityTimestampListener getResendInvitationListener() {
        Log.i("MEPClientDelegate", "getResendInvitationListener: listener={}", resendInvitationListener);
        return resendInvitationListener;
    }

    public VoidListener getUpgradeRequestListener() {
        Log.d("MEPClientDelegate", "getUpgradeRequestListener: listener={}", upgradeRequestListener);
        return upgradeRequestListener;
    }

    /**
     * The plain accessors from here on return the stored field as is, null when unset, without
     * logging.
     */
    public EntityPredicate getChatActionHandler() {
        return chatActionHandler;
    }

    public EntityEventListener getCallButtonHandler() {
        return chatHandler;
    }

    public PairCallback getChatHandler() {
        return chatLeaveListener;
    }

    public EntityUpdateListener getContactHandler() {
        return contactHandler;
    }

    public ViewDataListener<String> getChatLeaveListener() {
        return chatNameListener;
    }

    public ViewDataListener<String> getWillSubmitESignListener() {
        return willSubmitESignListener;
    }

    public Callback<ChatChannel> getChatNameListener() {
        return callButtonHandler;
    }

    public Callback<Chat> getChatContentListener() {
        return chatContentListener;
    }

    public ContextAction<List<StatusItem>> getChatMembersListener() {
        return chatMembersListener;
    }

}
