/*
 * A contact form screen that collects a name, an email and a message and sends them, along with
 * the "domain" argument, through a ContactUsPresenterImpl. The presenter is created in onCreate,
 * attached in onViewCreated and detached in onDestroyView. It reports back through showSending,
 * hideSending, onSendSuccess and showSendError. On success a snackbar is queued on
 * PendingActionQueue, and then activities are finished according to MepClient.isLinked().
 */
package app.contactus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.password.ForgotPasswordActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.res.MepClient;
import app.ui.base.BaseViewFragment;
import app.util4.AppManager;
import app.util4.PendingAction;
import app.util4.PendingActionQueue;
import app.util4.SnackbarUtils;
import app.util4.TextValidator;

public class ContactUsFragment extends BaseViewFragment implements ContactUsView, TextWatcher {

    private ContactUsPresenter presenter;
    private EditText nameField;
    private EditText emailField;
    private EditText messageField;
    private MaterialButton sendButton;
    private View progressView;

    /**
     * Stores tokenPrefix under "domain", which submit reads back from the arguments. Without this
     * factory, getArguments() in submit would be null.
     */
    public static ContactUsFragment newInstance(String tokenPrefix) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("domain", tokenPrefix);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter lives as long as the fragment instance, while attach and detach follow
        // each view. A recreated view therefore reattaches this same presenter.
        presenter = new ContactUsPresenterImpl();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_contact_us);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        nameField = view.findViewById(R.id.et_contact_us_name);
        emailField = view.findViewById(R.id.et_contact_us_email);
        messageField = view.findViewById(R.id.et_contact_us_message);
        sendButton = view.findViewById(R.id.btn_contact_us_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Send starts disabled. The watchers are added only after all three fields and sendButton
        // are looked up, because afterTextChanged reads every one of them.
        sendButton.setEnabled(false);
        progressView = view.findViewById(R.id.progress_indicator);
        nameField.addTextChangedListener(this);
        emailField.addTextChangedListener(this);
        messageField.addTextChangedListener(this);
    }

    private void retrySubmit() {
        submit();
    }

    private void submit() {
        // When checkNetworkWithRetry returns false, nothing is sent. The retry callback re-enters
        // submit, so the fields are read fresh on that attempt.
        if (!AndroidUtils.checkNetworkWithRetry(getContext(), () -> retrySubmit())) {
            return;
        }
        String name = nameField.getText().toString();
        // Only the email is trimmed, which matches the trimmed value afterTextChanged validated.
        // Name and message go out as typed.
        String email = emailField.getText().toString().trim();
        String message = messageField.getText().toString();
        String domain = getArguments().getString("domain");
        presenter.sendContactUs(domain, email, name, message);
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), emailField);
    }

    @Override
    public void onSendSuccess() {
        // The snackbar is queued instead of being shown on this view, because the lines below may
        // finish the host activity. The queued action shows it in the content view of whatever
        // Activity runs it.
        PendingActionQueue.getInstance().enqueue(new PendingAction() {
            @Override
            public void run(Activity activity) {
                View view = activity.findViewById(android.R.id.content);
                SnackbarUtils.showStringResAtBottom(view, R.string.Message_sent, Snackbar.LENGTH_SHORT);
            }
        });
        // When linked, ForgotPasswordActivity instances and the host activity are finished.
        // Otherwise AppManager is asked to finish activities of every class except
        // OnBoardingActivity.
        if (MepClient.isLinked()) {
            AppManager.getInstance().finishActivitiesOfClass(ForgotPasswordActivity.class);
            getHostActivity().finish();
        }else {
            AppManager.getInstance().finishActivitiesExceptClass(OnBoardingActivity.class);
        }
    }

    @Override
    public void showSendError() {
        FragmentActivity activity = getHostActivity();
        // The reply is asynchronous and may arrive after the fragment has left its activity,
        // leaving nothing to build the dialog on.
        if (activity == null) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void showSending() {
        // Clearing the text makes room for the progress indicator, and disabling the button blocks
        // a second submit while the request runs.
        sendButton.setText(null);
        sendButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSending() {
        sendButton.setText(R.string.Send);
        sendButton.setEnabled(true);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // All three fields share this watcher, so any edit rechecks every field. Name and message
        // count only if they are non-blank after trimming: "  " keeps Send disabled.
        boolean enable = nameField != null && nameField.getText().toString().trim().length() > 0
                && emailField != null && TextValidator.isEmail(emailField.getText().toString().trim())
                && messageField != null && messageField.getText().toString().trim().length() > 0;
        sendButton.setEnabled(enable);
    }
}
