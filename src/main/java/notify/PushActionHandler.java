/*
 * Turns the extras of a tapped or delivered push notification into app actions. process2 reads the
 * action_loc_key extra and sends it to one handler per key group: meeting joins, call-log checks,
 * opening a binder's chat, to-do, feed or transaction view, binder existence checks and
 * meeting-message events. Keys that no handler takes are rebroadcast locally as
 * ACTION_OPEN_NOTIFICATION. Meeting joins that arrive while the SDK is offline are parked on a
 * main-looper handler that polls the sync state every three seconds. The view-opening paths all
 * end in openBinder, which fetches the binder and broadcasts ACTION_OPEN_CHAT.
 */
package notify;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

import app.kit.ApplicationDelegate;
import app.kit.IntentActions;

import app.util4.BoardMeetUtil;
import callinfo.CallState;
import callinfo.PbxCallInfo;
import app.meet.config.MeetConfig;
import app.core.TermsManager;
import app.meetings.model.BusEvent;
import feature.FeatureToggles;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.CallLogInteractor;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.EntryStore;
import app.meet3.ResultListener;
import session.ServiceLocator;
import app.model.UserBoard;
import app.model.UserBinder;
import app.model.Call;
import app.model.UserCallLog;
import org.parceler.Parcels;
import app.res.FeatureFlags;
import app.res.MepClient;
import com.talmelor.pestdaily.R;
import app.call2.RingCallManager;
import app.sdk.BinderSdkApi;
import app.util5.SessionDisplayUtil;
import app.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the retry counter and handler are shared by every push processed in
 * the app process.
 */
public class PushActionHandler {
    private static final String TAG = "c";

    /**
     * meet notification data object
     *
     */
    private static class MeetNotificationData {
        /**
         * Built by onMiaAction from the session_key, user_id and fromNormalMIA extras, and carried
         * as the delayed message's obj until joinMeet runs.
         */
        String sessionKey;
        String userId;
        boolean fromNormalMia;

        @Override
        public String toString() {
            return "MeetNotificationData{" +
                    "sessionKey='" + sessionKey + '\'' +
                    ", userId='" + userId + '\'' +
                    ", isFromNormalMIA='" + fromNormalMia + '\'' +
                    '}';
        }
    }

    // join meeting handler to delay process join meeting message when sync state is offline
    private static class DelayedJoinHandler extends Handler {
        DelayedJoinHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only WHAT_MEET_JOIN messages are acted on; any other message just reaches the base
            // Handler.
            if (msg.what == WHAT_MEET_JOIN) {
                BinderSdkApi.SyncState s = ServiceLocator.getBinderSdkApi().getSyncState();
                if (s == BinderSdkApi.SyncState.ONLINE) {
                    // join meet
                    retryCount = 0;
                    // Any other queued join is dropped before joining, so one online check leads
                    // to exactly one join.
                    handler.removeMessages(WHAT_MEET_JOIN);
                    // Passes null as the origin intent, since the queued message holds only the
                    // notification data.
                    joinMeet(null, (MeetNotificationData) msg.obj);
                } else {
                    // Example: onMiaAction queues the first check three seconds after the push;
                    // each offline result raises retryCount, so checks that bring it to 1 through
                    // 10 requeue, and the eleventh offline check shows the toast, about eleven
                    // checks three seconds apart.
                    retryCount++;
                    // A copy is posted because the Looper recycles msg once handleMessage returns,
                    // and a message still in use cannot be sent again.
                    if (retryCount <= MAX_RETRY_COUNT) {
                        // continue to retry
                        handler.sendMessageDelayed(Message.obtain(msg), RETRY_DELAY_TIME);
                    } else {
                        // stop retry
                        UiUtils.showShortToastRes(ApplicationDelegate.getContext(),
                                R.string.Unable_to_join_meet);
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

    private static final int WHAT_MEET_JOIN = 1;
    /**
     * Bound to the main looper, so join checks and the toasts they show run on the UI thread.
     */
    private static Handler handler = new DelayedJoinHandler(Looper.getMainLooper());
    /**
     * Shared across all MIA pushes; reset by onMiaAction and by a successful online join.
     */
    private static int retryCount = 0;
    private static final int MAX_RETRY_COUNT = 10; // total is 30s
    private static final int RETRY_DELAY_TIME = 3000; // 3 seconds

    /**
     * Process a push notification intent
     * @param context
     * @param originIntent
     */
    public static boolean process2(final Context context, final Intent originIntent) {
        Log.d(TAG, "process(), intent: " + originIntent);

        // A null intent, or one without extras, returns false and sends no broadcast.
        if (originIntent == null) {
            Log.e(TAG, "process() invalid intent!");
            return false;
        }


        // The extras are read once and handed to whichever handler the key selects.
        final Bundle extras = originIntent.getExtras();
        Log.d(TAG, "process(), extras = " + extras);

        if (extras == null) {
            Log.e(TAG, "process(), extras = null");
            return false;
        }

        // A missing key is null, matches none of the literals and falls through to the unhandled
        // broadcast.
        String actionLocKey = extras.getString("action_loc_key");
        boolean handled = false;
        // MIA passes no intent from here, unlike processCallingUi, so joinMeet gets a null origin
        // intent on this path.
        if ("MIA".equals(actionLocKey)) {
            onMiaAction(null, extras);
            handled = true;
        } else if ("MVA".equals(actionLocKey) || "MHA".equals(actionLocKey)) {
            // When the MVA feature flag is on, the method returns false at once: no handler runs
            // and no fallback broadcast is sent. The BIA, CIA and TIA checks below work the same
            // way.
            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.MVA)) {
                Log.d(TAG, "process(), should not have MVA");
                return false;
            }

            onMvaAction(context, extras);
            handled = true;
        }
        // The groups are separate if statements, but every key literal is distinct, so at most one
        // group can claim a given key.
        if ("ACA".equals(actionLocKey)) {
            onAcaAction(context, extras);
            handled = true;
        }
        if ("BIA".equals(actionLocKey)) {
            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.BIA)) {
                Log.d(TAG, "process(), should not have BIA");
                return false;
            }

            onBiaAction(context, extras);
            handled = true;
        } else if ("CIA".equals(actionLocKey)) {
            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.CIA)) {
                Log.d(TAG, "process(), should not have CIA");
                return false;
            }
            onCiaAction(context, extras);
            handled = true;
        }
        if ("TIA".equals(actionLocKey)) {
            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.TIA)) {
                Log.d(TAG, "process(), should not have TIA");
                return false;
            }

            onTiaAction(context, extras);
            handled = true;
        }
        if ("BDA".equals(actionLocKey)) {
        } else if ("CDA".equals(actionLocKey)) {
            // CDA reuses the BIA binder-existence check.
            onBiaAction(context, extras);
            handled = true;
        } else if ("BJA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BLA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("CLA".equals(actionLocKey)) {
        }

        // Every key in this chain and in the P-key chain below opens the binder's chat through
        // onOchatAction.
        if ("BCA".equals(actionLocKey) || "BAA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BFA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BFDA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BPA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BVA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BMA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BNA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("BEA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        }

        if ("PA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("PDA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("PCA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        } else if ("PAA".equals(actionLocKey)) {
            onOchatAction(context, extras);
            handled = true;
        }

        // To-do keys open the binder plainly; FRMA and TRMA go through openFeed, which also passes
        // the sequence of the first flow or to-do.
        if ("TCRA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("FRMA".equals(actionLocKey)) {
            openFeed(context, extras);
            handled = true;
        } else if ("TUPA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TDLA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TASA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TDDA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TCPA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TCMA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TATA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        } else if ("TRMA".equals(actionLocKey)) {
            openFeed(context, extras);
            handled = true;
        } else if ("TRPA".equals(actionLocKey)) {
            openTodo2(context, extras);
            handled = true;
        }

        // GIA is forced to unhandled, so its extras always go out in the fallback broadcast.
        if ("GIA".equals(actionLocKey)) {
            handled = false;
        }

        // PMA is re-posted as an EventBus event rather than opening any view.
        if ("PMA".equals(actionLocKey)) {
            onPmaAction(context, extras);
            handled = true;
        }

        if ("TRAA".equals(actionLocKey)) {
            openTransactionDetails(context, extras);
            handled = true;
        } else if ("TRSA".equals(actionLocKey)) {
            openTransactionDetails(context, extras);
            handled = true;
        } else if ("TRUA".equals(actionLocKey)) {
            openTransactionDetails(context, extras);
            handled = true;
        }

        // The full extras are copied, so receivers see the same keys the push carried.
        if (!handled) {
            Log.i(TAG, "process: action_loc_key={} not handled", actionLocKey);
            // deliver notification with extras
            final Intent broadcast = new Intent(IntentActions.ACTION_OPEN_NOTIFICATION);
            broadcast.putExtras(extras);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
        // True only when some handler ran; the fallback broadcast path returns false.
        return handled;
    }

    /**
     * Process notification
     * @param intent
     */
    public static void processCallingUi(Intent intent) {
        Log.d(TAG, "processCallingUI");

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // Only MIA is acted on here; the intent itself is passed on so joinMeet can hand it to the
        // session-timeout check.
        String actionLocKey = extras.getString("action_loc_key");
        if ("MIA".equals(actionLocKey)) {
            onMiaAction(intent, extras);
        }
    }

    /**
     * Handling CIA
     * @param context
     * @param data
     */
    private static void onCiaAction(Context context, Bundle data) {
    }

    /**
     * Handling MIA
     * @param data
     */
    private static void onMiaAction(Intent originIntent, Bundle data) {
        Log.d(TAG, "onMIA(), " + data);

        // Resetting the counter and clearing queued joins makes a new MIA replace any earlier one
        // still waiting for sync.
        retryCount = 0;
        handler.removeMessages(WHAT_MEET_JOIN);

        String sessionKey = data.getString("session_key");
        String userId = data.getString("user_id");

        // check if it is in meeting
        MeetManager meetManager = MeetManager.getInstance();
        String meetSessionKey = meetManager.getSessionKey();
        // Objects.equals treats two nulls as equal, so a push without session_key also takes this
        // early return when the current session key is null.
        if (Objects.equals(sessionKey, meetSessionKey)) {
            // already in this meeting
            UiUtils.exitFloating();
            return;
        }

        MeetNotificationData m = new MeetNotificationData();
        m.sessionKey = sessionKey;
        m.userId = userId;
        // fromNormalMIA defaults to false when it is absent.
        m.fromNormalMia = data.getBoolean("fromNormalMIA", false);

        // fetch binder with session key and join the meet
        BinderSdkApi.SyncState s = ServiceLocator.getBinderSdkApi().getSyncState();
        // Only OFFLINE is delayed; any other sync state joins immediately.
        if (s == BinderSdkApi.SyncState.OFFLINE) {
            // delay the join
            ServiceLocator.getBinderSdkApi().clearCache();
            Message joinMsg = Message.obtain();
            joinMsg.what = WHAT_MEET_JOIN;
            joinMsg.obj = m;
            // The first check comes RETRY_DELAY_TIME (3000 ms) later on the main looper.
            handler.sendMessageDelayed(joinMsg, RETRY_DELAY_TIME);
        } else {
            // join now
            joinMeet(originIntent, m);
        }
    }

    /**
     * join to meet with meet notification data object
     * @param originIntent
     */
    private static void joinMeet(Intent originIntent, MeetNotificationData arg) {
        Log.d(TAG, "joinMeet data={}", arg);

        final Context context = ApplicationDelegate.getContext();
        // With site names enabled, only pushes carrying a user_id go on, looked up by that
        // account; otherwise only pushes whose user_id equals the last logged-in user go on. Any
        // other push ends here with no toast.
        if (AndroidUtils.isSiteNameEnabled(context)) {
            if (!TextUtils.isEmpty(arg.userId)) {
                // meet from another account
                Log.d(TAG, "joinMeet: meet from another account");
                MeetManager.getInstance().retrieveMeetBinderByAccount(arg.userId, arg.sessionKey, new ResultListener<Call>() {
                    @Override
                    public void onSuccess(Call meet) {
                        // A null or ended meeting only logs a warning; there is no ring and no
                        // toast.
                        if (meet != null && !meet.isEnded()) {
                            // start ring
                            RingCallManager ringCallManager = RingCallManager.getInstance();
                            ringCallManager.startRing(meet, arg.userId, false, arg.fromNormalMia);
                        } else {
                            Log.w(TAG, "joinMeet: meet is ended!");
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, errorMsg);
                        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Unable_to_join_meet);
                    }
                });
            }
        } else if (!TextUtils.isEmpty(arg.userId) && TextUtils.equals(arg.userId, ApplicationDelegate.getLastLoginUserId())) {
            Log.d(TAG, "joinMeet: meet from current account");
            // if not linked, query the meet anonymously with the device id
            if (MepClient.isLinked()) {
                MeetManager.getInstance().queryMeetAndRetrieve(arg.sessionKey, true, new ResultListener<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder meet) {
                        Log.i(TAG, "retrieveMeetBinder(), meet={}", meet);
                        // An ended meeting is ignored without a toast; only errors show
                        // Unable_to_join_meet.
                        if (!meet.isMeetEnded()) {
                            // start ring
                            RingCallManager.getInstance().startMeetRing(meet, arg.userId, false);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, errorMsg);
                        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Unable_to_join_meet);
                    }
                });
            } else {
                // use the device id to query
                EntryStore interactor = MyProfileInteractorImpl.getInstance();
                interactor.getDeviceId(new ResultListener<String>() {
                    @Override
                    public void onSuccess(String deviceId) {
                        // The anonymous query is nested in the device-id callback, so it runs only
                        // after a device id arrives.
                        TermsManager.getInstance().newFileService().queryMeetAnonymous(arg.sessionKey, deviceId, null, new ResultListener<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder meet) {
                                Log.d(TAG, "queryMeetAnonymous(), meet={}", meet);
                                if (!meet.isMeetEnded()) {
                                    // start ring
                                    RingCallManager.getInstance().startMeetRing(meet, arg.userId, false);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMsg) {
                                Log.e(TAG, "queryMeetAnonymous(), errorCode={}, message={}", errorCode, errorMsg);
                                // A timed-out session for the current user goes to the
                                // session-timeout check with the origin intent, which is null when
                                // the join came via process2 or a delayed retry; any other failure
                                // shows the toast.
                                if (AccountManager.isSessionTimedOut(SessionManager.getInstance().getUserId())) {
                                    // session time out
                                    SessionDisplayUtil.forceCheckSessionTimeout(originIntent);
                                } else {
                                    UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Unable_to_join_meet);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e(TAG, "getAnonymousUser(), errorCode={}, message={}", errorCode, errorMsg);
                        UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Unable_to_join_meet);
                    }
                });
            }
        }
    }

    /**
     * Handling MVA
     * @param data
     */
    private static void onMvaAction(final Context context, Bundle data) {
        Log.d(TAG, "onMVA(), " + data);
        String boardId = data.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {

        }
    }

    /**
     * Handling BIA/CDA
     * @param context The context
     * @param data The notification data.
     */
    private static void onBiaAction(final Context context, Bundle data) {
        Log.d(TAG, "onBIA(), " + data);

        String boardId = data.getString("board_id");
        // Only a deletion is reported: a null binder and any fetch error show the same alert, and
        // a found binder causes no action.
        BoardMeetUtil.fetchBinder(boardId, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                // check if deleted
                if (binder == null) {
                    MXAlertDialog.showPositiveAlert(context, context.getResources().getString(R.string.The_Binder_has_been_deleted), R.string.GotIt, null);
                }
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                MXAlertDialog.showPositiveAlert(context, context.getResources().getString(R.string.The_Binder_has_been_deleted), R.string.GotIt, null);
            }
        });
    }

    /**
     * Handling TIA.
     * @param data
     */
    private static void onTiaAction(Context context, Bundle data) {
        Log.d(TAG, "onTIA(), " + data);
    }

    /**
     * Handling BJA/BLA/BAA/BCA/BFA/BVA/BMA etc.
     * @param data
     */
    private static void onOchatAction(final Context context, final Bundle data) {
        Log.d(TAG, "openChat(), " + data);
        String boardId = data.getString("board_id");
        if (TextUtils.isEmpty(boardId)) {
            Log.e(TAG, "openChat(), binder id is empty");
            return;
        }

        // With an extra listener registered, it receives the board id and a target view of 0;
        // otherwise the binder is fetched and broadcast through openBinder.
        if (MeetConfig.getExtraListener() != null) {
            Bundle args = new Bundle();
            // set the target view
            args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MeetConfig.getExtraListener().onExtra(boardId, args);
        } else {
            Log.w(TAG, "openChat(), callback listener is null!");
            // Null args means the chat broadcast carries no view type or sequence.
            openBinder(context, boardId, null);
        }
    }

    /**
     * Handling TCRA/TUPA/TDLA etc.
     *
     * @param extras
     */
    private static void openTodo2(final Context context, Bundle extras) {
        Log.d(TAG, "openTodo(), extras = " + extras);
        // Needs only board_id; the rest of the extras is ignored.
        String boardId = extras.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {
            openBinder(context, boardId, null);
        } else {
            Log.e(TAG, "openTodo, boardId = " + boardId);
        }
    }

    /**
     * Handling FRMA/TRMA
     * @param context
     * @param data
     */
    private static void openFeed(final Context context, Bundle data) {
        Log.d(TAG, "openTodo(), extras = " + data);
        String boardId = data.getString("board_id");
        String request = data.getString("request");
        String key = data.getString("action_loc_key");
        Bundle args = new Bundle();
        // A null request is parsed as an empty string, which throws JSONException, as do a missing
        // object, board or array and an empty array; all of these are caught and printed, so
        // nothing opens.
        try {
            JSONObject obj = new JSONObject(request == null ? "" : request);
            JSONObject board = obj.getJSONObject("object").getJSONObject("board");

            long sequence = 0;
            // key is never null here because process2 sends only FRMA and TRMA into this method.
            // TRMA reads the first to-do and FRMA the first flow; optLong gives 0 when sequence is
            // absent.
            if (key.equals("TRMA")) {
                JSONArray todos = board.getJSONArray("todos");
                JSONObject todo = todos.getJSONObject(0);
                sequence = todo.optLong("sequence");
                args.putString("type", "todo");
            } else {
                JSONArray flows = board.getJSONArray("flows");
                JSONObject flow = flows.getJSONObject(0);
                sequence = flow.optLong("sequence");
                args.putString("type", "flow");
            }
            // The board id is checked only after parsing, so an empty id with bad JSON ends in the
            // catch block instead of this log.
            if (!TextUtils.isEmpty(boardId)) {
                args.putLong("feed_sequence", sequence);
                openBinder(context, boardId, args);
            } else {
                Log.e(TAG, "openTodo, boardId = " + boardId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handling TRAA/TRSA/TRUA
     *
     * @param context
     * @param data
     */
    private static void openTransactionDetails(Context context, Bundle data) {
        if (data == null) {
            Log.w(TAG, "openTransactionDetails: no extras");
            return;
        }

        String request = data.getString("request");
        Log.i(TAG, "openTransactionDetails: request={}", request);
        // A null or empty request does nothing. Unlike openFeed, the binder id comes from board.id
        // inside the request, not from the board_id extra.
        if (!util.StringUtils.isEmpty(request)) {
            try {
                JSONObject object = new JSONObject(request);

                JSONObject boardObj = object.getJSONObject("object");
                if (boardObj == null) {
                    return;
                }
                // get board object
                boardObj = boardObj.getJSONObject("board");

                if (boardObj != null) {
                    // -1 stays when the feeds array is absent; when it is present, the first
                    // feed's sequence is used, or 0 if that feed has none.
                    long feedSequence = -1;

                    JSONArray feedsObj = boardObj.optJSONArray("feeds");
                    if (feedsObj != null) {
                        JSONObject feedObj = feedsObj.getJSONObject(0);
                        feedSequence = feedObj.optLong("sequence");
                    }

                    // get binder id
                    String boardId = boardObj.optString("id");
                    if (TextUtils.isEmpty(boardId)) {
                        return;
                    }

                    Bundle bundle = new Bundle();
                    // The keys type and feed_sequence match those openFeed sets, so the chat
                    // receiver reads both paths the same way.
                    bundle.putString("type", "feed");
                    bundle.putLong("feed_sequence", feedSequence);

                    openBinder(context, boardId, bundle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * open a binder with binder id.
     * @param boardId The binder id.
     * @param args The bundle to be passed.
     */
    private static void openBinder(final Context context, String boardId, final Bundle args) {
        // A null context means no dialog and no fetch.
        if (context == null) {
            return;
        }
        // A new client is made for each call, and its listener is attached before the fetch
        // starts. Each of the three callbacks dismisses the progress dialog and disconnects the
        // client, so the client is released whichever way the fetch ends.
        final ApiClient client = new BinderActionsFactory();
        client.setEventListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onOnlineChanged(boolean online) {
                ProgressDialogManager.dismissDialog();

                UserBinderVO binder = new UserBinderVO();
                // The view object is filled from the fetched account and wrapped with Parceler so
                // it can travel in the intent.
                binder.copyFrom(client.getAccount());
                Intent broadcast = new Intent(IntentActions.ACTION_OPEN_CHAT);
                broadcast.putExtra("UserBinderVO", Parcels.wrap(binder));
                if (args != null) {
                    // Extra args such as type and feed_sequence go in the same broadcast beside
                    // UserBinderVO.
                    broadcast.putExtras(args);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                if (client != null) {
                    client.disconnect();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorDesc) {
                ProgressDialogManager.dismissDialog();
                if (client != null) {
                    client.disconnect();
                }
            }

            @Override
            public void onWarning(int warnCode, String warnDesc) {
                ProgressDialogManager.dismissDialog();

                if (client != null) {
                    client.disconnect();
                }
            }
        });

        // Shown before the fetch and dismissed by whichever callback fires first.
        ProgressDialogManager.showDefault(context);
        client.fetchDetails(boardId, null);
    }

    /**
     * Handling PMA
     *
     * @param context
     * @param data
     */
    private static void onPmaAction(Context context, Bundle data) {
        BusEvent event = new BusEvent(R.id.MSG_BELRAZO_MEET_MESSAGE);
        event.setExtras(data);
        // Subscribers receive all extras and can pick the event for their meeting by the
        // session_key set as the tag.
        event.setTag(data.getString("session_key"));
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    /**
     * Handle ACA
     *
     * @param context
     * @param data
     */
    private static void onAcaAction(Context context, Bundle data) {
        if (data == null) {
            Log.w(TAG, "onACA: no extras");
            return;
        }

        String request = data.getString("request");
        Log.i(TAG, "onACA: request={}", request);
        // A null or empty request does nothing; otherwise only the first entry of user.call_logs
        // is read, and its call_id selects the log from the subscribed list.
        if (!util.StringUtils.isEmpty(request)) {
            try {
                JSONObject object = new JSONObject(request);

                JSONObject responseObj = object.getJSONObject("object");
                if (responseObj == null) {
                    return;
                }

                JSONObject userObj = responseObj.getJSONObject("user");
                if (userObj == null) {
                    return;
                }

                //get relative call_logs.
                JSONArray callLogsArray = userObj.getJSONArray("call_logs");
                if (callLogsArray == null || callLogsArray.length() <= 0) {
                    return;
                }
                //get the first call log, then filter the target call log later.
                JSONObject callLogObj = callLogsArray.getJSONObject(0);
                if (callLogObj == null) {
                    return;
                }
                // getString throws JSONException when call_id is missing, which ends in the catch
                // block.
                final String callId = callLogObj.getString("call_id");

                // A null repository ends processing quietly.
                CallLogInteractor callLogInteractor = TermsManager.getInstance().getTermsRepository();

                if (null == callLogInteractor) {
                    return;
                }

                callLogInteractor.subscribeCallLogs(new ResultListener<List<UserCallLog>>() {

                    @Override
                    public void onSuccess(List<UserCallLog> callLogs) {
                        if (null == callLogs) {
                            return;
                        }
                        // The first log with the same call id decides, and the break stops the
                        // loop after it.
                        for (UserCallLog callLog : callLogs) {
                            if (util.StringUtils.equals(callId, callLog.getCallId())) {
                                PbxCallInfo info = new PbxCallInfo(callLog);
                                // A still-ringing call opens the incoming-call screen; any other
                                // state posts ENDED only when the call equals the last ringing
                                // call, so unrelated logs cause nothing.
                                if (info.getState() == CallState.RINGING) {
                                    Navigator.navigateToIncomingCall(context, info, null);
                                } else if (info.equals(app.call4.CallManager.getInstance().getLastRingCall())) {
                                    // The ringing call was declined, answered or given up: its ring screen closes.
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new app.call4.CallManager.CallStateEvent(
                                            null, app.call4.CallManager.CallEventType.ENDED));
                                }
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError2(int i, String s) {
                        Log.e(TAG, "onACA: errorCode={}, message={}", i, s);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
