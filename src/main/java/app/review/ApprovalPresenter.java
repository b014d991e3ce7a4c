/*
 * Declares the approval screen's presenter contract: approve all items, approve a chosen list, or
 * regroup items under a list of filters.
 */
package app.review;

import java.util.List;

import app.ui.base.Presenter;

import app.model.Transaction;

import app.transaction.filter.TransactionFilter;

public interface ApprovalPresenter extends Presenter<ApprovalView, Void> {
    void approveAll();

    /**
     * 给选中项审批
     */
    void approveSelected(List<Transaction> items);

    /**
     * 分组项目
     */
    void groupItems(List<TransactionFilter> items);
}
