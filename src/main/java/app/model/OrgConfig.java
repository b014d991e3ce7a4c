package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.meet3.UserCapInteractorImpl;
import app.sdk.BinderSdkApi;
import app.util6.JsonUtils;
import androidx.collection.ArraySet;
import session.ServiceLocator;

/**
 * Organization configuration backed by the group tags, caps and settings, with subscription
 * to group events.
 */
public class OrgConfig extends BinderEntity implements Parcelable {
    private static final String TAG = OrgConfig.class.getSimpleName();

    private final Set<OrgListener> listeners = new ArraySet<>();
    private String subscriptionId;
    private boolean subscribed; // whether the GROUP_SUBSCRIBED event has been received.
    private final boolean subscribeOnInit;
    /**
     * Shared by every instance; any negative value means no override is set.
     */
    public static long overrideInterval = -1;
    final SettingsFlags appSettings = new SettingsFlags();
    final UserFlags userSettings = new UserFlags();
    final GroupFlags orgSettings = new GroupFlags();
    private Long createdTime;
    /**
     * Holds the cached org domain, filled lazily by getOrgDomain.
     */
    private AtomicReference<String> orgDomainRef = new AtomicReference<>(null);

    public interface OrgListener {
        /**
         * Subscribed the specified org config successfully.
         */
        void onSubscribed();

        /**
         * Received org config group updated callback.
         */
        void onGroupUpdated();

        /**
         * Org config errors
         */
        void onError(int errorCode, String errorMsg);
    }

    /**
     * Wraps one JSON source. json is never null: it starts as the shared empty object and is only
     * replaced by a successful parse or by setJson.
     */
    private static class JsonSettings {
        protected JSONObject json = JsonUtils.getEmptyObject();

        final void load(String tags) {
            // Empty input leaves the previous json in place, so a source that becomes empty keeps
            // its last loaded values rather than reverting to defaults.
            if (TextUtils.isEmpty(tags)) {
                return;
            }

            try {
                // Assigned only after a full parse, so malformed text leaves the previous values
                // in place instead of a half-read object.
                json = new JSONObject(tags);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", tags);
            }
        }

        final void setJson(JSONObject json) {
            this.json = json;
        }

        final String getString(String key) {
            return json.optString(key);
        }

        final String getStringOrDefault(String key, String defVal) {
            return json.optString(key, defVal);
        }

        protected long getLong(String key) {
            return json.optLong(key);
        }

        protected boolean getBoolean(String key, boolean defVal) {
            return json.optBoolean(key, defVal);
        }

        protected boolean hasKey(String key) {
            return json.has(key);
        }
    }

    /**
     * Settings and caps use the inherited getBoolean, which goes through JSONObject.optBoolean and
     * so reads real booleans and "true"/"false" strings, not "1"/"0".
     */
    static final class GroupFlags extends JsonSettings {

    }

    static final class UserFlags extends JsonSettings {

    }

    /**
     * Tag-backed settings, where flags arrive as "1"/"0" strings rather than JSON booleans, so
     * getBoolean is overridden for this source only.
     */
    static final class SettingsFlags extends JsonSettings {
        @Override
        protected final boolean getBoolean(String key, boolean defVal) {
            // Tag values are strings, so only "1" and "0" count; a missing key gives "" from
            // optString and returns defVal, and any other text such as "true" or "yes" also
            // returns defVal.
            final String val = getString(key);
            if (TextUtils.isEmpty(val)) {
                return defVal;
            }
            if ("1".equals(val)) {
                return true;
            }
            return "0".equals(val) ? false : defVal;
        }
    }

    public final static Parcelable.Creator<OrgConfig> CREATOR = new Parcelable.Creator<OrgConfig>() {
        @Override
        public OrgConfig createFromParcel(Parcel in) {
            return new OrgConfig(in);
        }

        @Override
        public OrgConfig[] newArray(int size) {
            return new OrgConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the binder id is written, so the rebuilt instance reloads settings from that id
        // with no listeners, no subscription and subscribeOnInit false.
        dest.writeString(objectId);
    }

    protected OrgConfig(Parcel in) {
        this(in.readString());
    }

    public OrgConfig(String orgId) {
        this(ServiceLocator.getApi(), orgId, false);
    }

    public OrgConfig(BinderSdkApi api, String orgId) {
        this(api, orgId, false);
    }

    public OrgConfig(BinderSdkApi api, String orgId, boolean subscribeOnInit) {
        super(api, orgId, null);
        this.subscribeOnInit = subscribeOnInit;
        // Settings load before any subscribe, so getters work from construction even if no events
        // ever arrive.
        appSettings.load(getGroupTags());
        userSettings.load(getGroupCaps());
        orgSettings.load(getGroupSettings());

        if (subscribeOnInit) {
            subscribe();
        }
    }

    private boolean isAnonymous() {
        // Anonymous binder ids carry the "AN_" prefix, which getOrgId strips.
        return objectId != null && objectId.startsWith("AN_");
    }

    private void handleEvents(JsonData data) {
        boolean groupUpdated = false;
        boolean groupSubscribed = false;
        // Event names not matched below are logged and skipped, so unknown server events never
        // fail the batch.
        for (JsonData event : data.getObjectList("event")) {
            final String eventName = event.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);
            if ("GROUP_UPDATED".equals(eventName)) {
                groupUpdated = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                // Recorded so that listeners added later get onSubscribed at once in addListener
                // instead of waiting for an event that has already passed.
                subscribed = true;
                groupSubscribed = true;
            } else if ("GROUP_PLAN_CODE_UPDATED".equals(eventName)) {
                // A plan code change only refreshes user caps; it neither reloads these settings
                // nor notifies listeners.
                UserCapInteractorImpl.getInstance().fetchUserCap2(null);
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }
        // Settings are reloaded once per event batch, not once per event, and only when the batch
        // holds an update or a subscribe confirmation.
        if (groupUpdated || groupSubscribed) {
            appSettings.load(getGroupTags());
            userSettings.load(getGroupCaps());
            orgSettings.load(getGroupSettings());

            // Iterates a copy so a listener may add or remove listeners from inside its callback
            // without disturbing this loop.
            List<OrgListener> copiedListeners = new ArrayList<>(listeners);
            for (OrgListener listener : copiedListeners) {
                // When one batch holds both events, each listener gets onSubscribed before
                // onGroupUpdated, and both run after the settings reload, so callbacks see fresh
                // values.
                if (groupSubscribed) {
                    listener.onSubscribed();
                }
                if (groupUpdated) {
                    listener.onGroupUpdated();
                }
            }
        }
    }

    /**
     * Iterates a copy for the same reason as handleEvents, so listeners may unregister while
     * handling an error.
     */
    private void notifyError(int errorCode, String errorMsg) {
        for (OrgListener listener : new ArrayList<>(listeners)) {
            listener.onError(errorCode, errorMsg);
        }
    }

    /**
     * Set company id and check if we need to subscribe the new company id.
     *
     * @param bid company id
     */
    public void setGroupId(String bid) {
        // Empty ids and the current id are no-ops, so repeated calls with the same value do not
        // drop and rebuild the subscription.
        if (TextUtils.isEmpty(bid)) {
            return;
        }
        if (bid.equals(objectId)) {
            return;
        }
        // Check if the original org is subscribed or not.
        boolean subscribed = !TextUtils.isEmpty(subscriptionId);
        if (subscribed) {
            // The old org is unsubscribed before the id changes, because unsubscribe puts the
            // current binderId in its request.
            unsubscribe(); // Unsubscribe the old org
        }
        setBinderId(bid);
        // An instance built with subscribeOnInit subscribes to the new org even if nothing was
        // subscribed before.
        if (subscribed || subscribeOnInit) {
            subscribe(); // Subscribe new org if the original one is subscribed previously.
        }
    }

    private void subscribe() {
        // A fresh id per subscription ties together the loadBinder listener, the request id and
        // the later leaveBinder call.
        subscriptionId = UUID.randomUUID().toString();
        subscribed = false;
        store.loadBinder(subscriptionId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String binderId) {
                if (resp.isSuccess()) {
                    final JsonData data = resp.getData();
                    if (data != null) {
                        handleEvents(data);
                    }
                } else if (resp.getStatus() == JsonResponse.ResponseStatus.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }

            @Override
            public void onError(JsonResponse resp, String binderId) {
                Log.d(TAG, "subscribe(), resp={}", resp);
                // Both callbacks handle a response the same way: success data goes to handleEvents
                // and only ERROR status reaches listeners; any other status is ignored.
                if (resp.isSuccess()) {
                    final JsonData data = resp.getData();
                    if (data != null) {
                        handleEvents(data);
                    }
                } else if (resp.getStatus() == JsonResponse.ResponseStatus.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
        final ApiRequest req = new ApiRequest("SUBSCRIBE_GROUP");
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        req.setObjectId(objectId);
        Log.d(TAG, "subscribe(), request={}", req);
        store.cancelRequest(req);
    }

    private void unsubscribe() {
        // Does nothing when no subscription exists, so repeated calls are harmless.
        if (!TextUtils.isEmpty(subscriptionId)) {
            final ApiRequest req = new ApiRequest("UNSUBSCRIBE_GROUP");
            req.setRequestId(subscriptionId);
            req.setObjectId(objectId);
            Log.d(TAG, "unsubscribe(), request={}", req);
            store.sendRequest(req, null);
            store.leaveBinder(subscriptionId);
            // Clearing the id marks the instance as unsubscribed, so the next addListener or
            // setGroupId starts a new subscription.
            subscriptionId = null;
        }
    }

    public final String getTimezoneOrDefault() {
        String tz = getString("timezone");
        // An empty timezone falls back to a fixed default zone.
        return TextUtils.isEmpty(tz) ? "America/Los_Angeles" : tz;
    }

    public final String getTimezone() {
        return getString("timezone");
    }

    public final String getBrandName() {
        String brandName = getOrgConfigBrandName();
        // Falls back to the org name when the tag holds no brand name.
        return TextUtils.isEmpty(brandName) ? getName() : brandName;
    }

    public final String getOrgConfigBrandName() {
        return appSettings.getString("OrgConfig_BrandName");
    }

    public final int getBrandingColor() {
        String brandingColor = appSettings.getString("B_Branding_Color");
        // 0 is passed as the fallback, so callers treat 0 as no branding color set.
        return ColorUtils.parseColor(brandingColor, 0);
    }

    public final int getBrandingColorDark() {
        String brandingColor = appSettings.getString("B_Branding_Color_Dark_Mode");
        return ColorUtils.parseColor(brandingColor, 0);
    }

    public final String getDirectConversationTitle() {
        String directConversationTitle = appSettings.getString("Client_Portal_Direct_Conversation_Section_title");
        // The fallback is a literal key string returned as is.
        return TextUtils.isEmpty(directConversationTitle) ? "your_team" : directConversationTitle;
    }

    public final String getPoweredByLogoUrl() {
        return appSettings.getString("White_Logo_Belrazo_Powerby");
    }

    public final String getMainWhiteSquareLogoUrl() {
        String orgDomain = getOrgDomain();
        String mainWhiteSquareLogo = appSettings.getString("Main_White_Square_Logo");
        if (!TextUtils.isEmpty(orgDomain) && !TextUtils.isEmpty(mainWhiteSquareLogo)) {
            return String.format("https://%s/%s", orgDomain, mainWhiteSquareLogo);
        }
        return null;
    }

    public String getMainLogoUrl() {
        String orgDomain = getOrgDomain();
        String mainColorSquareLogo = getMainColorSquareLogo();
        // Same URL form as the white square logo but from the color square logo tag; null when
        // either part is empty.
        if (!TextUtils.isEmpty(orgDomain) && !TextUtils.isEmpty(mainColorSquareLogo)) {
            return String.format("https://%s/%s", orgDomain, mainColorSquareLogo);
        } else {
            return null;
        }
    }

    /**
     * Returns WebApp_id.
     *
     * @return The web app id of the org.
     */
    public String getWebappId() {
        return getString("webapp_id");
    }

    public String getGroupSettings() {
        return getString("group_settings");
    }

    public String getGroupTags() {
        return getString("group_tags");
    }

    public String getGroupCaps() {
        return getString("group_caps");
    }

    public String getEmail() {
        return getString("email");
    }

    public String getTags() {
        return getString("tags");
    }

    public String getUrlPath() {
        return getString("url_path");
    }

    public String getWebPath() {
        return getString("web_path");
    }

    public String getAvatarPath() {
        return getString("avatar_path");
    }

    public String getDisplayName() {
        return getString("display_name");
    }

    public int getRole() {
        return getInt("role");
    }

    public int getAccessLevel() {
        return getInt("access_level");
    }

    public long getBusinessSequence() {
        return getLong("business_sequence");
    }

    public long getDefaultSequence() {
        return getLong("default_sequence");
    }

    public boolean isActive() {
        return getBoolean("active");
    }

    public String getInvitationToken() {
        return getString("invitation_token");
    }

    public int getSubscriptionStatus() {
        return getInt("subscription_status");
    }

    @Deprecated
    public final boolean isLegacyFlag() {
        // Always false regardless of settings.
        return false;
    }

    public final boolean isStartWithRecording() {
        return appSettings.getBoolean("START_WITH_RECORDING", false);
    }

    public long getInvitationTokenLastUpdatedTime() {
        return getLong("invitation_token_last_updated_time");
    }

    public final boolean isCollaboratorConversationCreationDisabled() {
        return appSettings.getBoolean("Disable_Create_Collaborator_Conversation", false);
    }

    public final boolean isAnyoneCanStartRecording() {
        return appSettings.getBoolean("enable_anyone_start_recording", false);
    }

    public final boolean isQrCodeEnabled() {
        return appSettings.getBoolean("Enable_QRCode", true);
    }

    public final boolean isMeetPasswordEnabled() {
        return orgSettings.getBoolean("enable_meet_password", false);
    }

    /**
     * Returns whether hide the Terms & Policies from Settings.
     *
     * @return True to hide the Terms & Policies from Settings page.
     */
    public final boolean isTermsPolicyHidden() {
        return appSettings.getBoolean("Hide_Terms_Policy", false);
    }

    /**
     * Returns whether the Help & Support is shown in Settings.
     *
     * @return True to show Help & Support in Settings page.
     */
    public final boolean isHelpSupportShown() {
        return appSettings.getBoolean("Show_Help_Support", true);
    }

    /**
     * Returns workspace term set of specified org.
     *
     * @return Term Set for workspace binder.
     */
    public final String getWorkspaceTermSet() {
        return appSettings.getString("B_Term_Set_Workspace");
    }

    /**
     * Returns the customized link.
     *
     * @return The customized link.
     */
    public final String getCustomizeLink() {
        return appSettings.getString("OrgConfig_Customize_Link");
    }

    /**
     * Checks if the account was shown Customize Link button.
     *
     * @return {@code true} if button was shown.
     */
    public final boolean isCustomizeLinkEnabled() {
        return appSettings.getBoolean("OrgConfig_Enable_Customize_Link", false);
    }

    /**
     * Returns the customized link label.
     *
     * @return The customized link label.
     */
    public final String getCustomizeLinkLabel() {
        return appSettings.getString("OrgConfig_Customize_Link_Label");
    }

    /**
     * Checks if the previews for links are shown.
     */
    public final boolean isLinkPreviewShown() {
        return appSettings.getBoolean("Show_Previews_for_Links", true);
    }

    /**
     * Returns the vendor logo url.
     *
     * @return The vendor logo url.
     */
    public final String getVendorLogoUrl() {
        return appSettings.getString("Belrazo_Logo_Url");
    }

    /**
     * Checks if the E-SIGN is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isESignEnabled() {
        return appSettings.getBoolean("enable_e-sign", true);
    }

    /**
     * Checks if the DocuSign is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isDocuSignEnabled() {
        return appSettings.getBoolean("Enable_DocuSign", false);
    }

    public final boolean isSignatureV2Enabled() {
        return appSettings.getBoolean("Enable_Signature_V2", false);
    }

    public final boolean isMemberManagementEnabled() {
        return appSettings.getBoolean("Enable_Member_Management", true);
    }

    public final boolean isDataCollectionV2Enabled() {
        return appSettings.getBoolean("Enable_Data_Collection_V2", false);
    }

    public final boolean isAssigneeStepEnabled() {
        return appSettings.getBoolean("Enable_Assignee_Step", false);
    }

    /**
     * Checks if the IXREREX is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isIxrerexEnabled() {
        return appSettings.getBoolean("Enable_Ixrerex", false);
    }

    /**
     * Checks if the Meet Request is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isFenvaRiaEnabled() {
        return appSettings.getBoolean("Enable_Meet_Request", true);
    }

    /**
     * Checks if the file upload is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isFileUploadEnabled() {
        return appSettings.getBoolean("enable_file_upload", false);
    }

    /**
     * Checks if the Voice message is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isVoiceMessageEnabled() {
        return appSettings.getBoolean("Enable_Voice_Message", true);
    }

    /**
     * Checks if the Call is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isCallEnabled() {
        return appSettings.getBoolean("Enable_Call", true);
    }

    /**
     * Checks if the Recording Meetings is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isRecordingMeetingsEnabled() {
        return appSettings.getBoolean("Enable_Recording_Meetings", true);
    }

    /**
     * Checks if the Acknowledgement is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isAcknowledgementEnabled() {
        return appSettings.getBoolean("Enable_Acknowledgement", true);
    }

    /**
     * Checks if the Approval is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isApprovalEnabled() {
        return appSettings.getBoolean("Enable_Approval", true);
    }

    /**
     * Checks if the Form is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isFormEnabled() {
        return appSettings.getBoolean("Enable_Form", true);
    }

    /**
     * Checks if the Acd is enabled.
     *
     * @return True if is shown.
     */
    public final boolean isAcdEnabled() {
        return userSettings.getBoolean("enable_acd", false);
    }

    public final boolean isAcdAddFileShown() {
        return appSettings.getBoolean("API_Acd_Show_Add_File", true);
    }

    /**
     * Checks if the File request is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isFileRequestEnabled() {
        return appSettings.getBoolean("Enable_File_Request", true);
    }

    /**
     * Checks if the to do is shown in binder page.
     *
     * @return True if is shown.
     */
    public final boolean isTodoShown() {
        return appSettings.getBoolean("Show_Todo", false);
    }

    /**
     * Checks if the workspace link is enabled in primary org.
     *
     * @return True if is enabled.
     */
    public final boolean isWorkspaceLinkEnabled() {
        return appSettings.getBoolean("Enable_Workspace_Link", true);
    }

    /**
     * Checks if the weblink is enabled in primary org.
     *
     * @return True if is enabled.
     */
    public final boolean isWeblinkUploadEnabled() {
        return appSettings.getBoolean("Enable_Weblink_Upload", true);
    }

    /**
     * Checks if the calendar is enabled in primary org.
     *
     * @return True if is enabled.
     */
    public final boolean isCalendarEnabled() {
        return appSettings.getBoolean("Enable_Calendar", true);
    }

    /**
     * Checks if copy to is enabled in primary org.
     *
     * @return True if is enabled.
     */
    public final boolean isCopyToEnabled() {
        return appSettings.getBoolean("enable_copy_to", true);
    }

    /**
     * Checks if the transaction is shown in binder page.
     *
     * @return True if is shown.
     */
    public final boolean isTransactionShown() {
        return appSettings.getBoolean("Show_Transaction", false);
    }

    /**
     * Checks if the presence status is enabled. If not, Available/Unavailable status are hidden.
     *
     * @return True if is enabled.
     */
    public final boolean isPresenceStatusEnabled() {
        return appSettings.getBoolean("Enable_Presence_Status", true);
    }

    /**
     * Checks if the Attendee chat is enabled. If not, it will hide the chat from attendee.
     *
     * @return True if is enabled.
     */
    public final boolean isAttendeeChatEnabled() {
        return appSettings.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    /**
     * Checks if the Host/Presenter chat is enabled. If not, it will hide the chat from host/presenter.
     *
     * @return True if is enabled.
     */
    public final boolean isHostPresenterChatEnabled() {
        return appSettings.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    /**
     * Checks if the Attendee annotate is enabled. If not, it will hide the annotate from attendee.
     *
     * @return True if is enabled.
     */
    public final boolean isAttendeeAnnotateEnabled() {
        return appSettings.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    /**
     * Checks if the meet share screen is shown.
     *
     * @return True if is shown.
     */
    public final boolean isMeetShareScreenShown() {
        return appSettings.getBoolean("Show_Meet_Share_Screen", true);
    }

    /**
     * Checks if the Idle alert is shown in account settings.
     *
     * @return True if is shown.
     */
    public final boolean isIdleAlertEnabled() {
        return appSettings.getBoolean("Enable_Idle_Alert", false);
    }

    /**
     * Returns the office hour.
     *
     * @return The office hour.
     */
    public final String getOfficeHour() {
        return getString("office_hour");
    }

    /**
     * Checks if the share file warning is enabled.
     *
     * @return True if is enabled.
     */
    public final boolean isShareFileWarningEnabled() {
        return appSettings.getBoolean("Enable_Share_File_Warning", false);
    }

    /**
     * Checks if the Action Entries hide.
     *
     * @return The Action Entries hide.
     */
    public final boolean isActionEntriesHidden() {
        return appSettings.getBoolean("Hide_Action_Entries", false);
    }

    /**
     * Combines the static override with the org setting. Examples: override -1 returns the org
     * value (or 1800000 if unset); override 600000 with no org key returns 600000; override 600000
     * with org value 1800000 returns 600000.
     */
    public final long getEffectiveEditableInterval() {
        long defaultEditableInterval = getContentEditableInterval();
        if (overrideInterval < 0) {
            // override interval is not set, just return default
            return defaultEditableInterval;
        } else if (!hasContentEditableInterval()) { //hasn't set defaultEditableInterval
            // use override editable interval.
            return overrideInterval;
        } else {
            // use minimum value between overrideEditableInterval and defaultEditableInterval
            return Math.min(overrideInterval, defaultEditableInterval);
        }
    }

    public final String getSessionServiceType() {
        // Unlike getString, a missing key returns "SERVICE_DEFAULT" instead of "".
        return appSettings.getStringOrDefault("Session_Service_Type", "SERVICE_DEFAULT");
    }

    public final boolean isAddFileShown() {
        return appSettings.getBoolean("Show_Add_File", true);
    }

    public final boolean isInviteInMeetingShown() {
        return appSettings.getBoolean("UI_ShowInviteInMeeting", true);
    }

    public final boolean isVcfEnabled() {
        return appSettings.getBoolean("Enable_VCF", true);
    }

    /**
     * Checks if the Welcome Message is enabled.
     *
     * @return True if the Welcome Message is enabled.
     */
    public final boolean isWelcomeMessageEnabled() {
        return appSettings.getBoolean("Enable_Welcome_Message", true);
    }

    /**
     * Check if meeting files are saved.
     * @return True if meeting files are saved.
     */
    public final boolean isMeetingFilesSaved() {
        return appSettings.getBoolean("save_meeting_files", true);
    }

    /**
     * Check if file uploading in meeting is allowed.
     * @return True if file uploading in meeting is allowed.
     */
    public final boolean isMeetingFileSharingAllowed() {
        return appSettings.getBoolean("allow_meeting_filesharing", true);
    }

    public final boolean isMeetRecordingSharingAllowed() {
        // The org setting disables sharing, so the result is inverted; a missing key allows
        // sharing.
        return !orgSettings.getBoolean("disable_meet_recording_sharing", false);
    }

    public String getSupportEmail() {
        return getString("support_email");
    }

    public String getClientSupportEmail() {
        return getString("client_support_email");
    }

    public final long getSessionTimeoutClient() {
        long sessionTime = appSettings.getLong("Session_Timeout_Client");
        // Accepted range is 0 to 2999999 inclusive; a missing key reads as 0, and negative or
        // larger values such as 3000000 also return 0.
        if (sessionTime >= 0 && sessionTime < 3000000L) {
            return sessionTime;
        }
        return 0;
    }

    public final long getSessionTimeoutInterval() {
        long sessionTime = appSettings.getLong("Session_Timeout_Interval");
        // Same bounds as getSessionTimeoutClient: 0 to 2999999 kept, anything else returns 0.
        if (sessionTime >= 0 && sessionTime < 3000000L) {
            return sessionTime;
        }
        return 0;
    }

    public final String getMainColorRectangleLogo() {
        return appSettings.getString("Main_Color_Rectangle_Logo");
    }

    public final String getMainWhiteRectangleLogo() {
        return appSettings.getString("Main_White_Rectangle_Logo");
    }

    public final String getMainColorRectangleLogoLeft() {
        return appSettings.getString("Main_Color_Rectangle_Logo_Left");
    }

    public final String getMainColorSquareLogo() {
        return appSettings.getString("Main_Color_Square_Logo");
    }

    public OrgInfo createOrgInfo() {
        OrgInfo orgConfig2 = new OrgInfo(getOrgDomain(), getOrgId());
        // The verified flag is taken from the freemium cap.
        orgConfig2.setVerified(isFreemium());
        return orgConfig2;
    }


    /**
     * Returns true if integration will use browser open jwt
     *
     * @return true if integration will use browser open jwt
     */
    public boolean isBrowserOpenJwtUsed() {
        return orgSettings.getBoolean("use_browser_open_jwt", false);
    }

    /**
     * Adds a {@link OrgListener} for event listening.
     */
    public void addListener(final OrgListener orgListener) {
        if (null == orgListener) {
            return;
        }
        // A duplicate listener is rejected and logged, so it is not notified twice.
        if (!listeners.add(orgListener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }

        // The first accepted listener starts the subscription; later ones reuse it.
        if (TextUtils.isEmpty(subscriptionId)) {
            subscribe();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            // A late listener on an already confirmed subscription is told immediately.
            if (subscribed) {
                orgListener.onSubscribed();
            }
        }
    }

    /**
     * Removes a {@link OrgListener}; noop if the invoker is not currently registered as a {@link OrgListener}.
     */
    public void removeListener(final OrgListener orgListener) {
        if (null == orgListener) {
            return;
        }
        // Removing the last listener does not unsubscribe; only release does that.
        listeners.remove(orgListener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    /**
     * Drops all listeners first so no callback reaches them, then ends the subscription if one
     * exists.
     */
    public void release() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribe();
        }
    }

    /**
     * Get org domain
     */
    public String getOrgDomain() {
        // An empty cached value is read again each call; once non-empty it is kept, and setGroupId
        // does not reset it.
        if (TextUtils.isEmpty(orgDomainRef.get())) {
            orgDomainRef.set(getString("org_domain"));
        }
        return orgDomainRef.get();
    }

    /**
     * Get org ID. An anonymous org ID does not have the 3 letters prefix in binder id.
     */
    public String getOrgId() {
        String orgId = getString("id");
        // Only used when the org data has no id; an anonymous binder id such as "AN_xyz" gives
        // "xyz".
        if (TextUtils.isEmpty(orgId) && isAnonymous()) {
            orgId = objectId.substring(3);
        }
        return orgId;
    }

    public final boolean isPasswordShowButtonEnabled() {
        return appSettings.getBoolean("Enable_Password_Show_Button", true);
    }

    public final String getPromptLeaveMessage() {
        return getString("prompt_leave_message");
    }

    public final boolean isBinderEmailAddressShown() {
        return appSettings.getBoolean("Show_Binder_Email_Address", true);
    }

    public boolean isClientGroupEnabled() {
        return orgSettings.getBoolean("enable_client_group", false);
    }

    public boolean hasLineIntegration() {
        return getBoolean("has_line_integration");
    }

    public boolean isOooMandateBackupUser() {
        return appSettings.getBoolean("OOO_Mandate_Backup_User", false);
    }

    public boolean hasWechatIntegration() {
        return getBoolean("has_wechat_integration");
    }

    public String getMeetingDefaultPassword() {
        return orgSettings.getString("meeting_default_password");
    }

    public boolean canScheduleMeet() {
        return getBoolean("can_schedule_meet");
    }

    public final boolean isMeetAudioShown() {
        return appSettings.getBoolean("Show_Meet_Audio", true);
    }

    public final boolean isMeetVideoShown() {
        return appSettings.getBoolean("Show_Meet_Video", true);
    }

    public boolean hasWhatsappIntegration() {
        return getBoolean("has_whatsapp_integration");
    }

    public final boolean isMeetingRecordingMsgShown() {
        return appSettings.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public final boolean isNewCbUsed() {
        return appSettings.getBoolean("Use_New_CB", false);
    }

    public final boolean isClientNotificationSettingsEnabled() {
        return appSettings.getBoolean("Enable_Client_Notification_Settings", true);
    }

    public final boolean isCallInClientPortalShown() {
        return appSettings.getBoolean("Show_Call_In_ClientPortal", false);
    }

    /**
     * Checks if the overview shows only files.
     *
     * @return True if the overview is files only.
     */
    public final boolean isFileOnly() {
        return appSettings.getBoolean("Enable_File_Only", false);
    }

    public final boolean isClientDisplayIdEditable() {
        return appSettings.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    public final boolean isInternalDisplayIdEditable() {
        return appSettings.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    public final boolean isScheduleMeetingEnabled() {
        return appSettings.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    public final boolean isTeamHiddenInDashboard() {
        return appSettings.getBoolean("hide_team_in_dashboard", false);
    }

    public final boolean isClientNameEditingDisabled() {
        return appSettings.getBoolean("Disable_Editing_Client_Name", false);
    }

    public final boolean isClientConversationEmailEnabled() {
        return appSettings.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    public String getName() {
        return getString("name");
    }

    public long getCreatedTime() {
        // Cached on first call and not re-read after group updates or id changes.
        if (createdTime == null) {
            createdTime = getLong("created_time");
        }
        return createdTime;
    }

    public final long getBoardsAutoArchiveThreshold() {
        // Reads the raw JSON with 0 as the default for a missing or non-numeric value.
        return orgSettings.json.optLong("user_boards_auto_archive_threshold", 0);
    }

    public final boolean isInternalPersonalInfoEditable() {
        return appSettings.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    public final boolean isContactInfoExposedToClients() {
        return orgSettings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean isClientContactInfoExposedToInternals() {
        return orgSettings.getBoolean("expose_client_contact_info_to_internals", true);
    }

    public final boolean hasAnyIntegration() {
        // True when any one messaging integration is present.
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    public final boolean isOnlineBilling() {
        return userSettings.getBoolean("is_online_billing", false);
    }

    public final boolean hasPushPrivacy() {
        return userSettings.getBoolean("has_push_privacy", false);
    }

    public UserRole getGuestRole() {
        try {
            String guestRole = getString("guest_role");
            // A missing or invalid guest role makes the parse throw, which is logged and returns
            // null.
            JSONObject json = new JSONObject(guestRole);
            return UserRole.fromJson(new JsonData(json), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Gets the shared content library group id.
     *
     * @return shared content library id
     */
    public String getSharedContentLibraryGroupId() {
        return getString("shared_content_library_group_id");
    }

    /**
     * Checks if the CB proxy is enabled.
     *
     * @return True if the CB proxy is enabled.
     */
    public final boolean isCbProxyEnabled() {
        return appSettings.getBoolean("enable_cb_proxy", false);
    }

    /**
     * Checks if the content library is enabled.
     *
     * @return True if is enabled.
     */
    public final boolean isContentLibraryEnabled() {
        return orgSettings.getBoolean("enable_content_library", true);
    }

    private long getContentEditableInterval() {
        if (hasContentEditableInterval()) {
            // A present but non-numeric value yields -1, which Math.min in
            // getEffectiveEditableInterval then returns over any override.
            return orgSettings.json.optLong("content_editable_interval", -1);
        } else {
            // If group settings don't have such data, default to 30 minutes
            return 1800000;
        }
    }

    public final boolean hasContentEditableInterval() {
        // Presence of the key decides whether the org value or the 30-minute fallback is used.
        return orgSettings.hasKey("content_editable_interval");
    }

    public final boolean isClientSelfSignupEnabled() {
        return orgSettings.getBoolean("enable_client_self_signup", false);
    }

    public final boolean isMeetLinkShown() {
        return appSettings.getBoolean("SHOW_MEET_LINK", true);
    }

    public long getOrgDomainIntegrationSequence() {
        return super.getLong("org_domain_integration_sequence");
    }

    /**
     * Checks if private meet is enabled.
     *
     * @return True if is enabled.
     */
    public final boolean isPrivateMeetEnabled() {
        return orgSettings.getBoolean("enable_private_meet", false);
    }

    public final boolean isSecureTokenUrlEnabled() {
        return appSettings.getBoolean("Enable_Secure_Token_Url", true);
    }

    public final boolean isUserCreationDisabled() {
        return userSettings.getBoolean("disable_user_creation", false);
    }

    public boolean isAppleSignInEnabled() {
        return userSettings.getBoolean("enable_apple_sign_in", false);
    }

    public boolean isGoogleSignInEnabled() {
        return userSettings.getBoolean("enable_google_sign_in", false);
    }

    public final boolean isUserBehaviorLoggingEnabled() {
        return appSettings.getBoolean("Enable_User_Behavior_Logging", true);
    }

    public final boolean isVendorLogoHidden() {
        return userSettings.getBoolean("hide_belrazo_logo", false);
    }

    public final boolean isDigestEmailEnabled() {
        return orgSettings.getBoolean("enable_digest_email", false);
    }

    public final boolean isFreemium() {
        return userSettings.getBoolean("is_freemium", false);
    }

    /**
     * Check if Meet Auto Recording is configured to enabled
     *
     * @return true if supported, false otherwise
     */
    public final boolean hasMeetAutoRecording() {
        // Reports only that the key exists, whatever its value; isMeetAutoRecordingEnabled reads
        // the value.
        return orgSettings.hasKey("enable_meet_auto_recording");
    }

    /**
     * Check if Meet Auto Recording is enabled or not
     *
     * @return true if enabled, false otherwise
     */
    public final boolean isMeetAutoRecordingEnabled() {
        return orgSettings.getBoolean("enable_meet_auto_recording", false);
    }

    /**
     * Check if service request is enabled or not
     *
     * @return true if enabled, false otherwise
     */
    public final boolean isServiceRequestEnabled() {
        return userSettings.getBoolean("enable_service_request", false);
    }

    public final boolean isChannelSubscriptionEnabled() {
        return userSettings.getBoolean("enable_channel_subscription", false);
    }

    public boolean isFlowTemplateLibraryEnabled() {
        return orgSettings.getBoolean("enable_flow_template_library", false);
    }

    /**
     * Check if phone number sign up enabled.
     *
     * @return True if phone number sign up enabled.
     */
    public final boolean isPhoneNumberSignUpEnabled() {
        return userSettings.getBoolean("enable_phone_number_sign_up", false);
    }

    /**
     * Check if primary sign up phone number enabled.
     *
     * @return True if primary sign up phone number enabled.
     */
    public final boolean isPrimarySignUpPhoneNumber() {
        return userSettings.getBoolean("primary_sign_up_phone_number", false);
    }

    /**
     * Checks if primary sign up phone number is available.
     *
     * @return True if primary sign up phone number is available.
     */
    public final boolean isPhoneSignUpAvailable() {
        // Both flags must be set; either alone is not enough.
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhoneNumber();
    }

    public final boolean isEmailVerificationIgnored() {
        return userSettings.getBoolean("ignore_email_verification", false);
    }

    /**
     * Checks if the org has direct invitation
     *
     * @return True if direct invitation is enabled.
     */
    public final boolean isDirectInvitationEnabled() {
        return userSettings.getBoolean("enable_direct_invitation", false);
    }

    /**
     * Checks if user can delete account from client portal
     *
     * @return True if user can delete personal account from client portal
     */
    public final boolean isClientDeleteAccountEnabled() {
        return userSettings.getBoolean("enable_client_delete_account", false);
    }

    /**
     * Returns whether the 2FA trusting device feature is enabled
     */
    public final boolean isTwoFaTrustDeviceEnabled() {
        return userSettings.getBoolean("enable_2fa_trust_device", true);
    }

    public final boolean isDeletedUserNameShown() {
        return appSettings.getBoolean("Show_Deleted_User_Name", true);
    }

    /**
     * Returns whether users found only through the chat lookup are left out of the client list.
     */
    public final boolean isSecondaryUsersHidden() {
        return userSettings.getBoolean("hide_secondary_users", false);
    }

    public boolean isForwardMessageEnabled() {
        return appSettings.getBoolean("Enable_Forward_Message", true);
    }

    public boolean isFileSubscriptionEnabled() {
        return appSettings.getBoolean("Enable_File_Subscription", true);
    }

    public String getDefaultChatName() {
        return appSettings.getString("Default_Chat_Name");
    }

    public boolean isGetStartedEnabled() {
        return appSettings.getBoolean("Enable_Get_Started", false);
    }

    public boolean isInviteSettingEnabled() {
        return appSettings.getBoolean("Enable_Invite", true);
    }

    public boolean isSyncEnabled() {
        return appSettings.getBoolean("Enable_Calendar_Sync", true);
    }

    public boolean isConfirmAlertEnabled() {
        return appSettings.getBoolean("Enable_Confirm_Alert", false);
    }

    public boolean isAccessoryEnabled() {
        return appSettings.getBoolean("Enable_Accessory", false);
    }

    public boolean isGroupChatSupported() {
        return appSettings.getBoolean("Enable_Group_Chat", true);
    }

    public boolean isInviteAllowedByPolicy() {
        return userSettings.getBoolean("enable_invite", true);
    }

    public boolean isEnabled() {
        return getBoolean("enabled");
    }

    public boolean isFlowEnabled() {
        return appSettings.getBoolean("Enable_Flow", true);
    }

    public boolean isEmailInviteOff() {
        return userSettings.getBoolean("disable_email_invite", false);
    }

    public boolean isPhoneInviteEnabled() {
        return userSettings.getBoolean("enable_phone_invite", false);
    }

    public boolean isOrgOwner() {
        return getBoolean("is_owner");
    }

    /** Whether the account's user hosts in this org. */
    public boolean isHostAccount() {
        return getBoolean("is_host");
    }

    /** Whether the account's user came into this org by invitation. */
    public boolean isInvitedAccount() {
        return getBoolean("is_invited");
    }

    public long getReservedDateTs() {
        return getLong("reserved_date_ts");
    }

    public boolean canEditMeet() {
        return getBoolean("can_edit_meet");
    }

    public boolean canManageRecordings() {
        return getBoolean("can_manage_recordings");
    }

    public boolean isTermsOfServiceSkipped() {
        return userSettings.getBoolean("skip_terms_of_service", false);
    }

    public boolean isSignUpByDomain() {
        return userSettings.getBoolean("sign_up_by_domain", false);
    }

    public String getSignUpDomain() {
        return getString("sign_up_domain");
    }


    public boolean isMeetEnabled() {
        return isCallEnabled() && isScheduleMeetingEnabled();
    }

    public boolean isRecentListHidden() {
        return appSettings.getBoolean("Hide_Recent_List", false);
    }

    public boolean isAvatarHidden() {
        return appSettings.getBoolean("Hide_Avatar", false);
    }

    public boolean isTeamInviteEnabled() {
        return appSettings.getBoolean("Enable_Team_Invite", true);
    }

    public boolean isSessionLocked() {
        return userSettings.getBoolean("session_locked", false);
    }

    public boolean isGuestAccess() {
        return userSettings.getBoolean("guest_access", false);
    }

    public boolean isExternalUserNameVisible() {
        return appSettings.getBoolean("Show_External_User_Name", true);
    }

    public boolean isBinderPushEnabled() {
        return userSettings.getBoolean("enable_binder_push", true);
    }

    public boolean isProfilePushEnabled() {
        return userSettings.getBoolean("enable_profile_push", true);
    }

    public boolean isMode300Available() {
        return userSettings.getBoolean("mode_300_available", false);
    }

    public boolean isMode400Available() {
        return userSettings.getBoolean("mode_400_available", false);
    }


    public String getTeamTitleKey() {
        return appSettings.getString("Team_Title_Key");
    }

    public boolean isBannerEnabled() {
        return appSettings.getBoolean("Enable_Banner", true);
    }

    public boolean isFamilyNameEnabledForClient() {
        return appSettings.getBoolean("Enable_Family_Name_For_Client", false);
    }

    public boolean isFamilyNameEnabledForInternal() {
        return appSettings.getBoolean("Enable_Family_Name_For_Internal", false);
    }

    public boolean isFlowsFirst() {
        return appSettings.getBoolean("Show_Flows_First", false);
    }

    public boolean isPrivateChatEnabled() {
        return appSettings.getBoolean("Enable_Private_Chat", true);
    }

    public boolean isTeamAssignmentEnabled() {
        return appSettings.getBoolean("Enable_Team_Assignment", false);
    }

    public boolean isTypingIndicatorEnabled() {
        return appSettings.getBoolean("Enable_Typing_Indicator", true);
    }


    public boolean isPushEnabled() {
        return userSettings.getBoolean("enable_push", true);
    }


    public boolean isRecentBindersEnabled() {
        return !isRecentListHidden();
    }

    public boolean isInternalContactEnabled() {
        return appSettings.getBoolean("Enable_Internal_Contact", true);
    }

    public boolean isInvitationEnabled() {
        return isDirectInvitationEnabled();
    }

    public String getDialInInfoUrl() {
        return appSettings.getString("Dial_In_Info_Url");
    }
}
