/*
 * Turns sign-in, registration, verification-code, organization-lookup, password-reset and account
 * calls into ApiRequest commands, sends them through the SDK client taken from ServiceLocator, and
 * turns each JsonResponse into a ResultListener callback. Every request gets a fresh random UUID
 * as its request id. Most optional values are added only when non-empty, and an idp or region id,
 * when present, travels as the "domain" option rather than as data. On failure the handlers call
 * onError with the response's error code, and on success they pass a parsed value such as an
 * access token, a list of org ids, a BizGroupMember, an SsoOption, a JSON rule or null. Every
 * LOGIN handler shares one rule: if a login callback was supplied at construction, success hands
 * the caller's listener to that callback instead of completing it here.
 */
package app.meet3;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonData;
import app.model.GroupMembership;
import app.model.Board;
import app.model.BizGroupMember;
import app.model.SsoOption;
import app.sdk.BinderSdkApi;
import app.util6.CollectionUtils;
import session.ServiceLocator;

/**
 * Each FileApi override is defined by the command string of the request it builds, so read that
 * string and the data keys, not the method name, to learn which server operation a method
 * performs.
 */
public class AuthApiClient implements FileApi {

    /**
     * Set once in each constructor from ServiceLocator, and every request in this class goes
     * through it. Only some methods check it for null and throw IllegalStateException; the rest
     * call sendRequest on it directly.
     */
    private final BinderSdkApi apiClient;
    /**
     * Stays null unless the second constructor is used. It is read only by the LOGIN response
     * paths, where on success it receives the caller's listener as its result. Completing that
     * listener is then left to this callback.
     */
    private ResultListener<ResultListener<Void>> loginCallback = null;

    private static final String TAG = "x3";

    /**
     * With this constructor no login callback is set, so a successful LOGIN response calls the
     * caller's listener directly with onSuccess(null).
     */
    public AuthApiClient() {
        apiClient = ServiceLocator.getApiClient();
    }

    /**
     * The given callback becomes the handler for every successful LOGIN response from this
     * instance. It is stored before the client is fetched, and neither step depends on the other.
     */
    public AuthApiClient(ResultListener<ResultListener<Void>> createGroupCallback) {
        loginCallback = createGroupCallback;
        apiClient = ServiceLocator.getApiClient();
    }

    @Override
    public void removeSession(String googleJwt, ResultListener<Void> listener) {
        // Sends a LOGIN request whose "type" is always "google_jwt". The token itself is added
        // only when non-empty, so an empty token still produces a LOGIN request that carries the
        // type alone.
        final ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "google_jwt");
        if (!TextUtils.isEmpty(googleJwt)) {
            req.putData("google_jwt", googleJwt);
        }

        Log.d(TAG, "loginWithGoogleJWT()");
        // The response goes to an instance method rather than a static one because that method
        // must read loginCallback.
        apiClient.sendRequest(req, (resp, id) -> onLoginGoogleJwtResponse(listener, resp, id));
    }

    /**
     * On success, the caller's listener is handed to loginCallback when one is set, and is
     * otherwise completed with null. On failure, nothing happens when the listener is null.
     * Otherwise onError receives the code and either the error-object text or the description.
     */
    private void onLoginGoogleJwtResponse(ResultListener<Void> listener, JsonResponse resp,
                                          String id) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            // The listener may be null and is still passed to the callback as-is; this branch does
            // not call the listener itself.
            if (loginCallback != null) {
                loginCallback.onSuccess(listener);
            } else if (listener != null) {
                listener.onSuccess(null);
            }
        } else {
            if (listener != null) {
                final int errorCode = resp.getErrorCode();
                // error 2087 carries its details in the response's error object
                if (errorCode == 2087) {
                    final JsonData error = resp.getError();
                    final String msg = error != null ? error.toString() : "";
                    listener.onError(errorCode, msg);
                } else {
                    // Every code other than 2087 reports the server's error description as the
                    // message.
                    listener.onError(errorCode, resp.getErrorDescription());
                }
            }
        }
    }

    @Override
    public void getUserInfo(String idpId, ResultListener<SsoOption> listener) {
        Log.d(TAG, "retrieveSsoOptions: domain={}", idpId);
        final ApiRequest req = new ApiRequest("READ_SSO_OPTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        // The whole request is logged here and the whole response in the handler. Values in it
        // appear in the debug log.
        Log.d(TAG, "retrieveSsoOptions, req={}", req);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d(TAG, "retrieveSsoOptions, resp={}", resp.toString());
                // On success with a null listener the response is dropped right after logging,
                // before any parsing.
                if (resp.isSuccess()) {
                    if (listener == null) {
                        return;
                    }
                    final JsonData data = resp.getData();
                    // A success without a data object yields a default-constructed SsoOption,
                    // which differs from the all-null SsoOption built when the list is empty.
                    if (data == null) {
                        listener.onSuccess(new SsoOption());
                        return;
                    }

                    final List<JsonData> idps = data.getObjectList("idps");
                    // A missing or empty "idps" list yields an SsoOption whose four name and id
                    // slots are null, stamped with the current time in milliseconds.
                    if (CollectionUtils.isEmpty(idps)) {
                        listener.onSuccess(new SsoOption(null, null, null, null,
                                System.currentTimeMillis()));
                        return;
                    }

                    String normalIdpName = null;
                    String normalIdpId = null;
                    String localIdpName = null;
                    String localIdpId = null;
                    // Walks the entries in order and keeps the first entry carrying
                    // ROLE_TYPE_NORMAL and the first carrying ROLE_TYPE_LOCAL. For example, with A
                    // [NORMAL], B [NORMAL, LOCAL] and C [LOCAL], normal comes from A, local comes
                    // from B, and C is never read.
                    for (final JsonData item : idps) {
                        final String idpName = item.getString("idp_name");
                        final String idp_id = item.getString("idp_id");
                        final List<String> roles = item.getStringList("idp_roles");
                        // An entry missing a name, an id or any roles is logged as malformed and
                        // skipped, and later entries can still fill the slots.
                        if (TextUtils.isEmpty(idpName) || TextUtils.isEmpty(idp_id)
                                || CollectionUtils.isEmpty(roles)) {
                            Log.w(TAG, "retrieveSsoOptions, malformed response data ={}",
                                    resp.toString());
                            continue;
                        }

                        final int count = roles.size();
                        final int[] roleTypes = new int[count];
                        // One entry can fill both slots when its roles list holds both role
                        // strings. Its name and id are then used for normal and local alike.
                        for (int i = 0; i < count; ++i) {
                            if ("ROLE_TYPE_NORMAL".equals(roles.get(i))) {
                                // The emptiness check on the id keeps the earliest match, so a
                                // later entry with the same role never replaces an earlier one.
                                if (TextUtils.isEmpty(normalIdpId)) {
                                    normalIdpName = idpName;
                                    normalIdpId = idp_id;
                                }
                            } else if ("ROLE_TYPE_LOCAL".equals(roles.get(i))) {
                                if (TextUtils.isEmpty(localIdpId)) {
                                    localIdpName = idpName;
                                    localIdpId = idp_id;
                                }
                            } else {
                                Log.w(TAG, "retrieveSsoOptions, malformed response data ={}",
                                        resp.toString());
                            }
                        }

                        if (!TextUtils.isEmpty(normalIdpId) && !TextUtils.isEmpty(localIdpId)) {
                            // break loop if both role are existed
                            break;
                        }
                    }

                    // Any slot with no matching entry stays null. The timestamp records when this
                    // response was parsed, not a time sent by the server.
                    listener.onSuccess(new SsoOption(normalIdpName, normalIdpId, localIdpName,
                            localIdpId, System.currentTimeMillis()));
                } else {
                    // On failure the listener gets the error code and description, and only when
                    // it is not null.
                    if (listener != null) {
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends DECODE_TOKEN with the token type fixed to "email_verification_token". The token is
     * added without an emptiness check, unlike the domain option.
     */
    @Override
    public void queryFile(String idpId, String token,
                          ResultListener<BizGroupMember> listener) {
        final ApiRequest req = new ApiRequest("DECODE_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        req.putData("token", token);
        req.putData("token_type", "email_verification_token");

        Log.d(TAG, "decodeEmailToken(), domain={}", idpId);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d(TAG, "decodeEmailToken(), response={}",
                        resp.toString());
                // With no listener the response is logged and nothing else happens, whether it
                // succeeded or failed.
                if (listener == null) {
                    return;
                }

                if (resp.isSuccess()) {
                    BizGroupMember grp = null;
                    final JsonData data = resp.getData();
                    if (data != null) {
                        final String msgBrdId = data.getString("group_id");
                        final String memberId = data.getString("group_user_id");
                        // Both group_id and group_user_id must be non-empty to build a
                        // BizGroupMember; otherwise the success result is null.
                        if (TextUtils.isEmpty(msgBrdId) || TextUtils.isEmpty(memberId)) {
                            grp = null;
                        } else {
                            grp = new BizGroupMember(msgBrdId, memberId);
                        }

                    }

                    // A successful response always reaches onSuccess, even with a null member.
                    // onError is used only when the response itself failed.
                    listener.onSuccess(grp);
                    return;
                }

                listener.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void searchFiles(String idpId, String userEmail, String userPhone, String passcode, String otpCode,
                            ResultListener<List<String>> listener) {
        // This check throws synchronously to the caller before any request is built, so the
        // listener gets no onError for a missing client.
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final ApiRequest req = new ApiRequest("LOOKUP_ORG_BY_EMAIL_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        // Email, phone, verification code and app id are each optional and are each added only
        // when non-empty. The request can therefore carry any combination of them, including none.
        if (!TextUtils.isEmpty(userEmail)) {
            req.putData("email", userEmail);
        }

        if (!TextUtils.isEmpty(userPhone)) {
            req.putData("phone_number", userPhone);
        }

        if (!TextUtils.isEmpty(passcode)) {
            req.putData("verification_code", passcode);
        }

        if (!TextUtils.isEmpty(otpCode)) {
            req.putData("app_id", otpCode);
        }

        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber: domain={}", idpId);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, final String id) {
                Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber: response={}", resp);
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    // A missing "data" array gives an empty, modifiable ArrayList. A present array
                    // is wrapped by Arrays.asList, which is fixed-size, so callers that add or
                    // remove elements would get UnsupportedOperationException.
                    final String[] orgIds = resp.getStringArray("data");
                    List<String> list = new ArrayList<>();
                    if (orgIds != null) {
                        list = Arrays.asList(orgIds);
                    }
                    if (listener != null) {
                        listener.onSuccess(list);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends VERIFY_LOCAL_GOOGLE_JWT, adding the domain and the token only when each is non-empty.
     * The response is parsed by the shared group-member handler.
     */
    @Override
    public void createFile(String idpId, String googleJwt,
                           ResultListener<BizGroupMember> listener) {
        final ApiRequest req = new ApiRequest("VERIFY_LOCAL_GOOGLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        if (!TextUtils.isEmpty(googleJwt)) {
            req.putData("google_jwt", googleJwt);
        }

        Log.d(TAG, "verifyGoogleJWT(), domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onVerifyGoogleJwtResponse(listener, resp, id));
    }

    /**
     * Builds REGISTER_USER_WITH_VERIFICATION_CODE. "is_internal_user" is always sent with the
     * isAdmin value, and every string field is added only when non-empty.
     */
    @Override
    public void createShare(String idpId, boolean isAdmin, String emailAddress, String phoneNumber, String displayName,
                            String userName, String password, String organization,
                            String regionId, String formalUserId, String formalResetPwdId, String formalPhoneNumber, ResultListener<String> listener) {
        final ApiRequest req = new ApiRequest("REGISTER_USER_WITH_VERIFICATION_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }
        req.putData("is_internal_user", isAdmin);
        // "no_relation_board" is sent only for the non-admin case and always as true. For admins
        // the key is absent rather than false.
        if (!isAdmin) {
            req.putData("no_relation_board", true);
        }
        if (!TextUtils.isEmpty(emailAddress)) {
            req.putData("email", emailAddress);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(displayName)) {
            req.putData("full_name", displayName);
        }
        if (!TextUtils.isEmpty(userName)) {
            req.putData("first_name", userName);
        }

        if (!TextUtils.isEmpty(password)) {
            req.putData("last_name", password);
        }
        if (!TextUtils.isEmpty(organization)) {
            req.putData("title", organization);
        }
        if (!TextUtils.isEmpty(regionId)) {
            req.putData("passcode", regionId);
        }
        if (!TextUtils.isEmpty(formalUserId)) {
            req.putData("verification_code", formalUserId);
        }
        if (!TextUtils.isEmpty(formalResetPwdId)) {
            req.putData("verification_code_type", formalResetPwdId);
        }

        // The last token is sent under one of two keys chosen by isAdmin. For example, isAdmin
        // true with "abc" sends invitation_token="abc", while false sends qr_token="abc". It is
        // omitted entirely when empty.
        if (!TextUtils.isEmpty(formalPhoneNumber)) {
            if (isAdmin) {
                req.putData("invitation_token", formalPhoneNumber);
            } else {
                req.putData("qr_token", formalPhoneNumber);
            }
        }

        Log.d(TAG, "registerWithVerificationCode(), domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onRegisterVerificationCodeResponse(listener, resp, id));
    }

    /**
     * A successful response yields the "access_token" string, or null when there is no data
     * object. A null callback makes both outcomes no-ops apart from the log line.
     */
    private static void onRegisterVerificationCodeResponse(ResultListener<String> callback,
                                                           JsonResponse resp, String id) {
        Log.d(TAG, "registerWithVerificationCode(), status={}", resp.getStatus());
        if (resp.isSuccess()) {
            String token = null;
            final JsonData data = resp.getData();
            if (data != null) {
                token = data.getString("access_token");
            }

            if (callback != null) {
                callback.onSuccess(token);
            }
            return;
        }

        if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Fixes the registration to the internal-user variant (is_internal_user true,
     * no_relation_board false) whatever isAdmin is. It then hands off to registerLocalUser, where
     * isAdmin chooses the contact key.
     */
    @Override
    public void updateShare(String idpId, String emailAddress,
                            boolean isAdmin, String phoneNumber,
                            String displayName, String userName, String password,
                            String organization, String invitationToken, String verificationCode,
                            ResultListener<String> listener) {
        Log.d(TAG, "registerInternalUserWithCode()");
        ArrayMap<String, Object> options = new ArrayMap<>();
        options.put("is_internal_user", true);
        options.put("no_relation_board", false);

        if (!TextUtils.isEmpty(organization)) {
            options.put("title", organization);
        }

        // Unlike title, the invitation token is stored without an emptiness check, so it is always
        // sent, even as null.
        options.put("invitation_token", invitationToken);

        registerLocalUser(idpId, options, emailAddress, isAdmin, phoneNumber, displayName, userName, password, verificationCode, listener);
    }

    /**
     * Copies every preset option into the request first and then adds the fixed fields. The preset
     * keys therefore come from the caller, while the rest of the REGISTER_LOCAL_USER_WITH_QR_TOKEN
     * payload is assembled here.
     */
    private void registerLocalUser(String idpId, ArrayMap<String, Object> options,
                                   String emailOrPhone, boolean emailAddrFlag, String displayName, String password,
                                   String firstName, String lastName, String passCode, ResultListener<String> listener) {
        final ApiRequest req = new ApiRequest("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        for (final String key : options.keySet()) {
            req.putData(key, options.get(key));
        }

        // The boolean chooses the key for the first contact value. When it is true the value goes
        // out as "phone_number", otherwise as "email". Exactly one of the two keys is always sent.
        if (emailAddrFlag) {
            req.putData("phone_number", emailOrPhone);
        } else {
            req.putData("email", emailOrPhone);
        }

        // "passcode", "first_name" and "last_name" are written unconditionally, while "full_name"
        // and "verification_code" are written only when non-empty.
        req.putData("passcode", displayName);
        if (!TextUtils.isEmpty(password)) {
            req.putData("full_name", password);
        }

        req.putData("first_name", firstName);
        req.putData("last_name", lastName);
        if (!TextUtils.isEmpty(passCode)) {
            req.putData("verification_code", passCode);
        }

        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        Log.d(TAG, "registerWithCodeInternal(), domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onRegisterWithCodeResponse(listener, resp, id));
    }

    /**
     * Returns early on a null callback. On success it passes "access_token", or null when the data
     * object is absent.
     */
    private static void onRegisterWithCodeResponse(ResultListener<String> callback,
                                                   JsonResponse resp, String id) {
        Log.d(TAG, "registerWithCodeInternal(), status={}", resp.getStatus());
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            final JsonData data = resp.getData();
            final String token = (data != null) ? data.getString("access_token") : null;
            callback.onSuccess(token);
            return;
        }

        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
    }

    /**
     * The client-user counterpart of updateShare. It presets is_internal_user false,
     * no_relation_board true and the QR token, which is sent even when null, before the same
     * shared registration call.
     */
    @Override
    public void searchShares(String idpId, String emailAddress,
                             boolean isAdmin, String phoneNumber,
                             String displayName, String userName, String password,
                             String qrToken, String verificationCode, ResultListener<String> listener) {
        Log.d(TAG, "registerClientUserWithCode()");
        ArrayMap<String, Object> options = new ArrayMap<>();
        options.put("is_internal_user", false);
        options.put("no_relation_board", true);
        options.put("qr_token", qrToken);
        registerLocalUser(idpId, options, emailAddress, isAdmin, phoneNumber, displayName, userName, password, verificationCode, listener);
    }

    /**
     * Builds REGISTER_USER_WITH_GOOGLE_JWT with the same internal-user flags as the other register
     * calls. Each string field, including the Google token, is added only when non-empty.
     */
    @Override
    public void listShares(String idpId, boolean isAdmin,
                           String emailAddress, String phoneNumber,
                           String displayName, String password,
                           String userName, String verificationPush,
                           String verificationSla, ResultListener<String> listener) {
        final ApiRequest req = new ApiRequest("REGISTER_USER_WITH_GOOGLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }
        req.putData("is_internal_user", isAdmin);
        if (!isAdmin) {
            req.putData("no_relation_board", true);
        }

        if (!TextUtils.isEmpty(emailAddress)) {
            req.putData("full_name", emailAddress);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("first_name", phoneNumber);
        }
        if (!TextUtils.isEmpty(displayName)) {
            req.putData("last_name", displayName);
        }
        if (!TextUtils.isEmpty(password)) {
            req.putData("title", password);
        }
        if (!TextUtils.isEmpty(userName)) {
            req.putData("passcode", userName);
        }

        if (!TextUtils.isEmpty(verificationPush)) {
            req.putData("google_jwt", verificationPush);
        }

        // As in the other register calls, isAdmin decides whether the token is sent as
        // invitation_token or as qr_token.
        if (!TextUtils.isEmpty(verificationSla)) {
            if (isAdmin) {
                req.putData("invitation_token", verificationSla);
            } else {
                req.putData("qr_token", verificationSla);
            }
        }

        Log.d(TAG, "registerWithGoogleJWT(), domain={}", idpId);
        // Success yields the "access_token" string from the response data.
        apiClient.sendRequest(req, (resp, id) -> onRegisterGoogleJwtResponse(listener, resp, id));
    }

    @Override
    public void deleteFile(String appleJwt, ResultListener<Void> listener) {
        // Sends a LOGIN of type "apple_jwt". Apart from the key names, it mirrors the Google
        // login, including the routing through loginCallback.
        final ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "apple_jwt");
        if (!TextUtils.isEmpty(appleJwt)) {
            req.putData("apple_jwt", appleJwt);
        }

        Log.d(TAG, "loginWithAppleJWT()");
        apiClient.sendRequest(req, (resp, id) -> onLoginAppleJwtResponse(listener, resp, id));
    }

    /**
     * The same outcome rules as the Google login handler: the callback takes the listener on
     * success, and code 2087 reports the error-object text.
     */
    private void onLoginAppleJwtResponse(ResultListener<Void> listener,
                                         JsonResponse resp, String id) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (loginCallback != null) {
                loginCallback.onSuccess(listener);
            } else if (listener != null) {
                listener.onSuccess(null);
            }
        } else {
            if (listener != null) {
                final int errorCode = resp.getErrorCode();
                if (errorCode == 2087) {
                    final JsonData error = resp.getError();
                    final String msg = error != null ? error.toString() : "";
                    listener.onError(errorCode, msg);
                } else {
                    listener.onError(errorCode, resp.getErrorDescription());
                }
            }
        }
    }

    @Override
    public void renameFile(String idpId, String appleJwt, ResultListener<BizGroupMember> listener) {
        // Sends VERIFY_LOCAL_APPLE_JWT, and its handler produces a BizGroupMember or null.
        final ApiRequest req = new ApiRequest("VERIFY_LOCAL_APPLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        if (!TextUtils.isEmpty(appleJwt)) {
            req.putData("apple_jwt", appleJwt);
        }

        Log.d(TAG, "verifyAppleWT(), domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onVerifyAppleJwtResponse(listener, resp, id));
    }

    /**
     * Success with both ids present gives a BizGroupMember. Success with either id missing, or
     * with no data, gives onSuccess(null).
     */
    private static void onVerifyAppleJwtResponse(ResultListener<BizGroupMember> listener,
                                                 JsonResponse resp, String id) {
        Log.d(TAG, "verifyAppleWT(), response={}", resp);
        if (resp.isSuccess()) {
            BizGroupMember grp = null;
            final JsonData data = resp.getData();
            if (data != null) {
                final String msgBrdId = data.getString("group_id");
                final String memberId = data.getString("group_user_id");
                // Both ids must be non-empty, so a response with only group_id still counts as
                // success with a null member.
                if (!TextUtils.isEmpty(msgBrdId) && !TextUtils.isEmpty(memberId)) {
                    grp = new BizGroupMember(msgBrdId, memberId);
                }
            }

            if (listener != null) {
                listener.onSuccess(grp);
            }
        } else {
            if (listener != null) {
                listener.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    @Override
    public void updateFile(String idpId, boolean isAdmin,
                           String emailAddress, String phoneNumber,
                           String displayName, String userName, String password,
                           String verificationUrl,
                           String verificationString, ResultListener<String> listener) {
        // Builds REGISTER_USER_WITH_APPLE_JWT with the same is_internal_user and no_relation_board
        // rules as the other register calls.
        final ApiRequest req = new ApiRequest("REGISTER_USER_WITH_APPLE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }
        req.putData("is_internal_user", isAdmin);
        if (!isAdmin) {
            req.putData("no_relation_board", true);
        }

        if (!TextUtils.isEmpty(emailAddress)) {
            req.putData("full_name", emailAddress);
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("first_name", phoneNumber);
        }

        if (!TextUtils.isEmpty(displayName)) {
            req.putData("last_name", displayName);
        }
        if (!TextUtils.isEmpty(userName)) {
            req.putData("title", userName);
        }

        if (!TextUtils.isEmpty(password)) {
            req.putData("passcode", password);
        }

        if (!TextUtils.isEmpty(verificationUrl)) {
            req.putData("apple_jwt", verificationUrl);
        }

        // The final token goes under invitation_token when isAdmin is true and under qr_token
        // otherwise, and is skipped when empty.
        if (!TextUtils.isEmpty(verificationString)) {
            if (isAdmin) {
                req.putData("invitation_token", verificationString);
            } else {
                req.putData("qr_token", verificationString);
            }
        }

        Log.d(TAG, "registerWithAppleJWT(), domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onRegisterAppleJwtResponse(listener, resp, id));
    }

    /**
     * Passes "access_token" from the data object, or null when the data object is missing.
     */
    private static void onRegisterAppleJwtResponse(ResultListener<String> listener,
                                                   JsonResponse resp, String id) {
        Log.d(TAG, "registerWithAppleJWT(), status={}", resp.getStatus());
        if (resp.isSuccess()) {
            String token = null;
            final JsonData data = resp.getData();
            if (data != null) {
                token = data.getString("access_token");
            }

            if (listener != null) {
                listener.onSuccess(token);
            }
        } else {
            if (listener != null) {
                listener.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    @Override
    public void restoreFile(String accessToken, ResultListener<Void> listener) {
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Sends a LOGIN of type "token". The access token is added without an emptiness check.
        final ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "token");
        req.putData("token", accessToken);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "loginWithAccessToken(), response={}", resp);
                // Unlike the other LOGIN handlers, this path has no special case for code 2087;
                // every failure reports the error description.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (loginCallback != null) {
                        loginCallback.onSuccess(listener);
                    } else if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void moveFile(String idpId, String regionId, String formalUserId, String formalResetPwdId, ResultListener<BizGroupMember> listener) {
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final ApiRequest req = new ApiRequest("VERIFY_LOCAL_EMAIL_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(regionId)) {
            req.putData("user_id", regionId);
        }
        if (!TextUtils.isEmpty(formalUserId)) {
            req.putData("email", formalUserId);
        }
        if (!TextUtils.isEmpty(formalResetPwdId)) {
            req.putData("verification_code", formalResetPwdId);
        }

        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        Log.d(TAG, "verifyLocalEmailCode: domain={}", idpId);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, final String id) {
                Log.d(TAG, "verifyLocalEmailCode: response={}", resp);
                // A null listener ends handling right after logging.
                if (listener == null) {
                    return;
                }

                // Failures return here, so the member parsing below runs only for successful
                // responses.
                if (!resp.isSuccess()) {
                    listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }
                BizGroupMember grp = null;
                final JsonData data = resp.getData();
                if (data != null) {
                    final String msgBrdId = data.getString("group_id");
                    final String grpUserId = data.getString("group_user_id");
                    // Either id missing gives onSuccess(null) rather than an error.
                    if (TextUtils.isEmpty(msgBrdId) || TextUtils.isEmpty(grpUserId)) {
                        grp = null;
                    } else {
                        grp = new BizGroupMember(msgBrdId, grpUserId);
                    }
                }
                listener.onSuccess(grp);
            }
        });
    }

    @Override
    public void downloadThumbnail(String idpId, ResultListener<JsonData> listener) {
        // Sends GET_PASSWORD_RULE, with only an optional domain and no data fields.
        final ApiRequest req = new ApiRequest("GET_PASSWORD_RULE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "getPasswordRule(), response={}", resp);
                // When the response succeeds, the listener is reached even without a data
                // object. The rule passed to it may itself be null.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    final JsonData data = resp.getData();
                    // The rule is null both when the response has no data object and when the data
                    // lacks a "rule" object.
                    final JsonData rule = data != null ? data.getObject("rule") : null;
                    if (listener != null) {
                        listener.onSuccess(rule);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void copyFile(String idpId, String regionId, String formalUserId, String formalResetPwdId,
                         ResultListener<BizGroupMember> listener) {
        final ApiRequest req = new ApiRequest("VERIFY_LOCAL_SMS_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(regionId)) {
            req.putData("user_id", regionId);
        }
        if (!TextUtils.isEmpty(formalUserId)) {
            req.putData("phone_number", formalUserId);
        }
        if (!TextUtils.isEmpty(formalResetPwdId)) {
            req.putData("verification_code", formalResetPwdId);
        }
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        Log.d(TAG, "verifyLocalSmsCode: domain={}", idpId);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, final String id) {
                Log.d(TAG, "verifyLocalSmsCode: response={}", resp);
                if (listener == null) {
                    return;
                }

                if (!resp.isSuccess()) {
                    listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }
                BizGroupMember grp = null;
                final JsonData data = resp.getData();
                if (data != null) {
                    final String msgBrdId = data.getString("group_id");
                    final String grpUserId = data.getString("group_user_id");
                    // Both ids must be non-empty to build a member; otherwise success carries
                    // null.
                    if (TextUtils.isEmpty(msgBrdId) || TextUtils.isEmpty(grpUserId)) {
                        grp = null;
                    } else {
                        grp = new BizGroupMember(msgBrdId, grpUserId);
                    }
                }
                listener.onSuccess(grp);
            }
        });
    }

    @Override
    public void setPermission(String idpId, String regionId, String formalResetPwdId, String formalPhoneNumber,
                              int changeTime, ResultListener<Void> listener) {
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final ApiRequest req = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        String action = null;
        // Maps 1 to "register", 2 to "reset_password" and 3 to "login". For example, 2 sends
        // action=reset_password.
        if (changeTime == 1) {
            action = "register";
        } else if (changeTime == 2) {
            action = "reset_password";
        } else if (changeTime == 3) {
            action = "login";
        }
        // Any other value, such as 0 or 4, leaves the action null, so no "action" key is sent at
        // all.
        if (!TextUtils.isEmpty(action)) {
            req.putData("action", action);
        }

        if (!TextUtils.isEmpty(regionId)) {
            req.putData("user_id", regionId);
        }

        if (!TextUtils.isEmpty(formalResetPwdId)) {
            req.putData("email", formalResetPwdId);
        }

        if (!TextUtils.isEmpty(formalPhoneNumber)) {
            req.putData("qr_token", formalPhoneNumber);
        }

        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        Log.d(TAG, "sendLocalEmailCode: domain={}", idpId);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "sendLocalEmailCode: response={}", resp);
                // Success carries no payload; the listener receives null.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setQuota(String idpId, String regionId, String formalResetPwdId, String formalPhoneNumber,
                         int changeTime, ResultListener<Void> listener) {
        final ApiRequest req = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        String action = null;
        if (changeTime == 1) {
            action = "register";
        } else if (changeTime == 2) {
            action = "reset_password";
        } else if (changeTime == 3) {
            action = "login";
        }
        // Values outside 1 to 3 leave the request without an "action" key.
        if (!TextUtils.isEmpty(action)) {
            req.putData("action", action);
        }

        if (!TextUtils.isEmpty(regionId)) {
            req.putData("user_id", regionId);
        }

        if (!TextUtils.isEmpty(formalResetPwdId)) {
            req.putData("phone_number", formalResetPwdId);
        }

        if (!TextUtils.isEmpty(formalPhoneNumber)) {
            req.putData("qr_token", formalPhoneNumber);
        }

        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        Log.d(TAG, "sendLocalSmsCode: domain={}", idpId);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "sendLocalSmsCode: response={}", resp);
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void moveToTrash(String idpId, String emailAddress, String phoneNumber, ResultListener<Void> listener) {
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final ApiRequest req = new ApiRequest("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(emailAddress)) {
            req.putData("email", emailAddress);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        // The whole request is logged, including any email and phone number it carries.
        Log.d(TAG, "fetchGlobalVerificationCode: req={}", req);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "fetchGlobalVerificationCode: response={}", resp);
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setShareLink(String idpId, String emailAddress,
                             boolean isAdmin, String phoneNumber,
                             String displayName, ResultListener<Void> listener) {
        final ArrayMap<String, String> oldPwdOptions = new ArrayMap<>(2);
        // The boolean chooses the key for the first value. When it is true the value goes out as
        // "phone_number", otherwise as "email".
        oldPwdOptions.put(isAdmin ? "phone_number" : "email", emailAddress);
        // The verification code is always placed in the map, even when null, so resetPassword2
        // copies it into the request either way.
        oldPwdOptions.put("verification_code", phoneNumber);
        resetPassword2(idpId, oldPwdOptions, displayName, listener);
    }

    @Override
    public void uploadFile(String idpId, String regionId, String formalResetPwdId, String formalPhoneNumber,
                           String fileName, String fileLength, String folderId, String createTime,
                           String versionHash, String timezone, ResultListener<String> listener) {
        if (apiClient == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final ApiRequest req = new ApiRequest("REGISTER");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        if (!TextUtils.isEmpty(regionId)) {
            req.putData("email", regionId);
        }

        if (!TextUtils.isEmpty(formalResetPwdId)) {
            req.putData("phone_number", formalResetPwdId);
        }

        if (!TextUtils.isEmpty(versionHash)) {
            req.putData("title", versionHash);
        }

        if (!TextUtils.isEmpty(fileName)) {
            req.putData("invitation_token", fileName);
        }

        if (!TextUtils.isEmpty(fileLength)) {
            req.putData("full_name", fileLength);
        }

        if (!TextUtils.isEmpty(folderId)) {
            req.putData("first_name", folderId);
        }

        if (!TextUtils.isEmpty(createTime)) {
            req.putData("last_name", createTime);
        }

        // "passcode" and "timezone" are always written, even when null or empty.
        req.putData("passcode", formalPhoneNumber);
        req.putData("timezone", timezone);

        Log.d(TAG, "registerWithToken(), domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onRegisterTokenResponse(listener, resp, id));
    }

    /**
     * A null callback ends handling. Otherwise success passes "access_token", or null without a
     * data object, and failure passes the code and description.
     */
    private static void onRegisterTokenResponse(ResultListener<String> callback, JsonResponse resp,
                                                String id) {
        Log.d(TAG, "registerWithToken(), status={}", resp.getStatus());
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            final JsonData data = resp.getData();
            final String token = (data != null) ? data.getString("access_token") : null;
            callback.onSuccess(token);
            return;
        }

        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
    }

    @Override
    public void createFolder(String idpId, String emailAddress, String phoneNumber,
                             String displayName, ResultListener<Void> listener) {
        Log.d(TAG,
                "contactUs(), domain={}, email={}, name={}, message={}", idpId, emailAddress, phoneNumber, displayName);

        final ApiRequest req = new ApiRequest("CONTACT_US");
        req.setRequestId(UUID.randomUUID().toString());
        // Email, name and message are written unconditionally; only the domain is optional.
        req.putData("email", emailAddress);
        req.putData("name", phoneNumber);
        req.putData("message", displayName);
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "contactUs(), response={}", resp.toString());
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        // The warning is logged only when a listener exists, so failures with a
                        // null listener leave just the debug line.
                        Log.w(TAG, "contactUs(), errorCode={}, description={}",
                                resp.getErrorCode(), resp.getErrorDescription());
                        listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void trashFolder(String emailAddress, String phoneNumber, String pageRange, ResultListener<Void> listener) {
        Log.d(TAG, "deleteMyAccount(), email={}, phoneNumber={}", emailAddress, phoneNumber);

        final ApiRequest req = new ApiRequest("DELETE_MY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // Email wins over phone. For example, with email "a@b" and phone "123", only email is
        // sent, and phone is used only when email is empty. When both are empty neither key is
        // sent.
        if (!TextUtils.isEmpty(emailAddress)) {
            req.putData("email", emailAddress);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        // The verification code is always written, even when null.
        req.putData("verification_code", pageRange);
        apiClient.sendRequest(req, (resp, id) -> onDeleteAccountResponse(listener, resp, id));
    }

    @Override
    public void emptyTrash(String idpId, String emailAddress, String phoneNumber, ResultListener<Void> listener) {
        final ArrayMap<String, String> pwdOptions = new ArrayMap<>(2);
        pwdOptions.put("token", emailAddress);
        resetPassword2(idpId, pwdOptions, phoneNumber, listener);
    }

    @Override
    public void addMember(String emailAddress, String phoneNumber,
                          String displayName, String verificationSla,
                          String verificationSlaUrl, boolean verificationType,
                          String verificationUrl, String verificationString,
                          ResultListener<Void> listener) {
        // Sends a LOGIN of type "local_user" with optional email, phone, client id and device id.
        // The password is always included.
        final ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "local_user");
        if (!TextUtils.isEmpty(emailAddress)) {
            req.putData("email", emailAddress);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }

        req.putData("password", displayName);
        if (!TextUtils.isEmpty(verificationSla)) {
            req.putData("client_id", verificationSla);
        }

        if (!TextUtils.isEmpty(verificationSlaUrl)) {
            req.putData("device_id", verificationSlaUrl);
        }

        // "remember_device" appears only when the flag is true; false is expressed by leaving the
        // key out.
        if (verificationType) {
            req.putData("remember_device", verificationType);
        }

        // The code type is sent only together with a non-empty code, and is itself written without
        // an emptiness check.
        if (!TextUtils.isEmpty(verificationUrl)) {
            req.putData("verification_code", verificationUrl);
            req.putData("verification_code_type", verificationString);
        }

        Log.d(TAG, "loginWithLocal()");
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "loginWithLocal(), response={}", resp);
                // The same success routing as every LOGIN: loginCallback takes the listener when
                // it is set, otherwise the listener gets null.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (loginCallback != null) {
                        loginCallback.onSuccess(listener);
                    } else if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        final int errorCode = resp.getErrorCode();
                        // Code 2087 is reported with the text of the response's error object, or
                        // an empty string when there is none.
                        if (errorCode == 2087) {
                            final JsonData error = resp.getError();
                            final String msg = error != null ? error.toString() : "";
                            listener.onError(errorCode, msg);
                        } else {
                            listener.onError(errorCode, resp.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void listVersions(String idpId, String appleJwt, String passcode, ResultListener<List<String>> listener) {
        final ApiRequest req = new ApiRequest("LOOKUP_ORG_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "apple_jwt");
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }
        if (!TextUtils.isEmpty(passcode)) {
            req.putData("app_id", passcode);
        }

        if (!TextUtils.isEmpty(appleJwt)) {
            req.putData("apple_jwt", appleJwt);
        }

        Log.d(TAG, "lookupOrgDomainWithAppleJWT: domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onLookupOrgDomainAppleResponse(listener, resp, id));
    }

    @Override
    public void restoreVersion(String emailAddress, String phoneNumber, String verificationCode,
                               ResultListener<Void> listener) {
        // Sends a LOGIN of type "verification_code" with optional email, phone and code.
        final ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "verification_code");
        if (!TextUtils.isEmpty(emailAddress)) {
            req.putData("email", emailAddress);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            req.putData("verification_code", verificationCode);
        }
        // The code type is derived from the email alone. For example, an empty email with phone
        // "123" gives "sms", while any non-empty email gives "email", even when a phone is also
        // present.
        req.putData("verification_code_type", TextUtils.isEmpty(emailAddress) ? "sms" : "email");
        Log.d(TAG, "loginWithVerificationCode()");
        apiClient.sendRequest(req, (resp, id) -> onLoginVerificationCodeResponse(listener, resp, id));
    }

    @Override
    public void listFolder(String idpId, String googleJwt,
                           String appId, ResultListener<List<String>> listener) {
        // The Google counterpart of the Apple domain lookup. It sends type "google_jwt" and an
        // optional app id.
        final ApiRequest req = new ApiRequest("LOOKUP_ORG_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "google_jwt");
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }
        if (!TextUtils.isEmpty(appId)) {
            req.putData("app_id", appId);
        }
        if (!TextUtils.isEmpty(googleJwt)) {
            req.putData("google_jwt", googleJwt);
        }

        Log.d(TAG, "lookupOrgDomainWithGoogleJWT: domain={}", idpId);
        apiClient.sendRequest(req, (resp, id) -> onLookupOrgDomainGoogleResponse(listener, resp, id));
    }

    @Override
    public void leaveShare(String invitationToken, ResultListener<Void> listener) {
        // Sends a LOGIN of type "org_invitation_token". The token is added only when non-empty,
        // while the type is always sent.
        final ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "org_invitation_token");
        if (!TextUtils.isEmpty(invitationToken)) {
            req.putData("org_invitation_token", invitationToken);
        }
        Log.d(TAG, "loginWithOrgInvitationToken()");
        apiClient.sendRequest(req, (resp, id) -> onLoginOrgInvitationResponse(listener, resp, id));
    }

    /**
     * Success passes null. Failure logs a warning with the code and description and then forwards
     * both, but only when the callback is not null.
     */
    private static void onDeleteAccountResponse(ResultListener<Void> callback, JsonResponse resp,
                                                String id) {
        Log.d(TAG, "deleteMyAccount(), response={}", resp.toString());
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                Log.w(TAG, "deleteMyAccount(), errorCode={}, description={}",
                        resp.getErrorCode(), resp.getErrorDescription());
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * The same routing as the other LOGIN handlers. It is an instance method because it reads
     * loginCallback.
     */
    private void onLoginVerificationCodeResponse(ResultListener<Void> listener,
                                                 JsonResponse resp, String id) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (loginCallback != null) {
                loginCallback.onSuccess(listener);
            } else if (listener != null) {
                listener.onSuccess(null);
            }
        } else {
            if (listener != null) {
                final int errorCode = resp.getErrorCode();
                if (errorCode == 2087) {
                    final JsonData error = resp.getError();
                    final String msg = error != null ? error.toString() : "";
                    listener.onError(errorCode, msg);
                } else {
                    listener.onError(errorCode, resp.getErrorDescription());
                }
            }
        }
    }

    /**
     * Success turns a null "data" array into an empty list and otherwise into a fixed-size list
     * view of the array.
     */
    private static void onLookupOrgDomainAppleResponse(ResultListener<List<String>> listener,
                                                       JsonResponse resp, String id) {
        Log.d(TAG, "lookupOrgDomainWithAppleJWT: response={}", resp);
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            final String[] orgIds = resp.getStringArray("data");
            List<String> larr = new ArrayList<>();
            if (orgIds != null) {
                larr = Arrays.asList(orgIds);
            }
            if (listener != null) {
                listener.onSuccess(larr);
            }
        } else {
            if (listener != null) {
                listener.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Identical in outcome to the Apple lookup handler; a missing array yields an empty list
     * rather than null.
     */
    private static void onLookupOrgDomainGoogleResponse(ResultListener<List<String>> listener,
                                                        JsonResponse resp, String id) {
        Log.d(TAG, "lookupOrgDomainWithGoogleJWT: response={}", resp);
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            final String[] orgIds = resp.getStringArray("data");
            List<String> larr = new ArrayList<>();
            if (orgIds != null) {
                larr = Arrays.asList(orgIds);
            }
            if (listener != null) {
                listener.onSuccess(larr);
            }
        } else {
            if (listener != null) {
                listener.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Success goes through loginCallback when it is set. Error code 2087 reports the error-object
     * text instead of the description.
     */
    private void onLoginOrgInvitationResponse(ResultListener<Void> listener,
                                              JsonResponse resp, String id) {
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            if (loginCallback != null) {
                loginCallback.onSuccess(listener);
            } else if (listener != null) {
                listener.onSuccess(null);
            }
        } else {
            if (listener != null) {
                final int errorCode = resp.getErrorCode();
                if (errorCode == 2087) {
                    final JsonData error = resp.getError();
                    final String msg = error != null ? error.toString() : "";
                    listener.onError(errorCode, msg);
                } else {
                    listener.onError(errorCode, resp.getErrorDescription());
                }
            }
        }
    }

    /**
     * Produces a BizGroupMember only when both group_id and group_user_id are non-empty. Any other
     * successful response gives null.
     */
    private static void onVerifyGoogleJwtResponse(ResultListener<BizGroupMember> listener,
                                                  JsonResponse resp, String id) {
        Log.d(TAG, "verifyGoogleJWT(), response={}", resp);
        if (resp.isSuccess()) {
            BizGroupMember grp = null;
            final JsonData data = resp.getData();
            if (data != null) {
                final String msgBrdId = data.getString("group_id");
                final String memberId = data.getString("group_user_id");
                if (TextUtils.isEmpty(msgBrdId) || TextUtils.isEmpty(memberId)) {
                    grp = null;
                } else {
                    grp = new BizGroupMember(msgBrdId, memberId);
                }

            }

            if (listener != null) {
                listener.onSuccess(grp);
            }
        } else {
            if (listener != null) {
                listener.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Success yields "access_token" from the data object, or null when the data object is missing.
     */
    private static void onRegisterGoogleJwtResponse(ResultListener<String> listener,
                                                    JsonResponse resp, String id) {
        Log.d(TAG, "registerWithGoogleJWT(), status={}", resp.getStatus());
        if (resp.isSuccess()) {
            String token = null;
            final JsonData data = resp.getData();
            if (data != null) {
                token = data.getString("access_token");
            }

            if (listener != null) {
                listener.onSuccess(token);
            }
        } else {
            if (listener != null) {
                listener.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Reads the SSO options without a domain.
     */
    @Override
    public void getCurrentUser(ResultListener<SsoOption> listener) {
        // Passing null means the emptiness check in getUserInfo skips the domain option, while
        // parsing and callbacks stay the same.
        getUserInfo(null, listener);
    }

    /**
     * Sends LOOKUP_SHORT_URL. Here the domain option is written without an emptiness check, so it
     * is always present, even when empty or null.
     */
    public void lookupWorkspaceUrl(String regionId, String formalUserId, ResultListener<String> listener) {
        final ApiRequest req = new ApiRequest("LOOKUP_SHORT_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.putOption("domain", regionId);
        req.putData("url", formalUserId);

        Log.d(TAG, "lookupWorkspaceUrl, req={}", req);
        apiClient.sendRequest(req, (resp, id) -> onLookupWorkspaceUrlResponse(listener, resp, id));
    }

    /**
     * Sends DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN with the given access token, which is always
     * written, and an optional domain.
     */
    public void duplicateUserTokenByAccessToken2(String regionId, String userToken,
                                                 ResultListener<String> listener) {
        final ApiRequest req = new ApiRequest("DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("access_token", userToken);

        if (!TextUtils.isEmpty(regionId)) {
            req.putOption("domain", regionId);
        }

        Log.v(TAG, "duplicateUserTokenByAccessToken(), domain={}", regionId);
        apiClient.sendRequest(req, (resp,
                                    id) -> onDuplicateTokenResponse(listener, resp, id));
    }

    /**
     * Success yields the new "access_token", or null without a data object. A null callback makes
     * the result a no-op.
     */
    private static void onDuplicateTokenResponse(ResultListener<String> callback,
                                                 JsonResponse resp, String id) {
        Log.d(TAG, "duplicateUserTokenByAccessToken(), status={}", resp.getStatus());
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            String newToken = null;
            final JsonData data = resp.getData();
            if (data != null) {
                newToken = data.getString("access_token");
            }

            if (callback != null) {
                callback.onSuccess(newToken);
            }
            return;
        }

        if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Sends READ_BOARD_BY_ACCESS_TOKEN and looks for the acting user among the members of the
     * returned board.
     */
    public void readBoardMemberByAccessToken2(String regionId, String userToken,
                                              ResultListener<GroupMembership> listener) {
        final ApiRequest req = new ApiRequest("READ_BOARD_BY_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("access_token", userToken);

        if (!TextUtils.isEmpty(regionId)) {
            req.putOption("domain", regionId);
        }

        Log.v(TAG, "readBoardMemberByAccessToken(), domain={}", regionId);
        apiClient.sendRequest(req, (resp,
                                    id) -> onReadBoardMemberResponse(listener, resp, id));
    }

    /**
     * Success builds a Board from "access_board_id" and returns the member whose user id equals
     * "actor_user_id". It returns null when there is no data or no match.
     */
    private static void onReadBoardMemberResponse(ResultListener<GroupMembership> callback,
                                                  JsonResponse resp, String id) {
        Log.d(TAG, "readBoardMemberByAccessToken(), response={}", resp);
        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            GroupMembership member = null;
            final JsonData data = resp.getData();
            if (data != null) {
                final String boardId = data.getString("access_board_id");
                final Board memberList = new Board(boardId);
                final String userId = data.getString("actor_user_id");
                for (final GroupMembership mm : memberList.getMembers()) {
                    // An empty actor id skips every iteration, so the result stays null however
                    // many members exist.
                    if (TextUtils.isEmpty(userId)) {
                        continue;
                    }
                    // The first matching member ends the loop; later entries with the same user id
                    // are ignored.
                    if (userId.equals(mm.getUserId())) {
                        member = mm;
                        break;
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(member);
            }
            return;
        }

        if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * On failure the callback gets the code and description. On success it gets "redirect_url"
     * from the data, or an empty string when there is no data object.
     */
    private static void onLookupWorkspaceUrlResponse(ResultListener<String> callback,
                                                     JsonResponse resp, String id) {
        Log.d(TAG, "lookupWorkspaceUrl, resp={}", resp);
        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            return;
        }

        String realUrl = "";
        final JsonData data = resp.getData();
        if (data != null) {
            realUrl = data.getString("redirect_url");
        }

        callback.onSuccess(realUrl);
    }

    public void verifyGooglePlayIntegrityToken(String userToken,
                                               ResultListener<String> listener) {
        final ApiRequest req = new ApiRequest("VERIFY_GOOGLE_PLAY_INTEGRITY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("token", userToken);

        Log.d(TAG, "verifyGooglePlayIntegrityToken()");
        apiClient.sendRequest(req, (resp, id) -> onVerifyPlayIntegrityResponse(listener, resp, id));
    }

    private static void onVerifyPlayIntegrityResponse(ResultListener<String> callback,
                                                      JsonResponse resp, String id) {
        Log.d(TAG, "verifyGooglePlayIntegrityToken, resp={}", resp);
        if (resp.isSuccess()) {
            String content = null;
            final JsonData data = resp.getData();
            if (data != null) {
                content = data.getString("content");
            }

            // A missing data object or missing "content" both become an empty string, so success
            // never delivers null.
            callback.onSuccess((content == null) ? "" : content);
            return;
        }

        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
    }

    /**
     * Shared by both password-reset entry points. It copies every map entry into the request, then
     * writes "password", then adds the domain when non-empty.
     */
    private void resetPassword2(String idpId, Map<String, String> oldPwdOptions, String encryptedPwd,
                                ResultListener<Void> listener) {
        final ApiRequest req = new ApiRequest("RESET_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        for (final String key : oldPwdOptions.keySet()) {
            req.putData(key, oldPwdOptions.get(key));
        }
        req.putData("password", encryptedPwd);
        if (!TextUtils.isEmpty(idpId)) {
            req.putOption("domain", idpId);
        }

        Log.d(TAG, "resetPassword, domain={}", idpId);
        apiClient.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                Log.d(TAG, "resetPassword(), resp={}", resp.toString());
                // The response is logged in full and then dropped when no listener is set.
                if (listener == null) {
                    return;
                }
                // Success carries no value; the listener receives null.
                if (resp.isSuccess()) {
                    listener.onSuccess(null);
                } else {
                    listener.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }
}
