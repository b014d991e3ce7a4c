/*
 * Represents a document sent for signature, reading each scalar field by key through the inherited
 * getters. The creator and original resource are cached only while their id field is unchanged;
 * pages and signees come from a new RETRIEVE_LIST request on every call; the workflow step comes
 * from a GET_WORKFLOW_STEP_BY_BASE_OBJECT request and is kept after the first hit. Status checks
 * compare the status field with fixed codes, and getPendingSignee combines the signee lists with
 * sign_by_order. Parceling carries just the id and binder id.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SignDocument extends BinderFile implements Parcelable {
    private static final String TAG = SignDocument.class.getSimpleName();


    /**
     * Last creator built by getCreator; reused only while its id matches the creator field.
     */
    private BinderMember creator2;

    /**
     * Reads creator on each call: the same id reuses the cached BinderMember, a different id
     * replaces it, and an empty field clears it to null. Example: cached member m1, field now m2,
     * so a new member with id m2 under this binder's objectId is returned.
     */
    @Override
    public BinderMember getCreator() {
        String creatorId = super.getString("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (this.creator2 == null || !StringUtils.isEqual(creator2.getId(), creatorId)) {
                // our cache is outdated
                this.creator2 = new BinderMember();
                this.creator2.setId(creatorId);
                this.creator2.setBinderId(objectId);
            }
        } else {
            this.creator2 = null;
        }
        return this.creator2;
    }

    /**
     * Costs a full pages request and returns its first page, or null when the list is empty.
     */
    @Override
    public Page getFirstPage() {
        List<Page> pages = getPages();
        if (pages.size() > 0) {
            return pages.get(0);
        }
        return null;
    }

    /**
     * Builds a new SignatureRequest on each call from the my_signee id; null when the field is
     * null or empty.
     */
    public SignatureRequest getMySignee() {
        String mySigneeId = super.getString("my_signee");
        if (!StringUtils.isEmpty(mySigneeId)) {
            SignatureRequest signatureRequest = new SignatureRequest();
            signatureRequest.setId(mySigneeId);
            signatureRequest.setBinderId(objectId);
            return signatureRequest;
        }
        return null;
    }

    /**
     * Works like getCreator, but on the inherited originalResource field and the original_resource
     * id.
     */
    @Override
    public Resource getOriginalResource() {
        String originalResourceId = super.getString("original_resource");
        if (!TextUtils.isEmpty(originalResourceId)) {
            if (this.originalResource == null || !Objects.equals(this.originalResource.getId(), originalResourceId)) {
                // cache is outdated
                this.originalResource = new Resource();
                this.originalResource.setId(originalResourceId);
                this.originalResource.setBinderId(objectId);
            }
        } else {
            this.originalResource = null;
        }
        return this.originalResource;
    }

    /**
     * Sends a pages request for this item and returns the Page objects the callback added, each
     * holding only its id and this binder id. A non-SUCCESS status adds none. A new list and a new
     * request are made on every call.
     */
    @Override
    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest api = new ApiRequest("RETRIEVE_LIST");
        api.setRequestId(requestId);
        api.setItemId(entityId);
        api.setObjectId(objectId);
        api.putData("property", "pages");
        store.sendRequest(api, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
                JsonResponse.ResponseStatus status = response.getStatus();
                if (status == JsonResponse.ResponseStatus.SUCCESS) {
                    Collection<JsonData> datas = response.getData().getObjectList("pages");
                    for (JsonData data : datas) {
                        // Null entries in the pages list are skipped rather than turned into empty
                        // pages.
                        if (data == null) {
                            continue;
                        }
                        String pageId = data.getString("id");
                        BinderEntity pageEntity = new Page();
                        pageEntity.setId(pageId);
                        pageEntity.setBinderId(objectId);
                        pages.add((Page) pageEntity);
                    }
                }
            }
        });
        return pages;
    }

    /**
     * Returns a new Resource on each call for converted_pdf_with_coc_resource, with null for a
     * null or empty id; getConvertedPdf does the same with converted_pdf_resource.
     */
    public Resource getConvertedPdfWithCocResource() {
        String value = getString("converted_pdf_with_coc_resource");
        if (value == null || value.equals("")) {
            return null;
        }
        Resource res = new Resource();
        res.setId(value);
        res.setBinderId(objectId);
        return res;
    }

    public Resource getConvertedPdf() {
        String value = getString("converted_pdf_resource");
        if (value == null || value.equals("")) {
            return null;
        }
        Resource res = new Resource();
        res.setId(value);
        res.setBinderId(objectId);
        return res;
    }

    /**
     * When signing is not ordered, the user's own signee wins if it has not submitted. Otherwise,
     * or if it has submitted, the first unsubmitted entry of getSignees in list order is returned,
     * and null when every signee has submitted or the list is empty. Example: sign_by_order true,
     * signees [A submitted, B not], so B.
     */
    public SignatureRequest getPendingSignee() {
        if (!isSignByOrder()) {
            // non-ordered signees
            SignatureRequest request = getMySignee();
            if (request != null && !request.isSubmitted()) {
                return request;
            }
        }
        List<SignatureRequest> signees = getSignees();
        for (SignatureRequest request : signees) {
            if (!request.isSubmitted()) {
                return request;
            }
        }
        return null;
    }

    /**
     * Same request shape as getPages, but for the signee property; each non-null entry becomes a
     * SignatureRequest with its id and this binder id.
     */
    public List<SignatureRequest> getSignees() {
        final List<SignatureRequest> signees = new ArrayList<>();
        ApiRequest api = new ApiRequest("RETRIEVE_LIST");
        api.setRequestId(UUID.randomUUID().toString());
        api.setItemId(entityId);
        api.setObjectId(objectId);
        api.putData("property", "signee");
        store.sendRequest(api, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                JsonResponse.ResponseStatus status = response.getStatus();
                if (status == JsonResponse.ResponseStatus.SUCCESS) {
                    Collection<JsonData> datas = response.getData().getObjectList("signee");
                    for (JsonData data : datas) {
                        if (data == null) {
                            continue;
                        }
                        String reqId = data.getString("id");
                        BinderEntity entity = new SignatureRequest();
                        entity.setId(reqId);
                        entity.setBinderId(objectId);
                        signees.add((SignatureRequest) entity);
                    }
                }
            }
        });
        return signees;
    }

    /**
     * Returns a list of Signature request that have a due date.
     */
    public List<SignatureRequest> getSigneesWithDueDate() {
        List<SignatureRequest> signeesWithDueDate = new ArrayList<>();
        List<SignatureRequest> signees = getSignees();
        for (SignatureRequest signee : signees) {
            // Only a positive due date counts; 0 or less is left out.
            if (signee.getDueDate() > 0) {
                signeesWithDueDate.add(signee);
            }
        }
        return signeesWithDueDate;
    }

    /**
     * Prefers original_file_name and falls back to the name field when that is null or empty.
     */
    public String getDisplayFileName() {
        String fileName = super.getString("original_file_name");
        if (TextUtils.isEmpty(fileName)) {
            fileName = getName();
        }
        return fileName;
    }

    /**
     * Rebuilds a document from the two strings writeToParcel writes, id then binder id; cached
     * members such as creator2 and workflowStep start empty in the new instance.
     */
    public static final Creator<SignDocument> CREATOR = new Creator<SignDocument>() {
        @Override
        public SignDocument createFromParcel(Parcel parcel) {
            String dataId = parcel.readString();
            String binderId = parcel.readString();
            SignDocument document2 = new SignDocument();
            document2.setId(dataId);
            document2.setBinderId(binderId);
            return document2;
        }

        @Override
        public SignDocument[] newArray(int i) {
            return new SignDocument[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the id and binder id, in the order createFromParcel reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getId());
        parcel.writeString(getBinderId());
    }

    @Override
    public String getName() {
        return super.getString("name");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    @Override
    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getFileSize() {
        return super.getLong("file_size");
    }

    @Override
    public boolean isServerFile() {
        return true;
    }

    public String getDescription() {
        return super.getString("description");
    }

    public boolean isSignByOrder() {
        return super.getBoolean("sign_by_order");
    }

    public boolean isTemplate() {
        return super.getBoolean("is_template");
    }

    public long getDueDate() {
        return super.getLong("due_date");
    }

    @Override
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Each call sends a new pages request just to count the result.
     */
    @Override
    public int getPageCount() {
        return getPages().size();
    }

    public String getTemplateDescription() {
        return super.getString("template_description");
    }

    public String getTemplateName() {
        return super.getString("template_name");
    }

    public String getOrderNumber() {
        return super.getString("order_number");
    }

    /**
     * isSigned and isRejected compare this raw code with 30 and 40; isCompleted is the same test
     * as isSigned.
     */
    public int getStatus2() {
        return super.getInt("status");
    }

    public boolean isRejected() {
        return getStatus2() == 40;
    }

    public boolean isNotRejected() {
        return !isRejected();
    }

    /**
     * Returns true if the current document is either signed or rejected.
     */
    public boolean isFinalized() {
        return isSigned() || isRejected();
    }

    public boolean isCompleted() {
        return isSigned();
    }

    public boolean isSigned() {
        return getStatus2() == 30;
    }

    /**
     * Set by getWorkflowStep on the first request that yields a step; until then it stays null.
     */
    private WorkflowStep workflowStep;

    /**
     * The callback adds at most one step, made from step_id under this binder. When the status is
     * not SUCCESS, the data is missing or step_id is empty, nothing is added and null is returned
     * without caching, so the next call sends the request again.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep == null) {
            final List<WorkflowStep> steps = new ArrayList<>();
            String requestId = UUID.randomUUID().toString();
            ApiRequest api = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            api.setRequestId(requestId);
            api.setObjectId(objectId);
            api.putData("base_object_id", entityId);
            store.sendRequest(api, new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse response, String message) {
                    JsonResponse.ResponseStatus status = response.getStatus();
                    if (status == JsonResponse.ResponseStatus.SUCCESS) {
                        JsonData data = response.getData();
                        if (data != null) {
                            String workflowId = data.getString("workflow_id");
                            String stepId = data.getString("step_id");
                            if (!TextUtils.isEmpty(stepId)) {
                                WorkflowStep workflowStep = new WorkflowStep(objectId, stepId);
                                steps.add(workflowStep);
                            }
                        }
                    }
                }
            });
            if (steps.isEmpty()) {
                return null;
            }
            this.workflowStep = steps.get(0);
        }
        return workflowStep;
    }

    public boolean isMultiSigner() {
        // Sends a signee request and is true for two or more signees.
        return getSignees().size() > 1;
    }

    /**
     * Same list as getSignees, in the order the response gives; nothing is sorted here.
     */
    public List<SignatureRequest> getOrderedSignees() {
        return getSignees();
    }
}
