/*
 * Represents one account whose raw values are read by key through the inherited getString, getLong
 * and getInt accessors. Each value is cached in an atomic holder the first time a non-empty or
 * non-negative value is read. Org-level values such as name, role, sequences and URL paths come
 * from an OrgConfig, built lazily from the store and the account's org id. Two request methods
 * send the account id and pass the response to handlers that report success or the error code to a
 * ResultListener. Equality and hashing add the domain to the inherited identity.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.sdk.BinderSdkApi;
import app.util6.NameUtils;
import session.ServiceLocator;

public class AccountEntity extends BinderEntity {
    private String orgName;
    /**
     * These holders start null and are filled by their getters; a null or empty stored value
     * leaves them empty, so the store is read again on the next call.
     */
    private AtomicReference<String> userId = new AtomicReference<>(null);
    private AtomicReference<String> orgId = new AtomicReference<>(null);
    private AtomicReference<String> domain = new AtomicReference<>(null);
    private final AtomicReference<String> email = new AtomicReference<>(null);
    private final AtomicReference<String> phoneNumber = new AtomicReference<>(null);
    private AtomicReference<String> name;
    /**
     * Starts at -1 in the constructor so getUserType can tell an unread value from a stored 0.
     */
    private AtomicInteger userType;
    private AtomicReference<String> remark;
    /**
     * Set only by ensureAccountData and only while null, so the OrgConfig keeps the org id read
     * when it was built.
     */
    private AtomicReference<OrgConfig> accountData;
    /**
     * -1 marks an unread value; getCreatedTimestamp reads the store again while the value is
     * negative.
     */
    private final AtomicLong createdTime;


    public AccountEntity(String id) {
        super(id);
        this.name = new AtomicReference<>(null);
        this.userType = new AtomicInteger(-1);
        this.remark = new AtomicReference<>(null);
        this.accountData = new AtomicReference<>(null);
        this.createdTime = new AtomicLong(-1L);
    }

    // Lazily creates the org config bound to this account's org.
    private void ensureAccountData() {
        if (this.accountData.get() == null) {
            this.accountData.set(new OrgConfig(this.store, this.getOrgId()));
        }
    }

    private void handleOrgResponse(JsonResponse response, ResultListener<Void> listener) {
        // On success the getters below are called only to fill their caches; a value already
        // cached is kept, not refreshed.
        if (response.isSuccess()) {
            this.ensureAccountData();
            // ensureAccountData must run first, since accountData may still be null here.
            Log.d("AccountEntity", "parseAccountOrg: tags={}", this.accountData.get().getTags());
            this.getDomain();
            this.getOrgName();
            this.getName();
            this.getEmail();
            this.getPhoneNumber();
            // A null listener is allowed; the outcome is then dropped.
            if (listener != null) {
                listener.onSuccess(null);
            }
        } else if (listener != null) {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }

    }

    /**
     * Unlike handleOrgResponse, success here touches no cached value and only notifies the
     * listener.
     */
    private void handleStatusResponse(JsonResponse response, ResultListener<Void> listener) {
        if (response.isSuccess()) {
            if (listener != null) {
                listener.onSuccess(null);
            }
        } else if (listener != null) {
            listener.onError(response.getErrorCode(), response.getErrorDescription());
        }

    }

    /**
     * Returns null when either the domain or OrgConfig's URL path is null or empty; otherwise it
     * joins them after https with one slash.
     */
    public String getUrl() {
        this.ensureAccountData();
        String domain = this.getDomain();
        String path = this.accountData.get().getUrlPath();
        return !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path) ? String.format("https://%s/%s", domain, path) : null;
    }

    /**
     * OrgConfig is consulted while the cached name is empty, so an empty org name is looked up
     * again on each call.
     */
    public String getOrgName() {
        this.ensureAccountData();
        if (TextUtils.isEmpty(this.orgName)) {
            this.orgName = this.accountData.get().getName();
        }

        return this.orgName;
    }

    public int getRoleId() {
        this.ensureAccountData();
        return this.accountData.get().getRole();
    }

    public int getLevel() {
        this.ensureAccountData();
        return this.accountData.get().getAccessLevel();
    }

    public String getAvatarUrl() {
        this.ensureAccountData();
        String domain = this.getDomain();
        String path = this.accountData.get().getAvatarPath();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path)) {
            // A leading slash is not doubled: paths "/p" and "p" both produce the domain, a single
            // slash, then p.
            return path.startsWith("/") ? String.format("https://%s%s", domain, path) : String.format("https://%s/%s", domain, path);
        } else {
            return null;
        }
    }

    public long getCreatedTimestamp() {
        // The test is < 0, not == -1, so any negative stored value is read again on each call.
        if (this.createdTime.get() < 0L) {
            this.createdTime.set(this.getLong("created_time"));
        }

        return this.createdTime.get();
    }

    public String getDomain() {
        // Domain is read from the store, not OrgConfig, and feeds the URL getters, equals and
        // hashCode.
        if (TextUtils.isEmpty(this.domain.get())) {
            this.domain.set(this.getString("domain"));
        }

        return this.domain.get();
    }

    public String getCreatedTimeText() {
        // A new formatter is made per call and formats in the default time zone and locale; a
        // stamp of 0 in a UTC zone prints 1970-01-01 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dateTime = new Date();
        dateTime.setTime(this.getCreatedTimestamp());
        return sdf.format(dateTime);
    }

    public OrgConfig getAccountData() {
        this.ensureAccountData();
        return this.accountData.get();
    }

    /**
     * Returns whatever NameUtils.getFirstInitial yields for the OrgConfig; no other account field
     * is used.
     */
    public String toJson() {
        this.ensureAccountData();
        return NameUtils.getFirstInitial(this.accountData.get());
    }

    public String getEmailOrPhone() {
        // Email wins whenever it is non-empty; the phone number, which may itself be null, is only
        // the fallback.
        String s = this.getEmail();
        return TextUtils.isEmpty(s) ? this.getPhoneNumber() : s;
    }

    public String getPhoneNumber() {
        if (TextUtils.isEmpty(this.phoneNumber.get())) {
            this.phoneNumber.set(this.getString("phone_number"));
        }

        return this.phoneNumber.get();
    }

    // Business accounts use the business sequence; otherwise (or when it is 0) the default one.
    public long getSequence() {
        this.ensureAccountData();
        // Example: user type 120 with a business sequence of 0 falls through to the default
        // sequence, as does every non-business user.
        long sequence = this.isBusinessType() ? this.accountData.get().getBusinessSequence() : 0L;
        if (sequence == 0L) {
            sequence = this.accountData.get().getDefaultSequence();
        }

        return sequence;
    }

    public AccountEntity.AccountStatus getStatus() {
        // Enum.valueOf needs the exact text LOGGED_IN or LOGGED_OUT and throws
        // IllegalArgumentException for any other non-empty text; null or empty gives null.
        String status = this.getString("status");
        return !TextUtils.isEmpty(status) ? AccountEntity.AccountStatus.valueOf(status) : null;
    }

    public String getName() {
        this.ensureAccountData();
        if (TextUtils.isEmpty(this.name.get())) {
            this.name.set(this.accountData.get().getDisplayName());
        }

        return this.name.get();
    }

    public String getUserId() {
        if (TextUtils.isEmpty(this.userId.get())) {
            this.userId.set(this.getString("user_id"));
        }

        return this.userId.get();
    }


    public int getUserType() {
        // Once a non-negative type is read it is kept; isBusinessType and isPersonalType both read
        // through here.
        if (this.userType.get() < 0) {
            this.userType.set(this.getInt("user_type"));
        }

        return this.userType.get();
    }

    public String getWebUrl() {
        this.ensureAccountData();
        String domain = this.getDomain();
        String path = this.accountData.get().getWebPath();
        return !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path) ? String.format("https://%s/%s", domain, path) : null;
    }

    public boolean isActive() {
        this.ensureAccountData();
        return this.accountData.get().isActive();
    }

    /**
     * Each request gets a fresh random UUID as its id and this entity's object id as account_id,
     * and it goes through the entity's own store.
     */
    public void queryStatus(final ResultListener<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");
        ApiRequest request = new ApiRequest("QUERY_ACCOUNT_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("account_id", this.getObjectId());
        // onError is the only callback passed, and it forwards the whole response;
        // handleStatusResponse uses isSuccess to tell success from failure.
        this.store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                AccountEntity.this.handleStatusResponse(response, callback);
            }
        });
    }

    /**
     * Unlike queryStatus, this sends through ServiceLocator's API controller, and success fills
     * the org-derived caches through handleOrgResponse.
     */
    public void readOrgByAccount(final ResultListener<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");
        ApiRequest request = new ApiRequest("READ_ORG_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("account_id", this.getObjectId());


        ServiceLocator.getApiController().sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                AccountEntity.this.handleOrgResponse(response, callback);
            }
        });
    }

    /**
     * Equal only for the same class, equality under BinderEntity and equal domains; Objects.equals
     * treats two null domains as equal, and getDomain may read the store.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            } else {
                AccountEntity that = (AccountEntity) o;
                return Objects.equals(this.getDomain(), that.getDomain());
            }
        } else {
            return false;
        }
    }

    public String getEmail() {
        if (TextUtils.isEmpty(this.email.get())) {
            this.email.set(this.getString("email"));
        }

        return this.email.get();
    }

    /**
     * Returns false when no member config is loaded; otherwise it compares that member's user id
     * with this account's.
     */
    public boolean isCurrentUser() {

        Member member = MyProfileInteractorImpl.getInstance().getConfig();
        return member != null && TextUtils.equals(member.getUserId(), this.getUserId());
    }


    public String getAccountId() {
        return getObjectId();
    }

    /**
     * ensureAccountData passes this value to the OrgConfig constructor, so it is read before the
     * config exists.
     */
    public String getOrgId() {
        if (TextUtils.isEmpty(this.orgId.get())) {
            this.orgId.set(this.getString("org_id"));
        }

        return this.orgId.get();
    }

    @Override
    public String toString() {
        // getCreatedTimeText reads created_time from the store if it is not cached yet, so
        // printing has that side effect.
        return (new StringBuffer("EntityBase{")).append("mId='").append(this.entityId).append('\'').append(", mObjectId='").append(this.objectId).append('\'').append(", createTime='").append(this.getCreatedTimeText()).append('\'').append('}').toString();
    }

    /**
     * Not cached: each call reads badge_num afresh.
     */
    public int getBadgeCount() {
        return this.getInt("badge_num");
    }

    public boolean isBusinessType() {
        return this.getUserType() == 120;
    }

    public boolean isPersonalType() {
        return this.getUserType() == 0;
    }

    @Override
    public int hashCode() {
        // Includes the domain so that accounts equal under equals also share a hash code.
        return Objects.hash(super.hashCode(), this.getDomain());
    }

    /**
     * Plain holder with public mutable fields; nothing here links it to an AccountEntity.
     */
    public static class AccountInfo {
        public int loginType;
        public String token, phone, googleJwt, appleJwt, orgInvitationToken;
        public int userType;
        public String domain;
        public String email;
        public String phoneNumber;
        public String userId;
        public String orgId;
        public String orgName;
        public boolean active;
        public String name;
        public String avatarUrl;
        public String webUrl;
        public String url;
        public String remark;
        public String password, accessToken, deviceId, verificationCode, verificationCodeType;
        public boolean rememberDevice;

        @Override
        public String toString() {
            // Prints only domain, email and phone number; the token, password and other fields
            // stay out of the text.
            return "AccountInfo{domain='" + this.domain + '\'' + ", email='" + this.email + '\'' + ", phoneNumber='" + this.phoneNumber + '\'' + '}';
        }
    }

    public enum AccountStatus {
        LOGGED_IN,
        LOGGED_OUT
    }

    /**
     * Derived from OrgConfig.isActive, not from the stored status that getStatus reads, so the two
     * can differ.
     */
    public AccountStatus getState() {
        return isActive() ? AccountStatus.LOGGED_IN : AccountStatus.LOGGED_OUT;
    }
}
