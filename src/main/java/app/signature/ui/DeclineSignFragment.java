/*
 * Screen where a signer enters a reason for declining a sign document. onCreate builds the
 * presenter and binds it when a BinderObjectVO argument is present; onViewCreated installs the
 * toolbar and then attaches the view. Submitting returns the reason and the incoming
 * "BinderObjectVO" and "KEY_SIGN_FILE" arguments to the host with RESULT_OK and finishes. When the
 * presenter reports the document deleted, showConfirmDialog shows a non-cancelable notice whose
 * only button closes the screen without a result.
 */
package app.signature.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.MenuButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import app.kit.ApplicationDelegate;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;
import app.util4.ActorNameUtils;
import app.util4.WorkflowUtil;

import app.model.Board;
import app.model.SignDocument;

public class DeclineSignFragment extends PresenterFragment<SignPresenter> implements View.OnClickListener, SignView {

    /**
     * Read from the "KEY_SIGN_FILE" argument; drives the title and the deletion match in the
     * presenter.
     */
    private SignDocument signFile;
    /**
     * Creator's fallback display name, shown in the deletion dialog; stays null when there is no
     * sign document.
     */
    private String signFileName;
    /**
     * Set only in onViewCreated; showSignCountHint is called only after it is checked non-null.
     */
    private ActionBar actionBar;
    private TextInputEditText declineReasonInput;

    private MenuItem declineMenuItem;

    private void submitDecline() {

        // When the network or business check fails, nothing is returned to the host and the screen
        // stays open.
        if (!AndroidUtils.checkNetworkAndBiz(getContext())) return;

        Intent data = new Intent();
        data.putExtra("KEY_DECLINE_REASON", declineReasonInput.getText().toString());
        // Both arguments are passed through as the same Parcelables that were received, so the
        // host gets back exactly what it sent.
        data.putExtra("BinderObjectVO", (Parcelable) getArguments().getParcelable("BinderObjectVO"));
        data.putExtra("KEY_SIGN_FILE", (Parcelable) getArguments().getParcelable("KEY_SIGN_FILE"));
        getHostActivity().setResult(Activity.RESULT_OK, data);
        UiUtils.finishActivity(getHostActivity());
    }

    private void showSignCountHint() {
        if (signFile != null) {
            // Example: an ordinal of 0 shows the Important_Dates title, and 2 shows the count hint
            // formatted with 2; a board that is not a user type shows the document name instead.
            Board binderObject = new Board(signFile.getId());
            if (binderObject.isUserType()) {
                int ordinal = WorkflowUtil.getStepOrdinal(binderObject, signFile);
                if (ordinal == 0) {
                    actionBar.setTitle(getString(StringRes.Important_Dates));
                } else {
                    actionBar.setTitle(
                            getString(StringRes.signature_sign_count_hint, ordinal));
                }
            } else {
                actionBar.setTitle(signFile.getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new presenter is made on every onCreate, so no presenter state survives recreation.
        presenter = new SignPresenterImpl();

        signFile = getArguments().getParcelable("KEY_SIGN_FILE");
        if (signFile != null) {
            signFileName = ActorNameUtils.getUserFallbackName(signFile.getCreator());
        }
        BinderObjectVO binderObjectVO = null;
        if(super.getArguments() != null) {

            binderObjectVO = (BinderObjectVO) Parcels.unwrap(super.getArguments().getParcelable("BinderObjectVO"));
        }
        // bindModel and setSignFile run only when the VO unwraps to non-null; the presenter's
        // attachView depends on that binding having run.
        if (binderObjectVO != null) {
            presenter.bindModel(binderObjectVO);
            presenter.setSignFile(signFile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_decline_sign, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_decline_sign, menu);
        declineMenuItem = menu.findItem(IdRes.menu_decline);
        // The item gets a custom action view, and taps on an action view do not reach
        // onOptionsItemSelected, so the button calls submitDecline itself.
        MenuButton btn = new MenuButton(getContext());
        btn.setText(getString(StringRes.Decline));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDecline();
            }
        });
        declineMenuItem.setActionView(btn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Covers selection of the item when its action view is not used.
        if (item.getItemId() == IdRes.menu_decline) {
            submitDecline();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(IdRes.toolbar);
            // The toolbar must become the support action bar before getSupportActionBar can return
            // it.
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                showSignCountHint();
                // The menu is requested only when an action bar exists, since both the title and
                // the decline item live on it.
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        // Back navigation sets no result, so the host receives RESULT_CANCELED and
                        // no reason.
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }

        declineReasonInput = view.findViewById(IdRes.et_decline_reason);
        TextView inputHint = view.findViewById(IdRes.tv_input_hint);
        // The hint starts at 100 characters remaining; nothing in this class updates it while
        // typing.
        String inputHintStr = ApplicationDelegate.getFormattedString(StringRes.Characters_remaining, 100);
        inputHint.setText(inputHintStr);

        // Attached last, once the views exist, because the presenter may call showConfirmDialog
        // from then on.
        presenter.attachView(this);
    }

    @Override
    public void showConfirmDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        // Not cancelable, so the user can leave only through Close, which finishes the activity.
        builder.setCancelable(false);
        builder.setMessage(getString(StringRes.sign_file_deleted_hint, signFileName));
        builder.setPositiveButton(StringRes.Close, this::onDialogConfirmed);
        builder.show();
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        UiUtils.finishActivity(requireActivity());
    }

    /**
     * Required by View.OnClickListener; this class registers itself on no view, so it is not
     * invoked from here.
     */
    @Override
    public void onClick(View v) {

    }

}
