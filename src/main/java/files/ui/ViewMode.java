/*
 * Row display modes; the adapter binds every row with LIST.
 */
package files.ui;

public enum ViewMode {
    TILE,
    LIST;
}
