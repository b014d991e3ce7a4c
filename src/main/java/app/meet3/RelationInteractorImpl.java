/*
 * Issues relation, invitation and social-connection requests for the current user through a
 * BinderSdkApi client. Each request is an ApiRequest with a random UUID request id and an
 * anonymous response handler that turns the JSON reply into a ResultListener success or error.
 * init must run first, because client is null until then and every request method dereferences it.
 * Several public methods are thin wrappers: scheduleTimeSlot and shareTimeSlot fill in defaults
 * for createTimeSlot and sendTimeSlot, and both social-connection methods funnel into
 * createSocialChannel. Besides what init stores, the relations map and subscriptionId are the only
 * mutable state, and cleanup clears both.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonData;
import app.model.UserBinder;
import app.model.UserRelation;
import app.sdk.BinderSdkApi;
import app.util6.BoardUtils;

public final class RelationInteractorImpl implements FileInteractor {
    private BinderSdkApi client;
    private FileInteractor.FileListener listener;
    /**
     * Relation cache keyed by id. cleanup empties it.
     */
    private final Map<String, UserRelation> relations = new HashMap();
    /**
     * Id that unsubscribe leaves. While it is null or empty, unsubscribe does nothing.
     */
    private String subscriptionId = null;

    /**
     * Shared builder for CREATE_SOCIAL_CONNECTION. type and email are always sent, even when email
     * is null. Each other string goes in only when non-empty, and uniqueId travels as user_id.
     * resend_invitation_code is sent only when the Boolean is non-null, so createSocialConnection
     * omits it while createSocialConnectionWithEmail sends true. On success the callback receives
     * data.board_id, or null when the response has no data object.
     */
    private void createSocialChannel(String email, String phoneNumber, int type, String name, String firstName, String lastName, String uniqueId, Boolean resendInvitationCode, final ResultListener<String> callback) {
        ApiRequest request = new ApiRequest("CREATE_SOCIAL_CONNECTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        request.putData("type", type);
        request.putData("email", email);
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.putData("phone_num", phoneNumber);
        }
        if (!TextUtils.isEmpty(name)) {
            request.putData("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.putData("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.putData("last_name", lastName);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            request.putData("user_id", uniqueId);
        }
        if (resendInvitationCode != null) {
            request.putData("resend_invitation_code", resendInvitationCode);
        }
        Log.d("UserRelationInteractorImpl", "createSocialChannel, req={}", request);
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.d("UserRelationInteractorImpl", "createSocialChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    JsonData respData = response.getData();
                    if (respData != null) {
                        boardId = respData.getString("board_id");
                    }
                    ResultListener resultListener = callback;
                    if (resultListener != null) {
                        resultListener.onSuccess(boardId);
                        return;
                    }
                    return;
                }
                ResultListener resultListener2 = callback;
                if (resultListener2 != null) {
                    resultListener2.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Throws IllegalArgumentException before any request when both email and phone number are
     * empty; either one is enough. last_name is sent even when empty or null, and company is sent
     * as display_id. The request always asks for no relation board and suppresses the invite feed.
     * On success the callback gets a UserRelation built from relation_id under the current user's
     * id, or null when the response has no data.
     */
    @Override // app.meet3.FileInteractor
    public void createTimeSlot(String name, String firstName, String lastName, String company, String email, String uniqueId, String phoneNumber, String welcomeMessage, boolean noOnboardingFeeds, final ResultListener<UserRelation> callback) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
        Log.i("UserRelationInteractorImpl", "createRelation(), email={}, phoneNumber={}", email, phoneNumber);
        ApiRequest request = new ApiRequest("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        if (!TextUtils.isEmpty(name)) {
            request.putData("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.putData("first_name", firstName);
        }
        request.putData("last_name", lastName);
        if (!TextUtils.isEmpty(company)) {
            request.putData("display_id", company);
        }
        if (!TextUtils.isEmpty(email)) {
            request.putData("email", email);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            request.putData("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(welcomeMessage)) {
            request.putData("welcome_message", welcomeMessage);
        }
        request.putData("no_relation_board", Boolean.TRUE);
        request.putOption("supress_invite_feed", Boolean.TRUE);
        // The email and SMS options are switched off together; this method cannot switch off only
        // one of them.
        if (noOnboardingFeeds) {
            request.putOption("email_off", Boolean.TRUE);
            request.putOption("sms_off", Boolean.TRUE);
        }
        Log.d("UserRelationInteractorImpl", "createRelation: req={}", request);
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.i("UserRelationInteractorImpl", "createRelation(), response={}", response);
                if (response.isSuccess()) {
                    UserRelation relation = null;
                    JsonData respData = response.getData();
                    if (respData != null) {
                        String relationId = respData.getString("relation_id");
                        relation = new UserRelation(RelationInteractorImpl.this.client.getUserId(), relationId);
                    }
                    ResultListener resultListener = callback;
                    if (resultListener != null) {
                        resultListener.onSuccess(relation);
                        return;
                    }
                    return;
                }
                ResultListener resultListener2 = callback;
                if (resultListener2 != null) {
                    resultListener2.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends INVITE_INTERNAL_USER, using MyProfileInteractorImpl's getTitle as the object id
     * instead of the client's user id. Parameters map onto keys other than their names: customData
     * is sent as email, color as phone_number, scope as display_id, title as name and displayName
     * as first_name. At least one of customData and color must be non-empty, or
     * IllegalArgumentException is thrown before sending. The callback gets null on success.
     */
    @Override // app.meet3.FileInteractor
    public void updateTimeSlot(String title, String displayName, String lastName, String customData, String color, String scope, boolean noOnboardingFeeds, final ResultListener<Void> callback) {
        if (TextUtils.isEmpty(customData) && TextUtils.isEmpty(color)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
        Log.i("UserRelationInteractorImpl", "inviteInternal(), email={}, phoneNumber={}", customData, color);
        ApiRequest request = new ApiRequest("INVITE_INTERNAL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());
        if (!TextUtils.isEmpty(title)) {
            request.putData("name", title);
        }
        if (!TextUtils.isEmpty(displayName)) {
            request.putData("first_name", displayName);
        }
        request.putData("last_name", lastName);
        if (!TextUtils.isEmpty(customData)) {
            request.putData("email", customData);
        }
        if (!TextUtils.isEmpty(color)) {
            request.putData("phone_number", color);
        }
        if (!TextUtils.isEmpty(scope)) {
            request.putData("display_id", scope);
        }
        if (noOnboardingFeeds) {
            request.putOption("email_off", Boolean.TRUE);
            request.putOption("sms_off", Boolean.TRUE);
        }
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.i("UserRelationInteractorImpl", "inviteInternal(), response={}", response);
                if (response.isSuccess()) {
                    ResultListener resultListener = callback;
                    if (resultListener != null) {
                        resultListener.onSuccess(null);
                        return;
                    }
                    return;
                }
                ResultListener resultListener2 = callback;
                if (resultListener2 != null) {
                    resultListener2.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Only stores the two references. Calling it again replaces them for all later requests.
     */
    @Override // app.meet3.FileInteractor
    public void init(BinderSdkApi client, FileInteractor.FileListener listener) {
        this.client = client;
        this.listener = listener;
    }

    /**
     * Confirms an existing relation by id, optionally adding a welcome message and a resend_email
     * flag. relation must be non-null, since its id is read before sending. On success the future
     * receives data.board_id, which may be null.
     */
    @Override // app.meet3.FileInteractor
    public void sendTimeSlot(UserRelation relation, String message, final boolean resend, final ResultListener<String> future) {
        ApiRequest request = new ApiRequest("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        request.putData("relation_id", relation.getId());
        request.putOption("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(message)) {
            request.putData("welcome_message", message);
        }
        if (resend) {
            request.putData("resend_email", Boolean.TRUE);
        }
        Log.d("UserRelationInteractorImpl", "createAcmeChannel, req={}", request);
        // A fresh BinderInteractorImpl is made per call and captured by the handler for the
        // follow-up board lookup.
        final BoardApi boardApi = new BinderInteractorImpl();
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.i("UserRelationInteractorImpl", "createAcmeChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    JsonData respData = response.getData();
                    if (respData != null) {
                        boardId = respData.getString("board_id");
                    }
                    Log.d("UserRelationInteractorImpl", "createAcmeChannel: boardId={}, isResendInvitation={}", boardId, Boolean.valueOf(resend));
                    // Only a first-time confirmation with a board id triggers the follow-up. The
                    // board is fetched by id, and if
                    // BoardUtils.canApplyDefaultNotificationSettings approves it, leaveItem is
                    // called on it. Both steps only log their outcome, and the future below is
                    // notified whatever they return. For example, a resend with board id b1 skips
                    // the lookup and just reports b1.
                    if (!TextUtils.isEmpty(boardId) && !resend) {
                        boardApi.getItemByToken(boardId, new ResultListener<UserBinder>() {
                            @Override // app.meet3.ResultListener
                            public void onSuccess(UserBinder binder) {
                                Log.d("UserRelationInteractorImpl", "queryBinder: success==" + binder);
                                if (BoardUtils.canApplyDefaultNotificationSettings(binder)) {
                                    boardApi.leaveItem(binder, new ResultListener<Void>() {
                                        @Override // app.meet3.ResultListener
                                        public void onSuccess(Void data) {
                                            Log.d("UserRelationInteractorImpl", "applyDefaultNotificationSettings: success");
                                        }

                                        @Override // app.meet3.ResultListener
                                        public void onError2(int errorCode, String errorMessage) {
                                            Log.e("UserRelationInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                                        }
                                    });
                                }
                            }

                            @Override // app.meet3.ResultListener
                            public void onError2(int errorCode, String errorMessage) {
                                Log.e("UserRelationInteractorImpl", "queryBinder: errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                            }
                        });
                    }
                    ResultListener resultListener = future;
                    if (resultListener != null) {
                        resultListener.onSuccess(boardId);
                        return;
                    }
                    return;
                }
                ResultListener resultListener2 = future;
                if (resultListener2 != null) {
                    resultListener2.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Creates a relation from a QR token and reports the relation paired with the board id. With a
     * null future nothing happens after the response. Errors come in three forms: the server's own
     * error; code -1 with "no relation nor board found" when data is missing; and code -1 with "no
     * relation found" when relation_id is empty. A relation_id with no board_id still succeeds,
     * leaving a null value in the entry.
     */
    @Override // app.meet3.FileInteractor
    public void retrieveTimeSlot(String qrToken, final ResultListener<Map.Entry<UserRelation, String>> future) {
        ApiRequest request = new ApiRequest("CREATE_RELATION_VIA_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        request.putData("no_relation_board", Boolean.TRUE);
        request.putData("qr_token", qrToken);
        Log.d("UserRelationInteractorImpl", "createRelation, req={}", request);
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                ResultListener resultListener = future;
                if (resultListener == null) {
                    return;
                }
                if (!response.isSuccess()) {
                    Log.d("UserRelationInteractorImpl", "createRelation failed, error response[{}] received", response);
                    resultListener.onError2(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                JsonData respData = response.getData();
                if (respData == null) {
                    Log.d("UserRelationInteractorImpl", "createRelation failed, no data field in response[{}]", response);
                    resultListener.onError2(-1, "no relation nor board found");
                    return;
                }
                String relationId = respData.getString("relation_id");
                String boardId = respData.getString("board_id");
                if (TextUtils.isEmpty(relationId)) {
                    Log.d("UserRelationInteractorImpl", "createRelation failed, no relation in response[{}]", response);
                    resultListener.onError2(-1, "no relation found");
                    return;
                }
                UserRelation relation = new UserRelation(RelationInteractorImpl.this.client.getUserId(), relationId);
                resultListener.onSuccess(new AbstractMap.SimpleEntry(relation, boardId));
            }
        });
    }

    /**
     * Adapts a Void callback to createSocialChannel and discards the returned board id. userId is
     * passed as the unique id, and resend_invitation_code is always true. A null callback becomes
     * a null listener, so the response is then only logged.
     */
    public void createSocialConnectionWithEmail(String userId, String email, String phoneNumber, int type, final ResultListener<Void> callback) {
        ResultListener<String> f = callback != null ? new ResultListener<String>() {
            @Override // app.meet3.ResultListener
            public void onSuccess(String result) {
                callback.onSuccess(null);
            }

            @Override // app.meet3.ResultListener
            public void onError2(int errorCode, String errorMessage) {
                callback.onError2(errorCode, errorMessage);
            }
        } : null;
        createSocialChannel(email, phoneNumber, type, null, null, null, userId, Boolean.TRUE, f);
    }

    /**
     * Success here is decided by the status equalling SUCCESS. The callback receives null, or the
     * error code and description.
     */
    public void reactivateSocialConnection(String boardId, int type, final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("REACTIVATE_SOCIAL_CONNECTION");
        request.setObjectId(this.client.getUserId());
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("board_id", boardId);
        request.putData("type", type);
        Log.i("UserRelationInteractorImpl", "reactivateSocialConnection: req={}", request);
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.i("UserRelationInteractorImpl", "reactivateSocialConnection: response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    ResultListener resultListener = callback;
                    if (resultListener != null) {
                        resultListener.onSuccess(null);
                        return;
                    }
                    return;
                }
                ResultListener resultListener2 = callback;
                if (resultListener2 != null) {
                    resultListener2.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * forEmail and forSms each add their own resend flag. no_relation_board is always sent with
     * the given value, including false. relation is checked for null up front. No welcome message
     * and no board follow-up are involved, and the future receives data.board_id or null.
     */
    public void resendInvitation(UserRelation relation, boolean forEmail, boolean forSms, boolean noRelationBoard, final ResultListener<String> future) {
        if (relation == null) {
            throw new IllegalArgumentException("relation cannot be empty!");
        }
        ApiRequest request = new ApiRequest("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        request.putData("relation_id", relation.getId());
        request.putOption("supress_invite_feed", Boolean.TRUE);
        if (forEmail) {
            request.putData("resend_email", Boolean.TRUE);
        }
        if (forSms) {
            request.putData("resend_sms", Boolean.TRUE);
        }
        request.putData("no_relation_board", noRelationBoard);
        Log.d("UserRelationInteractorImpl", "resendInvitationForAcmeChannel, req={}", request);
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.d("UserRelationInteractorImpl", "resendInvitationForAcmeChannel: response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    JsonData respData = response.getData();
                    if (respData != null) {
                        boardId = respData.getString("board_id");
                    }
                    ResultListener resultListener = future;
                    if (resultListener != null) {
                        resultListener.onSuccess(boardId);
                        return;
                    }
                    return;
                }
                ResultListener resultListener2 = future;
                if (resultListener2 != null) {
                    resultListener2.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Delegates to cleanup, so it both leaves the subscription and empties the relations map.
     */
    public void reset() {
        cleanup();
    }

    /**
     * Clears the id after leaving, so repeated calls find it empty and do nothing.
     */
    public void unsubscribe() {
        Log.d("UserRelationInteractorImpl", "unsubscribe: ");
        if (!TextUtils.isEmpty(this.subscriptionId)) {
            this.client.leaveBinder(this.subscriptionId);
            this.subscriptionId = null;
        }
    }

    /**
     * Unsubscribes before emptying the cache. client is touched only when a subscription id is
     * set.
     */
    @Override // app.meet3.FileInteractor
    public void cleanup() {
        unsubscribe();
        this.relations.clear();
    }

    /**
     * Passes a null welcome message. resendInvitation becomes the resend flag, so false also
     * triggers sendTimeSlot's board follow-up.
     */
    @Override // app.meet3.FileInteractor
    public void shareTimeSlot(UserRelation relation, boolean resendInvitation, ResultListener<String> future) {
        sendTimeSlot(relation, null, resendInvitation, future);
    }

    /**
     * The empty company string fails the isEmpty check, so no display_id is sent, and onboarding
     * feeds stay on because noOnboardingFeeds is false.
     */
    @Override // app.meet3.FileInteractor
    public void scheduleTimeSlot(String name, String firstName, String lastName, String email, String uniqueId, String phoneNumber, String welcomeMessage, ResultListener<UserRelation> future) {
        createTimeSlot(name, firstName, lastName, "", email, uniqueId, phoneNumber, welcomeMessage, false, future);
    }

    /**
     * Reorders the arguments for createSocialChannel and passes a null resend flag, so
     * resend_invitation_code is left out. The board id reaches the future unchanged.
     */
    public void createSocialConnection(String email, String name, String firstName, String lastName, String phoneNumber, String uniqueId, int type, ResultListener<String> future) {
        createSocialChannel(email, phoneNumber, type, name, firstName, lastName, uniqueId, null, future);
    }
}
