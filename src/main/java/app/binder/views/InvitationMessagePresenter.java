/*
 * Loads and stores the invitation message as the entry with key "invitation_message" in the
 * profile entry store. attachView looks that entry up and pushes its value to the view, or an
 * empty string if there is none. saveInvitationMessage creates the entry when it is missing,
 * updates it when the text changed, and otherwise does nothing.
 */
package app.binder.views;

import android.text.TextUtils;

import app.meet3.EntryStore;
import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;

final class InvitationMessagePresenter implements InvitationPresenter {

    private final EntryStore entryStore;
    private InvitationView view;

    public InvitationMessagePresenter() {
        entryStore = MyProfileInteractorImpl.getInstance();
    }

    /**
     * Linear scan over all entries; returns the first entry with the key, or null when none has
     * it.
     */
    private MxTag findInvitationMessage() {
        for (MxTag tag : entryStore.getAllEntries()) {
            if ("invitation_message".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public void saveInvitationMessage(String text) {
        MxTag tag = findInvitationMessage();
        if (tag == null) {
            entryStore.setPreference("invitation_message", text, null);
        } else if (!text.equals(tag.getValue())) {
            entryStore.attachTag(tag, text, null);
        }
    }

    @Override
    public void attachView(InvitationView view) {
        this.view = view;
        MxTag tag = findInvitationMessage();
        String message = tag != null ? tag.getValue() : null;
        // A missing entry and an empty value both reach the view as an empty string.
        this.view.showInvitationMessage(TextUtils.isEmpty(message) ? "" : message);
    }

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        view = null;
    }
}
