/*
 * SimpleEntityBase subclass whose constructors pass both ids straight to it.
 */
package app.model;

public class SimpleEntity extends SimpleEntityBase {
    public SimpleEntity() {
    }

    public SimpleEntity(String objectId, String entityId) {
        super(objectId, entityId);
    }
}
