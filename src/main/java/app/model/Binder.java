package app.model;

/**
 * A live chat channel (object id: the org, entity id: the channel): the chat already open on it,
 * if any, and the contact it reaches.
 */
public class Binder extends BinderEntity {

    public Binder() {
    }

    public Binder(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** The board id of the channel's chat; empty while none is open. */
    public String getChannelId() {
        return getString("board_id");
    }

    public String getContactId() {
        return getString("contact_id");
    }
}
