/*
 * Tests single bits of a role's privilege mask: annotation is bit 2 (value 4) and signing bit 12
 * (value 4096). A mask of 4100 allows both, and a mask of 4 allows annotation only.
 */
package options;

/**
 * A role's privilege bits in a binder (board_owner_privileges, board_editor_privileges,
 * board_viewer_privileges).
 */
public class ViewerSettings {
    private static final long ANNOTATE = 1L << 2;
    private static final long SIGN = 1L << 12;

    private final long privileges;

    public ViewerSettings(long privileges) {
        this.privileges = privileges;
    }

    public boolean isAnnotationAllowed() {
        return (privileges & ANNOTATE) != 0;
    }

    public boolean isSigningEnabled() {
        return (privileges & SIGN) != 0;
    }
}
