/*
 * View callback that shows processed, succeeded and failed counts.
 */
package app.review;

import app.ui.base.BaseView;

public interface ProcessView extends BaseView {
    /**
     * 显示处理结果
     */
    void showProcessResult(int processed, int success, int failed);
}
