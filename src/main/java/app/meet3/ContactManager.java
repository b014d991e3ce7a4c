/*
 * Resolves user profiles by user id or by phone number, checking the logged-in user's own profile
 * before a locked scan of the cached contacts, and adds a contact through an ADD_CONTACT request
 * whose reply goes to a callback. attach() sets the SDK client used by the id lookup, the contact
 * request and release(), so it has to run first; release() leaves the active user's channel and
 * forgets it.
 */
package app.meet3;

import android.telephony.PhoneNumberUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import util.StringUtils;

import app.sdk.BinderSdkApi;
import api.json.ApiRequest;
import api.json.JsonResponse;
import app.model.GenericObject;
import app.model.UserProfile;

public class ContactManager implements SessionManager {

    private static final String logTag = "q6";

    private BinderSdkApi client;
    private BinderListener listener;
    /**
     * Guarded by its own monitor; both lookups walk the values and return the first match, so a
     * later entry with the same id or number is never returned.
     */
    private final Map<String, GenericObject> contacts = new HashMap<>();
    private String activeUserId;

    private void releaseActiveUser() {
        if (!StringUtils.isEmpty(activeUserId)) {
            client.leaveBinder(activeUserId);
            activeUserId = null;
        }
    }

    @Override
    public UserProfile findSession(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        // The caller's own id short-circuits to the local profile from MyProfileInteractorImpl
        // without touching the contact cache.
        if (StringUtils.isEqual(client.getUserId(), id)) {
            return MyProfileInteractorImpl.getInstance().getConfig();
        }
        synchronized (contacts) {
            for (UserProfile u : contacts.values()) {
                if (StringUtils.isEqual(u.getUserId(), id)) {
                    return u;
                }
            }
            return null;
        }
    }

    @Override
    public synchronized UserProfile findSessionByKey(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }
        UserProfile myProfile = MyProfileInteractorImpl.getInstance().getConfig();
        // PhoneNumberUtils.compare tests caller-ID equivalence rather than string equality, so
        // differently formatted forms of one number can match; the own profile is tested first and
        // wins over a contact sharing a number.
        if (myProfile != null && (PhoneNumberUtils.compare(phoneNumber, myProfile.getPhoneNumber()) ||  // is mobile phone number
                PhoneNumberUtils.compare(phoneNumber, myProfile.getWorkPhoneNumber()) ||  // is work phone number
                PhoneNumberUtils.compare(phoneNumber, myProfile.getExtensionPhoneNumber()))) {  // is extension phone number
            return myProfile;
        }
        synchronized (contacts) {
            if (contacts != null) {
                for (UserProfile c : contacts.values()) {
                    if (PhoneNumberUtils.compare(phoneNumber, c.getPhoneNumber()) ||  // is mobile phone number
                            PhoneNumberUtils.compare(phoneNumber, c.getWorkPhoneNumber()) ||  // is work phone number
                            PhoneNumberUtils.compare(phoneNumber, c.getExtensionPhoneNumber())) {  // is extension phone number
                        return c;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void fetchSessionInfo(String userId, ResultCallback<GenericObject> callback) {
        // An empty id only logs and returns, so the callback is never called in that case.
        if (StringUtils.isEmpty(userId)) {
            Log.w(logTag, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(client.getUserId());
        req.putData("contact_user_id", userId);
        Log.d(logTag, "addContactWithUserId(), request={}", req);
        client.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorDesc) {
                // Success yields a GenericObject pairing the caller's user id with the reply's
                // "id" value; any other outcome forwards the server's error code and description.
                if (response.isSuccess()) {
                    callback.onSuccess(new GenericObject(client.getUserId(), response.getData().getString("id")));
                } else {
                    callback.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void attach(BinderSdkApi client, BinderListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void release() {
        releaseActiveUser();
    }
}
