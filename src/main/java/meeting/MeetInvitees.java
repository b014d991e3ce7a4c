package meeting;

import app.chat.item.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The people invited to a meeting: contacts for the users, and the invitees known only by email
 * address (groups list) or by phone number (hosts list), as the meeting request's participants give them.
 */
public class MeetInvitees {
    private List<ContactInfo<?>> users = new ArrayList<>();
    private List<String> groups = new ArrayList<>();
    private List<String> hosts = new ArrayList<>();

    public List<ContactInfo<?>> getUsers() {
        return users;
    }

    public void setUsers(List<ContactInfo<?>> users) {
        this.users = users;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
