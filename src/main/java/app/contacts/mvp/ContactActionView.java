/*
 * Presenter contract bound to a closeable view that reports an action's outcome as a code, message
 * and trace id.
 */
package app.contacts.mvp;

import app.ui.base.Presenter;

public interface ContactActionView extends Presenter<CloseableView, Void> {

    void onActionDone(int code, String message, String traceId);
}
