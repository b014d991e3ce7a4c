/*
 * Screen for editing the user's full name. onCreate unwraps the user from the "UserObjectVO"
 * argument and binds it to a new presenter, and onViewCreated fills the name field, sets its
 * length limit and attaches the view. The save item is enabled while the trimmed input differs
 * from the stored full name. Saving checks the raw length against a configured limit, then splits
 * the trimmed name into first and last parts and calls createUser. onSaveResult finishes with
 * RESULT_OK on success, or re-enables the form and offers a retry on failure.
 */
package app.binder.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.kit.ApplicationDelegate;
import app.ui.base.PresenterFragment;
import app.util2.StringUtil;
import app.util4.ActorNameUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import app.model.UserProfile;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.ResourceIdsA;
import app.res.StringRes;

public class UserEditFragment extends PresenterFragment<UserEditPresenter> implements UserEditView {

    private Toolbar toolbar;
    private TextInputEditText nameInput;
    private TextInputLayout nameLayout;
    private MenuItem saveItem;
    /**
     * The user being edited, taken from the arguments. Its full name is both the initial text and
     * the baseline for the save state.
     */
    private UserProfile userObject;

    /**
     * Save is enabled only when the trimmed input differs from the full name. This needs
     * userObject to be non-null.
     */
    private void updateSaveState() {
        // Example: with full name "Ann Lee", the input " Ann Lee " trims to an equal string, so
        // save is disabled.
        String input = nameInput.getText().toString().trim();
        String userName = userObject.getFullName();
        if (input.equals(userName)) {
            setSaveEnabled(false);
        } else {
            setSaveEnabled(true);
        }
    }

    private void setupToolbar() {
        // Nothing is set up while the fragment is detached from an activity.
        if (getActivity() == null)
            return;

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The user arrives as a wrapped UserObjectVO under the key "UserObjectVO". Missing
            // arguments or a null unwrap leave userObject null.
            UserObjectVO object = (UserObjectVO) Parcels.unwrap(getArguments().getParcelable("UserObjectVO"));
            if (object != null) {
                this.userObject = object.toUserObject();
            }
        }

        // The presenter is bound to the model before any view exists; attachView happens later, in
        // onViewCreated.
        this.presenter = new AccountBindPresenter();
        presenter.bindModel(userObject);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.userEditMenu, menu);
        saveItem = menu.findItem(IdRes.menuSave);
        // Save starts disabled each time the menu is built. Until then saveItem is null, and
        // setSaveEnabled ignores calls.
        setSaveEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (i == IdRes.menuSave) {
            String firstName = nameInput.getText().toString().trim();
            // The length check uses the untrimmed text, so surrounding spaces count toward the
            // limit. For example, with a limit of 20, a 21-character entry shows the dialog and
            // saves nothing.
            if (nameInput.getText().length() > getResources().getInteger(ResourceIdsA.idFirst)) {
                showDiscardDialog();
            } else if ((!StringUtil.isEmpty(firstName) &&
                    !StringUtil.isEmpty(firstName))) {

                if (presenter != null) {
                    // The input and the save item stay locked while the request runs; onSaveResult
                    // unlocks them on failure.
                    nameLayout.setEnabled(false);
                    setSaveEnabled(false);

                    String name = firstName;
                    // The whole trimmed text is passed as the name, and the first and last parts
                    // come from splitting that same text.
                    String first = ActorNameUtils.getFirstName(name);
                    String last = ActorNameUtils.getLastName(name);
                    presenter.createUser(name, first, last);
                }
            } else if (StringUtil.isEmpty(firstName) || StringUtil.isEmpty(firstName.trim())) {
                // Reached only for blank input; for example, "   " trims to empty and shows the
                // name-required error.
                nameLayout.setError(ApplicationDelegate.getStringResource(StringRes.nameRequired));
            }
        }

        // The save branch does not return early, so the method's result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        setupToolbar();

        nameLayout = view.findViewById(IdRes.nameLayout);
        nameInput = view.findViewById(IdRes.nameInput);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The save state is recomputed after every edit.
                updateSaveState();

                // Any non-empty text, even only spaces, clears the error set by the save action.
                if (!StringUtil.isEmpty(s.toString())) {
                    nameLayout.setErrorEnabled(false);
                }
            }
        });

        if (userObject != null) {
            // Never cut off an existing name that is longer than the configured limit
            int length = userObject.getFullName().length();
            // Example: a 40-character name with a configured limit of 30 gives a filter of 40.
            int max = Math.max(length, getResources().getInteger(ResourceIdsA.idFirst));
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
            // The filter is set before the text so the full name is not cut off; setText also
            // fires the watcher.
            nameInput.setText(userObject.getFullName());
        }

        presenter.attachView(this);
    }

    @Override
    public void onSaveResult(boolean success) {
        if (success) {
            // The caller learns of a successful save through RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            setSaveEnabled(true);
            nameLayout.setEnabled(true);
            // The form is unlocked again so the user can correct the name and retry.
            AndroidUtils.showRetryDialog(getActivity(), null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentUserEdit, container, false);
    }

    private void showDiscardDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        // The dialog is not cancelable, so the only way out is OK, which moves focus back to the
        // field.
        builder.setTitle(StringRes.nameTooLongTitle).setMessage(StringRes.nameTooLongMessage).setPositiveButton(StringRes.dialogOk, this::focusInput).setCancelable(false);
        builder.show();
    }

    private void focusInput(DialogInterface dialog, int which) {
        nameInput.requestFocusFromTouch();
    }

    /**
     * Does nothing until the options menu has been created.
     */
    private void setSaveEnabled(boolean enable) {
        if (saveItem != null) {
            saveItem.setEnabled(enable);
        }
    }
}
