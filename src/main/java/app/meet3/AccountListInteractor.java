/*
 * Turns account operations into JSON requests sent through the ServiceLocator singleton, then
 * turns the responses into AccountEntity objects or ResultListener calls. listFlows is the only
 * blocking path: it passes no listener and reads the returned response, and findFlow and getFlow
 * both search its result. Every other public method builds a named request, adds only the inputs
 * that are present, and reports through the callback once the response arrives. The four
 * ADD_ACCOUNT variants that set a type field send their responses to private static handlers. The
 * class holds no state between calls, so calls need no particular order.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import session.ServiceLocator;

import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonData;
import app.sdk.BinderSdkApi;
import app.model.AccountEntity;
import app.model.Call;
import app.model.UserBinder;

public class AccountListInteractor implements FlowApi {
    private static final String TAG = "AccountListInteractor";

    public AccountListInteractor() {
    }

    @Override
    public List<AccountEntity> listFlows() {
        // Returns a new list that is never null; it stays empty when the response is null,
        // unsuccessful, has no data or has no accounts array.
        Log.v(TAG, "retrieve: ");
        List<AccountEntity> accountEntities = new ArrayList<>(2);

        final ApiRequest request = new ApiRequest("LIST_ACCOUNT");
        // A fresh random UUID tags each request, and every method here does the same, so no two
        // requests share an id.
        request.setRequestId(UUID.randomUUID().toString());

        // Passing null as the listener makes this a blocking call that returns the response
        // directly, and a null response is handled the same way as a failure.
        final JsonResponse response = ServiceLocator.getInstance().sendRequest(request, null);
        if (response != null && response.isSuccess()) {
            final JsonData data = response.getData();
            if (data != null) {
                final List<JsonData> userAccounts = data.getObjectList("accounts");
                if (userAccounts != null) {
                    for (final JsonData userResponse : userAccounts) {
                        // Only the id field of each account entry is read, and it alone builds the
                        // AccountEntity.
                        final String userId = userResponse.getString("id");
                        final AccountEntity accountEntity = new AccountEntity(userId);
                        accountEntities.add(accountEntity);
                    }
                }
            }
        }

        return accountEntities;
    }

    @Override
    public void loadFlow(final AccountEntity.AccountInfo info, final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "addAccount: info={}", info);
        final ApiRequest request = new ApiRequest("ADD_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        // Each credential goes into the request only when it is non-empty, so null and empty
        // strings are both left out rather than sent as blanks.
        if (!TextUtils.isEmpty(info.domain)) {
            request.putData("domain", info.domain);
        }
        if (!TextUtils.isEmpty(info.email)) {
            request.putData("email", info.email);
        }
        if (!TextUtils.isEmpty(info.phoneNumber)) {
            request.putData("phone_number", info.phoneNumber);
        }
        if (!TextUtils.isEmpty(info.password)) {
            request.putData("password", info.password);
        }
        if (!TextUtils.isEmpty(info.accessToken)) {
            request.putData("access_token", info.accessToken);
        }
        if (!TextUtils.isEmpty(info.deviceId)) {
            request.putData("device_id", info.deviceId);
        }
        // A false rememberDevice is left out entirely, so only a true value ever reaches the
        // request.
        if (info.rememberDevice) {
            request.putData("remember_device", info.rememberDevice);
        }
        // The code type is sent only together with a non-empty verification code, and it has no
        // emptiness check of its own.
        if (!TextUtils.isEmpty(info.verificationCode)) {
            request.putData("verification_code", info.verificationCode);
            request.putData("verification_code_type", info.verificationCodeType);
        }
        ServiceLocator.getInstance().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                // On success the new account id is read from the data object, and the callback,
                // when one is given, receives an AccountEntity built from that id.
                if (response.isSuccess()) {
                    final String accountId = response.getData().getString("account_id");
                    if (callback != null) {
                        callback.onSuccess(new AccountEntity(accountId));
                    }
                } else {
                    if (callback != null) {
                        // Every other failure code goes to the caller as the code plus the error
                        // description.
                        final int errCode = response.getErrorCode();
                        // for this code the error payload itself is handed to the caller
                        if (errCode == 2087) {
                            final JsonData errorData = response.getError();
                            // A missing error object is passed on as an empty string rather than
                            // null.
                            final String errorDataStr = errorData != null ? errorData.toString() : "";
                            callback.onError2(errCode,
                                    errorDataStr);
                        } else {
                            callback.onError2(errCode, response.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void deleteFlow(final AccountEntity accountEntity, final ResultListener<Void> callback) {
        Log.d(TAG, "deleteAccount: ");
        // A null entity is only logged: no request is sent and the callback is never called, so a
        // caller waiting on it gets no answer.
        if (accountEntity == null) {
            Log.w(TAG, "deleteAccount: invalid account!");
            return;
        }

        final ApiRequest request = new ApiRequest("DELETE_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("account_id", accountEntity.getAccountId());

        ServiceLocator.getInstance().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        // The result type is Void, so success is reported with null.
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setFlowBookmark(final AccountEntity accountEntity, final boolean permanently, final ResultListener<Void> callback) {
        Log.d(TAG, "logoutAccount: ");
        final ApiRequest request = new ApiRequest("LOGOUT_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("account_id", accountEntity.getAccountId());
        // The permanently flag is sent as keep_device_token, and account_id comes from the entity.
        request.putData("keep_device_token", permanently);
        ServiceLocator.getInstance().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void addFlowStep(final String accountId,
                            final Call journeyEntity,
                            final int status,
                            final ResultListener<Void> callback) {
        // Sends the RSVP status for the call's board with is_aosm set to true, and leaves
        // account_id out when it is empty.
        final ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            request.putData("account_id", accountId);
        }
        request.putData("board_id", journeyEntity.getBoardId());
        request.putData("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + request);
        ServiceLocator.getInstance().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void moveFlowItem(final String accountId, final UserBinder binder,
                                                final int status, final ResultListener<Void> callback) {
        // Builds the same request as addFlowStep, except that the board id comes from the
        // UserBinder instead of a Call.
        final ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            request.putData("account_id", accountId);
        }
        request.putData("board_id", binder.getBoardId());
        request.putData("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + request);
        ServiceLocator.getInstance().sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createFlow(final String domain,
                                                        final String email,
                                                        final String phoneNumber,
                                                        final String verificationCode,
                                                        final ResultListener<AccountEntity> callback) {
        final ApiRequest request = new ApiRequest("ADD_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        // The type field marks this ADD_ACCOUNT as verification-code sign-in, while updateFlow,
        // fetchFlow and publishFlow send google_jwt, org_invitation_token and apple_jwt.
        request.putData("type", "verification_code");
        if (!TextUtils.isEmpty(domain)) {
            request.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            request.putData("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            request.putData("verification_code", verificationCode);
        }
        // The code type depends on email alone: an empty email with a phone number gives sms, and
        // any non-empty email gives email even when a phone number is also present.
        request.putData("verification_code_type", TextUtils.isEmpty(email) ? "sms" : "email");
        Log.d(TAG, "addAccountWithVerificationCode(), req={}", request);
        // The lambda hands the response and request id to onVerificationCodeResponse together with
        // the caller's callback.
        ServiceLocator.getInstance().sendRequest(request, (resp, reqId) -> {
            AccountListInteractor.onVerificationCodeResponse(callback, resp, reqId);
        });
    }

    @Override
    public void updateFlow(final String domain,
                                                    final String token,
                                                    final ResultListener<AccountEntity> callback) {
        final ApiRequest request = new ApiRequest("ADD_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        // For Google sign-in the token goes under google_jwt, and an empty token is simply left
        // out.
        request.putData("type", "google_jwt");
        if (!TextUtils.isEmpty(domain)) {
            request.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(token)) {
            request.putData("google_jwt", token);
        }
        Log.d(TAG, "addAccountWithGoogleJWT(), req={}", request);
        ServiceLocator.getInstance().sendRequest(request, (resp, reqId) -> {
            AccountListInteractor.onGoogleJwtResponse(callback, resp, reqId);
        });
    }

    @Override
    public void fetchFlow(final String domain,
                                                    final String token,
                                                    final ResultListener<AccountEntity> callback) {
        final ApiRequest request = new ApiRequest("ADD_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        // For the invitation variant the token goes under org_invitation_token, and its handler,
        // unlike the others, checks for missing response data.
        request.putData("type", "org_invitation_token");
        if (!TextUtils.isEmpty(domain)) {
            request.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(token)) {
            request.putData("org_invitation_token", token);
        }
        Log.d(TAG, "addAccountWithOrgInvitationToken(), req={}", request);
        ServiceLocator.getInstance().sendRequest(request, (resp, reqId) -> {
            AccountListInteractor.onOrgInvitationResponse(callback, resp, reqId);
        });
    }

    @Override
    public AccountEntity findFlow(final String accountId) {
        // An empty id returns null with no request sent; otherwise each call makes a full blocking
        // listFlows round trip and returns the first entity whose account id matches.
        if (!TextUtils.isEmpty(accountId)) {
            final List<AccountEntity> userAccounts = listFlows();
            for (final AccountEntity userAccount : userAccounts) {
                if (TextUtils.equals(accountId, userAccount.getAccountId())) {
                    return userAccount;
                }
            }
        }
        return null;
    }

    @Override
    public AccountEntity getFlow(final String providerId) {
        // Uses the same scan as findFlow, but compares providerId with each entity's getUserId
        // value; empty input or no match gives null.
        if (!TextUtils.isEmpty(providerId)) {
            final List<AccountEntity> userAccounts = listFlows();
            for (final AccountEntity userAccount : userAccounts) {
                if (TextUtils.equals(providerId, userAccount.getUserId())) {
                    return userAccount;
                }
            }
        }
        return null;
    }

    /**
     * Handles createFlow responses: success builds an AccountEntity from account_id, failure
     * passes on the code and description, and a null callback means the result is dropped.
     */
    private static void onVerificationCodeResponse(final ResultListener<AccountEntity> callback, final JsonResponse resp, final String reqId) {
        Log.d(TAG, "addAccountWithVerificationCode(), response={}", resp);
        if (resp.isSuccess()) {
            final String accountId = resp.getData().getString("account_id");
            if (callback != null) {
                callback.onSuccess(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles the Google sign-in response the same way as onVerificationCodeResponse; only its log
     * text differs.
     */
    private static void onGoogleJwtResponse(final ResultListener<AccountEntity> callback, final JsonResponse resp, final String reqId) {
        Log.d(TAG, "addAccountWithGoogleJWT(), response={}", resp);
        if (resp.isSuccess()) {
            final String accountId = resp.getData().getString("account_id");
            if (callback != null) {
                callback.onSuccess(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    @Override
    public void publishFlow(final String domain,
                                                      final String token,
                                                      final ResultListener<AccountEntity> callback) {
        final ApiRequest request = new ApiRequest("ADD_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        // For Apple sign-in the token goes under apple_jwt, and the same rules for empty domain
        // and token apply.
        request.putData("type", "apple_jwt");
        if (!TextUtils.isEmpty(domain)) {
            request.putData("domain", domain);
        }
        if (!TextUtils.isEmpty(token)) {
            request.putData("apple_jwt", token);
        }
        Log.d(TAG, "addAccountWithAppleJWT(), req={}", request);
        ServiceLocator.getInstance().sendRequest(request, (resp, reqId) -> {
            AccountListInteractor.onAppleJwtResponse(callback, resp, reqId);
        });
    }

    /**
     * Handles the Apple sign-in response with the same success and failure mapping as the other
     * sign-in handlers.
     */
    private static void onAppleJwtResponse(final ResultListener<AccountEntity> callback, final JsonResponse resp, final String reqId) {
        Log.d(TAG, "addAccountWithAppleJWT(), response={}", resp);
        if (resp.isSuccess()) {
            final String accountId = resp.getData().getString("account_id");
            if (callback != null) {
                callback.onSuccess(new AccountEntity(accountId));
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    private static void onOrgInvitationResponse(final ResultListener<AccountEntity> callback, final JsonResponse resp, final String reqId) {
        Log.d(TAG, "addAccountWithOrgInvitationToken(), response={}", resp);
        if (resp.isSuccess()) {
            final JsonData data = resp.getData();
            // If a success arrives without a data object, the caller gets error code 0 with the
            // message No account id instead of a success.
            if (data != null) {
                final String accountId = data.getString("account_id");
                if (callback != null) {
                    callback.onSuccess(new AccountEntity(accountId));
                }
            } else {
                if (callback != null) {
                    callback.onError2(0, "No account id");
                }
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }
}
