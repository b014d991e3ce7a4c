package action;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderTransaction;
import entity.StepDraft;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a new action (transaction) is created with: its type, titles, expiry, steps and step
 * groups, in the form CREATE_TRANSACTION sends them.
 */
public class ActionConfig {
    public int type;
    public String subType;
    public String title = "";
    public String subTitle = "";
    public String description = "";
    public long expirationDate;
    public long reminderTime;
    public String customData;
    /** Nonzero for an action that opens its own details screen (Navigator: ActionDetailsFragment). */
    public int customType;
    public String card;
    public session.AssigneeOrder signingOrder = session.AssigneeOrder.SEQUENTIAL;
    public session.AssigneeOption assigneeOptions = session.AssigneeOption.ALL;
    private final List<StepDraft> steps = new ArrayList<>();
    private final List<BinderTransaction.StepGroup> stepGroups = new ArrayList<>();

    public List<StepDraft> getSteps() {
        return steps;
    }

    public List<BinderTransaction.StepGroup> getStepGroups() {
        return stepGroups;
    }

    /** The steps as CREATE_TRANSACTION sends them, keyed as the assign request sends a step's assignee. */
    public JSONArray stepsToJson() {
        JSONArray array = new JSONArray();
        try {
            for (StepDraft step : steps) {
                JSONObject object = new JSONObject();
                if (step.getMember() != null) {
                    object.put("assignee_user_id", step.getMember().getUserId());
                } else if (step.getAssigneeId() != null) {
                    object.put("assignee_user_id", step.getAssigneeId());
                }
                object.put("order_number", step.getOrder());
                object.put("status", step.getStatus());
                object.put("type", step.getType());
                object.put("action_style", step.getStyle());
                if (step.getAssigneeGroupId() != null) {
                    object.put("step_group_id", step.getAssigneeGroupId());
                }
                JSONArray actions = new JSONArray();
                for (BinderTransaction.StepAction action : step.getActions()) {
                    actions.put(action.toJson());
                }
                object.put("actions", actions.toString());
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /** The step groups as CREATE_TRANSACTION sends them; null when there are none. */
    public JSONArray stepGroupsToJson() {
        if (stepGroups.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            for (BinderTransaction.StepGroup group : stepGroups) {
                array.put(new JSONObject().put("step_group_id", group.getGroupId())
                        .put("completion_type", group.getCompletionType()).put("name", group.getName()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }
}
