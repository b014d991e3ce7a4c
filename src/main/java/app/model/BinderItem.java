package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import app.util.FileNameUtils;

/**
 * This class represents a file/document record.
 * 
 */
@SuppressWarnings({ "unused", "RedundantSuppression" })
public class BinderItem extends BinderEntity {
    private int status = BinderItemStatus.UNKNOWN;
    private String boardId;
    private float progress;
    private Page firstPage;
    protected Resource originalResource;
    private BinderTransaction attachedTransaction;

    private Folder parent;
    private GroupMembership creator;

    public BinderItem() {
    }

    /**
     * Returns the board ID of the document belongs to.
     * 
     * @return target board ID
     */
    public String getBoardId() {
        // An empty cached value falls through to the stored "board_id", so setBoardId(null) or
        // setBoardId("") makes the next call read the stored value instead of keeping the empty
        // one.
        if (TextUtils.isEmpty(boardId)) {
            boardId = super.getString(BoderProperty.BOARD_ID);
        }
        return boardId;
    }

    /**
     * Gets the creator object of this {@link BinderItem} record.
     * 
     * @return the {@link GroupMembership} object or <tt>null</tt> when no creator is set.
     */
    public GroupMembership getCreator() {
        // The creator is rebuilt whenever the stored ID differs from the cached one, so callers
        // may get a different instance after the record changes; an empty stored ID clears the
        // cache and yields null.
        String creator_id = super.getString(BoderProperty.CREATOR);
        if (!TextUtils.isEmpty(creator_id)) {
            if (null == creator || !Objects.equals(creator.getId(), creator_id)) {
                creator = new GroupMembership(objectId, creator_id);
            }
        } else {
            creator = null;
        }

        return creator;
    }

    /**
     * Returns the display name of this file.
     *
     * @return the display name, may be null
     */
    public String getDisplayName() {
        // The resource display name wins; the file name is used only when the resource is absent
        // or its base name comes out empty.
        String displayName = null;
        // get the display name from original resource
        Resource resource = getOriginalResource();
        if (resource != null) {
            displayName = FileNameUtils.getBaseName(resource.getDisplayName());
        }

        // if resource isn't loaded get from file name
        if (TextUtils.isEmpty(displayName)) {
            displayName = FileNameUtils.getBaseName(this.getName());
        }
        return displayName;
    }

    /**
     * Gets the first page of this {@link BinderItem} record.
     * 
     * @return the {@link Page} object or <tt>null</tt> when no first page is set.
     */
    public Page getFirstPage() {
        // Same caching rule as getCreator: reuse the cached page while its ID matches the stored
        // "first_page", rebuild on mismatch, drop it when the stored ID is empty.
        String first_page = super.getString(BoderProperty.FIRST_PAGE);
        if (!TextUtils.isEmpty(first_page)) {
            if (null == firstPage || !Objects.equals(first_page, firstPage.getId())) {
                firstPage = new Page();
                firstPage.setId(first_page);
                firstPage.setBinderId(objectId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    /**
     * Returns the file name of this {@link BinderItem} record.
     *
     * @return file name
     */
    public String getName() {
        // Falls back to the first page's name only when "name" is empty; the result is null when
        // both are missing.
        String name = super.getString(BoderProperty.FILE_NAME);
        if (TextUtils.isEmpty(name)) {
            Page firstPage = getFirstPage();
            if (firstPage != null) {
                name = firstPage.getName();
            }
        }
        return name;
    }

    /**
     * Gets the original file resource of this {@link BinderItem} record.
     * 
     * @return original file resource.
     */
    public Resource getOriginalResource() {
        // The cached resource is replaced, not updated, when the stored ID changes, so references
        // held by callers keep the old ID.
        String original_resource = super.getString(BoderProperty.ORIGINAL_RESOURCE);
        if (!TextUtils.isEmpty(original_resource)) {
            if (null == originalResource || !Objects.equals(originalResource.getId(), original_resource)) {
                originalResource = new Resource();
                originalResource.setId(original_resource);
                originalResource.setBinderId(objectId);
            }
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    /**
     * Gets all {@link Page}s of file.
     *
     * @return the list of pages.
     */
    public List<Page> getPages() {
        // The list is filled only inside the listener, so the returned list contains pages only if
        // sendRequest runs the callback before returning; otherwise it comes back empty and is
        // filled later.
        final List<Page> pages = new ArrayList<>();

        final String ID = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(ID);
        request.setItemId(entityId);
        request.setObjectId(objectId);
        request.putData("property", "pages");

        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String msg) {
                // The listener also handles successful responses; a non-success status leaves the
                // list empty.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonData data = response.getData();
                    List<JsonData> rcds = data.getObjectList("pages");
                    for (JsonData rcdData : rcds) {
                        // Null entries in the "pages" list are skipped rather than added as pages
                        // without IDs.
                        if (rcdData == null) {
                            continue;
                        }

                        String id = rcdData.getString("id");
                        Page page = new Page();
                        page.setId(id);
                        page.setBinderId(BinderItem.this.objectId);
                        pages.add(page);
                    }
                }
            }
        });
        return pages;
    }

    /**
     * Gets the parent {@link Folder} object of this {@link BinderItem} record.
     * 
     * @return {@link Folder} object or <tt>null</tt> if no parent is set.
     */
    public Folder getParent() {
        // Same caching rule as getFirstPage, keyed on "parent".
        String parent = super.getString(BoderProperty.PARENT);
        if (!TextUtils.isEmpty(parent)) {
            if (null == this.parent || !Objects.equals(this.parent.getId(), parent)) {
                this.parent = new Folder();
                this.parent.setId(parent);
                this.parent.setBinderId(objectId);
            }
        } else {
            this.parent = null;
        }

        return this.parent;
    }

    /**
     * Returns the progress percent value of converting file .
     *
     * @return progress percent
     */
    public float getProgressPercent() {
        // Progress is a fraction scaled to percent only while PROCESSING; for example progress
        // 0.42 gives 42.0. Status values without a matching case are treated like UNKNOWN and give
        // 0.
        float percent = 0.0f;
        switch (status) {
            default:
            case BinderItemStatus.UNKNOWN:
                percent = 0.0f;
                break;
            case BinderItemStatus.PROCESSING:
                percent = progress * 100.0f;
                break;
            case BinderItemStatus.ACTIVE:
                percent = 100.0f;
                break;
        }

        return percent;
    }

    /**
     * Gets the attached {@link BinderTransaction} object for this {@link BinderItem} record. This method returns <tt>null</tt> if no attached transaction
     * exists.
     * 
     * @return the {@link BinderTransaction} object or <tt>null</tt>
     */
    public BinderTransaction getAttachedTransaction() {
        // Unlike the other reference getters, the cached transaction is created once and never
        // replaced or cleared, even if the stored ID later changes or becomes empty.
        String attachedTransactionId = super.getString(BoderProperty.ATTACHED_TRANSACTION);

        if (attachedTransaction == null && !TextUtils.isEmpty(attachedTransactionId)) {
            attachedTransaction = new BinderTransaction();
            attachedTransaction.setId(attachedTransactionId);
            attachedTransaction.setBinderId(objectId);
        }

        return attachedTransaction;
    }

    /**
     * Checks if the given folder is the parent folder of this {@link BinderItem} record.
     * 
     * @param parent given folder
     * @return <tt>true</tt> if the given folder is the parent folder, <tt>false</tt> otherwise
     */
    public boolean isParent(Folder parent) {
        // Reference equality covers both being null; otherwise the result depends on
        // Folder.equals.
        Folder current = getParent();
        return current == parent || (null != current && current.equals(parent));
    }

    // A nonzero "original_created_time" takes precedence; zero means it is absent and
    // "created_time" is returned.
    public long getCreatedTime() {
        // If the original created time exists, return it as created time.
        long originalCreatedTime = getOriginalCreatedTime();
        if (originalCreatedTime != 0) {
            return originalCreatedTime;
        } else {
            return super.getLong(BoderProperty.CREATED_TIME);
        }
    }

    /**
     * Creates a new {@link SignDocument} reference with the same ID and binder ID as this record.
     *
     * @return the binder entity reference
     */
    public SignDocument createFeedRef() {
        SignDocument ref = new SignDocument();
        ref.setId(getId());
        ref.setBinderId(getBinderId());
        return ref;
    }

    /**
     * Gets the status.
     *
     * @return status
     */
    public int getStatus() {
        return status;
    }

    public boolean belongsToFolder(Folder folder) {
        return isParent(folder);
    }

    public String getFileUuid() {
        return super.getString("client_uuid");
    }

    public String getCustomInfo() {
        return super.getString(BoderProperty.CUSTOM_INFO);
    }

    /**
     * Returns the "last_modified_time" value of this {@link BinderItem} record.
     *
     * @return "last_modified_time" value
     */
    public long getLastModifiedTime() {
        return super.getLong(BoderProperty.LAST_MODIFIED_TIME);
    }

    /**
     * Returns the "original_created_time" value of this {@link BinderItem} record.
     *
     * @return "original_created_time" value
     */
    public long getOriginalCreatedTime() {
        return super.getLong(BoderProperty.ORIGINAL_CREATED_TIME);
    }

    public int getPageCount() {
        return (int) super.getLong(BoderProperty.PAGE_COUNT);
    }

    public String getPin() {
        return getString(BoderProperty.PIN);
    }

    public long getSequence() {
        return super.getLong(BoderProperty.SEQUENCE);
    }

    public int getFileConvertStatus() {
        return super.getInt(BoderProperty.FILE_CONVERT_STATUS);
    }

    public long getUpdatedTime() {
        return super.getLong(BoderProperty.UPDATED_TIME);
    }

    /**
     * Checks if original resource exists.
     * 
     * @return <tt>true</tt> if original resource exists, <tt>false</tt> otherwise.
     */
    public boolean hasOriginalResource() {
        return getOriginalResource() != null;
    }

    public boolean isAttachment() {
        return getBoolean(BoderProperty.IS_ATTACHMENT);
    }

    /**
     * Checks if the binder item is "deleted".
     *
     * @return true or false
     */
    public boolean isDeleted() {
        return super.getBoolean(BoderProperty.IS_DELETED);
    }

    /**
     * Checks if the file is being converted (convert status 20 or 10).
     *
     * @return <tt>true</tt> if it is converting the file, <tt>false</tt> otherwise.
     */
    public boolean isConverting() {
        // Both 10 and 20 count as converting; every other value, including 0, does not.
        int status = getFileConvertStatus();
        return status == 20 || status == 10;
    }

    public boolean isServerFile() {
        return super.getBoolean(BoderProperty.IS_SERVERFILE);
    }

    /**
     * Sets the board id of the document belongs to.
     *
     * @param boardId target board ID
     */
    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    /**
     * set the status.
     *
     * @param status the status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * set the progress value of converting file .
     *
     * @param pro the progress value
     */
    public void setProgress(float pro) {
        progress = pro;
    }

    public void setUploadState(int state) {
        setStatus(state);
    }

    public void setUploadProgress(float pro) {
        setProgress(pro);
    }

    // Values of the local status set through setStatus and read by getProgressPercent.
    public static class BinderItemStatus {
        public static final int UNKNOWN = 0;
        public static final int PROCESSING = 10;
        public static final int ACTIVE = 30;
    }

    public static class BoderProperty {
        public static final String BOARD_ID = "board_id";
        public static final String CREATOR = "creator";
        public static final String FIRST_PAGE = "first_page";
        public static final String FILE_NAME = "name";
        public static final String ORIGINAL_RESOURCE = "original_resource";
        public static final String PARENT = "parent";
        public static final String ATTACHED_TRANSACTION = "attached_transaction";
        public static final String CREATED_TIME = "created_time";
        public static final String CUSTOM_INFO = "custom_info";
        public static final String LAST_MODIFIED_TIME = "last_modified_time";
        public static final String ORIGINAL_CREATED_TIME = "original_created_time";
        public static final String PAGE_COUNT = "page_count";
        public static final String PIN = "pin";
        public static final String SEQUENCE = "sequence";
        /**
         * The stored key is spelled "file_covert_status"; renaming it would stop reading the
         * stored value.
         */
        public static final String FILE_CONVERT_STATUS = "file_covert_status";
        public static final String UPDATED_TIME = "updated_time";
        public static final String IS_ATTACHMENT = "is_attachment";
        public static final String IS_DELETED = "is_deleted";
        public static final String IS_SERVERFILE = "is_server_file";

    }

    /**
     * The part of the name after its last dot, lower case; empty when the name has none.
     */
    public String getExtension() {
        String name = getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public String getNote() {
        return getString("note");
    }

    public String getDescription() {
        return getString("description");
    }

    public String getExternalId() {
        return getString("external_id");
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public boolean isLocked() {
        return getBoolean("is_locked");
    }

    public boolean isDeletable() {
        return getBoolean("is_deletable");
    }

    public long getSize() {
        return getOriginalResource() == null ? 0 : getOriginalResource().getContentLength();
    }


    public String getSignRequestId() {
        return getString("sign_request_id");
    }

    public boolean isUploadCompleted() {
        return getStatus() == BinderItemStatus.ACTIVE;
    }
}
