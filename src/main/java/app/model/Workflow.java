package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

import app.meet3.Variables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.List;

/**
 * A workflow (flow) of a binder: its status, its steps and milestones, by id from the store.
 */
public class Workflow extends BinderEntity {

    public Workflow() {
    }

    public Workflow(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public int getStatus() {
        return getInt("status");
    }

    public String getBoardId() {
        return objectId;
    }

    public boolean isProcessInParallel() {
        return getBoolean("process_in_parallel");
    }

    /**
     * A new list on every call, in the order of the stored "steps" ids; never null.
     */
    public List<WorkflowStep> getSteps() {
        List<WorkflowStep> steps = new ArrayList<>();
        List<String> ids = getStringList("steps");
        if (ids != null) {
            for (String id : ids) {
                steps.add(new WorkflowStep(objectId, id));
            }
        }
        return steps;
    }

    public int getTotalSteps() {
        return getSteps().size();
    }

    /**
     * Steps already gone through: status 20, 30 or 50, the ones a milestone counts as done.
     */
    public int getProcessedSteps() {
        int count = 0;
        for (WorkflowStep step : getSteps()) {
            int status = step.getStatus();
            if (status == 20 || status == 30 || status == 50) {
                count++;
            }
        }
        return count;
    }

    public List<WorkflowMilestone> getMilestones() {
        List<WorkflowMilestone> milestones = new ArrayList<>();
        List<String> ids = getStringList("milestones");
        if (ids != null) {
            for (String id : ids) {
                milestones.add(new WorkflowMilestone(objectId, id));
            }
        }
        return milestones;
    }

    /**
     * A new list on every call, in the order of the stored "members" ids; never null.
     */
    public List<GroupMembership> getMembers() {
        List<GroupMembership> members = new ArrayList<>();
        List<String> ids = getStringList("members");
        if (ids != null) {
            for (String id : ids) {
                members.add(new GroupMembership(objectId, id));
            }
        }
        return members;
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    public long getLastUsedTime() {
        return getLong("last_used_time");
    }

    public long getLastModifiedTime() {
        return getLong("last_modified_time");
    }

    /** Role id to label, from the "role_labels" JSON object; empty when unset or invalid. */
    public Map<String, String> getRoleLabels() {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(getString("role_labels"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            // unset or not JSON
        }
        return map;
    }

    /** Member key to user id, from the "workflow_members" JSON object; empty when unset or invalid. */
    public Map<String, String> getWorkflowMembers() {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(getString("workflow_members"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            // unset or not JSON
        }
        return map;
    }

    /** The flow's variables, from the "variables" JSON array; empty when unset or invalid. */
    public List<Variables> getVariables() {
        List<Variables> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getString("variables"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new Variables(o.optString("name"), o.optString("label"), o.optString("type"),
                        o.optString("string_value"), o.optBoolean("resolved"), o.optString("custom_data"),
                        o.optString("refer_to")));
            }
        } catch (Exception e) {
            // unset or not JSON
        }
        return list;
    }

    public boolean isCompleted() {
        return getStatus() == 30;
    }

    /**
     * Display name of the member the "creator" property names, or null when it is unset.
     */
    public String getCreatorName() {
        String creator = super.getString("creator");
        if (creator == null || creator.isEmpty()) {
            return null;
        }
        GroupMembership member = new GroupMembership();
        member.setEntityId(creator);
        member.setObjectId(objectId);
        return member.getDisplayName();
    }

    public String getName() {
        return getString("name");
    }

    public String getWelcomeMessage() {
        return getString("welcome_message");
    }

    public long getSequence() {
        return getLong("sequence");
    }
}
