package com.belrazo.binder.ui.page;

/**
 * Receives page action visibility and progress.
 */
public interface PageActionListener {
    void showActions();

    void hideActions();

    void updateProgress(int progress, int total);
}
