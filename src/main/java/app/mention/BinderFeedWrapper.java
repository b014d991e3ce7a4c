/*
 * Holds one mention row as plain mutable fields with matching getters and setters. The mentions
 * list fragment shows, opens and removes rows through these objects, and passes getText and
 * getTimestamp into the chat-opening call when a row is tapped. No field is checked or defaulted,
 * so unset strings and references stay null and unset longs stay zero.
 */
package app.mention;

import app.model.GroupMembership;
import app.model.MessageEntity;

public class BinderFeedWrapper {

    private String id;
    private String text;
    private long timestamp;
    /**
     * Has a setter but no getter, and toString leaves it out, so nothing here reads it back.
     */
    private long readTime;
    private long createdTime;
    private long rank;
    private GroupMembership user;
    private MessageEntity mediaObject;
    private String name;

    public GroupMembership getUser() {
        return user;
    }

    public MessageEntity getMediaObject() {
        return mediaObject;
    }

    public long getRank() {
        return rank;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setUser(GroupMembership user) {
        this.user = user;
    }

    public void setMediaObject(MessageEntity mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public String toString() {
        // Only the id is printed, so two wrappers with the same id log identically even when their
        // text, timestamps or rank differ.
        return "BinderFeedWrapper{id='" + id + "'}";
    }
}
