/*
 * Screen contract for a history search, showing matching transactions and past search strings.
 */
package app.history;

import java.util.List;

import app.model.Transaction;
import app.ui.base.BaseView;

public interface HistorySearchView extends BaseView {
    void showResults(List<Transaction> data);

    void showHistory(List<String> history);
}
