package action;

import org.json.JSONArray;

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
    public int fileLimit;
    public String customData;
    public String card;
    public session.AssigneeOrder signingOrder = session.AssigneeOrder.SEQUENTIAL;
    public session.AssigneeOption assigneeOptions = session.AssigneeOption.ALL;
    private final JSONArray steps = new JSONArray();
    private JSONArray stepGroups;

    public JSONArray getSteps() {
        return steps;
    }

    public JSONArray getStepGroups() {
        return stepGroups;
    }
}
