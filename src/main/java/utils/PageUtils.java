package utils;

import com.belrazo.binder.ui.util.UiUtils;

import app.kit.ApplicationDelegate;
import app.model.Page;
import app.util4.PageDrawUtils;

/**
 * Page actions of the page viewer's menu.
 */
public class PageUtils {

    /**
     * Shares the page's link through the system share sheet, under the page's title.
     */
    public static void sharePage(Page page) {
        if (page == null) {
            return;
        }
        UiUtils.shareText(ApplicationDelegate.getContext(), PageDrawUtils.getItemTitle(page), page.getUrl());
    }
}
