/*
 * A mutable StatusItem holding a live chat's name and status. The status starts as
 * MEPLiveChatClosed and the name as null until the setters, which accept any value including null,
 * change them.
 */
package app.chat.live;

import app.resource.LiveChatStatus;
import app.resource.StatusItem;

public class MepLiveChatImpl implements StatusItem {
    private String name;
    private LiveChatStatus status = LiveChatStatus.MEPLiveChatClosed;

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(LiveChatStatus status) {
        this.status = status;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LiveChatStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Labels the fields mName and mStatus in the output.
        return "MEPLiveChatImpl{" +
                "mName='" + name + '\'' +
                ", mStatus=" + status +
                '}';
    }
}
