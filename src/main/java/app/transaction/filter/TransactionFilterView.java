/*
 * Receives the three option lists the presenter loads for the filter pickers.
 */
package app.transaction.filter;

import java.util.List;

import app.ui.base.BaseView;

public interface TransactionFilterView extends BaseView {
    void setCurrencies(List<String> currencies);

    void setSubCategories(List<String> subCategories);

    void setBeneficiaries(List<String> beneficiaries);
}
