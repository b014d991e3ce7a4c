/*
 * Loading operations a presenter calls on a web page view, on top of the inherited
 * PageActionListener calls.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageActionListener;

public abstract interface WebPageView extends PageActionListener {
    public abstract void loadContent(String url, boolean isExternalLink);
    public abstract void loadWebDoc(String filePath);
    public abstract void showWebEmail(String url, boolean enableExternalLinks);
}
