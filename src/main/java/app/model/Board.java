package app.model;

import android.text.TextUtils;

import app.sdk.BinderSdkApi;
import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.util6.CollectionUtils;
import app.meet3.MyProfileInteractorImpl;
import session.ResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A board entity which provides
 * all the board attributes.
 */

public class Board extends BinderEntity {

    /**
     * Each cached reference below is rebuilt only when the id stored on the entity changes, so
     * repeated getter calls return the same instance.
     */
    private  Feed feed;
    private  GroupMembership owner;
    private  GroupMembership selfMember;
    private  GroupMembership selfBoardUser;
    private  UserBinder userBoard;
    private String  bannerPath;
    private String  coverPath;

    /**
     * Keyed by user id. Entries are never evicted, so a user dropped from "users" keeps its cached
     * membership until this board is discarded.
     */
    private Map<String, GroupMembership> usersCache = new HashMap<>();
    /**
     * Keyed by workflow id and never evicted. getWorkflows reuses these instances so callers see
     * one object per id.
     */
    private Map<String, Workflow> workflowCache = new HashMap<>();

    public Board() {}

    public Board(String id) {
        super(id);
    }

    /** A board is an object of the store, not an item in one: its id is its object id. */
    @Override
    public String getId() {
        return objectId;
    }

    @Override
    public void setId(String id) {
        setObjectId(id);
    }

    /**
     * Gets the Workspace ID of the board.
     * @return the workspace id of the board.
     */
    public String getWorkspaceId() { return this.getString("workspace_id");}

    /**
     * Gets the vendor recording type from the board tags
     * @return the recording type of the board in string, or "none"
     */
    public String  getVendorRecordingType(){
        // getTags sends a fresh request on every call and returns the list it is filling, so tags
        // arriving after this loop are not seen.
        List<KeyValueEntry> tags = getTags();
        if(tags != null){
            for(KeyValueEntry tag : tags){
                if(tag != null && "vendor_recording_type".equals(tag.getKey())){
                    return tag.getValue();
                }
            }
        }
        // "none" is returned both when no tag matches and when the tag list is still empty.
        return "none";
    }


    /**
     * Get All Workflows passed from server, cached by id
     * @return
     */
    public List<Workflow> getWorkflows() {
        // The returned list follows the server order of "workflows". An empty or missing list
        // yields a new empty list, never null.
        ArrayList<String> ids = super.getStringList("workflows");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<Workflow>();
        }

        List<Workflow> result = new ArrayList<Workflow>(ids.size());

        Workflow w = null;
        for (String id : ids) {
            w = workflowCache.get(id);
            if (w == null) {
                w = new Workflow(objectId, id);
                workflowCache.put(id, w);
            }
            result.add(w);
        }

        return result;
    }

    /**
     * Ensures there exists a banner path (create one if necessary) and sends it.
     */
    public void ensureBannerPath(final AssigneeListener l) {
        // A path is generated once and then reused. A second call while the first update is
        // pending sends nothing.
        if (TextUtils.isEmpty(bannerPath)) {
            this.bannerPath = UUID.randomUUID().toString();
            super.updateProperty("banner_path", bannerPath, new ResponseHandler("banner_path", l){
                @Override
                public void onError(JsonResponse response, String reqId) {
                    super.onError(response, reqId);
                    // The path is cleared only when the failed response is completed, so the next
                    // call generates and sends a new UUID. Otherwise the current value stays in
                    // place.
                    if (response.isCompleted()) {
                        Board.this.bannerPath = null;
                    }
                }
            });
        }
    }

    /**
     * Ensures there exists a cover path (create one if necessary) and sends it.
     */
    public void ensureCoverPath(final AssigneeListener l) {
        // Same pattern as ensureBannerPath, using the "cover_path" property and the coverPath
        // field.
        if (TextUtils.isEmpty(coverPath)) {
            this.coverPath = UUID.randomUUID().toString();
            super.updateProperty("cover_path", coverPath, new ResponseHandler("cover_path", l) {
                @Override
                public void onError(JsonResponse response, String reqId) {
                    super.onError(response, reqId);
                    if (response.isCompleted()) {
                        Board.this.coverPath = null;
                    }
                }
            });
        }
    }

    /**
     * True only when a tag "API_host_video_on" has the exact value "1". Any other value, or no
     * tag, gives false.
     */
    public boolean isApiHostVideoOn(){
        List<KeyValueEntry> tags = getTags();
        if(tags != null){
            for(KeyValueEntry tag : tags){
                if(tag != null && "API_host_video_on".equals(tag.getKey())
                        // 1 means it is true
                        && tag.getValue().equals("1")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the "API_mute_participants_upon_entry" tag equals "1". An absent tag means
     * false.
     */
    public boolean isApiMuteParticipantsUponEntry(){
        List<KeyValueEntry> tags = getTags();
        if(tags != null){
            for(KeyValueEntry tag : tags){
                if(tag != null && "API_mute_participants_upon_entry".equals(tag.getKey())
                        // 1 means it is true
                        && tag.getValue().equals("1")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the "API_participant_video_on" tag equals "1". An absent tag means false.
     */
    public boolean isApiParticipantVideoOn(){
        List<KeyValueEntry> tags = getTags();
        if(tags != null){
            for(KeyValueEntry tag : tags){
                if(tag != null && "API_participant_video_on".equals(tag.getKey())
                        // 1 means it is true
                        && tag.getValue().equals("1")){
                    return true;
                }
            }
        }
        return false;
    }




    /**
     * Gets the deleted members that are no longer in the member list,
     * keeping only those that are expired.
     */
    public List<GroupMembership> getTransactionMembers() {
        // Duplicates are kept here, so the same deleted id can appear more than once if it is
        // listed twice.
        List<GroupMembership> al = collectDeletedMembers(false);

        // now filter, if necessary
        Iterator<GroupMembership> it = al.iterator();
        for (; it.hasNext(); ) {
            GroupMembership u = it.next();

            // Only expired entries survive. The list is edited in place through the iterator to
            // avoid a ConcurrentModificationException.
            if (!u.isExpired()) {
                it.remove();
            }
        }

        return al;
    }

    /**
     * Only get those qualified members.
     */
    public List<GroupMembership> getFilteredMembers() {
        // Starts from the de-duplicated deleted members, not from "users", despite the method
        // name.
        List<GroupMembership> al = getAllMembers();

        // now filter, if necessary
        Iterator<GroupMembership> it = al.iterator();
        for (; it.hasNext(); ) {
            if (!it.next().isAvailable()) {
                it.remove();
            }
        }

        return al;
    }

    /**
     * Gets the members for this board, including those of type 100.
     *
     * @return List<GroupMembership>
     */
    public List<GroupMembership> getMembers() {
        // Passing false keeps members of type 100, unlike getUsers(true).
        return getUsers(false);
    }

    public List<GroupMembership> getMembers(boolean excludeType100) {
        return getUsers(excludeType100);
    }

    public GroupMembership getMyself() {
        return getSelfMember();
    }

    public UserBinder getUserBinder() {
        return getUserBoard();
    }

    public Workflow getWorkflow() {
        return getLastWorkflow();
    }

    public String getRecordingMode() {
        return getVendorRecordingType();
    }

    public String getToken() {
        return super.getString("token");
    }


    /**
     * Returns deleted users not present in the current "users" list, newest first. When
     * ignoreDuplicate is true, only the first (newest) occurrence of an id is kept. Membership
     * checks rely on GroupMembership.equals, and each contains() call is linear, so cost grows
     * quadratically with list size.
     */
    private List<GroupMembership> collectDeletedMembers(boolean ignoreDuplicate) {
        List<GroupMembership> result = new ArrayList<GroupMembership>();

        ArrayList<String> ids = getStringList("deleted_users");

        if (!CollectionUtils.isEmpty(ids)) {

            List<GroupMembership> staticMembers = getMembers();

            // reverse so that latest membership lists first
            Collections.reverse(ids);
            for (String id : ids) {
                GroupMembership member = new GroupMembership(objectId, id);

                // ignore already in the static member list
                if (staticMembers.contains(member)
                        || (result.contains(member) && ignoreDuplicate)) {
                    // ignore
                } else {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * Gets the owner of this board. Without an owner id, the latest
     * transaction member is returned when there is one.
     *
     * @return GroupMembership
     */
    public GroupMembership getOwner() {
        // With an owner id, the cached owner is reused while its id matches. Without one, the
        // newest expired deleted member is returned. If there is none, an empty GroupMembership is
        // returned rather than null.
        String ownerId = super.getString("owner");
        if (!TextUtils.isEmpty(ownerId)) {
            if (owner == null || !Objects.equals(owner.getId(), ownerId)) {
                owner = new GroupMembership();
                owner.setId(ownerId);
                owner.setObjectId(objectId);
            }
        } else {
            List<GroupMembership> members = getTransactionMembers();
            if (!members.isEmpty()) {
                // Sorts by updated time descending, so index 0 is the most recently updated. Equal
                // times keep their reversed-list order because Collections.sort is stable.
                Collections.sort(members, (u0, u1) -> compareByTimeDesc(u0, u1));
                return members.get(0);
            }
            owner = new GroupMembership();
        }
        return owner;
    }

    public GroupMembership getSelfMember() {
        String selfMemberId = super.getString("self_member");
        if (!TextUtils.isEmpty(selfMemberId)) {
            if (selfMember == null || !Objects.equals(selfMember.getId(), selfMemberId)) {
                selfMember = new GroupMembership();
                selfMember.setId(selfMemberId);
                selfMember.setObjectId(objectId);
            }
        } else {
            // Unlike getOwner, this returns null when the board has no "self_member" id.
            selfMember = null;
        }
        return selfMember;
    }

    public GroupMembership getSelfBoardUser() {
        String selfBoardUserId = super.getString("self_board_user");
        if (!TextUtils.isEmpty(selfBoardUserId)) {
            if (selfBoardUser == null || !Objects.equals(selfBoardUser.getId(), selfBoardUserId)) {
                selfBoardUser = new GroupMembership();
                selfBoardUser.setId(selfBoardUserId);
                selfBoardUser.setObjectId(objectId);
            }
        } else {
            // Returns null when "self_board_user" is empty.
            selfBoardUser = null;
        }
        return selfBoardUser;
    }

    /**
     * Gets the UserBoard data for this board
     *
     * @return UserBinder
     */
    public UserBinder getUserBoard() {
        String userBoardId = super.getString("user_board");
        if (!TextUtils.isEmpty(userBoardId)) {
            if (userBoard == null || !Objects.equals(userBoard.getId(), userBoardId)) {
                userBoard = new UserBinder();
                userBoard.setId(userBoardId);
                // The object id is the current user id, not this board's id.
                userBoard.setObjectId(store.getUserId());
            }
        } else {
            // A missing id yields a fresh empty UserBinder on each call, never null.
            userBoard = new UserBinder();
        }

        return userBoard;
    }

    /**
     * Requests the tags of this board from the server
     *
     * @return
     */
    public List<KeyValueEntry> getTags() {

        // The list is filled from the response callback. Unless sendRequest completes
        // synchronously, callers receive it empty at first.
        final List<KeyValueEntry> result = new ArrayList<>();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.putData("property", "tags");

        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
                // The response arrives through ErrorListener.onError, but only a successful
                // response is parsed. Failures leave the list empty.
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    if (data != null) {
                        List<JsonData> tagArray = data.getObjectList("tags");
                        if (tagArray != null) {
                            for (JsonData jsonData : tagArray) {
                                KeyValueEntry keyValueEntry = new KeyValueEntry();
                                // Only the id and object id are set. Key and value are left for
                                // KeyValueEntry to resolve.
                                keyValueEntry.setId(jsonData.getString("id"));
                                keyValueEntry.setObjectId(objectId);
                                result.add(keyValueEntry);
                            }
                        }
                    }
                }
            }
        });

        return result;
    }

    /**
     * Gets the deleted members that are no longer in the member list, without duplicates.
     *
     * @return List<GroupMembership>
     */
    public List<GroupMembership> getAllMembers() {
        List<GroupMembership> al = collectDeletedMembers(true);
        return al;
    }

    /**
     * Get All User Ids passed from server
     *
     * @return all users, or those not of type 100 when excludeType100 is set
     */
    public List<GroupMembership> getUsers(boolean excludeType100) {
        ArrayList<String> ids = getStringList("users");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<GroupMembership>();
        }

        List<GroupMembership> result = new ArrayList<GroupMembership>(ids.size());

        GroupMembership u = null;
        for (String id : ids) {
            u = usersCache.get(id);
            if (u == null) {
                u = new GroupMembership(objectId, id);
                usersCache.put(id, u);

            }

            // Type 100 is compared on the cached membership, so a type change is seen only if that
            // object reads it live.
            if(excludeType100){
                if(!(u.getUserType() == 100))
                    result.add(u);
            }
            else {
                result.add(u);
            }


        }

        return result;
    }

    /**
     * Get All Team Ids passed from server
     *
     * @return
     */
    public List<GroupMembership> getTeams() {
        ArrayList<String> ids = getStringList("teams");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        List<GroupMembership> result = new ArrayList<>(ids.size());

        GroupMembership u = null;
        for (String id : ids) {
            // Not cached: each call creates new GroupMembership instances.
            u = new GroupMembership(objectId, id);
            result.add(u);
        }

        return result;
    }

    /**
     * Get latest Feed Id passed from server
     *
     * @return
     */
    public Feed getLastFeed() {
        String lastFeedId = super.getString("last_feed");
        if (!TextUtils.isEmpty(lastFeedId)) {
            if (feed == null || !Objects.equals(feed.getId(), lastFeedId)) {
                feed = new Feed();
                feed.setId(lastFeedId);
                feed.setObjectId(objectId);
            }
        } else {
            feed = new Feed();
        }

        return feed;
    }

    /**
     * Get latest available workflow
     *
     * @return workflow
     */
    public Workflow getLastWorkflow() {
        List<Workflow> workflows = getWorkflows();
        // Returns null when there are no workflows, otherwise the last entry in server order.
        int lastIndex = workflows.size() - 1;
        return lastIndex >= 0
                ? workflows.get(lastIndex)
                : null;
    }

    /**
     * Get the expired deleted members passed from server
     *
     * @return
     */
    public List<GroupMembership> getDeletedMembers() {
        // Unlike collectDeletedMembers, this neither excludes current members nor removes
        // duplicates, and it keeps server order.
        ArrayList<GroupMembership> result = new ArrayList<>();

        ArrayList<String> ids = getStringList("deleted_users");
        if (!CollectionUtils.isEmpty(ids)) {
            for (String id : ids) {
                GroupMembership u = new GroupMembership(objectId, id);

                if (u.isExpired()) {
                    result.add(u);
                }
            }
        }

        return result;
    }

    /**
     * Gets the original session key.
     *
     * @return
     */
    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    /**
     * Gets the rosters of this board.
     *
     * @return
     */
    public List<SessionRoster> getRosters() {
        ArrayList<String> ids = getStringList("rosters");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        List<SessionRoster> result = new ArrayList<>(ids.size());
        for (String sr : ids) {
            result.add(new SessionRoster(store, objectId, sr));
        }

        return result;
    }

    public boolean isIOS() {
        return super.getBoolean("is_ios");
    }

    /** Only the owner edits a meet's participants. */
    public boolean isEditable() {
        return getOwner().isSelf();
    }

    public boolean isSigning() {
        return super.getBoolean("is_signing");
    }

    public boolean isCompleted() {
        return super.getBoolean("is_completed");
    }

    public Feed getFeed() {
        return getLastFeed();
    }

    public String getKey() {
        return getBoardId();
    }

    public UserBinder getBoardItem() {
        return getUserBoard();
    }

    public boolean isIconVisible() {
        return hasFile();
    }

    /** Who attended a past meet: its session rosters. */
    public List<SessionRoster> getAttendees() {
        return getRosters();
    }

    /**
     * Get sessions Ids passed from server
     *
     * @return
     */
    public List<UserBinder> getSessions() {
        ArrayList<String> ids = super.getStringList("sessions");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<UserBinder>();
        }

        // Every session is bound to the current user's client uuid, not this board's uuid.
        String clientUuid = MyProfileInteractorImpl.getInstance().getCurrentUser().getClientUuid();
        List<UserBinder> result = new ArrayList<UserBinder>(ids.size());
        for (String sessionId : ids) {
            result.add(new UserBinder(clientUuid, sessionId));
        }

        return result;
    }

    /**
     * Gets the board's name.
     *
     * @return String
     */
    public String getName() {
        return localName != null ? localName : super.getString("name");
    }

    /** The name of a board made before it is in the store; getName answers it. */
    private String localName;

    public void setName(String name) {
        this.localName = name;
    }

    /**
     * Gets the email address
     *
     * @return String
     */
    public String getEmailAddress() {
        return super.getString("email_address");
    }

    /**
     * Is the board private
     *
     * @return boolean
     */
    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    /**
     * Always returns false.
     */
    public boolean isNotSupported(){
        return false;
    }

    /**
     * Is the board locked for editing
     *
     * @return boolean
     */
    public boolean isLocked() {
        return super.getBoolean("is_locked");
    }

    /**
     * Is the board a conversation session?
     *
     * @return
     */
    public boolean isConversation(){
        return super.getBoolean("isconversation");
    }

    /**
     * Gets the creation timestamp
     *
     * @return long
     */
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public String getDescription() {
        return super.getString("description");
    }

    /**
     * Is it Content Library
     *
     * @return
     */
    public boolean isContentLibrary() {
        return super.getBoolean("is_content_library");
    }

    /**
     * Is it an ACD session
     *
     * @return
     */
    public boolean isAcd() {
        return super.getBoolean("is_acd");
    }

    /**
     * Is the board's type 100.
     *
     * @return boolean
     */
    public boolean isUserType() {
        return super.getInt("type") == 100;
    }

    /**
     * Is the board's type 200.
     *
     * @return boolean
     */
    public boolean isGroupType() {
        return super.getInt("type") == 200;
    }

    /**
     * Gets this board's social type.
     *
     * @return int - The social type.
     */
    public int getSocialType() {
        return super.getInt("social_type");
    }

    /**
     * Gets this board's routing channel.
     *
     * @return long - The routing channel.
     */
    public long getRoutingChannel() {
        // The value is read with getInt and widened to long, so values outside the int range are
        // not kept.
        return super.getInt("routing_channel");
    }

    /**
     * Get the count number of users
     *
     * @return int
     */
    public int getMembersCount() {
        // Narrowing from long, so counts above Integer.MAX_VALUE wrap around.
        return (int) super.getLong("members_count");
    }

    /**
     * Gets the time the board became inactive.
     *
     * @return long
     */
    public long getInactiveTime() {
        return getLong("inactive_time");
    }

    /**
     * Is the board deleted?
     *
     * @return boolean
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Is the board inactive?
     *
     * @return boolean
     */
    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    /**
     * Is the board a personal room?
     *
     * @return boolean
     */
    public boolean isPersonalRoom() {
        return super.getBoolean("is_personal_room");
    }

    /**
     * Is the board a relation?
     *
     * @return boolean
     */
    public boolean isRelation() {
        return super.getBoolean("is_relation");
    }

    /**
     * Is the board a default group?
     *
     * @return boolean
     */
    public boolean isDefault() {
        return super.getBoolean("is_default");
    }

    /**
     * Is the board temporary?
     *
     * @return boolean
     */
    public boolean isTemp() {
        return super.getBoolean("istemp");
    }

    /**
     * Is the board one subscription?
     *
     * @return boolean
     */
    public boolean isSubscription() {
        return super.getBoolean("is_subscription");
    }

    /**
     * Is owner delegation enabled in this board?
     *
     * @return boolean
     */
    public boolean isOwnerDelegateEnabled() {
        return super.getBoolean("is_owner_delegate_enabled");
    }

    /**
     * Gets the pin editor type.
     *
     * @return int
     */
    public int getPinEditorType() {
        return super.getInt("pin_editor_type");
    }

    /**
     * Is the board anonymous?
     *
     * @return
     */
    public boolean isAnonymousBoard() {
        return super.getBoolean("is_anonymous_board");
    }

    /**
     * Gets the revision.
     *
     * @return
     */
    public long getRevision() {
        return super.getLong("revision");
    }

    /**
     * Gets the client uuid.
     *
     * @return
     */
    public String getClientUuid() {
        return super.getString("client_uuid");
    }

    /**
     * Gets the total size
     *
     * @return
     */
    public long getTotalSize() {
        return super.getLong("total_size");
    }

    /**
     * Gets the updated time
     *
     * @return long
     */
    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /**
     * Gets the board's password (if any).
     *
     * @return String
     */
    public String getPassword() {
        return super.getString("password");
    }

    /**
     * Is the board Password Required
     *
     * @return boolean
     */
    public boolean isPasswordRequired() {
        // Reads the same key as isPasswordProtected, so both methods always agree.
        return super.getBoolean("is_password_protected");
    }

    /**
     * Is the board Password Protected
     *
     * @return boolean
     */
    public boolean isPasswordProtected() {
        return super.getBoolean("is_password_protected");
    }

    /**
     * Board needs Password to retrieve?
     * @return true if, and only if needs password
     */
    public boolean needsPassword() {
        // Equal to isPasswordRequired() || isPasswordProtected(), which both read
        // "is_password_protected".
        return isPasswordRequired() ? true : isPasswordProtected();
    }

    /**
     * Gets the board's invite_code.
     *
     * @return String
     */
    public String getInviteCode() {
        return super.getString("invite_code");
    }

    /**
     * Gets the board ID from "id".
     *
     * @return
     */
    public String getBoardId() {
        return super.getString("id");
    }

    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    /**
     * Gets the access type.
     *
     * @return int
     */
    public int getAccessType() {
        return super.getInt("access_type");
    }

    /**
     * Is the board type inbox
     *
     * @return boolean
     */
    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    /**
     * Does the object id start with "access_"?
     *
     * @return boolean
     */
    public boolean isAccessSetting() {
        // Throws NullPointerException if the object id is null.
        if (getObjectId().startsWith("access_")) {
            return true;
        }
        return false;
    }

    /**
     * Is the board local
     *
     * @return boolean
     */
    public boolean isLocal() {
        return super.getBoolean("is_local");
    }

    /**
     * Gets the ACD SR status, where 60 is reported as 40
     *
     * @return long
     */
    public long getAcdSrStatus() {
        long acd_sr_status = getLong("acd_sr_status");
        // Status 60 is reported to callers as 40. Any other value passes through unchanged.
        if (acd_sr_status == 60) {
            return 40;
        }
        return acd_sr_status;
    }

    public String getCoverPath() {
        // Reads the stored property, not the coverPath field set by ensureCoverPath.
        return super.getString("cover_path");
    }

    public boolean hasCover() {
        return getBoolean("has_cover");
    }

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    /**
     * How many pending delegate feeds in current board.
     *
     * @return
     */
    public int getPendingDelegateFeedCount() {
        return (int) super.getLong("pending_delegate_feed_count");
    }

    /**
     * How many assign-to-me todos in current board.
     *
     * @return
     */
    public int getAssignToMeTodoCount() {
        return (int) super.getLong("assign_to_me_todo_count");
    }

    public boolean isTransaction() {
        return super.getBoolean("is_transaction");
    }

    public boolean  isSdkHideRecordingCtrl(){
        // True only when the "API_sdk_hide_recording_ctrl" tag equals "1". This uses the same
        // async tag fetch as the other tag checks.
        List<KeyValueEntry> tags = getTags();
        if(tags != null){
            for(KeyValueEntry tag : tags){
                if(tag != null && "API_sdk_hide_recording_ctrl".equals(tag.getKey())
                        // 1 means it is true
                        && tag.getValue().equals("1")){
                    return true;
                }
            }
        }

        return false;
    }

    public boolean  hasFile(){
        return getBoolean("has_file");
    }

    public boolean isSr() {
        return getBoolean("is_sr");
    }


    /**
     * Arguments are swapped in Long.compare, which gives descending order: a later updated time
     * sorts first.
     */
    private static int compareByTimeDesc(GroupMembership u0, GroupMembership u1) {
        return Long.compare(u1.getUpdatedTime(), u0.getUpdatedTime());
    }

    public boolean isEnded() {
        return super.getBoolean("is_meet_ended");
    }

    public boolean isProxyBoard() {
        return super.getBoolean("is_proxy_board");
    }

    public int getBinderCount() {
        return super.getInt("binder_count");
    }

    public boolean isPinnable() {
        return super.getBoolean("is_pinnable");
    }

    public List<GroupMembership> getAdmins() {
        List<GroupMembership> admins = new ArrayList<>();
        for (GroupMembership gm : getMembers()) if (gm.isAdmin()) admins.add(gm);
        return admins;
    }

    public List<GroupMembership> getPendingMembers() {
        List<GroupMembership> pending = new ArrayList<>();
        for (GroupMembership gm : getMembers()) if (gm.isPending()) pending.add(gm);
        return pending;
    }

    public List<GroupMembership> getInvitees() {
        return getPendingMembers();
    }

    public List<GroupMembership> getInvitedMembers() {
        return getPendingMembers();
    }

    public boolean isWorkspace() {
        return !isConversation() && !isRelation() && !isAcd() && !isSr() && !isInbox() && !isSubscription() && !isTransaction();
    }

    public long getTotalCount() {
        return super.getLong("total_count");
    }

    public boolean isOfficeHoursBinder() {
        return super.getBoolean("is_office_hours_binder");
    }

    public int getBoardType() {
        return super.getInt("board_type");
    }

    public boolean isExternal() {
        return super.getBoolean("is_external");
    }

    public boolean isWorkflowChat() {
        return getWorkflow() != null;
    }

    public boolean isChannel() {
        return getSocialType() != 0;
    }

    public boolean isSupportChat() {
        return isAcd() || isSr();
    }

    public String getAccessId() {
        return super.getString("access_id");
    }

    public String getAccessPassword() {
        return super.getString("access_password");
    }

    public String getLocalId() {
        return getClientUuid();
    }

    public String getSubtitle() {
        return super.getString("subtitle");
    }

    public String getCallInMessage() {
        return super.getString("call_in_message");
    }

    public boolean isAttachment() {
        return super.getBoolean("is_attachment");
    }

    public int getPendingActionCount() {
        return super.getInt("pending_action_count");
    }

    public boolean isArchived() {
        return super.getBoolean("is_archive");
    }

    public boolean isExternalShare() {
        return super.getBoolean("is_external_share");
    }

    public boolean isInvitable() {
        return super.getBoolean("is_invitable");
    }

    public boolean canRemoveMember() {
        return super.getBoolean("can_remove_member");
    }


    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public boolean isAnonymousSign() {
        return super.getBoolean("is_anonymous_sign");
    }

    public boolean isSignBinder() {
        return super.getBoolean("is_sign_binder");
    }

    public boolean isViewOnly() {
        return getAccessType() == 100;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(getDescription());
    }

    public List<BoardFile> getFiles() {
        List<BoardFile> files = new ArrayList<>();
        List<String> ids = getStringList("files");
        if (ids != null) for (String id : ids) files.add(new BoardFile(objectId, id));
        return files;
    }
}
