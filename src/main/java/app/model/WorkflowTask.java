/*
 * Wraps a to-do record whose properties are read through the inherited getters by key, and builds
 * related objects from the ids it holds. Reference folders, the base-object feed and the page are
 * made from stored ids and take this object's objectId as their binder or object id. The workflow
 * step comes from a server request keyed by entityId and is kept in a field once found. The feed
 * is also kept in a field and is rebuilt whenever the stored feed id changes.
 */
package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorkflowTask extends Base {

    @Override
    public String getBinderId() {
        return super.getString("binder_id");
    }

    public long getReminderTime() {
        return super.getLong("reminder_time");
    }

    public final String getTemplateDescription() {
        return super.getString("template_description");
    }

    public final String getTemplateName() {
        return super.getString("template_name");
    }

    public List<ReferenceEntry> getTodoReferences() {
        // Returns an empty list when the property is missing; otherwise each listed id costs one
        // fetchReferenceFiles call.
        List<ReferenceEntry> referenceFolders = new ArrayList<>();
        ArrayList<String> referenceFolderIds = super.getStringList("todo_references");
        if (referenceFolderIds != null) {
            for (String referenceFolderId : referenceFolderIds) {
                ReferenceEntry referenceFolder = new ReferenceEntry();
                referenceFolder.setId(referenceFolderId);
                referenceFolder.setBinderId(objectId);
                List<BinderEntity> files = referenceFolder.fetchReferenceFiles();
                // A folder is kept only if its original file is not deleted and it has at least
                // one file.
                if (!referenceFolder.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    referenceFolders.add(referenceFolder);
                }
            }
        }
        return referenceFolders;
    }

    private WorkflowStep workflowStep;

    /**
     * Same lookup as in SignDocument. The step is cached only once found, so an absent step means a
     * request on every call.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep == null) {
            final List<WorkflowStep> steps = new ArrayList<>();
            // Each attempt gets a fresh random request id.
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
            // The list is read as soon as sendRequest returns, so a step is found only if the
            // listener has run by then.
            if (steps.isEmpty()) {
                return null;
            }
            this.workflowStep = steps.get(0);
        }
        return workflowStep;
    }

    public Feed getBaseObjectFeed() {
        String feedId = super.getString("base_object_feed");
        if (!StringUtils.isEmpty(feedId)) {
            // Example: the cached feed has id A and the property now holds B, so a new Feed with
            // id B replaces it; with A still stored, the same instance is returned.
            if (this.baseObjectFeed == null || !StringUtils.isEqual(feedId, baseObjectFeed.getId())) {
                // our cache is outdated
                this.baseObjectFeed = new Feed();
                this.baseObjectFeed.setId(feedId);
                this.baseObjectFeed.setBinderId(objectId);
            }
        } else {
            // Clearing the cache makes a later non-empty id build a fresh Feed.
            this.baseObjectFeed = null;
        }
        return this.baseObjectFeed;
    }

    @Override
    public long getDueDate() {
        return super.getLong("due_date");
    }

    @Override
    public boolean equals(Object o) {
        // Otherwise, another WorkflowTask counts as equal only when getName() returns the very
        // same reference.
        boolean equals = super.equals(o);
        if (equals) {
            return true;
        }
        if (o instanceof WorkflowTask) {
            return getName() != ((WorkflowTask) o).getName() ? false : true;
        } else {
            return false;
        }
    }

    public int getEditableEditorType() {
        return getInt("editable_editor_type");
    }

    public int getCompletableEditorType() {
        return getInt("completable_editor_type");
    }

    public int getCommentCount() {
        // Values above Integer.MAX_VALUE are truncated by the cast.
        return (int) super.getLong("comment_count");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public String getPin() {
        return getString("pin");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getStartTime() {
        return getLong("start_time");
    }

    public boolean isCancelled() {
        return getBoolean("is_cancelled");
    }

    /**
     * Aliases forward to other getters and add no logic of their own.
     */
    public boolean isMocked() {
        return isMock();
    }

    public int getEditableControl() {
        return getEditableEditorType();
    }

    public int getCompletableControl() {
        return getCompletableEditorType();
    }

    /** The page attached to this to-do; null when the property is missing. */
    public Page getPage() {
        String id = super.getString("page");
        Page page = null;
        // An empty id is treated like a missing one, and a new Page is built on every call, unlike
        // the cached feed.
        if (!TextUtils.isEmpty(id)) {
            page = new Page();
            page.setId(id);
            page.setObjectId(objectId);
        }
        return page;
    }
}
