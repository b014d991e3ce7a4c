/*
 * Lets the user assemble TransactionFilter criteria for categories, beneficiaries, currencies, a
 * transaction date range, a created date range and an amount range, then hands them to the host.
 * The presenter fills the option lists through setSubCategories, setBeneficiaries and
 * setCurrencies once attachView runs. List picks go out through Navigator.openPicker and return
 * through onSelectionResult. Each update*Label method rewrites one row and its has* flag, then
 * updateApplyButton recounts the flags. Applying turns the state into a list via buildFilters, and
 * restoreFilters rebuilds the state from the same kind of list in the arguments. The amount inputs
 * open only once a currency is selected.
 */
package app.transaction.filter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.common.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.ui.base.PresenterFragment;
import app.calendar.ui.DatePickerDialog;
import app.kit.ApplicationDelegate;
import res.AttrRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import theme.ThemeUtils;

public class TransactionFilterFragment extends PresenterFragment<TransactionFilterPresenter> implements TransactionFilterView, View.OnClickListener {
    public static final String TAG = TransactionFilterFragment.class.getSimpleName();

    /**
     * Option lists come from the presenter. The selected* lists stay null until something is
     * picked or restored, and null and empty both mean no filter for that row.
     */
    private List<String> categoryOptions;
    private List<String> selectedCategories;
    private List<String> beneficiaryOptions;
    private List<String> selectedBeneficiaries;
    private List<String> currencyOptions;
    private List<String> selectedCurrencies;
    private TextView categoryText;
    /**
     * Each has* flag marks one row as set and counts once in updateApplyButton, however many
     * values the row holds.
     */
    private boolean hasCategory = false;
    /**
     * Epoch milliseconds of the transaction date range; 0 on either end means unset, which both
     * the label and buildFilters check.
     */
    private long startDate = 0;
    private long endDate = 0;

    /**
     * The created date range follows the same convention.
     */
    private long createdStartDate = 0;
    private long createdEndDate = 0;
    private TextView beneficiaryText;
    private boolean hasBeneficiary = false;
    private TextView currencyText;
    private boolean hasCurrency = false;
    private TextView dateRangeText;
    private boolean hasCreatedDate = false;
    private TextView createdDateText;
    private boolean hasAmount = false;
    private TextView amountText;
    private boolean hasDateRange = false;

    private View amountSection;
    private TextView amountErrorText;
    private TextInputEditText minAmountInput;
    private TextInputLayout minAmountLayout;
    private TextInputEditText maxAmountInput;
    private TextInputLayout maxAmountLayout;

    /**
     * Refreshes the amount label on edits. It is attached by toggleAmountFilter and removed by
     * clearAmountFilter, unlike the validation watchers, which stay on both inputs.
     */
    private TextWatcher amountTextWatcher;
    private List<String> extraCategories = new ArrayList<>();
    private List<String> extraBeneficiaries = new ArrayList<>();
    /**
     * These hold the last amount texts seen by updateAmountText or read by restoreFilters;
     * buildFilters reads these, not the inputs.
     */
    private String minAmount = "";
    private String maxAmount = "";
    /**
     * Set by the host through setNavigator. While it is null, pickers do not open and applying
     * only pops the back stack.
     */
    private Navigator navigator = null;
    private TextView applyCountText;
    private MaterialButton applyButton;

    /**
     * The buttons get null listeners, so results arrive only through l. An unset date field passes
     * a calendar at epoch zero as the initial range.
     */
    private void showDatePicker(final DatePickerDialog.OnDatesSelectedListener l, Calendar initStart, Calendar initEnd) {
        new DatePickerDialog.Builder(getActivity()).setSelectionMode(3).
                setSelectedColor(ThemeUtils.resolveColor(getContext(), AttrRes.colorPrimary, 0)).
                setPositiveButton(ApplicationDelegate.getStringResource(StringRes.date_picker_positive).toUpperCase(), (View.OnClickListener) null).
                setNegativeButton(ApplicationDelegate.getStringResource(StringRes.negative_action).toUpperCase(), (View.OnClickListener) null).setNeutralButton(ApplicationDelegate.getStringResource(StringRes.date_picker_neutral).toUpperCase(), (View.OnClickListener) null).
                setTitle(ApplicationDelegate.getStringResource(StringRes.date_picker_title)).setOnDatesSelectedListener(l).setDateRange(initStart, initEnd).show();
    }

    /**
     * The fragment is the listener for both buttons, and the tag is what onPositiveButtonClick
     * matches to open the currency picker.
     */
    private void showCurrencyAlert() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getStringResource(StringRes.currency_required_title);
        String text= ApplicationDelegate.getStringResource(StringRes.currency_required_message);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(StringRes.currency_required_positive, this);
        builder.setNegativeButton(StringRes.negative_action, this);
        super.showDialogFragment(builder.create(), "tag_alert_currency");
    }

    /**
     * Example: two categories and a date range give a count of 2. With no flags set, the reset
     * text shows the none message and both controls are disabled.
     */
    private void updateApplyButton() {
        int count = 0;
        if (this.hasCategory) {
            count = count + 1;
        }
        if (this.hasBeneficiary) {
            count = count + 1;
        }
        if (this.hasCreatedDate) {
            count = count + 1;
        }
        if (this.hasAmount) {
            count = count + 1;
        }
        if (this.hasDateRange) {
            count = count + 1;
        }
        if (this.hasCurrency) {
            count = count + 1;
        }
        // The null checks let this run before onViewCreated has looked up the two controls.
        if (count > 0) {
            if (applyCountText != null) {
                applyCountText.setEnabled(true);
                applyCountText.setText(ApplicationDelegate.getFormattedString(StringRes.apply_filter_count, count));
            }
            if (applyButton != null) {
                applyButton.setEnabled(true);
            }
        } else {
            if (applyCountText != null) {
                applyCountText.setEnabled(false);
                applyCountText.setText(getString(StringRes.apply_filter_none));
            }
            if (applyButton != null) {
                applyButton.setEnabled(false);
            }
        }
    }

    /**
     * Clears any error on both layouts, then shows the shared error text only when both bounds
     * parse and min exceeds max. For example, "1,000" and "50" show it, while "50" and an empty
     * max hide it.
     */
    private void validateAmountRange(TextInputEditText view, TextInputLayout layout) {

        String mAmount = minAmountInput.getText().toString();
        String mMaxAmount = maxAmountInput.getText().toString();

        minAmountLayout.setErrorEnabled(false);
        maxAmountLayout.setErrorEnabled(false);

        // With either bound empty there is no range to compare, so the error text hides.
        if( TextUtils.isEmpty(mAmount) || TextUtils.isEmpty(mMaxAmount)) {
            amountErrorText.setVisibility(View.GONE);
        } else {
            // A bound that is not a number, such as a lone ".", is not compared.
            Double minAmt = parseAmount(mAmount);
            Double maxAmt = parseAmount(mMaxAmount);
            if(minAmt != null && maxAmt != null && minAmt > maxAmt) {
                amountErrorText.setVisibility(View.VISIBLE);
            } else {
                amountErrorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grouping commas are stripped as TransactionFilter does, so "1,000" reads as 1000; text that
     * is still not a number gives null.
     */
    private static Double parseAmount(String text) {
        try {
            return Double.valueOf(text.replaceAll(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Needs at least one selected currency; otherwise the currency alert appears and the section
     * stays closed. Opening the section refreshes the label from whatever the inputs already hold.
     */
    private void toggleAmountFilter() {
        if (selectedCurrencies == null || selectedCurrencies.isEmpty()) {
            showCurrencyAlert();
        } else {
            amountSection.setVisibility(View.VISIBLE);
            updateAmountText();
            minAmountInput.addTextChangedListener(amountTextWatcher);
            maxAmountInput.addTextChangedListener(amountTextWatcher);
        }
    }

    private void openCurrencyPicker() {
        Bundle chooseData = new Bundle();
        // The casts require ArrayList instances or null. No arg_choose is set here, unlike the
        // category and beneficiary pickers.
        chooseData.putStringArrayList("arg_data", (ArrayList<String>) currencyOptions);
        chooseData.putStringArrayList("arg_select", (ArrayList<String>) selectedCurrencies);

        // 203 is the code that onSelectionResult routes to updateCurrencyLabel.
        chooseData.putInt("arg_request_code", 203);
        if (navigator != null) {
            navigator.openPicker(chooseData);
        }
    }

    /**
     * Only hides the section. The input texts stay, so updateAmountText can still mark the amount
     * as set and buildFilters still sees it.
     */
    private void hideAmountSection() {
        amountSection.setVisibility(View.GONE);
        updateAmountText();
    }

    /**
     * Resets the stored texts before emptying the inputs. If the watcher is still attached,
     * setText fires updateAmountText, which finds both inputs empty and reaches the same unset
     * state; only then is the watcher removed.
     */
    private void clearAmountFilter() {
        amountSection.setVisibility(View.GONE);
        minAmount = "";
        maxAmount = "";
        amountText.setText(getString(StringRes.filter_not_set));
        hasAmount = false;
        minAmountInput.setText("");
        maxAmountInput.setText("");
        minAmountInput.removeTextChangedListener(amountTextWatcher);
        maxAmountInput.removeTextChangedListener(amountTextWatcher);
    }

    /**
     * Copies the input texts into minAmount and maxAmount and builds the label from one of four
     * cases. Example: an empty min, a max of "500" and currency "EUR" store min "" and max "500",
     * and show the max label for "500" followed by " EUR". With several currencies, only the first
     * is shown.
     */
    private void updateAmountText() {
        String mAmount = minAmountInput.getText().toString();
        String mMaxAmount = maxAmountInput.getText().toString();
        // The currencies may already be cleared while the amount inputs still hold text
        String currency = selectedCurrencies != null && !selectedCurrencies.isEmpty() ? selectedCurrencies.get(0) : "";
        // The amount is taken as set here; only the both-empty branch clears it.
        hasAmount = true;
        if (TextUtils.isEmpty(mAmount) && TextUtils.isEmpty(mMaxAmount)) {
            minAmount = "";
            maxAmount = "";
            amountText.setText(getString(StringRes.filter_not_set));
            hasAmount = false;
        } else if (TextUtils.isEmpty(mAmount)) {
            minAmount = "";
            maxAmount = mMaxAmount;
            // The currency is appended after the formatted text, whereas the range label gets it
            // inside each bound's argument.
            amountText.setText(ApplicationDelegate.getFormattedString(StringRes.amount_max_label, mMaxAmount) + " " + currency);
        } else if (TextUtils.isEmpty(mMaxAmount)) {
            minAmount = mAmount;
            maxAmount = "";
            amountText.setText(ApplicationDelegate.getFormattedString(StringRes.amount_min_label, mAmount) + " " + currency);
        } else {
            minAmount = mAmount;
            maxAmount = mMaxAmount;
            amountText.setText(ApplicationDelegate.getFormattedString(StringRes.amount_range_label, mAmount + " " + currency, mMaxAmount + " " + currency));
        }
        updateApplyButton();
    }

    /**
     * setText with a resource id shows the not-set text. Otherwise both ends are formatted with
     * date and year and joined with " - ".
     */
    public void updateCreatedDateLabel() {
        if (this.createdStartDate == 0 || this.createdEndDate == 0) {
            this.createdDateText.setText(StringRes.filter_not_set);
            hasCreatedDate = false;
        } else {
            String startDateText = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplicationInstance(), this.createdStartDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            String endDateText = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplicationInstance(), this.createdEndDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            String finalText = startDateText + " - " + endDateText;
            this.createdDateText.setText(finalText);
            hasCreatedDate = true;
        }
        updateApplyButton();
    }

    /**
     * Null and empty both read as none. One pick shows its own text, and two or more show a count;
     * for example, three picks give the selected-count text for 3.
     */
    public void updateBeneficiaryLabel() {
        if (selectedBeneficiaries != null) {
            if (selectedBeneficiaries.isEmpty()) {
                beneficiaryText.setText(StringRes.filter_none_selected);
                hasBeneficiary = false;
            } else if (selectedBeneficiaries.size() == 1) {
                beneficiaryText.setText(selectedBeneficiaries.get(0));
                hasBeneficiary = true;
            } else {
                beneficiaryText.setText(ApplicationDelegate.getFormattedString(StringRes.selected_count_label, selectedBeneficiaries.size()));
                hasBeneficiary = true;
            }
        } else {
            beneficiaryText.setText(StringRes.filter_none_selected);
            hasBeneficiary = false;
        }
        updateApplyButton();
    }

    /**
     * Follows the beneficiary rules, and also hides the amount section when no currency remains,
     * since the amount inputs open only with a currency.
     */
    public void updateCurrencyLabel() {
        if (selectedCurrencies != null) {
            if (selectedCurrencies.isEmpty()) {
                currencyText.setText(StringRes.filter_none_selected);
                hasCurrency = false;
                hideAmountSection();
            } else if (selectedCurrencies.size() == 1) {
                currencyText.setText(selectedCurrencies.get(0));
                hasCurrency = true;
            } else {
                currencyText.setText(ApplicationDelegate.getFormattedString(StringRes.selected_count_label, selectedCurrencies.size()));
                hasCurrency = true;
            }
        } else {
            currencyText.setText(StringRes.filter_none_selected);
            hasCurrency = false;
            hideAmountSection();
        }
        updateApplyButton();
    }


    /**
     * Uses the same three cases as the beneficiary row.
     */
    public void updateCategoryLabel() {
        if (selectedCategories != null) {
            if (selectedCategories.isEmpty()) {
                hasCategory = false;
                categoryText.setText(StringRes.filter_none_selected);
            } else if (selectedCategories.size() == 1) {
                categoryText.setText(selectedCategories.get(0));
                hasCategory = true;
            } else {
                categoryText.setText(ApplicationDelegate.getFormattedString(StringRes.selected_count_label, selectedCategories.size()));
                hasCategory = true;
            }
        } else {
            categoryText.setText(StringRes.filter_none_selected);
            hasCategory = false;
        }
        updateApplyButton();
    }

    /**
     * The request codes match those put in the picker bundles: 201 is category, 202 is beneficiary
     * and 203 is currency. Any other code is ignored. The returned list is kept as the selection
     * itself.
     */
    public void onSelectionResult(int requestCode, List<String> texts) {
        if (requestCode == 201) {
            selectedCategories = texts;
            updateCategoryLabel();
        } else if (requestCode == 202) {
            selectedBeneficiaries = texts;
            updateBeneficiaryLabel();
        } else if (requestCode == 203) {
            selectedCurrencies = texts;
            updateCurrencyLabel();
        }
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        if ("tag_alert_currency".equals(dialog.getTag())) {
            openCurrencyPicker();
        }

    }

    @Override
    public void onClick(View v) {
        // Each row opens its picker or date dialog; tv_apply_count resets every filter and
        // ll_apply emits them.
        int id = v.getId();
        if (id == IdRes.fl_cat_label) {
            Bundle chooseData = new Bundle();
            chooseData.putStringArrayList("arg_data", (ArrayList<String>) categoryOptions);
            chooseData.putStringArrayList("arg_select", (ArrayList<String>) selectedCategories);
            chooseData.putString("arg_choose", "multiple_choiceMode");
            chooseData.putInt("arg_request_code", 201);
            if (this.navigator != null) {
                this.navigator.openPicker(chooseData);
            }
        } else if (id == IdRes.fl_bene_label) {
            Bundle chooseData = new Bundle();
            chooseData.putStringArrayList("arg_data", (ArrayList<String>) beneficiaryOptions);
            chooseData.putStringArrayList("arg_select", (ArrayList<String>) selectedBeneficiaries);
            chooseData.putString("arg_choose", "multiple_choiceMode");
            chooseData.putInt("arg_request_code", 202);
            if (this.navigator != null) {
                this.navigator.openPicker(chooseData);
            }
        } else if (id == IdRes.fl_curr_label) {
            openCurrencyPicker();
        } else if (id == IdRes.fl_date_label) {
            Calendar initStart = Calendar.getInstance(Locale.getDefault());
            initStart.setTimeInMillis(startDate);
            Calendar initEnd = Calendar.getInstance(Locale.getDefault());
            initEnd.setTimeInMillis(endDate);

            showDatePicker(new DatePickerDialog.OnDatesSelectedListener() {
                @Override
                public void onDatesSelected(List<Calendar> dates, boolean confirmed) {
                    // Two or more dates give a range from the first to the last. Fewer, such as a
                    // single tapped day, reset both ends to 0 and leave the filter unset. The
                    // confirmed flag is not consulted.
                    if (dates != null && dates.size() > 1) {
                        startDate = dates.get(0).getTimeInMillis();
                        endDate = dates.get(dates.size() - 1).getTimeInMillis();
                    } else {
                        startDate = 0;
                        endDate = 0;
                    }
                    // Refreshes the label and, through it, the apply count.
                    updateDateRangeLabel();
                }
            }, initStart, initEnd);
        } else if (id == IdRes.fl_create_date_label) {
            Calendar initStart = Calendar.getInstance(Locale.getDefault());
            initStart.setTimeInMillis(createdStartDate);
            Calendar initEnd = Calendar.getInstance(Locale.getDefault());
            initEnd.setTimeInMillis(createdEndDate);

            showDatePicker(new DatePickerDialog.OnDatesSelectedListener() {
                @Override
                public void onDatesSelected(List<Calendar> dates, boolean confirmed) {
                    // The created date uses the same range rule.
                    if (dates != null && dates.size() > 1) {
                        createdStartDate = dates.get(0).getTimeInMillis();
                        createdEndDate = dates.get(dates.size() - 1).getTimeInMillis();
                    } else {
                        createdStartDate = 0;
                        createdEndDate = 0;
                    }
                    updateCreatedDateLabel();
                }
            }, initStart, initEnd);
        } else if (id == IdRes.fl_amount_label) {
            toggleAmountFilter();
        } else if (id == IdRes.tv_apply_count) {
            // Clears every row in turn. Each update call refreshes its label and flag, and
            // clearAmountFilter also closes the amount section.
            selectedCategories = null;
            updateCategoryLabel();
            selectedBeneficiaries = null;
            updateBeneficiaryLabel();
            selectedCurrencies = null;
            updateCurrencyLabel();
            clearAmountFilter();
            startDate = 0;
            endDate = 0;
            updateDateRangeLabel();

            createdStartDate = 0;
            createdEndDate = 0;
            updateCreatedDateLabel();
            updateApplyButton();
        } else if (id == IdRes.ll_apply) {
            // Filters reach the host only if a navigator is set; the screen closes either way.
            if (navigator != null) {
                ArrayList<TransactionFilter> filters = buildFilters();
                navigator.onFiltersApplied(filters);
            }
            this.getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizing the window keeps the amount inputs visible above the soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The arg_closed argument defaults to false and is passed to the presenter, which uses it
        // when querying option values.
        boolean isClosed = false;
        if (getArguments() != null && getArguments().containsKey("arg_closed")) {
            isClosed = getArguments().getBoolean("arg_closed");
        }
        // Built here, before onViewCreated, so that restoreFilters can attach it through
        // toggleAmountFilter.
        amountTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAmountText();
            }
        };
        presenter = new TransactionFilterPresenterImpl();
        // bindModel runs before attachView in onViewCreated, so the presenter has its repository
        // when it loads the options.
        presenter.bindModel(isClosed);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing before the base call keeps the activity's own items off this screen's menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_transaction_filter, container, false);
        contentView = view;
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar becomes the action bar with an up arrow. The options menu is enabled only
        // when that succeeds.
        Toolbar toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                this.setHasOptionsMenu(true);
            }
        }
        applyCountText = view.findViewById(IdRes.tv_apply_count);
        // The reset text and the apply button both route to onClick.
        applyCountText.setOnClickListener(this);
        // Starts disabled; updateApplyButton enables it once any row is set.
        applyCountText.setEnabled(false);
        applyButton = view.findViewById(IdRes.ll_apply);
        applyButton.setOnClickListener(this);
        categoryText = view.findViewById(IdRes.tv_cat_label);
        view.findViewById(IdRes.fl_cat_label).setOnClickListener(this);

        beneficiaryText = view.findViewById(IdRes.tv_bene_label);
        view.findViewById(IdRes.fl_bene_label).setOnClickListener(this);

        view.findViewById(IdRes.fl_curr_label).setOnClickListener(this);
        currencyText = view.findViewById(IdRes.tv_curr_label);

        view.findViewById(IdRes.fl_date_label).setOnClickListener(this);
        dateRangeText = view.findViewById(IdRes.tv_date_label);

        view.findViewById(IdRes.fl_create_date_label).setOnClickListener(this);
        createdDateText = view.findViewById(IdRes.tv_create_date_label);

        view.findViewById(IdRes.fl_amount_label).setOnClickListener(this);
        amountText = view.findViewById(IdRes.tv_amount_label);

        amountSection = view.findViewById(IdRes.ll_amount_group);
        amountErrorText = view.findViewById(IdRes.tv_amount_err);
        minAmountLayout = view.findViewById(IdRes.et_amount_min_container);
        minAmountInput = view.findViewById(IdRes.et_min_amount);
        // Focusing the min field and every edit to it re-run the range check, so the error text
        // tracks the current pair.
        minAmountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    validateAmountRange(minAmountInput, minAmountLayout);
                }
            }
        });
        minAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAmountRange(minAmountInput, minAmountLayout);
            }
        });
        maxAmountLayout = view.findViewById(IdRes.et_amount_max_container);
        maxAmountInput = view.findViewById(IdRes.et_max_amount);

        // The max field runs the same check on focus and on edit.
        maxAmountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus) {
                    validateAmountRange(minAmountInput, minAmountLayout);
                }
            }
        });
        maxAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateAmountRange(maxAmountInput, maxAmountLayout);
            }
        });
        // Must come after every view lookup above, since restoring writes labels and input text.
        // attachView runs last so the presenter then fills the option lists.
        restoreFilters();

        presenter.attachView(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Emits types in a fixed order: one 100 per category, one 101 per beneficiary, 102 and 103 for
     * date ranges whose ends are both non-zero, at most one 104, then one 105 per currency.
     */
    public ArrayList<TransactionFilter> buildFilters() {
        ArrayList<TransactionFilter> filters = new ArrayList<>();
        if (selectedCategories != null) {
            for (String category : selectedCategories) {
                filters.add(new TransactionFilter(100, category));
            }
        }

        if (selectedBeneficiaries != null) {
            for (String bene : selectedBeneficiaries) {
                filters.add(new TransactionFilter(101, bene));
            }
        }
        if (startDate != 0 && endDate != 0) {
            filters.add(new TransactionFilter(102, startDate, endDate));
        }
        if (createdStartDate != 0 && createdEndDate != 0) {
            filters.add(new TransactionFilter(103, createdStartDate, createdEndDate));
        }
        // An amount filter is emitted for a single bound, or for two bounds with min not above
        // max; an inverted range, or two bounds one of which is not a number, is dropped with no
        // filter at all.
        Double minAmt = parseAmount(minAmount);
        Double maxAmt = parseAmount(maxAmount);
        if ((minAmt != null && maxAmt != null && minAmt <= maxAmt) ||
                (!TextUtils.isEmpty(minAmount) && TextUtils.isEmpty(maxAmount)) ||
                (TextUtils.isEmpty(minAmount) && !TextUtils.isEmpty(maxAmount))) {
            TransactionFilter amountFilter = new TransactionFilter(104, minAmount, maxAmount);
            if (selectedCurrencies != null && !selectedCurrencies.isEmpty()) {
                // With several selected currencies the amount filter takes the first one, as the
                // amount label does.
                amountFilter.setCurrency(selectedCurrencies.get(0));
            }
            filters.add(amountFilter);
        }

        // Currencies are emitted whether or not an amount filter was added, each as its own 105
        // entry.
        if (selectedCurrencies != null) {
            for (String currency : selectedCurrencies) {
                filters.add(new TransactionFilter(105, currency));
            }
        }
        return filters;
    }

    /**
     * Reverses buildFilters from the arg_transaction_filter list, and getArguments must be
     * non-null. Types 100, 101 and 105 append their labels to the selections. Types 102 and 103
     * overwrite the date ranges, and 104 sets the amount texts, so a later duplicate of those
     * wins.
     */
    public void restoreFilters() {
        if (getArguments().containsKey("arg_transaction_filter")) {
            List<TransactionFilter> filters  = (List<TransactionFilter>) getArguments().getSerializable("arg_transaction_filter");

            if (filters != null && !filters.isEmpty()) {
                for (TransactionFilter filter : filters) {
                    if (filter.getType() == 100) {
                        if (selectedCategories == null) {
                            selectedCategories = new ArrayList<>();
                        }
                        selectedCategories.add(filter.getLabel());
                    } else if (filter.getType() == 101) {
                        if (selectedBeneficiaries == null) {
                            selectedBeneficiaries = new ArrayList<>();
                        }
                        selectedBeneficiaries.add(filter.getLabel());
                    } else if (filter.getType() == 105) {
                        if (selectedCurrencies == null) {
                            selectedCurrencies = new ArrayList<>();
                        }
                        selectedCurrencies.add(filter.getLabel());
                    } else if (filter.getType() == 102) {
                        startDate = filter.getStartTime();
                        endDate = filter.getEndTime();
                    } else if (filter.getType() == 103) {
                        createdStartDate = filter.getStartTime();
                        createdEndDate = filter.getEndTime();
                    } else if (filter.getType() == 104) {
                        minAmount = filter.getMinText();
                        maxAmount = filter.getMaxText();
                    }
                }
                // Labels refresh only when the list held filters; an empty or missing list leaves
                // the rows as the layout shows them.
                updateCategoryLabel();
                updateBeneficiaryLabel();
                // Currencies are restored before the amount, so toggleAmountFilter below finds
                // one. A list with an amount but no currency shows the currency alert instead.
                updateCurrencyLabel();
                updateDateRangeLabel();
                updateCreatedDateLabel();

                // Either bound being set is enough to reopen the amount section.
                if (!TextUtils.isEmpty(minAmount) || !TextUtils.isEmpty(maxAmount)) {
                    // Setting the inputs runs the range check. The label is then built inside
                    // toggleAmountFilter, since amountTextWatcher is not attached yet.
                    minAmountInput.setText(minAmount);
                    maxAmountInput.setText(maxAmount);
                    toggleAmountFilter();
                }


            }

        }
    }

    /**
     * Follows the same rule as the created date label: 0 on either end shows the not-set text.
     */
    public void updateDateRangeLabel() {
        if (this.startDate == 0 || this.endDate == 0) {
            this.dateRangeText.setText(StringRes.filter_not_set);
            hasDateRange = false;
        } else {
            String startDateText = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplicationInstance(), this.startDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            String endDateText = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplicationInstance(), this.endDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            String finalText = startDateText + " - " + endDateText;
            this.dateRangeText.setText(finalText);
            hasDateRange = true;
        }

        updateApplyButton();
    }

    @Override
    public void setCurrencies(List<String> currencies) {
        // The presenter's lists become the options offered by the pickers.
        currencyOptions = currencies;
    }

    @Override
    public void setSubCategories(List<String> subCategories) {
        categoryOptions = subCategories;
    }

    @Override
    public void setBeneficiaries(List<String> subCategories) {
        beneficiaryOptions = subCategories;
    }

    /**
     * Needed both for the pickers and for delivering applied filters.
     */
    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * openPicker receives a bundle with arg_data, arg_select and arg_request_code, plus arg_choose
     * for the category and beneficiary pickers. onSelectionResult takes the same request codes
     * back.
     */
    public interface Navigator {
        public void openPicker(Bundle data);

        public void onFiltersApplied(ArrayList<TransactionFilter> filters);
    }
}
