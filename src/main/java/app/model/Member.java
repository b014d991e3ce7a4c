package app.model;

import android.text.TextUtils;

import api.json.JsonResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import util.StringUtils;
import app.meet3.BrandingProvider;
import app.meet3.PresenceInteractor.PresenceCustomData;
import session.ResponseHandler;

/**
 * A user profile whose fields are read from the entity store through MemberProperty keys.
 */
public class Member extends UserProfile {    
    
    private String userId2;
    private Integer memberType;

    public boolean isCustomer() { return getBoolean("is_customer"); }

    public boolean isCollaborator() { return getBoolean("is_collaborator"); }

    public boolean isLiveChatRestricted() { return getBoolean("is_live_chat_restricted"); }

    public boolean isContactsEnabled() { return getBoolean("is_contacts_enabled"); }

    public boolean isActiveSubscription() { return getBoolean("is_active_subscription"); }

    @Override
    public boolean isHost() {
        // Host status here is the "is_myself" flag, not a separate host property.
        return super.getBoolean(MemberProperty.IS_MYSELF);
    }

    public String getOrgMemberAlias() {
        return super.getString("org_member_alias");
    }
    
    /**
     * Gets the ID of the user.
     *
     * @return the user id
     */
    @Override
    public String getUserId() {
        // Cached after the first non-empty read; an empty value is looked up again on every call.
        if (TextUtils.isEmpty(userId2)) {
            userId2 = getString(MemberProperty.USER_ID);
        }
        return userId2;
    }

    
    /**
     * Requests small picture of current user.
     * 
     * @param listener - the listener
     */
    @Override
    public void requestPicture2x(AssigneeListener listener) {
        final String REQUEST_ID = UUID.randomUUID().toString();
        super.requestProperty(MemberProperty.PICTURE_2X, REQUEST_ID, new ResponseHandler(MemberProperty.PICTURE_2X, listener) {
            @Override
            public void onResponse(JsonResponse response, String message) {
                super.onResponse(response, message);

                // The return value of isCompleted() is discarded.
                response.isCompleted();
            }
        });
    }
    
    /**
     * Requests an extra-large picture of current user.
     * 
     * @param listener - the listener
     */
    @Override
    public void requestPicture4x(AssigneeListener listener) {
        final String REQUEST_ID = UUID.randomUUID().toString();
        super.requestProperty(MemberProperty.PICTURE_4X, REQUEST_ID, new ResponseHandler(MemberProperty.PICTURE_4X, listener) {
            @Override
            public void onResponse(JsonResponse response, String message) {
                super.onResponse(response, message);

                response.isCompleted();
            }
        });
    }
    
    /**
     * Checks if this current user has "has read receipt" permission.
     * 
     * @return <tt>true</tt> if has "has read receipt" permission, otherwise <tt>false</tt>
     */
    public boolean hasReadReceipt() {
        String userOrgID = getUserGroupId();
        // Without an org ID the check is skipped and the result is false.
        if (StringUtils.isEmpty(userOrgID)) {
            return false;
        }
                
        return store.checkPermission(userOrgID, "", "has_read_receipt");
    }
    
    /**
     * Gets the branding organization name of the member.
     *
     * @return the branding organization name
     */
    @Override
    public String getBrandedOrgName() {
        String strBrandName = null;
        // A branding name, when non-empty, overrides the member's stored "org_name"; the provider
        // is cleared right after the lookup.
        BrandingProvider brandingProvider = new BrandingProvider();
        strBrandName = brandingProvider.getString("OrgConfig_BrandName", null);
        brandingProvider.clear();
        if (!TextUtils.isEmpty(strBrandName)) {
            return strBrandName;
        }
        return super.getString(MemberProperty.ORG_NAME);
    }

    /**
     * Gets the display order value of the membership from the presence status.
     * Falls back to the parent value when the presence status is 666.
     *
     * @return the display order value
     */
    @Override
    public int getDisplayOrder() {
        // The presence status doubles as the display order; only the value 666 defers to the
        // parent class.
        int order = getInt(MemberProperty.PRESENCE_STATUS);
        if (order == 666) {
            order = super.getDisplayOrder();
        }
        return order;
    }

    /**
     * Gets a list of {@link Group}s this member belongs to.
     * 
     * @return the list of teams
     */
    public List<Group> getTeams() {
        List<Group> teams = new ArrayList<>();
        List<String> teamIds = super.getStringList(MemberProperty.TEAMS);
        if (teamIds != null) {
            for (String id : teamIds) {
                Group team = new Group();
                team.setId(id);
                // Teams take the current user's ID as binder ID, not this member's binder ID.
                team.setBinderId(store.getUserId());
                teams.add(team);
            }
        }
        return teams;
    }

    /**
     * Get the member type of membership.
     */
    @Override
    public int getMemberType() {
        // Read once and cached for the life of this object; later changes to "member_type" are not
        // seen.
        if (memberType == null) {
            memberType = getInt(MemberProperty.MEMBER_TYPE);
        }
        return memberType;
    }

    /**
     * Checks if this membership is of type 3.
     * @return boolean
     */
    public boolean isMemberTypeThree() {
        return getMemberType() == 3;
    }

    /**
     * Checks if this membership is disabled.
     * @return boolean
     */
    @Override
    public boolean isDisabled() {
        return super.getBoolean(MemberProperty.IS_DISABLED);
    }

    /**
     * Gets the active badge number.
     *
     * @return the number of message
     */
    public int getBadgeNumberActive() {
        return getInt(MemberProperty.BADGE_NUBMER_ACTIVE);
    }

    /**
     * Gets the inactive badge number.
     *
     * @return the number of message
     */
    public int getBadgeNumberInactive() {
        return getInt(MemberProperty.BADGE_NUBMER_INACTIVE);
    }

    /**
     * Gets title.
     *
     * @return title
     */
    @Override
    public String getTitle() {
        return super.getString(MemberProperty.TITLE);
    }

    /**
     * Gets initialsText.
     * @return initialsText
     */
    public String getInitialsText() {
        return super.getString(MemberProperty.INITIALS_TEXT);
    }

    /**
     * Gets legal name.
     *
     * @return legal name
     */
    public String getLegalName() {
        return super.getString(MemberProperty.LEGAL_NAME);
    }

    /**
     * Gets the busy time.
     *
     * @return the busy time
     */
    public String getBusyTime() {
        return super.getString(MemberProperty.BUSY_TIME);
    }

    /**
     *  Gets the user ID of the backup user.
     *
     * @return the backup user ID
     */
    public String getOutOfOfficeBackupUserId() {
        return getString(MemberProperty.OUT_OF_OFFICE_BACKUP_USER_ID);
    }

    /**
     * Gets the out of office end time.
     *
     * @return the end time
     */
    public long getOutOfOfficeEndTime() {
        return getLong(MemberProperty.OUT_OF_OFFICE_END_TIME);
    }

    /**
     * Gets the message displayed when the user is away.
     *
     * @return the out of office message
     */
    public PresenceCustomData getOutOfOfficeMessage() {
        return PresenceCustomData.parse(getString(MemberProperty.OUT_OF_OFFICE_MESSAGE));
    }

    /**
     * Gets the information of small picture of current user.
     *
     * @return the url or local data
     */
    @Override
    public String getPicture2x() {
        return super.getString(MemberProperty.PICTURE_2X);
    }
    
    /**
     * Gets the out of office start time.
     * 
     * @return the start time
     */
    public long getOutOfOfficeStartTime() {
        return getLong(MemberProperty.OUT_OF_OFFICE_START_TIME);
    }
    
    /**
     * Gets the information of an extra-large picture of current user
     *
     * @return the url or local data
     */
    @Override
    public String getPicture4x() {
        return super.getString(MemberProperty.PICTURE_4X);
    }

    /**
     * Gets qr token.
     */
    public String getQrToken() {
        return getString(MemberProperty.QR_TOKEN);
    }

    /**
     * Get app proxy server time.
     */
    public long getAppproxyServerTime() {
        return getLong(MemberProperty.APPPROXY_SERVER_TIME);
    }

    /**
     * Gets the name of the member.
     *
     * @return the name
     */
    @Override
    public String getName() {
        return super.getString(MemberProperty.NAME);
    }

    /**
     * Gets the signature image of current user.
     *
     * @return the url or local data
     */
    public String getSignature() {
        return super.getString(MemberProperty.SIGNATURE);
    }

    public int getSignatureStyle() {
        return getInt(MemberProperty.SIGNATURE_STYLE);
    }

    /**
     * Returns the unique ID of the member.
     *
     * @return the unique ID
     */
    @Override
    public String getUniqueId() {
        return super.getString(MemberProperty.UNIQUE_ID);
    }

    public long getNotificationAccessedTime() {
        long time = getLong(MemberProperty.NOTIFICATION_ACCESSED_TIME);
        return time;
    }
    
    /**
     * Gets the current user token.
     */
    public String getCurrentUserToken() {
        return super.getString(MemberProperty.CURRENT_USER_TOKEN);
    }
    
    /**
     * Checks if this member has initials.
     *
     * @return <tt>true</tt> if has initials, <tt>false</tt> otherwise
     */
    public boolean hasInitials() {
        return super.getBoolean(MemberProperty.HAS_INITIALS);
    }
    
    /**
     * Checks if this current user has "signature" property.
     * 
     * @return <tt>true</tt> if has "signature" property, <tt>false</tt> otherwise
     */
    public boolean hasSignature() {
        return super.getBoolean(MemberProperty.HAS_SIGNATURE);
    }

    @Override
    public String getUserGroupId() {
        return super.getString(MemberProperty.ORG_ID);
    }

    private interface MemberProperty {
        String IS_MYSELF = "is_myself";
        String USER_ID = "user_id";
        String PICTURE_2X = "picture2x";
        String PICTURE_4X = "picture4x";
        String ORG_NAME = "org_name";
        String PRESENCE_STATUS = "presence_status";
        String TEAMS = "teams";
        String MEMBER_TYPE = "member_type";
        String IS_DISABLED = "is_disabled";
        /**
         * The constant names are misspelled but the key strings are spelled correctly; the strings
         * are what is read.
         */
        String BADGE_NUBMER_ACTIVE = "badge_number_active";
        String BADGE_NUBMER_INACTIVE = "badge_number_inactive";
        String TITLE = "title";
        String INITIALS_TEXT = "initials_text";
        String LEGAL_NAME = "legal_name";
        String BUSY_TIME = "busy_time";
        String OUT_OF_OFFICE_BACKUP_USER_ID = "out_of_office_backup_user_id";
        String OUT_OF_OFFICE_END_TIME = "out_of_office_end_time";
        String OUT_OF_OFFICE_MESSAGE = "out_of_office_message";
        String OUT_OF_OFFICE_START_TIME = "out_of_office_start_time";
        String QR_TOKEN = "qr_token";
        String APPPROXY_SERVER_TIME = "appproxy_server_time";
        String NAME = "name";
        String SIGNATURE = "signature";
        String SIGNATURE_STYLE = "signature_style";
        String UNIQUE_ID = "unique_id";
        String NOTIFICATION_ACCESSED_TIME = "notification_accessed_time";
        String CURRENT_USER_TOKEN = "current_user_token";
        String HAS_INITIALS = "has_initials";
        String HAS_SIGNATURE = "has_signature";
        String ORG_ID = "org_id";
    }

    public String getOrgId() {
        return getString("org_id");
    }

    public String getClientUuid() {
        return getString("client_uuid");
    }

    /**
     * The callers' switch for internal-user features (drafts, teams, hidden file types): true for
     * the org's own users.
     */
    public boolean getUnreadCount() {
        return isOwner();
    }

    public boolean getRelationConfig() {
        return getBoolean("filter_relations_by_user");
    }

    public boolean isDraftsEnabled() {
        return super.getBoolean("enable_drafts");
    }

    public boolean isWeblinkUploadEnabled() { return getBoolean("enable_weblink_upload"); }

    public boolean isOwnerDelegateEnabled() { return getBoolean("is_owner_delegate_enabled"); }

    public boolean isSendEnabled() { return getBoolean("enable_send"); }

    public boolean canUploadFiles() { return getBoolean("enable_upload"); }

    public boolean canChat() { return getBoolean("enable_chat"); }

    public boolean isGuest() { return getBoolean("is_guest"); }

    public boolean isLimitedAccess() { return getBoolean("is_limited_access"); }

    public boolean isEditableByEnabled() { return getBoolean("enable_editable_by"); }

    public boolean isBackupUserEnabled() { return getBoolean("enable_backup_user"); }

    public long getActionItemsReadTime() { return getLong("action_items_read_time"); }

    public String getDescription() { return getString("description"); }

    public boolean isAutoSync() { return getBoolean("auto_sync"); }

    public boolean isMeetEnabled() { return getBoolean("enable_meet"); }

    public boolean hasInternalFlag() { return getBoolean("has_internal_flag"); }

    public boolean isRemindHidden() { return getBoolean("hide_remind"); }

    public boolean isInviteDisabled() { return getBoolean("disable_invite"); }

    public boolean isSignUpAccount() { return getBoolean("is_sign_up_account"); }

    public boolean isSocialsDisabled() { return getBoolean("disable_socials"); }

    public boolean usesAlternateSearchHint() { return getBoolean("use_alternate_search_hint"); }

    public boolean hasUnlimitedRetention() { return getBoolean("has_unlimited_retention"); }

    public boolean isTeamsEnabled() { return getBoolean("enable_teams"); }

    public ArrayList<String> getBlockedIds() { return getStringList("blocked_ids"); }

    public boolean isMeetingDisabled() { return getBoolean("disable_meeting"); }

    public String getOrgName() { return getString(MemberProperty.ORG_NAME); }

    public boolean isTransactionEditEnabled() { return getBoolean("enable_transaction_edit"); }

    public boolean isTransactionDeleteEnabled() { return getBoolean("enable_transaction_delete"); }

    public long getLastSyncTime() { return getLong("last_sync_time"); }

    public long getStorageLimit() { return getLong("storage_limit"); }

    public boolean isOffline() { return getBoolean("is_offline"); }

    public boolean isEnabledFlag() { return getBoolean("is_enabled"); }

    public boolean hasCustomInvitationMessage() { return getBoolean("has_custom_invitation_message"); }

    public boolean isInboxEnabled() { return getBoolean("enable_inbox"); }

    public boolean isCallEnabled() { return getBoolean("enable_call"); }

    public String getAccessToken() { return getString("access_token"); }

    public boolean isDirectCallEnabled() { return getBoolean("enable_direct_call"); }

    public boolean isEnabled() { return !isDisabled(); }

    public boolean isPersonalUser() { return getBoolean("is_personal_user"); }

    public boolean isUcaUser() { return getBoolean("is_uca_user"); }

    public String getDesignation() { return getString("designation"); }

    public String getLocation() { return getString("location"); }

    public boolean isPresent() { return getBoolean("is_present"); }

    public String getFallbackEmail() { return getString("fallback_email"); }

    public String getFallbackPhoneNumber() { return getString("fallback_phone_number"); }

    public boolean isManagedGroupsEnabled() { return getBoolean("enable_managed_groups"); }

    public String getAccount() { return getString("account"); }

    public String getPassword() { return getString("password"); }

    public boolean restrictsPinEditing() { return getBoolean("restrict_pin_editing"); }

    public boolean isEnterpriseOrg() { return getBoolean("is_enterprise_org"); }


    public String getOrderSettings() { return getString("order_settings"); }

    public boolean isArchiveEnabled() { return getBoolean("enable_archive"); }

    public boolean isGoogleContactsEnabled() { return getBoolean("enable_google_contacts"); }

    public long getLastReadTime() { return getLong("last_read_time"); }

    public boolean isSharingRestricted() { return getBoolean("is_sharing_restricted"); }

    public boolean isZoomEnabled() { return getBoolean("enable_zoom"); }

    public boolean isRecordAllowed() { return getBoolean("allow_record"); }

    public boolean isSignatureEnabled() { return getBoolean("enable_signature"); }

    public boolean isEnabledForOrg() { return getBoolean("is_enabled_for_org"); }

    public boolean isAdmin() { return isOrgAdmin(); }

    public boolean isMeetInfoEnabled() { return getBoolean("enable_meet_info"); }

    public boolean isPrivacyModeEnabled() { return getBoolean("enable_privacy_mode"); }
}
