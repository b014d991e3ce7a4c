/*
 * View contract for a media page: show an image, open links and files.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageActionListener;

public interface MediaPageView extends PageActionListener {

    void showImage(String url);

    void openLink(String url);

    void openFile(String url, String fileName);

}
