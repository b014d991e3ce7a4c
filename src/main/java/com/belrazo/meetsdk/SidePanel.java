package com.belrazo.meetsdk;

import androidx.fragment.app.Fragment;

/**
 * Side panel shown in a fragment; show and hide report completion through callbacks.
 */
public interface SidePanel {

    /**
     * Side panel interface.
     */
    public interface SidePanelListener {

        /**
         * Called when panel opened.
         *
         * @param sender sender.
         */
        void onPanelOpened(SidePanel sender);

        /**
         * Called when panel item selected.
         *
         * @param sender sender.
         * @param item item.
         */
        void onPanelItemSelected(SidePanel sender, ListItem item);

        void onShareError(SidePanel sender, ListItem error);

        void onShareStopped(SidePanel sender);
    }

    /**
     * @return fragment.
     */
    public Fragment getFragment();

    /**
     * Shown side panel.
     *
     * @param callback show callback.
     */
    public void show(Callback<Void> callback);

    /**
     * Hide side panel.
     *
     * @param callback hide callback.
     */
    public void hide(Callback<Void> callback);
}
