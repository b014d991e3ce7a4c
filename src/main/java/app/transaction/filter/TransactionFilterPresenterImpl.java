/*
 * Supplies the filter screen with its option lists. bindModel stores the closed flag and takes the
 * repository from the session's user manager. attachView then loads sub-categories, beneficiaries
 * and currencies, in that order, each as a new ArrayList copy of repository.getValues(closed, key)
 * pushed to the view. bindModel must run before attachView, or the repository is null and nothing
 * loads. detachView drops the view so later loads skip it.
 */
package app.transaction.filter;

import java.util.ArrayList;
import java.util.List;

import app.sync.SessionManager;
import app.sync.TransactionBoardSync;

public class TransactionFilterPresenterImpl implements TransactionFilterPresenter {
    private TransactionBoardSync repository;
    private TransactionFilterView view;
    private boolean closed = false;

    private void loadCurrencies() {
        if (repository!= null) {
            List<String> ct = repository.getValues(closed, "currency");
            // The copy is an ArrayList, which the fragment's casts in its picker bundles rely on.
            List<String> items = new ArrayList<>(ct);
             if (view != null) {
                 view.setCurrencies(items);
             }

        }
    }

    private void loadSubCategories() {
        if (repository!= null) {
            List<String> ct = repository.getValues(closed, "sub_category");
            List<String> items = new ArrayList<>(ct);
            if (view != null) {
                view.setSubCategories(items);
            }

        }
    }

    private void loadBeneficiaries() {
        if (repository!= null) {
            List<String> ct = repository.getValues(closed, "beneficiary");
            List<String> items = new ArrayList<>(ct);
            if (view != null) {
                view.setBeneficiaries(items);
            }

        }
    }

    @Override
    public void bindModel(Boolean closed) {
        this.closed = closed;
        this.repository = SessionManager.getInstance().getUserManager();
    }

    @Override
    public void attachView(TransactionFilterView view) {
        this.view = view;
        loadSubCategories();
        loadBeneficiaries();
        loadCurrencies();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {

    }
}
