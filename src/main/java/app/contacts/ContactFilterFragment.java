/*
 * Lets the user pick a contact filter on a full-screen page and returns it to the host activity.
 * onCreate seeds filterType and availableClientOnly from the arguments, along with whether user
 * presence is on. Each row tap changes that shared state and calls updateFilterView, which redraws
 * the icons and label and enables confirm only when the choice differs from the arguments. When
 * presence is on, the client row opens a single-choice dialog that sets the availability flag.
 * Confirm puts both values into an Intent with RESULT_OK and finishes the activity, while the
 * navigation icon finishes it with RESULT_CANCELED.
 */
package app.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ContactFilterFragment extends BaseViewFragment implements View.OnClickListener {

    public static final String TAG2 = ContactFilterFragment.class.getSimpleName();

    private ImageView allIcon;
    private ImageView externalIcon;
    private ImageView clientIcon;
    private ImageView internalIcon;
    private TextView filterLabel;

    private Button resetButton;
    private Button confirmButton;

    /**
     * Current filter code. The row clicks in onClick set 1, 4, 2 or 8, and 15 is the default used
     * when there are no arguments and after reset. The code is returned unchanged in the result.
     */
    private int filterType = 15;
    /**
     * Matters only when filterType is 2; every other row click and reset clears it to false.
     */
    boolean availableClientOnly = false;

    /**
     * Kept by showFilterDialog so readDialogChoice can read the checked position when OK is
     * pressed.
     */
    private AlertDialog filterDialog;
    /**
     * Read from the arguments in onCreate. When false, the client row applies type 2 directly
     * instead of opening the dialog, and updateFilterView hides the filter label.
     */
    private boolean userPresenceEnabled = true;

    /**
     * Maps the dialog's checked position onto availableClientOnly by matching the option text, and
     * always returns 2, so OK always selects the client filter. Position 0 gives false and
     * position 1 gives true. With nothing checked (-1) the flag keeps its previous value.
     */
    private int readDialogChoice() {
        if (filterDialog != null) {
            // Must hold the same strings in the same order as showFilterDialog, because the
            // checked position indexes this array.
            CharSequence[] options = new CharSequence[] {
                    getString(StringRes.all_clients),
                    getString(StringRes.available_clients_only),
            };

            int choice2 = filterDialog.getListView().getCheckedItemPosition();
            if (choice2 != -1) {
                CharSequence item2 = options[choice2];
                if (TextUtils.equals(item2, getString(StringRes.all_clients))) {
                    availableClientOnly = false;
                } else if (TextUtils.equals(item2, getString(StringRes.available_clients_only))) {
                    availableClientOnly = true;
                }
            }
        }
        return 2;
    }

    /**
     * Closing with RESULT_CANCELED means no filter extras reach the caller.
     */
    private void onNavigationClick(View view) {
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finish();
    }

    /**
     * OK handler of the dialog. Its parameters are ignored and the choice is read through the
     * filterDialog field.
     */
    private void onFilterTypeChosen(final DialogInterface dialog, final int which) {
        filterType = readDialogChoice();
        updateFilterView();
    }

    /**
     * Writes both values under the same keys that onCreate reads from the arguments. filterType
     * goes through putSerializable, so the int is boxed to an Integer.
     */
    private void applyFilter() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact_filter_type", filterType);
        bundle.putBoolean("contact_filter_available_client", availableClientOnly);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        getHostActivity().finish();
    }

    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Restores the default code 15 and clears the flag. With 15, updateFilterView hides every icon
     * and disables the reset button.
     */
    private void resetFilter() {
        filterType = 15;
        availableClientOnly = false;
        updateFilterView();
    }

    /**
     * Preselects an option only when the client filter is already active. For example, type 2 with
     * the flag set checks item 1, while type 4 leaves nothing checked (-1).
     */
    private void showFilterDialog() {
        CharSequence[] options = new CharSequence[] {
                getString(StringRes.all_clients),
                getString(StringRes.available_clients_only),
        };

        int checked = -1;
        if (filterType == 2) {
            checked = availableClientOnly ? 1 : 0;
        }

        MaterialAlertDialogBuilder ad = new MaterialAlertDialogBuilder(getContext());
        // Not cancelable, so the dialog closes only through OK or Cancel. Cancel just dismisses it
        // and leaves the filter state untouched.
        ad.setTitle(StringRes.client_filter_title)
                .setPositiveButton(StringRes.ok, (dialog, which) -> ContactFilterFragment.this.onFilterTypeChosen(dialog, which))
                .setNegativeButton(StringRes.cancel, (dlg, which) -> dismissDialog(dlg, which))
                .setSingleChoiceItems(options, checked, null)
                .setCancelable(false);
        filterDialog = ad.show();
    }

    /**
     * Despite the parameter name, this toggles only the reset button, and skips it while the
     * button is still unassigned.
     */
    private void setApplyEnabled(boolean isAll) {
        if (resetButton != null) {
            resetButton.setEnabled(isAll);
        }
    }

    /**
     * Rebuilds the whole display from filterType and availableClientOnly: it hides all four icons,
     * shows at most one, sets the label and enables reset for any known code other than 15. The
     * icon fields are used without null checks, so this must run only after onViewCreated has
     * looked them up. A code that matches no branch, such as 0, leaves every icon hidden and the
     * reset button as it was.
     */
    protected void updateFilterView() {
        // hide all icons.
        allIcon.setVisibility(View.GONE);
        externalIcon.setVisibility(View.GONE);
        clientIcon.setVisibility(View.GONE);
        internalIcon.setVisibility(View.GONE);

        // The label is only ever hidden here; this method never makes it visible again.
        if (!userPresenceEnabled) {
            filterLabel.setVisibility(View.GONE);
        }

        // Default text; only type 2 with the flag set replaces it.
        filterLabel.setText(StringRes.all_clients);
        if (filterType == 15) {
            setApplyEnabled(false);
        } else if (filterType == 1) {
            allIcon.setVisibility(View.VISIBLE);
            setApplyEnabled(true);
        } else if (filterType == 4) {
            externalIcon.setVisibility(View.VISIBLE);
            setApplyEnabled(true);
        } else if (filterType == 2) {
            clientIcon.setVisibility(View.VISIBLE);
            if (availableClientOnly) {
                filterLabel.setText(StringRes.available_clients_only);
            } else {
                filterLabel.setText(StringRes.all_clients);
            }
            setApplyEnabled(true);
        } else if (filterType == 8) {
            internalIcon.setVisibility(View.VISIBLE);
            setApplyEnabled(true);
        }

        // Confirm is enabled only while the current choice differs from what the arguments
        // supplied.
        if (confirmButton != null) {
            confirmButton.setEnabled(hasFilterChanged());
        }
    }

    @Override
    public void onClick(View v) {
        // Each row sets its own code and clears the availability flag before redrawing. The
        // confirm button goes to applyFilter instead.
        final int id = v.getId();
        if (id == IdRes.layout_filter_local) {
            filterType = 1;
            availableClientOnly = false;
            updateFilterView();
        } else if (id == IdRes.layout_filter_remote) {
            filterType = 4;
            availableClientOnly = false;
            updateFilterView();
        } else if (id == IdRes.layout_filter_client) {
            if (userPresenceEnabled) {
                showFilterDialog();
            } else {
                filterType = 2;
                availableClientOnly = false;
                updateFilterView();
            }
        } else if (id == IdRes.layout_filter_internal) {
            filterType = 8;
            availableClientOnly = false;
            updateFilterView();
        } else if (id == IdRes.btn_confirm) {
            applyFilter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasFilterChanged later compares the state against these same argument values.
        filterType = getFilterTypeArg();
        availableClientOnly = isAvailableClientArg();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Presence defaults to true when the key is absent.
            userPresenceEnabled = getArguments().getBoolean("is_User_Presence_Enabled", true);
        }
    }

    /**
     * Without arguments the default is 15. A bundle that lacks the key makes Bundle.getInt return
     * 0.
     */
    private int getFilterTypeArg() {
        if (getArguments() != null) {
            return getArguments().getInt("contact_filter_type");
        }
        return 15;
    }

    private boolean isAvailableClientArg() {
        if (getArguments() != null) {
            return getArguments().getBoolean("contact_filter_available_client", false);
        }
        return false;
    }

    /**
     * Example: opened with type 2 and the flag false, picking available-only keeps the type at 2
     * but flips the flag, so this returns true. The flag is ignored for every other type.
     */
    private boolean hasFilterChanged() {
        return filterType != getFilterTypeArg() ||
                (filterType == 2 && availableClientOnly != isAvailableClientArg());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_contact_filter, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (MaterialToolbar) view.findViewById(IdRes.toolbar);
        MenuItem applyItem = toolbar.getMenu().findItem(IdRes.menu_apply);
        View applyItemView = applyItem.getActionView();
        resetButton = applyItemView.findViewById(IdRes.btn_reset);
        resetButton.setText(StringRes.reset);
        resetButton.setOnClickListener(view1 -> ContactFilterFragment.this.onResetClick(view1));

        // Reset starts disabled; the updateFilterView call at the end then sets it from the actual
        // filter.
        setApplyEnabled(false);

        toolbar.setNavigationOnClickListener(view1 -> ContactFilterFragment.this.onNavigationClick(view1));

        confirmButton = view.findViewById(IdRes.btn_confirm);
        confirmButton.setOnClickListener(this);

        view.findViewById(IdRes.layout_filter_local).setOnClickListener(this);
        view.findViewById(IdRes.layout_filter_remote).setOnClickListener(this);
        view.findViewById(IdRes.layout_filter_client).setOnClickListener(this);
        view.findViewById(IdRes.layout_filter_internal).setOnClickListener(this);

        // Hide the internal contact option if it's not enabled.
        view.findViewById(IdRes.layout_filter_internal).setVisibility(
                SessionManager.getInstance().getMessageCache().getOrgConfig().isInternalContactEnabled() ? View.VISIBLE : View.GONE);
        // The divider follows the same org setting, so no separator is left behind when the
        // internal row is hidden.
        view.findViewById(IdRes.divider_filter_internal).setVisibility(
                SessionManager.getInstance().getMessageCache().getOrgConfig().isInternalContactEnabled() ? View.VISIBLE : View.GONE);

        // These views must be found before updateFilterView runs, because it dereferences them.
        allIcon = view.findViewById(IdRes.iv_filter_local);
        externalIcon = view.findViewById(IdRes.iv_filter_remote);
        clientIcon = view.findViewById(IdRes.iv_filter_client);
        internalIcon = view.findViewById(IdRes.iv_filter_internal);
        filterLabel = view.findViewById(IdRes.tv_client_filter);
        updateFilterView();
    }

    private void onResetClick(View view) {
        resetFilter();
    }
}
