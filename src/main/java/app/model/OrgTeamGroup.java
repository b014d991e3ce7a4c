/*
 * Points UserProfile's group accessors at organisation and team keys: the branded name comes from
 * "org_name", the group id from "team_id" and the user group id from "org_id".
 */
package app.model;

public class OrgTeamGroup extends UserProfile {
    @Override
    public String getBrandedOrgName() {
        return super.getString("org_name");
    }

    @Override
    public String getGroupId() {
        return super.getString("team_id");
    }

    @Override
    public String getUserGroupId() {
        return super.getString("org_id");
    }

}
