/*
 * Screen contract that StepsPresenterImpl drives: a summary header, one of five display states per
 * refresh, the step list, and close when the transaction is removed.
 */
package app.process;

import java.util.Collection;

import app.model.BinderTransaction;
import app.ui.base.BaseView;

public interface StepsView extends BaseView {
    /**
     * orderNumber is the group's display number, pageNumber the required approvals, and itemNumber
     * the step count.
     */
    void showSummary(int orderNumber, String title, int pageNumber, int itemNumber);

    void showWaiting(boolean isMarked);

    void showProgress(int progress, int total);

    void close();

    void showNextProgress(int total, boolean isMarked);

    void showItems(Collection<BinderTransaction.Step> items);

    void showCompleted(int total, boolean isMarked);

    void showReady(boolean isMarked);

}
