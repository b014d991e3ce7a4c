package app.conversation;

import app.ui.base.Presenter;

/**
 * Presenter contract of the member page
 */
public interface MemberPanelView extends Presenter<MemberPageView, Object> {
    /**
     * True when the member page must not allow changes.
     */
    boolean isReadOnly();

    /**
     * Shows or hides the notice with the given title and description.
     */
    void showNotice(boolean show, String title, String description);

    boolean isSearching();
}
