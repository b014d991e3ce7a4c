/*
 * Category entity; category_type 0, also returned when no store is set, marks the default.
 */
package app.model;

public class Category extends BinderEntity {

    public String getName() {
        return super.getString("name");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isDefaultCategory() {
        return super.getInt("category_type") == 0;
    }
}
