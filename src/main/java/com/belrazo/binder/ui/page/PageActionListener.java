package com.belrazo.binder.ui.page;

/**
 * Receives page action visibility, progress and URL changes.
 */
public interface PageActionListener {
    void showActions();

    void hideActions();

    void updateProgress(int progress, int total);

    void onUrlChanged(String url);
}
