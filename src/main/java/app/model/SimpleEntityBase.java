package app.model;

/**
 * A store entity with no getters of its own.
 */
public class SimpleEntityBase extends BinderEntity {

    public SimpleEntityBase() {
    }

    public SimpleEntityBase(String objectId, String entityId) {
        super(objectId, entityId);
    }
}
