/*
 * Saves one presence template by adding a new one or replacing the chosen one in the list held by
 * the session's PresenceManager. The constructor loads that list. For a preset initial message it
 * records the index of the first matching template, and a null or custom message leaves the index
 * at -1, which means append. onActionDone skips saving when the template matches a preset or one
 * already in the list. Otherwise it edits the list, saves it, and restores the list from a backup
 * if the save fails. The attached CloseableView shows progress and is closed on success.
 */
package com.belrazo.mepsdk.profile.presence;

import androidx.annotation.NonNull;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.contacts.mvp.CloseableView;
import app.contacts.mvp.ContactActionView;
import app.ui.listener.ResultCallback;
import app.sync.PresenceManager;
import app.sync.SessionManager;

class PresenceMessagePresenter implements ContactActionView {

    private static final String TAG = "a";

    private CloseableView view;
    private PresenceManager presenceStore;

    private final List<PresenceManager.PresenceTemplate> messages;
    /**
     * -1 means onActionDone appends, and any other value is the position it replaces.
     */
    private int selectedIndex = -1;
    private List<PresenceManager.PresenceTemplate> backup;

    private boolean containsMessage(@NonNull PresenceManager.PresenceTemplate tmpl) {
        // A preset counts as the same when its status, title and content match the template's
        // status, title and description. Otherwise the list's contains decides, which relies on
        // the template's equals.
        for (PresenceMessage msg : PresenceMessage.getPresets()) { // check preset messages first
            if (msg.status == tmpl.status &&
                    Objects.equals(msg.title, tmpl.title) &&
                    Objects.equals(msg.content, tmpl.description)) {
                return true;
            }
        }
        return messages.contains(tmpl);
    }

    /**
     * Used both for a real save and for the duplicate case, where onActionDone calls onSuccess
     * directly and the view closes without a request being sent.
     */
    private final ResultCallback<Void> saveCallback = new ResultCallback<Void>() {
        @Override
        public void onSuccess(Void data) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError2(int code, String msg) {
            Log.d(TAG, "update customized ooo messages failed, code={}, msg={}",code, msg);
            // The backup exists only after an edit. It is cleared once used, so a later error
            // cannot restore an older list.
            if (backup != null) {
                messages.clear();
                messages.addAll(backup);
                backup = null;
            }
            if (view != null) {
                view.hideProgress();
            }
        }
    };

    PresenceMessagePresenter(PresenceMessage initMsg) {
        this.presenceStore = SessionManager.getInstance().getPresenceManager();
        this.messages = presenceStore.getTemplates();
        if (initMsg == null) {
            return;
        }
        if (initMsg.isCustom()) { // customized messages
            return;
        }
        // preset messages
        int index = 0;
        for (PresenceManager.PresenceTemplate msg : messages) {
            if (initMsg.matches(msg)) {
                selectedIndex = index;
                break;
            }
            index++;
        }
    }

    @Override
    public void onActionDone(int status, String title, String text) {
        PresenceManager.PresenceTemplate tmpl = new PresenceManager.PresenceTemplate(status, title, text);
        if (containsMessage(tmpl)) {
            Log.i(TAG, "Have the same presence message.");
            saveCallback.onSuccess(null);
            return;
        }
        // The copy is taken before any change, so it holds the list exactly as it was before this
        // edit.
        backup = new ArrayList<>(messages);
        if (selectedIndex < 0) {
            messages.add(tmpl);
        } else {
            // Removing and then inserting at the same index replaces the entry in place. With
            // index 2 in a list of five, the list stays five long and the new template sits at
            // index 2.
            messages.remove(selectedIndex);
            messages.add(selectedIndex, tmpl);
        }
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "update customized ooo messages...");
        // The list is the one taken from the manager and changed in place above, so if the save
        // fails the local change is undone from the copy taken before it.
        presenceStore.setTemplates(messages, saveCallback);
    }

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void attachView(CloseableView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.view = null;
    }
}
