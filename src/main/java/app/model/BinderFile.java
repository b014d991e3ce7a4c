package app.model;

/**
 * A file of a binder, read through the Binder3 getters.
 */
public class BinderFile extends Binder3 {

    public BinderFile() {
    }
}
