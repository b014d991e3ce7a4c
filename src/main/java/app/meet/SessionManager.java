package app.meet;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetSdk;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import meet.config.PrefStore;
import app.meet3.ResultListener;
import app.meet.error.MeetError;
import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import util.StringUtils;

/**
 * This class is used to manage joining a session and
 * forward the events of this session.
 */
public class SessionManager implements MeetSdk.MeetSdkListener
{
	private static final String TAG = SessionManager.class.getSimpleName();

	private static SessionManager instance = new SessionManager();
	private Application application;
	private MeetSessionProvider session;
	private BinderSdkApi sessionApi;
	private MeetSdk.MeetSdkListener listener;
	/**
	 * Created when the class loads, so the Handler binds to the looper of the thread that first
	 * touches SessionManager.
	 */
	private Handler handler = new Handler();
	private interface AnonJoinTask { void run();}
	private Callback<MeetSdk> sessionCallback = null;
	private AnonJoinTask anonJoinTask = null;
	private BinderSdkApi.ConnectionState connectionState = BinderSdkApi.ConnectionState.DISCONNECTED;
	private BinderSdkApi.SyncState userState = BinderSdkApi.SyncState.NONE;
	/**
	 * One listener each, handed to the api on every join: the api keeps a listener once and calls
	 * it at once with the current state, and its shutdown drops them all.
	 */
	private final BinderSdkApi.ConnectionListener anonJoinListener = new BinderSdkApi.ConnectionListener() {
		@Override
		public void onConnectionChanged(BinderSdkApi.ConnectionState connState, BinderSdkApi.ProxyError proxyError, BinderSdkApi.ErrorType errorType) {
			Log.i(TAG, "connectionState is " + connState);
			if (connState == BinderSdkApi.ConnectionState.CONNECTED && anonJoinTask != null) {
				anonJoinTask.run();
				anonJoinTask = null;
			}
		}
	};
	private final BinderSdkApi.ConnectionListener connectionStateListener = new BinderSdkApi.ConnectionListener() {
		@Override
		public void onConnectionChanged(final BinderSdkApi.ConnectionState connectionState, final BinderSdkApi.ProxyError proxyError, final BinderSdkApi.ErrorType errorType) {
			SessionManager.this.connectionState = connectionState;
			Log.w(TAG, "onConnectionStateChanged state=" + connectionState);
		}
	};
	private final BinderSdkApi.SyncListener syncStateListener = new BinderSdkApi.SyncListener() {
		@Override
		public void onSyncStateChanged(final BinderSdkApi.SyncState syncState, final int progress) {
			Log.w(TAG, "onUserStateChanged state=" + syncState);
			if (syncState != null) {
				userState = syncState;
			}
		}
	};
    /**
     * Holds at most five sessions that could not be ended.
     */
    private BlockingQueue<MeetSdk.GhostSession> ghostQueue = new ArrayBlockingQueue<>(5);

	/**
	 * Constructor.
	 */
    private SessionManager()
	{
		Log.w(TAG, "MxSessionManager");
	}

	/**
	 * This API is used to cleanup for app.
	 */
	private void cleanupForApp()
	{
		Log.d(TAG, "cleanupForApp start");
		if (null != session) {
			session.cleanup();
			session = null;
		}
		listener = null;
		anonJoinTask = null;
		Log.i(TAG, "cleanupForApp end");
	}
	
    /**
	 * This API is used to achieve logic join session for app.
	 *
	 * @param config is {@link SessionTypes.SessionConfig} instance
	 * @param listener is {@link MeetSdk.MeetSdkListener} instance
	 * @param callback is {@link Callback} instance
	 */
	private void joinSessionForApp(final SessionTypes.SessionConfig config, final MeetSdk.MeetSdkListener listener, final Callback<MeetSessionProvider> callback)
	{
		Log.d(TAG, "joinSessionForApp config=" + config);
		this.session = new MeetSessionProvider(this.application, this.sessionApi, null);
		this.session.setEndListener(new SessionTypes.LifeCycleListener()
		{
			@Override
			public void onSessionEnded()
			{
				Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
				cleanupForApp();
			}

			// A session that failed to end is queued so checkGhostMeets can leave or end it later.
			// The contains check keeps duplicates out, and offer drops the session without error
			// once five are queued.
			@Override
			public void onSessionEndFailed(MeetSdk.GhostSession session, int errorCode, String description) {
				Log.e(TAG, "onSessionEndFailed: code={}, message={}", errorCode, description);
				if (!ghostQueue.contains(session)) {
					Log.d(TAG, "onSessionEndFailed: ghost session found, session={}", session);
					ghostQueue.offer(session);
				}
                cleanupForApp();
			}
		});
		this.session.joinSession2(config, new Callback<String>()
		{
			@Override
			public void onSuccess(final String param)
			{
				if (null != callback) {
					callback.onSuccess(SessionManager.this.session);
				}
			}
			
			@Override
			public void onError(final ListItem error)
			{
				Log.e(TAG, "joinSession onFailed error=" + error.toString());
				if (null != callback) {
					callback.onError(error);
				}
			}
		}, listener);
	}

	/**
	 * Sends END_MEET when this user hosted the ghost session and LEAVE_MEET otherwise. The request
	 * goes out only if the binder lookup succeeds and the binder has the call flag. A failed lookup
	 * queues the session again and reports the error; a binder without the call flag reports success.
	 */
	private void leaveGhostSession(final MeetSdk.GhostSession session, final ResultListener<Void> callback) {
		if (session == null) {
			return;
		}

		Log.d(TAG, "leaveGhostSession: session={}", session);
		if (!StringUtils.isEmpty(session.sessionId)) {
			retrieveMeetBinder(session.sessionId, new ResultListener<UserBinder>() {
				@Override
				public void onSuccess(UserBinder binder) {
					if (binder != null && binder.hasMxCallFlag()) {
						ApiRequest request = new ApiRequest(session.isHost ? "END_MEET" : "LEAVE_MEET");
						request.setRequestId(UUID.randomUUID().toString());
						request.putData("meet_key", session.sessionId);

						// Send request
						sessionApi.sendRequest(request, new BinderSdkApi.ResponseListener() {
							@Override
							public void onResponse(JsonResponse response, String errorMsg) {
								// A pending response counts as success as well.
								if (response.isSuccess() || response.isPending()) {
									callback.onSuccess(null);
								} else {
									callback.onError(response.getErrorCode(), response.getErrorDescription());
								}
							}
						});
					} else {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onError(int errorCode, String errorDescription) {
					if (!ghostQueue.contains(session)) {
						ghostQueue.offer(session);
					}
					callback.onError(errorCode, errorDescription);
				}
			});
		}
	}

	/**
	 * This API is used to retrieve link binder information by session key.
	 *
	 * @param sessionKey is session key
	 * @param callback is {@link ResultListener} instance, maybe is null
	 */
	private void retrieveMeetBinder(final String sessionKey, final ResultListener<UserBinder> callback)
	{
		// An empty key returns at once without calling the callback. The callback is also never
		// called when sessionApi is null.
		if (StringUtils.isEmpty(sessionKey)) {
			Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
			return;
		}

		if (null != sessionApi) {
			final ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
			request.setRequestId(UUID.randomUUID().toString());
			request.setObjectId(sessionApi.getUserId());
			request.putData("meet_key", sessionKey);

			// Send request
	        Log.d(TAG, "retrieveMeetBinder(), req={}", request);
			sessionApi.sendRequest(request, new BinderSdkApi.ResponseListener()
			{
				@Override
				public void onResponse(final JsonResponse response, final String errorMessage)
				{
					// Check response status
					if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
						UserBinder item = null;
	                    final JsonData data = response.getData();
						if (null != data) {
							item = new UserBinder();
							item.setItemId(data.getString("id"));
							item.setUserId(sessionApi.getUserId());
						}
						if (null != callback) {
							callback.onSuccess(item);
						}
					} else {
						if (null != callback) {
							callback.onError(response.getErrorCode(), response.getErrorDescription());
						}
					}
				}
			});
		}
	}

	/**
	 * This API is used to check Main Thread.
	 */
	public static void checkMainThread() throws Exception
	{
		if (! isMainThread()) {
            throw new Exception("The API must be called in Main Thread!");
		}
	}

	/**
	 * This API is used to initialize session manager.
	 *
	 * @param context is app Context instance
	 */
	public void initialize(final Application context) throws Exception
	{
		Log.d(TAG, "initialize appContext=" + context);
		this.application = context;

		// Set Activity Tracker
		ActivityTracker.getInstance().register(context);

        PrefStore.getInstance().setContext(context);
	}

    /**
	 * This API is used to join session with config
	 *
	 * @param context is app Context instance
	 * @param sessionKey is session key
	 * @param api is session api instance
	 * @param config is {@link SessionTypes.SessionConfig} instance
	 * @param listener is {@link MeetSdk.MeetSdkListener} instance
	 * @param callback is {@link Callback} instance
	 */
	public void joinSession(final Application context, final String sessionKey, final BinderSdkApi api,
							final SessionTypes.SessionConfig config, final MeetSdk.MeetSdkListener listener, final Callback<MeetSdk> callback) {
		Log.d(TAG, "joinSession config=" + config);
		// Only one session may exist at a time. A second join fails with 258 and leaves the
		// current state untouched.
		if (null != session) {
			callback.onError(MeetError.fromCode(258));
			return;
		}

		this.sessionApi = api;
        this.application = context;
		this.listener = listener;
		this.sessionCallback = callback;

		// Fires 30 seconds after joinSession unless a join result cancels it first. The
		// sessionCallback null check makes sure only one of timeout, success or error reaches the
		// caller.
		final Runnable timeoutTask = new Runnable() {
			@Override
			public void run() {
				if (sessionCallback != null) {
					cleanupForApp();
					sessionCallback.onError(MeetError.fromCode(4));
					sessionCallback = null;
				}
			}
		};

		// The join is deferred until the connection listener sees CONNECTED. Clearing anonJoinTask
		// after the run, or in cleanupForApp, stops a later reconnect from joining a second time.
		anonJoinTask = new AnonJoinTask() {
			@Override
			public void run() {
				joinSessionForApp(config, SessionManager.this, new Callback<MeetSessionProvider>() {
					@Override
					public void onError(ListItem error) {
						Log.e(TAG, "Join session as anonymous user failed and error code is " + error.getIndex()
								+ ", error message is " + error.getLabel());
						handler.removeCallbacks(timeoutTask);
						cleanupForApp();
						if (sessionCallback != null) {
							sessionCallback.onError(error);
							sessionCallback = null;
						}
					}

					@Override
					public void onSuccess(MeetSessionProvider param) {
						handler.removeCallbacks(timeoutTask);
						param.setSessionValid(true);
						Log.i(TAG, "Join session as anonymous user successfully");
						if (sessionCallback != null) {
							sessionCallback.onSuccess(param);
							sessionCallback = null;
						}
					}
				});
			}
		};

		// 30 * 1000 ms = 30 seconds for the whole connect-and-join to finish.
		handler.postDelayed(timeoutTask, 30 * 1000);

		api.addConnectionListener(anonJoinListener);
    }

    /**
	 * This API is used to join session with config
	 *
	 * @param context is app Context instance
	 * @param sessionKey is session key
	 * @param api is session api instance
	 * @param config is {@link SessionTypes.SessionConfig} instance
	 * @param listener is {@link MeetSdk.MeetSdkListener} instance
	 * @param callback is {@link Callback} instance
	 */
	public void joinSessionWithCallback(final Application context, final String sessionKey, final BinderSdkApi api,
                                        final SessionTypes.SessionConfig config, final MeetSdk.MeetSdkListener listener, final Callback<MeetSessionProvider> callback) {
		Log.d(TAG, "joinSession config=" + config);
		if (null != session) {
			callback.onError(MeetError.fromCode(258));
			return;
		}

        this.sessionApi = api;
        this.application = context;

        // The same two listeners on every call: the api adds each once and reports the current
        // state to it right away, so the fields below are up to date.
        api.addConnectionListener(connectionStateListener);
        api.addSyncListener(syncStateListener);

        // isOnline reads userState, which only a sync listener updates. The branch then picks
        // error 272 when not connected and 273 when connected but not synced online.
        if (!isOnline()) {
            if (connectionState != BinderSdkApi.ConnectionState.CONNECTED) {
				callback.onError(MeetError.fromCodeAndMessage(272, "Client doesn't connect to Server!"));
			} else {
				callback.onError(MeetError.fromCodeAndMessage(273, "Client doesn't login to Server"));
			}
            return;
        }

		this.listener = listener;
		joinSessionForApp(config, SessionManager.this, new Callback<MeetSessionProvider>() {
			@Override
			public void onError(ListItem error) {
				cleanupForApp();
				if (null != callback) {
					callback.onError(error);
				}
			}

			@Override
			public void onSuccess(MeetSessionProvider param) {
				param.setSessionValid(true);
				if (null != callback) {
					callback.onSuccess(param);
				}
			}
		});
    }

    /**
	 * This API is used to handle component start.
	 *
	 * @param session is session instance
	 * @param type is component type
	 */
	@Override
	public void onFeatureStarted(final MeetSdk session, final MeetSdk.MeetFeature type)
	{
		Log.w(TAG, "onComponentStarted type=" + type);
		if (null != listener) {
			listener.onFeatureStarted(session, type);
		}

	}

	/**
	 * This API is used to handle session start reconnecting.
	 *
	 * @param session is session instance
	 */
	@Override
	public void onSessionStartReconnecting(final MeetSdk session)
	{
		Log.w(TAG, "onSessionStartReconnecting");
		if (null != listener) {
			listener.onSessionStartReconnecting(session);
		}
	}

	/**
	 * This API is used to handle component stop.
	 *
	 * @param session is session instance
	 * @param type is component type
	 */
	@Override
	public void onFeatureStopped(final MeetSdk session, final MeetSdk.MeetFeature type)
	{
		Log.w(TAG, "onComponentStopped type=" + type);
		if (null != listener) {
			listener.onFeatureStopped(session, type);
		}
	}

	/**
	 * This API is used to handle roster enter.
	 *
	 * @param session is session instance
	 * @param rosteeInfo is rostee instance
	 */
	@Override
	public void onParticipantJoined(final MeetSdk session, final ParticipantState rosteeInfo)
	{
		Log.d(TAG, "onRosterEnter participant=" + rosteeInfo);
		if (null != listener) {
			listener.onParticipantJoined(session, rosteeInfo);
		}
	}

	/**
	 * This API is used to handle recording status changed.
	 *
	 * @param session is session instance
	 * @param state is recording status instance
	 */
	@Override
	public void onRecordingStateChanged(final MeetSdk session, final MeetSdk.RecordingState state)
	{
		Log.w(TAG, "onRecordingStatusChanged");
		if (null != listener) {
			listener.onRecordingStateChanged(session, state);
		}
	}

	/**
	 * This API is used to handle roster leave.
	 *
	 * @param session is session instance
	 * @param rosteeInfo is rostee instance
	 */
	@Override
	public void onParticipantLeft(final MeetSdk session, final ParticipantState rosteeInfo)
	{
		Log.d(TAG, "onRosterLeft participant=" + rosteeInfo);
		if (null != listener) {
			listener.onParticipantLeft(session, rosteeInfo);
		}
	}

	/**
	 * This API is used to handle roster status updated.
	 *
	 * @param session is session instance
	 * @param rosteeInfo is rostee instance
	 */
	@Override
	public void onParticipantStatusChanged(final MeetSdk session, final ParticipantState rosteeInfo)
	{
		Log.d(TAG, "onRosterUpdate participant=" + rosteeInfo);
		if (null != listener) {
			listener.onParticipantStatusChanged(session, rosteeInfo);
		}
	}

	/**
	 * This API is used to handle session reconnect timeout.
	 *
	 * @param session is session instance
	 */
	@Override
	public void onSessionReconnectTimeout(final MeetSdk session)
	{
		Log.w(TAG, "onSessionReconnectTimeout");
		if (null != listener) {
			listener.onSessionReconnectTimeout(session);
		}
	}

	/**
	 * This API is used to handle connection state change.
	 *
	 * @param connected the connection state
	 */
	@Override
	public void onConnectionChanged(boolean connected) {
		if (null != listener) {
			listener.onConnectionChanged(connected);
		}
	}

	/**
	 * This API is used to handle session reconnected.
	 *
	 * @param session is session instance
	 */
	@Override
	public void onSessionReconnected(final MeetSdk session)
	{
		Log.w(TAG, "onSessionReconnected");
		if (null != listener) {
			listener.onSessionReconnected(session);
		}
	}

	/**
	 * This API is used to handle session end.
	 *
	 * @param session is session instance
	 */
	@Override
	public void onSessionEnded(final MeetSdk session)
	{
		Log.w(TAG, "onSessionEnded ");
		// Clearing the callback stops a pending timeout from reporting an error after the session
		// has ended.
		sessionCallback = null;
		if (null != listener) {
			listener.onSessionEnded(session);
		}
	}

	/**
	 * This API is used to handle the session's end by another (its host), told as an error.
	 *
	 * @param session is session instance
	 */
	@Override
	public void onSessionError(final MeetSdk session)
	{
		Log.w(TAG, "onSessionError");
		if (null != listener) {
			listener.onSessionError(session);
		}
	}

	public void checkGhostMeets() {
		Log.d(TAG, "checkGhostMeets");
		if (sessionApi != null && sessionApi.getConnectionState() == BinderSdkApi.ConnectionState.CONNECTED) {
			// Only one ghost session is taken per call. An empty queue yields null, which
			// leaveGhostSession ignores.
			MeetSdk.GhostSession session = ghostQueue.poll();
            leaveGhostSession(session, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void param) {
                    Log.i(TAG, "leaveOrEndGhostSession: completed");
                }

                @Override
                public void onError(int errorCode, String errorDescription) {
                    Log.e(TAG, "leaveOrEndGhostSession: errorCode={}, message={}", errorCode, errorDescription);
                }
            });
		}
	}

    /**
	 * This API is used to get instance of SessionManager singleton.
	 *
	 * @return instance of SessionManager
	 */
	public static SessionManager getInstance()
	{
		return instance;
	}

	/**
	 * This API is used to check is in main thread.
     *
     * @return true mean in main thread, false means not
	 */
	public static boolean isMainThread()
	{
		return (Looper.getMainLooper() == Looper.myLooper());
	}

	/**
	 * This API is used to clear ghost sessions
	 */
	public void clearGhostSessions() {
		ghostQueue.clear();
	}

    /**
	 * This API is used to get current join session.
	 *
	 * @return the session instance
	 */
	public MeetSessionProvider getSession()
	{
		return this.session;
	}

	public boolean isOnline() {
		return userState == BinderSdkApi.SyncState.ONLINE;
	}
}
