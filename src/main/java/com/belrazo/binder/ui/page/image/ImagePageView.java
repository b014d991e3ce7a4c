/*
 * Declares what an image page screen offers to whoever drives it, on top of PageActionListener: it
 * shows, adds, updates and removes lists of Element pages, loads one page by id and position, and
 * reports whether it is loading. It also shows the title, PositionComment thumbnails, file info,
 * the empty state and edit mode, and hides progress.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.PageActionListener;

import java.util.List;

import app.model.Element;
import app.model.PositionComment;

public interface ImagePageView extends PageActionListener {

    void showPages(List<Element> challenges);

    void hideProgress();

    void showPage(Element pageElement);

    void showEmptyState();

    void showTitle(String currPageTitle);

    void showThumbnails(List<PositionComment> thumbnails);

    void setEditable(boolean writable);

    void addPages(List<Element> needAddedList);

    void loadPage(String elementId, int position, boolean jumpToPage, boolean isInserLeft);

    void refresh();

    void removePages(List<Element> needRemove);

    void showFileInfo(String mNumberText, String mTypeText);

    boolean isLoading();

    void updatePages(List<Element> elementSyncList);

    /** Sets who is told when a position comment is dragged on the page. */
    void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener);

}
