package app.model;

/**
 * A user-owned entry of the store (a contact or collaborator: object id the user, entity id the
 * entry), read through the UserProfile getters.
 */
public class GenericObject extends UserProfile {

    public GenericObject() {
    }

    public GenericObject(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
