package app.res;

// Resource id constants.
public final class IdResources {
    public static final int resourceIdA;
    public static final int resourceIdB;
    public static final int resourceIdC;
    public static final int resourceIdD;

    static {
        // These ids are assigned in the static block, so they are not compile-time constants. Each
        // must match its entry in the resource table.
        resourceIdA = 2131296256;
        resourceIdB = 2131296257;
        resourceIdC = 2131296258;
        resourceIdD = 2131296260;
    }
}
