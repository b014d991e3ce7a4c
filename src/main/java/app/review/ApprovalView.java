/*
 * Declares the approval screen's view callbacks for an empty result and for lists of approvable
 * and unapprovable transactions.
 */
package app.review;

import java.util.List;

import app.ui.base.BaseView;

import app.model.Transaction;

public interface ApprovalView extends BaseView {
    /**
     * 显示空白状态
     */
    void showEmptyState();

    /**
     * 展示可操作数据
     */
    void showApprovable(List<Transaction> approvable);

    /**
     * 展示不可操作数据
     */
    void showUnapprovable(List<Transaction> unapprovable);
}
