package app.model;

/**
 * A file of a binder, read through the BinderItem getters.
 */
public class BinderFile extends BinderItem {

    public BinderFile() {
    }
}
