/*
 * Carries the recipients of a binder request as separate lists plus a per-org map of unique ids,
 * and passes them between components as a Parcelable. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so the two must change together. Several getters
 * and setters are other names for the same fields, and isEmpty tells whether any recipient is set.
 */
package query;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Whom a binder request is for: emails, user ids, unique ids (per org across orgs), teams and
 * phone numbers. Lists stay null until set.
 */
public class BinderQuery implements Parcelable {
    /** Intent extra under which a picked BinderQuery comes back to its caller. */
    public static final String EXTRA_BINDER_QUERY = "binder_query";

    private List<String> emails;
    private List<String> userIds;
    private List<String> uniqueIds;
    private List<String> teamIds;
    private List<String> phoneNumbers;
    /**
     * Keyed by org id; each value holds the unique ids within that org.
     */
    private Map<String, List<String>> crossOrgUniqueIds;
    private List<String> socialIds;

    public BinderQuery() {
    }

    protected BinderQuery(Parcel in) {
        // Each list keeps its null state across the parcel: writeStringList writes -1 for null,
        // and createStringArrayList returns null for it.
        emails = in.createStringArrayList();
        userIds = in.createStringArrayList();
        uniqueIds = in.createStringArrayList();
        teamIds = in.createStringArrayList();
        phoneNumbers = in.createStringArrayList();
        int size = in.readInt();
        // A negative size is the null marker that writeToParcel writes, so a null map stays null
        // while an empty map comes back empty.
        if (size >= 0) {
            crossOrgUniqueIds = new HashMap<>();
            for (int i = 0; i < size; i++) {
                String orgId = in.readString();
                // Each entry is the org id string followed by its id list, matching the loop in
                // writeToParcel.
                crossOrgUniqueIds.put(orgId, in.createStringArrayList());
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(emails);
        dest.writeStringList(userIds);
        dest.writeStringList(uniqueIds);
        dest.writeStringList(teamIds);
        dest.writeStringList(phoneNumbers);
        if (crossOrgUniqueIds == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(crossOrgUniqueIds.size());
            for (Map.Entry<String, List<String>> entry : crossOrgUniqueIds.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeStringList(entry.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<BinderQuery> CREATOR = new Creator<BinderQuery>() {
        @Override
        public BinderQuery createFromParcel(Parcel in) {
            return new BinderQuery(in);
        }

        @Override
        public BinderQuery[] newArray(int size) {
            return new BinderQuery[size];
        }
    };

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    /**
     * Alias of setUserIds.
     */
    public void setIds(List<String> ids) {
        userIds = ids;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    /**
     * Alias of setUniqueIds.
     */
    public void setAliases(List<String> aliases) {
        uniqueIds = aliases;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    /**
     * Same list as getTeamIds; setGroupIds is the only setter for it.
     */
    public List<String> getGroupIds() {
        return teamIds;
    }

    public void setGroupIds(List<String> groupIds) {
        teamIds = groupIds;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Same list as getPhoneNumbers.
     */
    public List<String> getPhoneNums() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    /** The ids of the social (connected messaging app) users the request is for. */
    public void setSocialIds(List<String> socialIds) {
        this.socialIds = socialIds;
    }

    public Map<String, List<String>> getCrossOrgUniqueIds() {
        return crossOrgUniqueIds;
    }

    /**
     * Replaces the cross-org map as a whole and stores it as passed.
     */
    public void setOrgIds(Map<String, List<String>> orgUniqueIds) {
        crossOrgUniqueIds = orgUniqueIds;
    }

    /**
     * A null or empty value counts the same for each list and for the map. For example, empty
     * emails, null phone numbers and an empty map give true, while a single team id gives false.
     */
    public boolean isEmpty() {
        return none(emails) && none(userIds) && none(uniqueIds) && none(teamIds) && none(phoneNumbers)
                && (crossOrgUniqueIds == null || crossOrgUniqueIds.isEmpty());
    }

    private static boolean none(List<String> list) {
        return list == null || list.isEmpty();
    }
}
