/*
 * Presenter contract for starting batch processing and re-reading its result counts.
 */
package app.review;

import app.ui.base.Presenter;

public interface ProcessPresenter extends Presenter<ProcessView, Void> {
    /**
     * 开始处理
     */
    void startProcessing();

    /**
     * 获取处理结果
     */
    void refreshProcessingInfo();
}
