/*
 * Exposes a stored name and an order number that defaults to Float.MAX_VALUE.
 */
package app.model;

public class AttachmentRemover extends BinderEntity {

    public String getName() {
        return super.getString("name");
    }

    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }
}
