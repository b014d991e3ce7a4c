/*
 * Callback for an invite action that receives the resulting binder, a chosen board and a proceed
 * check.
 */
package app.invite.ui;

import app.chat.callback.ChatCallback;

import app.model.Board;
import app.model.UserBinder;

public interface InviteActionView extends ChatCallback {

    void onResult(UserBinder binder);

    void onSelect(Board board);

    boolean canProceed();
}
