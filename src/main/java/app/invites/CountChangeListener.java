/*
 * Callback that receives a single integer count each time that count changes.
 */
package app.invites;

public interface CountChangeListener {
    void onCountChanged(int count);
}
