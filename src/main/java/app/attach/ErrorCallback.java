/*
 * Presenter for an ItemsLoadView that takes no argument and adds a showError call that takes a
 * message.
 */
package app.attach;

import app.ui.base.Presenter;

public interface ErrorCallback extends Presenter<ItemsLoadView, Void> {
    void showError(String message);
}
