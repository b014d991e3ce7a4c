/*
 * Callback that reports one integer position; ContactSearchPresenter uses it as a type argument.
 */
package app.search;

public interface PositionCallback {
    void onPosition(int position);
}
