/*
 * Wraps a binder transaction whose fields are read by key through the inherited getters, and
 * decodes its JSON-valued fields (custom_data, display_status, resources, step_groups) into the
 * nested value types declared below. The custom_data string is parsed once, on the first call to
 * getListView, getFilters or getStepGroupSummaries, and the results are kept in fields. Several
 * other getters keep their first non-empty or non-zero value. Steps and the workflow step are
 * loaded by sending requests through the inherited store. Each request's listener fills either the
 * sorted step set or a local list, which the calling method reads after sendRequest returns. Only
 * the item id and the object id travel through a Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import app.util6.CollectionUtils;

public class BinderTransaction extends BinderEntity implements Parcelable {

    private static final String TAG = "BinderTransaction";

    private String title;
    private String subTitle;
    private String listView;
    /**
     * Set to true at the start of parseCustomData, before any parsing, so malformed custom_data is
     * attempted only once per instance; listView, filters and stepGroups hold whatever that one
     * attempt produced.
     */
    private boolean parsed;
    private String content;
    private ArrayMap<String, String> filters;
    private String displayId;
    private GroupMembership creator;
    private String card;
    /**
     * Zero means not yet computed. getStepTimeout never leaves zero here once it has run, so
     * step_timeout is read at most once.
     */
    private long stepTimeout = 0;
    private long createdTime = 0;
    private String callbackUrl;
    /**
     * Starts as an empty list, so getStepGroupSummaries returns an empty copy when custom_data has
     * no steps_groups array or is empty.
     */
    private ArrayList<StepGroupSummary> stepGroups = new ArrayList<>();

    public BinderTransaction() {
    }

    public BinderTransaction(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public static BinderTransaction create(String objectId, String itemId) {
        return new BinderTransaction(objectId, itemId);
    }

    /**
     * The board id is stored as the object id, the same value getDisplayId falls back to and the
     * one nested entities are created under.
     */
    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public String getCustomData() {
        return getString("custom_data");
    }

    public final long getExpirationDate() {
        return getLong("expiration_date");
    }

    public String getCardName() {
        return super.getString("card");
    }

    public long getMyReminderTime() {
        return super.getLong("my_reminder_time");
    }

    public String getPin() {
        return getString("pin");
    }

    public final long getSequence() {
        return super.getLong("sequence");
    }

    public int getStatus() {
        return getInt("status");
    }

    public String getSubType() {
        return super.getString("sub_type");
    }

    public final String getSubTitle() {
        // Re-reads and overwrites the field on every call; the field never serves as a cache.
        return subTitle = getString("sub_title");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getTemplateDescription() {
        return getString("template_description");
    }

    public final String getTemplateName() {
        return getString("template_name");
    }

    public final String getTitle() {
        return title = getString("title");
    }

    public int getType() {
        return getInt("type");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /**
     * Status 30 and higher counts as past draft, so any status below 30 counts as draft. For
     * example, 10 is a draft and 30 is not.
     */
    public boolean isPastDraft() {
        return (getStatus() >= 30);
    }

    public boolean isDraft() {
        return !isPastDraft();
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * Uses <= while isPastDraft uses >=, so status 30 is both past draft and before completion; 40
     * is neither draft nor before completion.
     */
    public boolean isBeforeCompletion() {
        return getStatus() <= 30;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Fills listView, filters and stepGroups from custom_data. An exception partway through leaves
     * the fields already set in place; for example, listView may be set while stepGroups keeps its
     * empty default.
     */
    private void parseCustomData() {
        parsed = true;
        String json = getCustomData();
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject rootObj = new JSONObject(json);
            listView = rootObj.optString("listview");
            JSONObject filtersObj = rootObj.optJSONObject("filter");
            if (filtersObj != null) {
                JSONArray nameList = filtersObj.names();
                // names() returns null for an empty object, so an empty "filter" object still
                // yields an empty, non-null map.
                int length = nameList == null ? 0 : nameList.length();
                filters = new ArrayMap<>(length);
                for (int index = 0; index < length; index++) {
                    String key = nameList.optString(index);
                    if (!TextUtils.isEmpty(key)) {
                        filters.put(key, filtersObj.optString(key));
                    }
                }
            }
            JSONArray groupsJsonArray = rootObj.optJSONArray("steps_groups");
            if (groupsJsonArray != null) {
                int length = groupsJsonArray.length();
                stepGroups = new ArrayList<>(length);
                // Step group summaries need the step list to count steps per order number, so
                // parsing custom_data also sends the step retrieval request.
                List<Step> steps = fetchSteps();
                for (int index = 0; index < length; index++) {
                    stepGroups.add(StepGroupSummary.fromJson(groupsJsonArray.getJSONObject(index), steps));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Malformed custom_data={}", json);
        }
    }

    public String getDisplayId() {
        // Falls back to the object id when no display id has been set, so the result is empty only
        // if both are.
        if (TextUtils.isEmpty(displayId)) {
            return objectId;
        }
        return displayId;
    }

    public String getCallbackUrl() {
        // Only a non-empty value is kept, so an absent callback_url is looked up again on every
        // call.
        if (TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = getString("callback_url");
        }
        return callbackUrl;
    }

    public final boolean isTemplate() {
        return getBoolean("is_template");
    }

    public final String getCard() {
        // As with callbackUrl, an empty card is re-read on each call; getPermissionLevel depends
        // on this value.
        if (TextUtils.isEmpty(card)) {
            card = getString("card");
        }
        return card;
    }

    public String getListView() {
        if (!parsed) {
            parseCustomData();
        }

        return listView;
    }

    public final String getContent() {
        if (TextUtils.isEmpty(content)) {
            content = getString("content");
        }

        return content;
    }

    public final GroupMembership getCreator() {
        // A missing creator id leaves the field null, so the lookup repeats on later calls. Once
        // found, the same GroupMembership instance is returned each time.
        if (creator == null) {
            String messengerId = super.getString("creator");
            if (!TextUtils.isEmpty(messengerId)) {
                creator = new GroupMembership(objectId, messengerId);
            }
        }

        return creator;
    }

    /**
     * Builds an entry for each deleted reference id without filtering any out, then orders them by
     * ascending sequence with groupComparator.
     */
    public final List<ReferenceEntry> getDeletedReferences() {
        List<ReferenceEntry> references = new ArrayList<>();
        ArrayList<String> deletedReferencesList = super.getStringList("deleted_transaction_references");
        if (deletedReferencesList != null) {
            for (String referenceId : deletedReferencesList) {
                ReferenceEntry reference = new ReferenceEntry(objectId, referenceId);
                references.add(reference);
            }
        }

        // Sorting here relies on groupComparator being set. It is set by a field initializer, so
        // it is ready before any method of a constructed instance runs.
        Collections.sort(references, groupComparator);

        return references;
    }

    public final DisplayStatus getDisplayStatus() {
        // custom display_status is parsed fresh on every call. The result is null when the field
        // is empty or is not a JSON object.
        DisplayStatus displayStatus = null;
        String json = super.getString("display_status");
        if (!TextUtils.isEmpty(json)) {
            try {
                displayStatus = DisplayStatus.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                Log.w(TAG, "Malformed display_status={}", json);
            }
        }

        return displayStatus;
    }

    /**
     * custom_data is parsed again on each call, independent of parseCustomData's cached fields.
     * The result is null when the "docusign" member is missing or not an object.
     */
    public JSONObject getDocuSignData() {
        String json = getCustomData();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject rootObj = new JSONObject(json);
                return rootObj.optJSONObject("docusign");
            } catch (JSONException e) {
                Log.e(TAG, "getDocuSignData: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * The result is null when custom_data has no "filter" object, and an empty map when that
     * object has no names.
     */
    public Map<String, String> getFilters() {
        if (!parsed) {
            parseCustomData();
        }

        return filters;
    }

    /**
     * Builds a Resource handle from the converted_pdf_resource id under this transaction's object
     * id, or returns null when there is no id.
     */
    public Resource getConvertedPdf() {
        String rid = super.getString("converted_pdf_resource");
        Resource resource = null;
        if (!TextUtils.isEmpty(rid)) {
            resource = new Resource();
            resource.objectId = objectId;
            resource.entityId = rid;
        }

        return resource;
    }

    public JSONObject getIntegrationData() {
        String json = getCustomData();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject rootObj = new JSONObject(json);
                return rootObj.optJSONObject("integration");
            } catch (JSONException e) {
                Log.e(TAG, "getIntegrationData: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Returns the custom_data mandatory read entries that match one of this transaction's
     * references and that apply to the given step. An entry matches a reference when its "id"
     * equals that reference's sequence.
     */
    public final List<ReadAttachment> getMandatoryReadAttachments(Step step, StepAction action) {
        // The early returns hand back this immutable empty list; only the list built after
        // custom_data parses can be added to.
        List<ReadAttachment> attachments = Collections.emptyList();
        // An action that declares a primary flag but is not primary gets no attachments. Actions
        // without the flag, and primary actions, go on to be checked.
        if (action.hasPrimary && !action.isPrimary) {
            return attachments;
        }

        List<ReferenceEntry> references = getTransactionReferences();
        if (CollectionUtils.isEmpty(references)) {
            return attachments;
        }

        String customData = getCustomData();
        if (TextUtils.isEmpty(customData)) {
            return attachments;
        }

        try {
            JSONObject rootObj = new JSONObject(customData);
            JSONArray mandatoryReadAttachments = rootObj.optJSONArray("mandatory_read_attachments");
            if (mandatoryReadAttachments == null) {
                return attachments;
            }

            int length = mandatoryReadAttachments.length();
            attachments = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                JSONObject mandatoryReadObject = mandatoryReadAttachments.optJSONObject(index);
                if (mandatoryReadObject == null) {
                    continue;
                }

                // optLong gives 0 for a missing or non-numeric id, so such an entry can only match
                // a reference whose sequence is 0.
                long seqNo = mandatoryReadObject.optLong("id");
                ReferenceEntry binder4 = null;
                // Linear search, first match wins. For example, an entry with id 3 pairs with the
                // reference whose getSequence is 3, and entries with no match are dropped.
                for (ReferenceEntry reference : references) {
                    if (reference.getSequence() == seqNo) {
                        binder4 = reference;
                        break;
                    }
                }

                if (binder4 != null) {
                    boolean add = false;
                    ReadAttachment readAttachment = ReadAttachment.fromJson(binder4, mandatoryReadObject);
                    // Without a step list the attachment applies to every step
                    if (readAttachment.steps != null) {
                        // For example, steps [2, 5] with step.getSequence() of 5 includes the
                        // attachment, and with 4 leaves it out.
                        for (long stepNo : readAttachment.steps) {
                            if (stepNo == step.getSequence()) {
                                add = true;
                                break;
                            }
                        }
                    } else {
                        add = true;
                    }

                    if (add) {
                        attachments.add(readAttachment);
                    }
                }
            }
        } catch (Exception e) {
            // Entries collected before the exception are still returned, because attachments
            // already points to the new list.
            Log.w(TAG, "Unable to get mandatory read attachments: malformed custom_data={}", customData);
        }

        return attachments;
    }

    /**
     * Keeps only references of type 0. When the transaction's own type is non-zero, every such
     * reference is kept. When the transaction type is 0, a reference is also dropped if its
     * original file is deleted or it has no reference files. The result is sorted by ascending
     * sequence.
     */
    public final List<ReferenceEntry> getTransactionReferences() {
        List<ReferenceEntry> references = new ArrayList<>();
        ArrayList<String> referenceList = super.getStringList("transaction_references");
        if (referenceList != null) {
            for (String referenceId : referenceList) {
                ReferenceEntry reference = new ReferenceEntry(objectId, referenceId);
                if (reference.getType() != 0) {
                    continue;
                }

                if (getType() != 0) {
                    references.add(reference);
                    continue;
                }

                // This fetch runs once per type-0 reference, only for type-0 transactions.
                List<BinderEntity> binderEntityList = reference.fetchReferenceFiles();
                if (reference.isOriginalFileDeleted() || binderEntityList == null || binderEntityList.isEmpty()) {
                    continue;
                }
                references.add(reference);
            }
        }

        Collections.sort(references, groupComparator);

        return references;
    }

    /**
     * Each array entry becomes a TxnResource, with an empty string for any of name, client_uuid or
     * url that is absent. If the string is not a JSON array, the list is empty.
     */
    public List<TxnResource> getResources() {
        List<TxnResource> resources = new ArrayList<>();
        String json = super.getString("resources");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int index = 0; index < array.length(); index++) {
                    JSONObject object = array.optJSONObject(index);
                    String name = object.optString("name", "");
                    String clientUuid = object.optString("client_uuid", "");
                    String url = object.optString("url", "");
                    resources.add(new TxnResource(name, clientUuid, url));
                }
            } catch (JSONException e) {
                Log.d(TAG, "getResources: {}", e.getMessage());
            }
        }

        return resources;
    }

    /**
     * Reads the step_groups field itself, not custom_data's steps_groups. Any exception is logged
     * and the groups built before it are returned; hasStepGroups tells whether the field is
     * present.
     */
    public List<StepGroup> getStepGroups() {
        List<StepGroup> groups = new ArrayList<>();
        String json = super.getString("step_groups");
        try {
            JSONArray groupArray = new JSONArray(json);
            int length = groupArray.length();
            for (int index = 0; index < length; index++) {
                JSONObject groupObj = groupArray.getJSONObject(index);
                groups.add(StepGroup.fromJson(groupObj));
            }
        } catch (Exception e) {
            Log.w(TAG, "Malformed StepGroup={}", json);
        }

        return groups;
    }

    public long getStepTimeout() {
        // The value is in milliseconds. For example, 0 becomes 30000, 5000 becomes 10000, 200000
        // becomes 180000, and 60000 stays as it is.
        if (stepTimeout == 0) {
            // Defaults to 30s, otherwise clamped to the 10s..180s range
            stepTimeout = getInt("step_timeout");
            if (stepTimeout == 0) {
                stepTimeout = 30 * 1000;
            } else if (stepTimeout < 10 * 1000) {
                stepTimeout = 10 * 1000;
            } else if (stepTimeout > 180 * 1000) {
                stepTimeout = 180 * 1000;
            }
        }

        return stepTimeout;
    }

    /**
     * Orders references by ascending getSequence. The call compare(l, r) resolves to the static
     * Long.compare, so equal sequences compare as 0.
     */
    private final Comparator<ReferenceEntry> groupComparator = new Comparator<ReferenceEntry>() {
        @Override
        public int compare(ReferenceEntry lhs, ReferenceEntry rhs) {
            Long l = lhs.getSequence();
            Long r = rhs.getSequence();
            return l.compare(l, r);
        }
    };

    /**
     * One entry of custom_data's steps_groups array: an order number, the assignees required for
     * it, and a display name.
     */
    public static class StepGroupSummary {
        private final String groupName;
        private final int orderNumber;
        private final int requiredAssignees;

        private StepGroupSummary(int orderNumber, int requiredAssignees, String groupName) {
            this.orderNumber = orderNumber;
            this.requiredAssignees = requiredAssignees;
            this.groupName = groupName;
        }

        static StepGroupSummary fromJson(JSONObject jsonObject, List<Step> steps) {
            int orderNumber = jsonObject.optInt("order_number");
            int requiredAssignees;
            // An explicit req_assignees wins. Otherwise the count is the number of fetched steps
            // that share the group's order number; for example, order 2 with steps of orders [1,
            // 2, 2, 3] gives 2. An empty step list gives 0.
            if (jsonObject.has("req_assignees")) {
                requiredAssignees = jsonObject.optInt("req_assignees");
            } else {
                int sameOrderStepCount = 0;
                for (Step step : steps) {
                    if (step.getOrderNumber() == orderNumber) {
                        ++sameOrderStepCount;
                    }
                }
                requiredAssignees = sameOrderStepCount;
            }
            String groupName = jsonObject.optString("group_name");
            return new StepGroupSummary(orderNumber, requiredAssignees, groupName);
        }

        public String getGroupName() {
            return groupName;
        }

        public int getOrderNumber() {
            return orderNumber;
        }

        public int getRequiredAssignees() {
            return requiredAssignees;
        }
    }

    /**
     * Sorts by order number, then by sequence. Two steps with equal order number and sequence
     * compare as 0, so the TreeSet keeps only the first of them. A null on either side also
     * compares as 0.
     */
    private final Comparator<Step> stepComparator = new Comparator<Step>() {
        @Override
        public int compare(Step lhs, Step rhs) {
            int result = 0;
            if (lhs != null && rhs != null) {
                int leftValue = lhs.getOrderNumber();
                int rightValue = rhs.getOrderNumber();

                if (leftValue < rightValue) {
                    result = -1;
                } else if (leftValue > rightValue) {
                    result = 1;
                } else {
                    int comparisonResult = Long.compare(lhs.getSequence(), rhs.getSequence());
                    result = comparisonResult;
                }
            }
            return result;
        }
    };

    /**
     * Shared between fetchSteps calls. It is replaced only when a successful response carries a
     * non-empty steps list, so a failed or empty response leaves the previous steps in place.
     */
    private final TreeSet<Step> steps = new TreeSet<>(stepComparator);

    /**
     * Sends a RETRIEVE_LIST request for the "steps" property of this entity and returns a copy of
     * the step set as it stands once sendRequest returns. Callers iterate it in order-number, then
     * sequence, order.
     */
    public final List<Step> fetchSteps() {
        String callId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(callId);
        req.setItemId(entityId);
        req.setObjectId(objectId);

        req.putData("property", "steps");

        store.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String errorMsg) {
                // The callback runs for both outcomes; only a successful response with data
                // updates the set.
                if (!resp.isSuccess()) {
                    Log.d(TAG, "retrieve steps failed, errorCode={}, errorMsg={}", resp.getErrorCode(), resp.getErrorDescription());
                } else {
                    JsonData data = resp.getData();
                    if (data == null) {
                        Log.w(TAG, "retrieve steps, empty data, resp={}", resp);
                        return;
                    }

                    List<JsonData> stepDatas = data.getObjectList("steps");
                    if (CollectionUtils.isEmpty(stepDatas)) {
                        Log.w(TAG, "retrieve steps, empty steps, resp={}", resp);
                        return;
                    }

                    // Clearing happens only after a non-empty list is confirmed, so steps removed
                    // on the server disappear while a bad response keeps the old set.
                    steps.clear();
                    for (JsonData stepData : stepDatas) {
                        String stepItemId = stepData.getString("id");
                        // Only the step id is taken from the response; other step fields are read
                        // later through the Step getters.
                        steps.add(new Step(objectId, stepItemId));
                    }
                }
            }
        });

        return new ArrayList<>(steps);
    }

    public long getCreatedTime() {
        // A created_time of 0 is not cached, so it is read again on each call.
        if (createdTime == 0) {
            createdTime = getLong("created_time");
        }
        return createdTime;
    }

    /**
     * Returns a copy, so callers cannot change the cached summaries.
     */
    public List<StepGroupSummary> getStepGroupSummaries() {
        if (!parsed) {
            parseCustomData();
        }

        return new ArrayList<>(stepGroups);
    }

    /**
     * Settings from one custom_data mandatory read entry, paired with the transaction reference
     * whose sequence matched the entry's id.
     */
    public static class ReadAttachment {
        /**
         * Step sequences the attachment applies to. null means the entry had no "steps" array, and
         * getMandatoryReadAttachments then treats the attachment as applying to every step.
         */
        private final long[] steps;
        public final String readButtonLabel;
        public final String readDisclaimer;
        public final boolean readUntilLastPage;
        public final ReferenceEntry reference;

        private ReadAttachment(
                ReferenceEntry reference,
                long[] steps,
                String readButtonLabel,
                String readDisclaimer,
                boolean readUntilLastPage) {
            this.reference = reference;
            this.steps = steps;
            this.readButtonLabel = readButtonLabel;
            this.readDisclaimer = readDisclaimer;
            this.readUntilLastPage = readUntilLastPage;
        }

        static ReadAttachment fromJson(ReferenceEntry reference, JSONObject object) {
            JSONArray stepsArray = object.optJSONArray("steps");
            long[] steps = null;

            if (stepsArray != null) {
                steps = new long[stepsArray.length()];
                for (int i = 0; i < stepsArray.length(); i++) {
                    // A non-numeric element becomes -1, which no step sequence read from the
                    // server is expected to equal.
                    steps[i] = stepsArray.optLong(i, -1);
                }
            }

            return new ReadAttachment(
                    reference,
                    steps,
                    object.optString("read_button_label"),
                    object.optString("read_disclaimer"),
                    object.optBoolean("read_until_last_page"));
        }
    }

    /**
     * A step group as stored in the transaction's step_groups field, with an id, a completion type
     * and a name.
     */
    public static class StepGroup {
        private final String groupId;
        private final int completionType;
        private final String name;

        public StepGroup(String groupId, int completionType, String name) {
            this.groupId = groupId;
            this.completionType = completionType;
            this.name = name;
        }

        static StepGroup fromJson(JSONObject jsonObject) {
            return new StepGroup(
                    jsonObject.optString("step_group_id"),
                    jsonObject.optInt("completion_type"),
                    jsonObject.optString("name"));
        }

        /**
         * The group as a request entry, with the same keys fromJson reads.
         */
        public JSONObject getJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("step_group_id", groupId);
                jsonObject.put("completion_type", completionType);
                jsonObject.put("name", name);
            } catch (JSONException e) {
                Log.e(TAG, "StepGroup.getJson: " + e.getMessage());
            }
            return jsonObject;
        }

        public int getCompletionType() {
            return completionType;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "StepGroup{"
                   + "groupId='"
                   + groupId
                   + '\''
                   + ", name='"
                   + name
                   + '\''
                   + ", completionType="
                   + completionType
                   + '}';
        }
    }

    /**
     * One button of a step, parsed from the step's actions JSON. toJson writes back the same keys
     * that fromJson reads.
     */
    public static class StepAction {
        public final String id;
        public final String style;
        public final String text;
        public final String payload;
        public final String feedMsg;
        public final boolean isPrimary;
        /**
         * The only mutable field, so the force-read flag can be changed after parsing; toJson
         * always writes it.
         */
        public boolean forceRead;
        /**
         * Records whether the "primary" key was present, so toJson omits it when absent and
         * getMandatoryReadAttachments can tell "not primary" from "unspecified".
         */
        private final boolean hasPrimary;
        public final String type;
        
        public StepAction(
                String id,
                String style,
                String text,
                String payload,
                String feedMsg,
                boolean hasPrimary,
                boolean isPrimary,
                boolean forceRead,
                String type) {
            this.id = id;
            this.style = style;
            this.text = text;
            this.payload = payload;
            this.feedMsg = feedMsg;
            this.hasPrimary = hasPrimary;
            this.isPrimary = isPrimary;
            this.forceRead = forceRead;
            this.type = type;
        }

        public static StepAction fromJson(JSONObject jsonObject) {
            return new StepAction(
                    jsonObject.optString("id"),
                    jsonObject.optString("style"),
                    jsonObject.optString("text"),
                    jsonObject.optString("payload"),
                    jsonObject.optString("feed_msg"),
                    jsonObject.has("primary"),
                    jsonObject.optBoolean("primary", false),
                    jsonObject.optBoolean("force_read", false),
                        jsonObject.optString("type", null));
        }

        @Override
        public String toString() {
            return "StepAction{"
                    + "mId='"
                    + id
                    + '\''
                    + ", mText='"
                    + text
                    + '\''
                    + ", mPayload='"
                    + payload
                    + '\''
                    + ", mFeedMsg='"
                    + feedMsg
                    + '\''
                    + ", mIsPrimary="
                    + isPrimary
                    + ", mForceRead="
                    + forceRead
                        + ", mType=" + type
                    + '}';
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("style", style);
                json.put("text", text);
                json.put("payload", payload);
                json.put("feed_msg", feedMsg);
                if (hasPrimary) {
                    json.put("primary", isPrimary);
                }
                json.put("force_read", forceRead);
                if (!TextUtils.isEmpty(type)) {
                    json.put("type", type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * Maps each known ACTION_TYPE_ constant to its lowercase name; any other non-null type
         * gives an empty string.
         */
        public String getActionName() {
            switch (type) {
                case "ACTION_TYPE_ACKNOWLEDGE":
                    return "acknowledge";
                case "ACTION_TYPE_APPROVE":
                    return "approve";
                case "ACTION_TYPE_CONFIRM":
                    return "confirm";
                case "ACTION_TYPE_DECLINE":
                    return "decline";
                case "ACTION_TYPE_FILL_FORM":
                    return "fill_out_form";
                case "ACTION_TYPE_REOPEN":
                    return "reopen";
                case "ACTION_TYPE_DONE":
                    return "done";
                case "ACTION_TYPE_UPLOAD":
                    return "upload";
                default:
                    return "";
            }
        }
    }

    /**
     * Status text and style from the display_status field; customStyle is null when there is no
     * customized_style object.
     */
    public static class DisplayStatus {

        public final String text;
        public final String style;
        public final CustomStyle customStyle;

        private DisplayStatus(String text, String style, CustomStyle customStyle) {
            this.text = text;
            this.style = style;
            this.customStyle = customStyle;
        }

        static DisplayStatus fromJson(JSONObject jsonObject) {
            JSONObject styleObj = jsonObject.optJSONObject("customized_style");
            CustomStyle customizedStyle = styleObj == null ? null : CustomStyle.fromJson(styleObj);
            return new DisplayStatus(
                    jsonObject.optString("text"),
                    jsonObject.optString("style"),
                    customizedStyle
            );
        }
    }

    public static class CustomStyle {
        public final String textColor;
        public final String backgroundColor;

        CustomStyle(String textColor, String backgroundColor) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        static CustomStyle fromJson(JSONObject jsonObject) {
            return new CustomStyle(
                    jsonObject.optString("text_color"),
                    jsonObject.optString("background_color")
            );
        }
    }

    /**
     * A workflow step of the transaction, created from an id in the steps response. Its actions,
     * action logs, style, sequence and order number are kept after the first read.
     */
    public static class Step extends BinderEntity {
        private ArrayList<StepAction> actions = new ArrayList<>(4);
        private ArrayList<ActionLog> actionLogs = new ArrayList<>(4);
        private String style;
        /**
         * -1 marks "not read yet". A stored value of -1 is therefore read again on every call.
         */
        private long sequenceCache = -1;
        private int orderNumberCache = -1;

        public Step(String objectId, String itemId) {
            super(objectId, itemId);
        }

        /**
         * Returns the object id, so all steps of one transaction share the same key.
         */
        public String getStepKey() {
            return getObjectId();
        }

        public List<ActionLog> getActionLogs() {
            // An empty list is loaded again on each call, so a step without action_logs repeats
            // the lookup. Callers get a copy.
            if (actionLogs.isEmpty()) {
                List<String> idList = getStringList("action_logs");
                if (idList != null && !idList.isEmpty()) {
                    for (String actionlogId : idList) {
                        actionLogs.add(new ActionLog(objectId, actionlogId));
                    }
                }
            }

            return new ArrayList<>(actionLogs);
        }

        public String getActionsJson() {
            return getString("actions");
        }

        public String getActionStyle() {
            if (TextUtils.isEmpty(style)) {
                style = getString("action_style");
            }
            return style;
        }

        public List<StepAction> getActions() {
            // Parsed only while the list is empty. After a malformed array, the actions parsed
            // before the error are kept and not retried.
            if (actions.isEmpty()) {
                String json = getActionsJson();
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONArray actionsJsonArray = new JSONArray(json);
                        int actionCount = actionsJsonArray.length();
                        for (int i = 0; i < actionCount; i++) {
                            actions.add(StepAction.fromJson(actionsJsonArray.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Malformed actions={}", json);
                    }
                }
            }

            return new ArrayList<>(actions);
        }

        public GroupMembership getAssignee() {
            String userId = getString("assignee");
            // Always returns a membership, even when assignee is absent; in that case its user id
            // is whatever getString returned.
            return new GroupMembership(objectId, userId);
        }

        public int getOrderNumber() {
            if (orderNumberCache == -1) {
                try {
                    // The order number is stored as a string. A missing or non-numeric value gives
                    // 0, and integer parsing throws NumberFormatException for null as well.
                    orderNumberCache = Integer.parseInt(getString("order_number"));
                } catch (NumberFormatException e) {
                    orderNumberCache = 0;
                }
            }

            return orderNumberCache;
        }

        public long getSequence() {
            if (sequenceCache == -1) {
                sequenceCache = getLong("sequence");
            }

            return sequenceCache;
        }

        public boolean hasActionLogs() {
            if (!actionLogs.isEmpty()) {
                return true;
            }

            // Loads the logs into actionLogs as a side effect, so the check below sees them.
            getActionLogs();
            return !actionLogs.isEmpty();
        }

        /**
         * Reads the sequence field directly, bypassing sequenceCache.
         */
        public final long getSequenceValue() {
            return super.getLong("sequence");
        }

        public int getStatus() {
            return getInt("status");
        }

        /**
         * Statuses 20, 30 and 40 all count as complete; any other value, including 10, does not.
         */
        private static boolean isTerminalStatus(int status) {
            return (status == 20
                    || status == 30
                    || status == 40);
        }

        public String getCustomData() {
            return getString("custom_data");
        }

        public String getStepGroupId() {
            return super.getString("step_group_id");
        }

        public int getStepType() {
            return getInt("type");
        }

        public boolean isComplete() {
            return isTerminalStatus(getStatus());
        }

        /** Whether the step may be completed without its assignee acting, by an admin. */
        public boolean isAutoCompletable() {
            return getBoolean("is_auto_completable");
        }

    }

    /**
     * One recorded action on a step. Its type comes from the custom_action JSON, and the button it
     * records is given by click_btn_id.
     */
    public static class ActionLog extends BinderEntity {
        private String type;

        ActionLog(String objectId, String itemId) {
            super(objectId, itemId);
        }

        public String getType() {
            // An empty type is looked up again each time. Malformed custom_action JSON is rethrown
            // as an unchecked exception instead of returning null.
            if (TextUtils.isEmpty(type)) {
                String customAction = getCustomAction();
                if (!TextUtils.isEmpty(customAction)) {
                    try {
                        JSONObject customActionObj = new JSONObject(customAction);
                        type = customActionObj.optString("type");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            return type;
        }

        private String getCustomAction() {
            return super.getString("custom_action");
        }

        public String getClickButtonId() {
            return super.getString("click_btn_id");
        }
    }

    public static final Creator<BinderTransaction> CREATOR = new Creator<BinderTransaction>() {

        @Override
        public BinderTransaction createFromParcel(Parcel source) {
            return new BinderTransaction(source);
        }

        @Override
        public BinderTransaction[] newArray(int size) {
            return new BinderTransaction[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes: item id first, then object id. No other
     * state is restored.
     */
    protected BinderTransaction(Parcel in) {
        setItemId(in.readString());
        setObjectId(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getObjectId());
    }

    /**
     * 300 when custom_data names a list view. Otherwise 100 when there is no card and the type is
     * 0, and 200 for everything else. For example, card "x" with type 0 gives 200. Reading the
     * list view triggers the one-time custom_data parse.
     */
    public int getPermissionLevel() {
        if (!TextUtils.isEmpty(getListView())) {
            return 300;
        }

        if (TextUtils.isEmpty(getCard()) && (getType() == 0)) {
            return 100;
        }

        return 200;
    }

    private WorkflowStep workflowStep;

    /**
     * Sends GET_WORKFLOW_STEP_BY_BASE_OBJECT with this entity as the base object. The callback
     * adds a WorkflowStep to the local list only on success with a non-empty step_id.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep == null) {
            List<WorkflowStep> workflowSteps = new ArrayList<>();
            String callId = UUID.randomUUID().toString();
            ApiRequest req = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            req.setRequestId(callId);

            req.setObjectId(objectId);
            req.putData("base_object_id", entityId);

            store.sendRequest(req, new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse resp, String errorMsg) {
                    if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                        JsonData data = resp.getData();
                        if (data != null) {
                            String workflowId = data.getString("workflow_id");
                            String stepId = data.getString("step_id");
                            if (!TextUtils.isEmpty(stepId)) {
                                WorkflowStep workflowStep = new WorkflowStep(objectId, stepId);
                                workflowSteps.add(workflowStep);
                            }
                        }
                    }
                }
            });
            // A null result is not stored, so the request is sent again on the next call until a
            // step is found. Once found, it is kept.
            if (workflowSteps.isEmpty()) {
                return null;
            }
            workflowStep = workflowSteps.get(0);
        }

        return workflowStep;
    }

    /** A form made for a workflow, like Board.isWorkflowChat: one that a workflow step is based on. */
    public boolean isWorkflowForm() {
        return getWorkflowStep() != null;
    }

    public boolean hasStepGroups() {
        return !TextUtils.isEmpty(super.getString("step_groups"));
    }

    /**
     * Only active (status 10) transactions can be blocked. The check walks the fetched steps in
     * order, skipping complete steps, and at permission level 100 also skipping steps that already
     * have action logs. The first remaining step fixes the order number. The result is true if a
     * step with that order number has an assignee whose isHost is true, and false once a higher
     * order number is reached. For example, with orders 1 (complete), 2, 2 and 3, only the two
     * order-2 steps are checked.
     */
    public final boolean isSequenceBlocked() {
        if (getStatus() != 10) {
            return false;
        }

        Collection<Step> steps = fetchSteps();
        Integer sequence = null;
        for (Step step : steps) {
            // getPermissionLevel is evaluated again for each step; its parts are read from the
            // entity each time unless already cached.
            if ((getPermissionLevel() == 100 && step.hasActionLogs()) || step.isComplete()) {
                continue;
            }

            int orderNumber = step.getOrderNumber();
            if (sequence == null) {
                sequence = orderNumber;
            } else if (orderNumber > sequence) {
                return false;
            }

            UserProfile assignee = step.getAssignee();
            if (assignee != null && assignee.isHost()) {
                return true;
            }
        }

        return false;
    }

    public boolean isActive() {
        return getStatus() == 10;
    }

    public boolean isCompleted() {
        return getStatus() == 30;
    }

    /**
     * Needs status 10 and a positive expiration date in epoch milliseconds that is earlier than
     * now. A date of 0 means the transaction never becomes overdue.
     */
    public boolean isOverdue() {
        return isActive() && getExpirationDate() > 0 && getExpirationDate() < System.currentTimeMillis();
    }

    public String getNote() {
        return getString("note");
    }

    public String getResult() {
        return getString("result");
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public boolean isDeletable() {
        return getBoolean("is_deletable");
    }

    public int getCustomType() {
        return getInt("custom_type");
    }

    public boolean isArchived() {
        return getBoolean("is_archived");
    }

    public int getState() {
        return getInt("state");
    }

    public int getPendingCount() {
        return getInt("pending_count");
    }

    public boolean hasBadge() {
        return getBoolean("has_badge");
    }
}
