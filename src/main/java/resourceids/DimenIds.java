package resourceids;

/**
 * Plain int literals, fixed at compile time and not looked up at run time.
 */
public final class DimenIds {
    public static final int firstDimen = 2131165388;
    public static final int secondDimen = 2131165389;
}
