package app.model;

/**
 * A file of a binder, read through the Binder3 getters.
 */
public class BinderFile extends Binder3 {

    public BinderFile() {
    }

    /**
     * The part of the name after its last dot, lower case; empty when the name has none.
     */
    public String getExtension() {
        String name = getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
