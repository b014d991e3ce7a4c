/*
 * Wraps a feed event's properties, inherited from BinderEntity, in typed getters, and turns stored
 * ids into lightweight entity handles bound to the same objectId. Many entity getters read an id
 * property on every call and keep the last handle in a field, reusing it while the id is unchanged
 * and dropping it when the id goes empty, so repeated calls hand back one instance. An offline
 * flag makes the type, created and updated times, actor, delegate, flow comment and board comment
 * come from fields instead of properties; their setters throw unless the feed is offline. Two list
 * getters send RETRIEVE_LIST requests through store and fill the lists they return from the
 * response listener.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*
* This class is a data model for the Message Feed event which will be shown
* in the message feed UI.
*/
public class Feed extends BinderEntity {
    private static final String TAG = "e";
    /**
     * Values of progressType understood by getProgress; any other value makes getProgress return
     * 0.
     */
    private static final int PROGRESS_TYPE_NONE = 0;
    private static final int PROGRESS_TYPE_REAL = 10;
    private static final int PROGRESS_TYPE_COMPLETE = 30;

    /**
     * When true, getType, getCreatedTime, getUpdatedTime, getActor, getDelegate, getFlowComment
     * and getBoardComment stop reading properties and return the fields below, which only the
     * offline-only setters change.
     */
    private boolean offline;
    /**
     * Raw fraction from setProgress; getProgress scales it by 100 only while progressType is
     * PROGRESS_TYPE_REAL.
     */
    private float progress;
    private int progressType = PROGRESS_TYPE_NONE;

    private static final int TYPE_NONE = 0;

    /**
     * Set by setType and returned by getType only while offline.
     */
    private int offlineType;
    /**
     * Memo of the "type" property; TYPE_NONE marks it as unread, so a stored type of 0 is read
     * again on every call.
     */
    private int cachedType = TYPE_NONE;
    /**
     * Online, getCreatedTime and getUpdatedTime overwrite these on every read, so after
     * setOffline(true) they keep the last value read until the offline setters replace them.
     */
    private long createdTime;
    private long updatedTime;

    /* Begin cache part */
    private BinderFile file;
    /**
     * Each cache field holds the handle last built for its id property, so getters return the same
     * object while the id stays the same.
     */
    private Page firstPage;
    private Folder folder;
    private Board room;
    private Resource resource;
    private Resource originalResource;
    private Workflow workflow;
    private UserBinder userboard;
    private UserBinder meet;
    private GroupMembership actor;
    private GroupMembership delegate;

    /**
     * One list instance reused for the feed's lifetime; getEmailAttachmentFiles clears and refills
     * it, so earlier returned references change too.
     */
    private List<Resource> emailAttachmentFiles;

    private MessageEntity flowComment;
    private MessageEntity todoComment;
    private MessageEntity boardComment;
    private MessageEntity pageComment;

    private WorkflowTask todo;
    private WorkflowTask activityTodo;

    private PositionComment pagePositionComment;
    private BinderTransaction transaction;
    private BinderTransaction activityTransaction;

    private SignatureRequest feedSignatureSignee;
    private SignatureFile feedSignatureFile;
    /* End cache part */

    public Feed() {
        // Default feeds are online, so reads go to the stored properties.
        this(false);
    }

    public Feed(boolean offline) {
        this.offline = offline;
    }

    /**
     * Feeds have no subtitle here; the result is always null.
     */
    public String getSubtitle() {
        return null;
    }

    /**
     * Child handles built by the getters below carry this objectId, so it must be set before they
     * are used.
     */
    public static Feed create(String id, String objectId) {
        Feed feed = new Feed();
        feed.setId(id);
        feed.setObjectId(objectId);
        return feed;
    }

    public String getCurrentUserId() {
        return super.getString("current_user_id");
    }

    public String getBoardId() {
        return super.getString("board_id");
    }

    public String getBoardName() {
        return super.getString("board_name");
    }

    /**
     * Prefers the name of the live folder handle; the stored folder_name is used only when the
     * folder id is empty.
     */
    public String getFolderName() {
        Folder folder = getFolder();
        if (folder != null)
            return folder.getName();
        else
            return super.getString("folder_name");
    }

    /**
     * Same fallback as getFolderName: the file handle's name first, then the stored file_name.
     */
    public String getDisplayFileName() {
        BinderFile file = getFile();
        if (file != null)
            return file.getName();
        else
            return super.getString("file_name");
    }

    public int getFilesCount() {
        // Stored as a long and narrowed to int, so a count above Integer.MAX_VALUE would wrap.
        return (int) super.getLong("files_count");
    }

    public int getType() {
        // Offline feeds ignore the stored type entirely and report whatever setType stored.
        if (offline) {
            return offlineType;
        }
        // Read once and memoized; later changes to the stored type are not seen unless the memo is
        // still TYPE_NONE.
        if (cachedType == TYPE_NONE) {
            cachedType = getInt("type");
        }
        return cachedType;
    }

    public String getTitle() {
        return super.getString("title");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    public long getTimestamp() {
        return super.getLong("timestamp");
    }

    public long getUpdatedTime() {
        // Online the property is re-read and copied into the field each time; offline the field
        // set by setUpdatedTime is returned.
        if (!offline) {
            updatedTime = super.getLong("updated_time");
        }
        return updatedTime;
    }

    public String getSignatureName() {
        return super.getString("signature_name");
    }

    public String getFileName() {
        return super.getString("file_name");
    }

    public String getEmailSubject() {
        return super.getString("email_subject");
    }

    public String getContent() {
        return super.getString("content");
    }

    public String getSessionRecordingName() {
        return super.getString("session_recording_name");
    }

    public String getSessionRecordingUrl() {
        return super.getString("session_recording_url");
    }

    public long getMeetScheduleStartTime() {
        return super.getLong("meet_schedule_start_time");
    }

    public long getMeetScheduleEndTime() {
        return super.getLong("meet_schedule_end_time");
    }

    public long getMeetStartedTime() {
        return super.getLong("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getLong("meet_ended_time");
    }

    public String getMeetTopic() {
        return super.getString("meet_topic");
    }

    public String getSenderEmail() {
        return super.getString("sender_email");
    }

    public int getMeetLastStatus() {
        return super.getInt("meet_last_status");
    }

    public long getSessionRecordingSequence() {
        return super.getLong("session_recording_sequence");
    }

    public boolean isPositionComment() {
        return super.getBoolean("is_position_comment");
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    public int getPagesCount() {
        return super.getInt("pages_count");
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getBoolean("flow_attachment_is_deleted");
    }

    public long getFlowDueDate() {
        return super.getLong("flow_due_date");
    }

    public boolean isTodoFeed() {
        return super.getBoolean("is_todo_feed");
    }

    public long getTodoDueDate() {
        return super.getLong("todo_due_date");
    }

    public boolean isServerFeed() {
        return super.getBoolean("is_server_feed");
    }

    public boolean isFlowReply() {
        return super.getBoolean("is_flow_reply");
    }

    public boolean isPositionCommentReply() {
        return super.getBoolean("is_position_comment_reply");
    }

    public boolean isFeedSelfSign() {
        return super.getBoolean("feed_is_self_sign");
    }

    public int getPinnedContentType() {
        return super.getInt("pinned_content_type");
    }

    public int getDeletedWorkflowStepsCount() {
        return getInt("deleted_workflow_steps_count");
    }

    public boolean isTransactionAttachmentDeleted() {
        return super.getBoolean("transaction_attachment_is_deleted");
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getBoolean("todo_attachment_is_deleted");
    }

    public boolean isSignatureAttachmentDeleted() {
        return super.getBoolean("signature_attachment_is_deleted");
    }

    public int getTransactionType() {
        return getInt("transaction_type");
    }

    public String getViewToken() {
        return super.getString("view_tokens_token");
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public boolean hasActor() {
        return super.getBoolean("has_actor");
    }

    public String getActorId() {
        // Goes through getActor, so for a type 1200 feed whose signature file has status 30 this
        // is the signature creator's id rather than the actor property.
        return getActor().getId();
    }

    public boolean isMeetDeleted() {
        return super.getBoolean("is_meet_deleted");
    }

    public boolean isMeetFeed() {
        return super.getBoolean("is_meet_feed");
    }

    public WorkflowTask getActivityTodo() {
        // Rebuilds the handle only when activity_todo holds a different id, so two calls with the
        // same id return one instance; an empty id clears the cache and yields null.
        String id = super.getString("activity_todo");
        if (!TextUtils.isEmpty(id)) {
            if (activityTodo == null || !Objects.equals(activityTodo.getId(), id)) {
                activityTodo = new WorkflowTask();
                activityTodo.setId(id);
                activityTodo.setObjectId(objectId);
            }
        } else {
            activityTodo = null;
        }
        return activityTodo;
    }

    public BinderTransaction getActivityTransaction() {
        String id = super.getString("activity_transaction");
        if (!TextUtils.isEmpty(id)) {
            if (activityTransaction == null || !Objects.equals(activityTransaction.getId(), id)) {
                // Built through BinderTransaction.create instead of setters, but cached and
                // cleared by the same id rule.
                activityTransaction = BinderTransaction.create(objectId, id);
            }
        } else {
            activityTransaction = null;
        }
        return activityTransaction;
    }

    public Workflow getWorkflow() {
        String id = super.getString("workflow");
        if (!TextUtils.isEmpty(id)) {
            if (workflow == null || !Objects.equals(workflow.getId(), id)) {
                // Replaced only when the workflow id changes; an empty id clears the cache.
                workflow = new Workflow(objectId, id);
            }
        } else {
            workflow = null;
        }
        return workflow;
    }

    public WorkflowStep getWorkflowStep() {
        // Not cached: each call builds a new step handle, or returns null when workflow_step is
        // empty.
        String id = super.getString("workflow_step");
        WorkflowStep step = null;
        if (!TextUtils.isEmpty(id)) {
            step = new WorkflowStep(objectId, id);
        }
        return step;
    }

    /** The todo, signature or transaction reference this feed's type holds; null for other types. */
    public BinderReference getFeedItem() {
        // Type is resolved through getType, so offline feeds dispatch on the value from setType.
        int type = getType();
        if (type == 606) {
            return getTodoReference();
        } else if (type == 1206) {
            return getSignatureReference();
        } else if (type == 1231) {
            return getTransactionReference();
        }
        return null;
    }

    public List<BinderEntity> getReferenceObjects() {
        // Same type dispatch as getFeedItem, but returns the reference's files; null for any other
        // type and when the matching reference id is empty.
        int type = getType();
        if (type == 606) {
            BinderReference binder = getTodoReference();
            if (binder != null) {
                return binder.fetchReferenceFiles();
            }
        } else if (type == 1206) {
            BinderReference binder = getSignatureReference();
            if (binder != null) {
                return binder.fetchReferenceFiles();
            }
        } else if (type == 1231) {
            BinderReference binder = getTransactionReference();
            if (binder != null) {
                return binder.fetchReferenceFiles();
            }
        }
        return null;
    }

    public List<BinderTransaction.ActionLog> getTransactionStepLogs() {
        // The result list is created on the first id, so a missing or empty transaction_step_logs
        // gives null, not an empty list; for example [] gives null and ["a","b"] gives two logs in
        // that order.
        List<String> logs = super.getStringList("transaction_step_logs");
        List<BinderTransaction.ActionLog> arrayList = null;
        if (logs != null) {
            for (String id : logs) {
                BinderTransaction.ActionLog step = new BinderTransaction.ActionLog(objectId, id);
                if (arrayList == null) {
                    arrayList = new ArrayList<BinderTransaction.ActionLog>();
                }
                arrayList.add(step);
            }
        }
        return arrayList;
    }

    /**
     * To get requesting user
     */
    public final GroupMembership getRequestingUser() {
        // A new membership handle on every call; null when requesting_user is empty.
        String id = getString("requesting_user");
        GroupMembership member = null;
        if (!TextUtils.isEmpty(id)) {
            member = new GroupMembership(objectId, id);
        }
        return member;
    }

    public final int getRequestingUserStatus() {
        return getInt("requesting_user_status");
    }

    public final long getTransactionExpirationDate() {
        return getLong("transaction_expiration_date");
    }

    public final String getCustomResult() {
        return getString("custom_result");
    }

    public final String getWorkflowUpdateAction() {
        return getString("workflow_update_action");
    }

    public List<GroupMembership> getEffectedUsers() {
        // Never null: a missing property gives Collections.emptyList(), which rejects additions;
        // otherwise one new membership per stored id, in order and with duplicates kept.
        ArrayList<String> arrayList = getStringList("effected_users");
        if (arrayList == null)
            return Collections.emptyList();

        List<GroupMembership> members = new ArrayList<>(arrayList.size());
        for (String id : arrayList) {
            GroupMembership member = new GroupMembership(objectId, id);
            members.add(member);
        }

        return members;
    }

    /**
     * Returns the resource's id, and null when there is no resource.
     */
    public String getResourceId() {
        Resource resource = getResource();
        if (resource != null)
            return resource.getId();
        else
            return null;
    }

    public Resource getResource() {
        // The local result stays null on an empty id, so callers get null while the cache field is
        // also cleared.
        String id = super.getString("resource");
        Resource resource = null;
        if (!TextUtils.isEmpty(id)) {
            if (this.resource == null || !Objects.equals(this.resource.getId(), id)) {
                this.resource = new Resource();
                this.resource.setId(id);
                this.resource.setObjectId(objectId);
            }
            resource = this.resource;
        } else {
            this.resource = null;
        }
        return resource;
    }

    public long getCreatedTime() {
        // Online the property is copied into the field on each read; offline the value from
        // setCreatedTime is returned.
        if (!offline) {
            createdTime = super.getLong("created_time");
        }
        return createdTime;
    }

    public Resource getOriginalResource() {
        // Same caching rule as getResource, kept in a separate field so the two handles never
        // replace each other.
        String id = super.getString("original_resource");
        Resource resource = null;
        if (!TextUtils.isEmpty(id)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), id)) {
                originalResource = new Resource();
                originalResource.setId(id);
                originalResource.setObjectId(objectId);
            }
            resource = originalResource;
        } else {
            originalResource = null;
        }
        return resource;
    }

    public BinderFile getFile() {
        // Cached like getResource; hasFile and getDisplayFileName both rely on this returning null
        // for an empty id.
        String id = super.getString("file");
        BinderFile result = null;
        if (!TextUtils.isEmpty(id)) {
            if (file == null || !Objects.equals(file.getId(), id)) {
                file = new BinderFile();
                file.setId(id);
                file.setObjectId(objectId);
            }
            result = file;
        } else {
            file = null;
        }

        return result;
    }

    public List<BinderFile> getFiles() {
        // Unlike getFile, nothing is cached: each call returns a new mutable list of new handles,
        // empty when the files property is missing.
        List<BinderFile> arrayList = new ArrayList<>();
        List<String> files = super.getStringList("files");
        if (files != null) {
            for (String id : files) {
                BinderFile file = new BinderFile();
                file.setId(id);
                file.setObjectId(objectId);
                arrayList.add(file);
            }
        }
        return arrayList;
    }

    public Page getFirstPage() {
        // Cached handle; getFeedTarget builds its target from this page.
        String id = super.getString("first_page");
        Page page = null;
        if (!TextUtils.isEmpty(id)) {
            if (firstPage == null || !Objects.equals(firstPage.getId(), id)) {
                firstPage = new Page();
                firstPage.setId(id);
                firstPage.setObjectId(objectId);
            }
            page = firstPage;
        } else {
            firstPage = null;
        }
        return page;
    }

    public List<Page> fetchPages() {
        final List<Page> pages = new ArrayList<>();
        // A fresh random request id on every call, so two calls never share an id.
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(entityId);
        request.setObjectId(objectId);
        // Asks the store for the "pages" property of this item within objectId.
        request.putData("property", "pages");

        // Despite its name, onError is the only result callback and adds pages only on SUCCESS;
        // any other status leaves the list empty. Pages show up in the returned list once the
        // listener runs, which may or may not happen before sendRequest returns.
        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMsg) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonData data = response.getData();
                    List<JsonData> array = data.getObjectList("pages");
                    if (array != null) {
                        for (JsonData tmp : array) {
                            String id = tmp.getString("id");
                            Page page = new Page();
                            page.setId(id);
                            page.setObjectId(objectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    // Looks up an already cached email attachment by its id
    private Resource findEmailAttachmentFile(String id) {
        // Linear scan of the cached list; null entries are skipped, and Objects.equals lets a null
        // id match only a resource whose id is also null.
        List<Resource> files = this.emailAttachmentFiles;
        if (files != null && !files.isEmpty()) {
            for (Resource file : this.emailAttachmentFiles) {
                if (file != null && Objects.equals(file.getId(), id)) {
                    return file;
                }
            }
        }
        return null;
    }

    public List<Resource> getEmailAttachmentFiles() {
        if (this.emailAttachmentFiles == null) {
            this.emailAttachmentFiles = new ArrayList<>();
        }
        // Cleared before the request, so the list holds only this response's attachments and the
        // duplicate check below only collapses ids repeated within one response.
        this.emailAttachmentFiles.clear();
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(entityId);
        request.setObjectId(objectId);
        request.putData("property", "email_attachment_files");

        // As in fetchPages, the listener does its work only on SUCCESS and appends to the same
        // list returned to the caller.
        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMsg) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    List<JsonData> array = response.getData().getObjectList("email_attachment_files");
                    if (array != null) {
                        for (JsonData tmp : array) {
                            String id = tmp.getString("id");
                            // Skips an id already added from this response, so ["a","a","b"]
                            // yields two resources.
                            if (findEmailAttachmentFile(id) == null) {
                                Resource attachment = new Resource();
                                attachment.setObjectId(objectId);
                                attachment.setId(id);
                                emailAttachmentFiles.add(attachment);
                            }
                        }
                    }
                }
            }
        });
        return this.emailAttachmentFiles;
    }

    public int getProgressType() {
        return progressType;
    }

    public void setProgressType(int type) {
        progressType = type;
    }

    public void setProgress(float data) {
        progress = data;
    }

    public float getProgress() {
        // For example progress 0.42 with PROGRESS_TYPE_REAL gives 42.0, PROGRESS_TYPE_COMPLETE
        // gives 100.0 whatever progress holds, and PROGRESS_TYPE_NONE or any unknown type gives
        // 0.0.
        float result = 0.0f;
        switch (progressType) {
            case PROGRESS_TYPE_NONE:
                result = 0.0f;
                break;
            case PROGRESS_TYPE_REAL:
                result = progress * 100.0f;
                break;
            case PROGRESS_TYPE_COMPLETE:
                result = 100.0f;
                break;
            default:
                break;
        }
        return result;
    }

    public MeetRoom getUserboardMeet() {
        // Safe to chain because getUserboard never returns null.
        return getUserboard().getBoard();
    }

    /**
     * Get flow entity for this feed.
     */
    public Task getFlow() {
        // Not cached: a new task handle per call, or null when flow is empty; hasTask relies on
        // the null.
        String id = super.getString("flow");
        Task flow = null;
        if (!TextUtils.isEmpty(id)) {
            flow = new Task();
            flow.setId(id);
            flow.setObjectId(objectId);
        }
        return flow;
    }

    public MessageEntity getFlowComment() {
        // Offline, the property is not read and whatever handle was cached last is returned,
        // possibly null.
        if (!offline) {
            String id = super.getString("flow_comment");
            if (!TextUtils.isEmpty(id)) {
                if (flowComment == null || !Objects.equals(flowComment.getId(), id)) {
                    flowComment = new MessageEntity();
                    flowComment.setId(id);
                    flowComment.setObjectId(objectId);
                }
            } else {
                flowComment = null;
            }
        }
        return flowComment;
    }

    public MessageEntity getTodoComment() {
        // Always read from the property, even offline; cached by id like the other comment
        // handles.
        String id = super.getString("todo_comment");
        if (!TextUtils.isEmpty(id)) {
            if (todoComment == null || !Objects.equals(todoComment.getId(), id)) {
                todoComment = new MessageEntity();
                todoComment.setId(id);
                todoComment.setObjectId(objectId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    public MessageEntity getBoardComment() {
        // Offline this returns the value stored by setBoardComment; isComment and getFormComment
        // depend on it.
        if (!offline) {
            String id = super.getString("board_comment");
            if (!TextUtils.isEmpty(id)) {
                if (boardComment == null || !Objects.equals(boardComment.getId(), id)) {
                    boardComment = new MessageEntity();
                    boardComment.setId(id);
                    boardComment.setObjectId(objectId);
                }
            } else {
                boardComment = null;
            }
        }
        return boardComment;
    }

    public MessageEntity getPageComment() {
        // Read from page_comment on every call regardless of the offline flag.
        String id = super.getString("page_comment");
        if (!TextUtils.isEmpty(id)) {
            if (pageComment == null || !Objects.equals(pageComment.getId(), id)) {
                pageComment = new MessageEntity();
                pageComment.setId(id);
                pageComment.setObjectId(objectId);
            }
        } else {
            pageComment = null;
        }
        return pageComment;
    }

    public PositionComment getPagePositionComment() {
        // Cached by id; an empty page_position_comment clears the handle and yields null.
        String id = super.getString("page_position_comment");
        if (!TextUtils.isEmpty(id)) {
            if (pagePositionComment == null || !Objects.equals(pagePositionComment.getId(), id)) {
                pagePositionComment = new PositionComment();
                pagePositionComment.setId(id);
                pagePositionComment.setObjectId(objectId);
            }
        } else {
            pagePositionComment = null;
        }
        return pagePositionComment;
    }

    public WorkflowTask getTodo() {
        String id = super.getString("todo");
        if (!TextUtils.isEmpty(id)) {
            if (todo == null || !Objects.equals(todo.getId(), id)) {
                todo = new WorkflowTask();
                todo.setId(id);
                todo.setObjectId(objectId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public Folder getFolder() {
        // Cached by id; getFolderName falls back to folder_name when this returns null.
        String id = super.getString("folder");
        Folder result = null;
        if (!TextUtils.isEmpty(id)) {
            if (folder == null || !Objects.equals(folder.getId(), id)) {
                folder = new Folder();
                folder.setId(id);
                folder.setObjectId(objectId);
            }
            result = folder;
        } else {
            folder = null;
        }
        return result;
    }

    public BinderTransaction getTransaction() {
        // Cached by id; getReassignObjectType and getActionItem both go through this getter.
        String id = super.getString("transaction");
        BinderTransaction transaction = null;
        if (!TextUtils.isEmpty(id)) {
            if (this.transaction == null || !Objects.equals(this.transaction.getId(), id)) {
                this.transaction = BinderTransaction.create(objectId, id);
            }
            transaction = this.transaction;
        } else {
            this.transaction = null;
        }
        return transaction;
    }

    public String getReassignObjectType() {
        // Turns the reassigned object's numeric type into a label; the same label can come from
        // different codes depending on the object, for example "approval" is transaction type 10
        // but workflow step type 40.
        String type = super.getString("reassign_object_type");
        if (TextUtils.equals(type, "transaction")) {
            BinderTransaction transaction = getTransaction();
            // Returns "" rather than null when the reassign type names a transaction but no
            // transaction id is stored.
            if (transaction == null)
                return "";

            int transactionType = transaction.getType();
            switch (transactionType) {
                case 10:
                    return "approval";
                case 20:
                    return "acknowledge";
                case 30:
                    return "file_request";
                case 40:
                    return "meet_request";
                case 50:
                    return "form";
                case 77:
                    return "launch_web_app";
                case 78:
                    return "integration";
                case 79:
                    return "transaction_todo";
                default:
                    return "transaction";
            }
        }

        if (TextUtils.equals(type, "workflow_step")) {
            WorkflowStep step = getWorkflowStep();
            if (step == null) {
                // Same empty-string result as the transaction branch when no workflow step id is
                // stored.
                return "";
            }
            int objectType = step.getType();
            switch (objectType) {
                case 30:
                    return "file_request";
                case 40:
                    return "approval";
                case 41:
                    return "acknowledge";
                case 31:
                    return "meet_request";
                case 20:
                    return "form";
                case 50:
                    return "signature";
                case 60:
                    return "todo";
                case 72:
                    return "launch_web_app";
                case 74:
                    return "transaction_todo";
                // Step type 73 maps to "integration" only for the Ixrerex subtype; any other subtype
                // falls through to "transaction".
                case 73: {
                    // Called on the literal, so a null subtype simply compares false and falls
                    // through.
                    if ("Ixrerex".equalsIgnoreCase(step.getTransactionSubType())) {
                        return "integration";
                    }
                }
                //Fall through
                default:
                    return "transaction";
            }
        }

        // Any other reassign type is passed through unchanged, including null when the property is
        // missing.
        return type;
    }

    public int getTransactionStatus() {
        return super.getInt("transaction_status");
    }

    public List<BinderTransaction.Step> getActivityTransactionSteps() {
        // Never null: an empty list when there is no activity transaction, otherwise whatever
        // fetchSteps returns.
        BinderTransaction transaction = getActivityTransaction();
        if (transaction == null)
            return Collections.emptyList();

        return transaction.fetchSteps();
    }

    public List<BinderTransaction.Step> getTransactionSteps() {
        // Built lazily like getTransactionStepLogs, so a missing or empty transaction_steps gives
        // null.
        List<String> steps = super.getStringList("transaction_steps");
        List<BinderTransaction.Step> arrayList = null;
        if (steps != null) {
            for (String id : steps) {
                BinderTransaction.Step step = new BinderTransaction.Step(objectId, id);
                if (arrayList == null) {
                    arrayList = new ArrayList<BinderTransaction.Step>();
                }
                arrayList.add(step);
            }
        }
        return arrayList;
    }

    public BinderReference getTodoReference() {
        String id = super.getString("todo_reference");
        BinderReference binder = null;
        if (!TextUtils.isEmpty(id)) {
            binder = new BinderReference();
            binder.setId(id);
            binder.setObjectId(objectId);
        }
        return binder;
    }

    public BinderReference getTransactionReference() {
        // Same construction as getTodoReference, used for type 1231.
        String id = super.getString("transaction_reference");
        BinderReference binder = null;
        if (!TextUtils.isEmpty(id)) {
            binder = new BinderReference();
            binder.setId(id);
            binder.setObjectId(objectId);
        }
        return binder;
    }

    public BinderReference getSignatureReference() {
        // Same construction as getTodoReference, used for type 1206.
        String id = super.getString("signature_reference");
        BinderReference binder = null;
        if (!TextUtils.isEmpty(id)) {
            binder = new BinderReference();
            binder.setId(id);
            binder.setObjectId(objectId);
        }
        return binder;
    }

    public JSONObject getDisplayStatus() {
        // Never null: an empty, missing or unparsable display_status yields a new empty
        // JSONObject, and a parse failure only prints its stack trace.
        JSONObject result = null;
        String id = super.getString("display_status");
        try {
            if (!TextUtils.isEmpty(id)) {
                result = new JSONObject(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (result == null) {
            result = new JSONObject();
        }
        return result;
    }

    public boolean isDisplayStatusEmpty() {
        // True only for type 1222 feeds whose display status has no keys, which includes an
        // unparsable stored value.
        return getType() == 1222
                && getDisplayStatus().length() == 0;
    }

    public boolean isTransactionCompleted() {
        // For type 1222, transaction status 0 counts as completed and 10 as pending; other
        // statuses make both checks false.
        return getType() == 1222
            && getTransactionStatus() == 0;
    }

    public boolean isTransactionPending() {
        return getType() == 1222
                && getTransactionStatus() == 10;
    }

    public UserBinder getUserboard() {
        // Never returns null: an empty id keeps whatever userboard was cached before, and only
        // when nothing was cached is a handle with an empty id created.
        String id = super.getString("userboard");
        if (!TextUtils.isEmpty(id)) {
            if (userboard == null || !Objects.equals(id, userboard.getId())) {
                // Scoped to the current user's id from store rather than the feed's objectId.
                userboard = new UserBinder(store.getUserId(), id);
            }
        }
        if (userboard == null) {
            userboard = new UserBinder(store.getUserId(), "");
        }
        return userboard;
    }

    public UserBinder getMeet() {
        // Also scoped to the store's user id, but unlike getUserboard an empty meet id clears the
        // cache and returns null.
        String id = super.getString("meet");
        if (!TextUtils.isEmpty(id)) {
            if (meet == null || !Objects.equals(meet.getId(), id)) {
                meet = new UserBinder();
                meet.setId(id);
                meet.setObjectId(store.getUserId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    public Board getRoom() {
        // Keyed by the feed's own objectId, not by a property; an empty objectId gives a fresh
        // Board on every call.
        String id = getObjectId();
        if (!TextUtils.isEmpty(id)) {
            if (room == null || !Objects.equals(id, room.getObjectId())) {
                room = new Board();
                room.setObjectId(id);
            }
        } else {
            room = new Board();
        }
        return room;
    }

    public GroupMembership getViewTokenActor() {
        // Not cached: a new membership per call, or null when the property is empty.
        String id = super.getString("view_token_actor_file_as");
        GroupMembership user = null;
        if (!TextUtils.isEmpty(id)) {
            user = new GroupMembership();
            user.setId(id);
            user.setObjectId(objectId);
        }
        return user;
    }

    public SignatureFile getFeedSignatureFile() {
        // Cached by id; getAttachmentFile, getSignedFile, getSignatureDocument and getActor all go
        // through this getter.
        String id = super.getString("feed_signature_file");
        SignatureFile document = null;
        if (!TextUtils.isEmpty(id)) {
            if (feedSignatureFile == null || !Objects.equals(feedSignatureFile.getId(), id)) {
                feedSignatureFile = new SignatureFile();
                feedSignatureFile.setId(id);
                feedSignatureFile.setObjectId(objectId);
            }
            document = feedSignatureFile;
        } else {
            feedSignatureFile = null;
        }
        return document;
    }

    public GroupMembership getFirstEffectedUser() {
        // Null when no users are listed; otherwise the first id in stored order.
        GroupMembership member = null;
        List<GroupMembership> users = getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            member = users.get(0);
        }
        return member;
    }

    public SignatureRequest getFeedSignatureSignee() {
        // Cached by id; an empty feed_signature_signee clears the handle and yields null.
        String id = super.getString("feed_signature_signee");
        SignatureRequest signee = null;
        if (!TextUtils.isEmpty(id)) {
            if (feedSignatureSignee == null || !Objects.equals(feedSignatureSignee.getId(), id)) {
                feedSignatureSignee = new SignatureRequest();
                feedSignatureSignee.setId(id);
                feedSignatureSignee.setObjectId(objectId);
            }
            signee = feedSignatureSignee;
        } else {
            feedSignatureSignee = null;
        }
        return signee;
    }

    public GroupMembership getDelegate() {
        // Offline the property is skipped and the cached delegate is returned as is; online an
        // empty id gives a new blank membership on each call.
        String id = null;
        if (!offline) {
            id = super.getString("owner_delegate");
            if (!TextUtils.isEmpty(id)) {
                if (delegate == null || !Objects.equals(delegate.getId(), id)) {
                    delegate = new GroupMembership();
                    delegate.setId(id);
                    delegate.setObjectId(objectId);
                }
            } else {
                delegate = new GroupMembership();
            }
        }
        // Only reachable offline with nothing cached, since the online path always assigns a
        // delegate.
        if (delegate == null) {
            Log.w(TAG, "getDelegate(), id={}", id);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }
        return delegate;
    }

    public SignatureFile getOriginalSignatureFile() {
        // Cached by id in originalSignatureFile, separate from the feed signature file cache.
        String id = super.getString("feed_original_signature_file");
        SignatureFile document = null;
        if (!TextUtils.isEmpty(id)) {
            if (originalSignatureFile == null || !Objects.equals(originalSignatureFile.getId(), id)) {
                originalSignatureFile = new SignatureFile();
                originalSignatureFile.setId(id);
                originalSignatureFile.setObjectId(objectId);
            }
            document = originalSignatureFile;
        } else {
            originalSignatureFile = null;
        }
        return document;
    }

    private SignatureFile originalSignatureFile;

    public boolean isActorAvailable() {
        // False when there is no actor; otherwise the actor's isHost result.
        GroupMembership member = getActor();
        if (member == null)
            return false;
        else
            return member.isHost();
    }

    public GroupMembership getActor() {
        // For type 1200 feeds whose signature file has status 2 value 30, the file's creator is
        // returned directly and the actor cache is left untouched.
        String id = null;
        if (getType() == 1200) {
            SignatureFile document = getFeedSignatureFile();
            if (document != null) {
                int status = document.getStatus2();
                if (status == 30) {
                    return document.getCreator();
                }
            }
        }
        // Online reads replace the cache from the actor id, or with a new blank membership when
        // the id is empty; offline the value from setActor is returned.
        if (!offline) {
            id = super.getString("actor");
            if (!TextUtils.isEmpty(id)) {
                if (actor == null || !Objects.equals(actor.getId(), id)) {
                    actor = new GroupMembership();
                    actor.setId(id);
                    actor.setObjectId(objectId);
                }
            } else {
                actor = new GroupMembership();
            }
        }
        // Only reachable offline when setActor was never called, so the three warnings record why
        // null is returned.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", id);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }
        return actor;
    }

    public void setOffline(boolean isOffline) {
        // Switching to offline freezes the type, times and handles at whatever the fields hold;
        // for example a feed read online with created_time 500 keeps returning 500 after
        // setOffline(true).
        if (offline != isOffline) {
            offline = isOffline;
        }
    }

    public boolean isOffline() {
        return offline;
    }

    public void setCreatedTime(long createdTime) {
        // Each offline setter throws UnsupportedOperationException on an online feed, so callers
        // must call setOffline(true) first.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public void setType(int type) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.offlineType = type;
    }

    public void setActor(GroupMembership actor) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.actor = actor;
    }

    public void setBoardComment(MessageEntity boardComment) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.boardComment = boardComment;
    }

    public Integer getFeedType() {
        // Boxed copy of getType, so it follows the same offline and memoization rules.
        return getType();
    }

    public boolean isReplyDisabled() {
        return getBoolean("is_reply_disabled");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isSelfAction() {
        // TextUtils.equals treats two nulls as equal, so a feed with neither an actor id nor
        // current_user_id counts as a self action.
        return TextUtils.equals(getActorId(), getCurrentUserId());
    }

    public boolean isMyFeed() {
        return isSelfAction();
    }

    public int getStepStatus() {
        return getInt("step_status");
    }

    public String getResourceName() {
        // Both getResource calls return the same cached handle while the resource id is unchanged.
        return getResource() == null ? null : getResource().getName();
    }

    public String getLinkTitle() {
        return getString("link_title");
    }

    public String getEventName() {
        return getString("event_name");
    }

    public String getTagName() {
        return getString("tag_name");
    }

    public String getThreadId() {
        return getString("thread_id");
    }

    public String getOwnerId() {
        return getString("owner_id");
    }

    public String getReason() {
        return getString("reason");
    }

    public int getCount() {
        return getInt("count");
    }

    public int getAssignAction() {
        return getInt("assign_action");
    }

    public long getDueTime() {
        return getLong("due_time");
    }

    public boolean hasFile() {
        return getFile() != null;
    }

    public boolean hasPages() {
        return getPagesCount() > 0;
    }

    public boolean hasTask() {
        return getFlow() != null;
    }

    public boolean hasTodo() {
        return getTodo() != null;
    }

    public boolean isReply() {
        return isFlowReply() || isPositionCommentReply();
    }

    public boolean isPending() {
        return isTransactionPending();
    }

    public boolean isCompleted() {
        return isTransactionCompleted();
    }

    public boolean isClosed() {
        return getBoolean("is_closed");
    }

    public boolean isOutdated() {
        return getBoolean("is_outdated");
    }

    public boolean isSent() {
        // Derived only from the offline flag, not from any stored property.
        return !isOffline();
    }

    public boolean isUnreadSyncable() {
        return isServerFeed();
    }

    public boolean isComment() {
        return getBoardComment() != null;
    }

    public boolean isSignedByActor() {
        return getBoolean("is_signed_by_actor");
    }

    public boolean isRoleChange() {
        return getBoolean("is_role_change");
    }

    public boolean isNewTransaction() {
        return getBoolean("is_new_transaction");
    }

    public String getActorName() {
        // Goes through getActor twice; both calls return the same cached membership while the
        // actor id is unchanged.
        return getActor() == null ? null : getActor().getName();
    }

    public String getActorDisplayName() {
        return getActor() == null ? null : getActor().getFullName();
    }

    public GroupMembership getAssignee() {
        // getAssignee, getObjectUser, getMembership and getTarget all return the first effected
        // user.
        return getFirstEffectedUser();
    }

    public UserProfile getObjectUser() {
        return getFirstEffectedUser();
    }

    public GroupMembership getMembership() {
        return getFirstEffectedUser();
    }

    public SignatureFile getAttachmentFile() {
        // getAttachmentFile, getSignedFile and getSignatureDocument are all aliases of
        // getFeedSignatureFile.
        return getFeedSignatureFile();
    }

    public SignatureFile getSignedFile() {
        return getFeedSignatureFile();
    }

    public SignatureFile getSignatureDocument() {
        return getFeedSignatureFile();
    }

    public GroupMembership getTarget() {
        return getFirstEffectedUser();
    }

    /** The page the feed points at, as a target; null when the feed has no page. */
    public FeedTarget getFeedTarget() {
        Page page = getFirstPage();
        return page == null ? null : new FeedTarget(page, page.getSequence());
    }

    public GroupMembership getActor2() {
        return getActor();
    }

    public Comment getComment() {
        // Reads board_comment directly, bypassing the offline flag and the boardComment cache, and
        // builds a new Comment on each call.
        String id = getString("board_comment");
        return TextUtils.isEmpty(id) ? null : new Comment(store, objectId, id, 1);
    }

    public Comment getReplyComment() {
        // Same as getComment but from page_comment, also building a new Comment on each call.
        String id = getString("page_comment");
        return TextUtils.isEmpty(id) ? null : new Comment(store, objectId, id, 1);
    }

    public BinderTransaction getActionItem() {
        return getTransaction();
    }

    public boolean isAssigned() {
        return getBoolean("is_assigned");
    }

    public MessageEntity getFormComment() {
        return getBoardComment();
    }

    public List<Resource> getResources() {
        // Alias of getEmailAttachmentFiles, so each call sends a request and clears the shared
        // list.
        return getEmailAttachmentFiles();
    }

    /** The page group this feed is about; null when the property is missing. */
    public ReferenceEntry getPageGroup() {
        String id = super.getString("page_group");
        ReferenceEntry group = null;
        if (!TextUtils.isEmpty(id)) {
            group = new ReferenceEntry();
            group.setId(id);
            group.setObjectId(objectId);
        }
        return group;
    }

    /** The audio page group this feed is about; null when the property is missing. */
    public ReferenceEntry getAudioPageGroup() {
        String id = super.getString("audio_page_group");
        ReferenceEntry group = null;
        if (!TextUtils.isEmpty(id)) {
            group = new ReferenceEntry();
            group.setId(id);
            group.setObjectId(objectId);
        }
        return group;
    }

    /** The page group this feed added; null when the property is missing. */
    public ReferenceEntry getNewPageGroup() {
        String id = super.getString("new_page_group");
        ReferenceEntry group = null;
        if (!TextUtils.isEmpty(id)) {
            group = new ReferenceEntry();
            group.setId(id);
            group.setObjectId(objectId);
        }
        return group;
    }
}
