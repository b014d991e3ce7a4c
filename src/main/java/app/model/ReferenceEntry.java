/*
 * Models a reference entry in a binder, reading its scalar fields by key through the inherited
 * getters. The creator and the sequence are read once and then kept on the instance.
 * fetchReferenceFiles lists the files and pages the entry points at with a RETRIEVE_LIST request
 * for this item, and TxnFolder walks those results to collect a transaction's files.
 */
package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReferenceEntry extends BinderEntity {

    private GroupMembership creator;
    /**
     * -1 marks the sequence as not yet read; getSequence caches the first value of 0 or more.
     */
    private long sequence = -1;

    private List<BinderEntity> referenceFiles;

    public ReferenceEntry() {
        super();
    }

    /**
     * Built once from the creator id under this entry's objectId and then kept, even if the
     * creator field later changes; while the field is empty it returns null and reads again on the
     * next call.
     */
    public final GroupMembership getCreator() {
        if (creator == null) {
            String memberId = super.getString("creator");
            if (!TextUtils.isEmpty(memberId)) {
                this.creator = new GroupMembership(objectId,memberId);
            }
        }
        return creator;
    }


    /**
     * Reuses one list instance: each call clears and refills it, so a list returned by an earlier
     * call changes too. Entries of type FILE become a BinderFile and PAGE a Page, each carrying
     * the listed id and this objectId.
     */
    public List<BinderEntity> fetchReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<>();
        }
        referenceFiles.clear();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.setItemId(entityId);
        request.putData("property", "reference_files");
        // Sent synchronously: the listener has filled the list by the time postRequest returns.
        store.postRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errMsg) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonData data = response.getData();
                    if (data != null) {
                        List<JsonData> list = data.getObjectList("reference_files");
                        if (list != null) {
                            for (JsonData json : list) {
                                String id = json.getString("id");
                                String type = json.getString("type");
                                // Any other type is skipped, as are all entries when the status is
                                // not SUCCESS or the data or list is missing.
                                if ("FILE".equals(type)) {
                                    BinderEntity binderFile = new BinderFile();
                                    binderFile.setId(id);
                                    binderFile.setObjectId(objectId);
                                    referenceFiles.add(binderFile);
                                } else if ("PAGE".equals(type)) {
                                    BinderEntity binderPage = new Page();
                                    binderPage.setId(id);
                                    binderPage.setObjectId(objectId);
                                    referenceFiles.add(binderPage);
                                }
                            }
                        }
                    }
                }
            }
        });
        return referenceFiles;
    }

    /**
     * A negative stored value is not cached, so it is read again on the next call.
     */
    public final long getSequence() {
        if (sequence < 0) {
            sequence = getLong("sequence");
        }
        return sequence;
    }

    public ReferenceEntry(String id, String objectId) {
        super(id, objectId);
    }

    public final int getType() {
        return getInt("type");
    }

    public final long getUpdatedTime() {
        return getLong("updated_time");
    }

    /**
     * The board id is kept as the entity's object id.
     */
    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getBoolean("is_original_file_deleted");
    }

    public final long getCreatedTime() {
        return getLong("created_time");
    }
}
