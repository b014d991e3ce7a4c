package com.belrazo.meetsdk;

import android.view.View;

import com.belrazo.mxcb.MxItem;

import java.util.Collection;

/**
 * A document view with items, pages and a title; operations that change state report completion
 * through callbacks.
 */
public interface MeetView {

    public interface MeetViewListener {

        /**
         * Called when view is ready.
         *
         */
        void onReady();

        /**
         * Called when view is closed.
         */
        void onClosed();

        /**
         * Called when page changed.
         * @param pageNum new page number.
         */
        void onPageChanged(int pageNum);

        /**
         * Called when the view title/name changed.
         * @param name new name.
         */
        void onTitleChanged(String name);
    }

    public interface ListItemCallback {
        void onItemSelected(ListItem item);
    }

    /**
     * Immutable settings; the private constructor means instances only come from create or
     * createWithUrl.
     */
    public static class MeetConfig {

        /**
         * Name of the view.
         */
        public final String name;

        /**
         * Customized brand color.
         */
        public final int brandColor;

        /**
         * Service URL.
         */
        public final String url;

        /**
         * No argument is checked, so name and url may be null.
         */
        private MeetConfig(String name, int brandColor, String url) {
            this.name = name;
            this.brandColor = brandColor;
            this.url = url;
        }

        /**
         * Creates meet view config with specified properties.
         *
         * @param name view name.
         * @param brandColor brand color.
         * @return meet view config.
         */
        public static MeetConfig create(String name,
                                        int brandColor) {
            // Without a URL, the url field is null.
            return new MeetConfig(name, brandColor, null);
        }

        /**
         * Creates meet view config with specified properties.
         *
         * @param name view name.
         * @param brandColor brand color.
         * @param url service URL.
         * @return meet view config.
         */
        public static MeetConfig createWithUrl(String name,
                                               int brandColor,
                                               String url) {
            return new MeetConfig(name, brandColor, url);
        }

        @Override
        public String toString() {
            // A null name or url prints as 'null' inside the quotes.
            return "Config{" +
                    "name='" + name + '\'' +
                    ", brandColor=" + brandColor +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * @return view title.
     */
    public String getTitle();

    /**
     * @return set of view items.
     */
    public Collection<MxItem> getItems();

    /**
     * Adds view item.
     *
     * @param item item.
     */
    public void addItem(MxItem item);

    /**
     * Removes view item.
     *
     * @param item item.
     */
    public void removeItem(MxItem item);

    /**
     * Refreshes view.
     *
     * @param callback refresh callback.
     */
    public void refresh(final Callback<Void> callback);

    /**
     * Reconnects the view.
     *
     * @param callback reconnection callback.
     */
    public void reconnect(final Callback<Void> callback);

    /**
     * Sets view title.
     *
     * @param newTitle new title.
     * @param callback rename callback.
     */
    public void rename(String newTitle, final Callback<Void> callback);

    /**
     * Closes view.
     *
     * @param callback close callback.
     */
    public void close(final Callback<Void> callback);

    /**
     * View listener.
     *
     * @param listener listener.
     */
    public void addListener(MeetViewListener listener);

    /**
     * Sends text message.
     *
     * @param text message.
     * @param callback send message callback.
     */
    public void sendText(String text, final Callback<Void> callback);

    /**
     * Gotos specified page number.
     *
     * @param pageNum page.
     * @param callback callback.
     */
    public void gotoPage(int pageNum, final Callback<Integer> callback);

    /**
     * Gets count of pages.
     *
     * @param callback callback receiving the count.
     */
    public void getPageCount(final Callback<Integer> callback);

    /**
     * @return view.
     */
    public View getView();
}
