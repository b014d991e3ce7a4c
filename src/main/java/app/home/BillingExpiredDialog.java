/*
 * Shows a dialog that cannot be cancelled, with a title, a message and two buttons chosen by
 * subscription state. onCreate applies the branded theme and reads the type argument; onCreateView
 * inflates the layout; onViewCreated binds the views, registers this class as their click listener
 * and calls updateViews. The view fields are therefore null until onViewCreated runs. Clicks go
 * through onClick to contactSupport, which opens the policy page or composes an email, or to
 * performAction, which logs out, unlinks, or notifies the listener and dismisses.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.branding.OrgBranding;
import app.link.LinkUtils;
import app.meet3.MyProfileInteractorImpl;
import app.model.AccountEntity;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.AppManager;
import app.util5.AppHelper;

/**
 * A dialog shown when billing has expired.
 */
public class BillingExpiredDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Bound in onViewCreated. updateViews null-checks the title, message and contact views but
     * dereferences actionButton directly.
     */
    private AppCompatTextView titleText;
    private AppCompatTextView messageText;
    private MaterialButton contactButton;
    private MaterialButton actionButton;
    /**
     * Overwritten in onCreate by the value stored under "arg_type"; the default only holds before
     * that.
     */
    private int argType = 3;
    /**
     * Optional. Only performAction's unlinked path calls it, and it does so before dismiss().
     */
    private DismissListener dismissListener;

    /**
     * Active subscription: the first title and message pair, the contact button hidden with empty
     * text, and the action button visible. Otherwise: the second pair and the contact button
     * shown. Its label and the action button's visibility then depend on isFreemiumOrgExpired.
     */
    private void updateViews() {
        String title;
        String message;
        String text = "";
        int typeVisible = View.GONE;
        // Reset on every call so that a hide from an earlier call does not persist.
        actionButton.setVisibility(View.VISIBLE);

        if(MyProfileInteractorImpl.getInstance().getConfig().isActiveSubscription()){
            title = getString(StringRes.Zu);
            message = getString(StringRes.Ej);
        } else{
            title = getString(StringRes.Sj);
            message = getString(StringRes.Hj);
            if (isFreemiumOrgExpired()) {
                text = getString(StringRes.K4);
                actionButton.setVisibility(View.GONE);
            } else {
                text = getString(StringRes.H4);
            }
            // Only this branch shows the contact button; text stays "" on the other branch.
            typeVisible = View.VISIBLE;
        }

        if (titleText != null) {
            titleText.setText(title);
        }
        if (messageText != null) {
            messageText.setText(message);
        }
        if (contactButton != null) {
            // typeVisible only ever holds GONE or VISIBLE, so this passes it through unchanged.
            contactButton.setVisibility(typeVisible == View.GONE ? View.GONE : View.VISIBLE);
            contactButton.setText(text);
        }
    }

    /**
     * True only when users can be invited and the group's subscription status equals 300. Both the
     * button layout and contactSupport use it, so the label and the click action stay consistent.
     */
    private boolean isFreemiumOrgExpired(){
        int groupSubscriptionStatus = SessionManager.getInstance().getMessageCache().getGroup().getSubscriptionStatus();
        Log.d("BillingExpiredDialog", "isFreemiumOrgExpired: groupSubscriptionStatus={}", groupSubscriptionStatus);
        return MepClientInternal.canInviteUsers() && groupSubscriptionStatus == 300;
    }

    /**
     * The type goes into the arguments Bundle so that it survives fragment recreation; onCreate
     * reads it back.
     */
    public static BillingExpiredDialog newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("arg_type", type);
        BillingExpiredDialog fragment = new BillingExpiredDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An expired freemium org goes to the policy page; every other case composes an email to the
     * group's support address.
     */
    private void contactSupport() {
        if (isFreemiumOrgExpired()) {
            AppHelper.openPolicyPage(requireContext());
        } else {
            // send email to contact support mail
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + SessionManager.getInstance().getMessageCache().getGroup().getSupportEmail()));
            // Without this check, startActivity would throw ActivityNotFoundException when no
            // email app exists; in that case the click does nothing.
            if (emailIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        }
    }

    /**
     * Linked on a tablet: shows a progress dialog and logs out the current account. Linked
     * elsewhere: unlinks. Not linked: notifies the listener, then dismisses.
     */
    private void performAction() {
        if (MepClient.isLinked()) {
            if (LinkUtils.isTabletFor(requireContext())) {
                ProgressDialogManager.showDefault(AppManager.getInstance().currentActivity());
                AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountOperationListener() {
                    @Override
                    public void onAccountDeleted(AccountEntity accountEntity) {
                    }

                    @Override
                    public void onAccountSwitched(AccountEntity previousAccount, AccountEntity currentAccount) {
                        // After the switch, the dialog is dismissed, the default screen opens on
                        // the current activity and the progress indicator is hidden.
                        dismiss();
                        MepClientInternal.showMepDefault(AppManager.getInstance().currentActivity());
                        ProgressDialogManager.dismissDialog();
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }

                    @Override
                    public void onNoAccountLeft(AccountEntity accountEntity) {
                        ProgressDialogManager.dismissDialog();
                    }
                });
            } else {
                MepClient.unlink(null);
            }
        } else {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: C4 is the contact button and D4 is the action button, as bound in
        // onViewCreated.
        if (v.getId() == IdRes.C4) {
            contactSupport();
        } else if (v.getId() == IdRes.D4) {
            performAction();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, OrgBranding.getInstance().getThemeRes(this.getContext()));
        // Back presses and outside touches cannot close the dialog; only dismiss() calls in this
        // class do.
        setCancelable(false);

        // getArguments() is null unless the instance came from newInstance, in which case this
        // line throws NullPointerException.
        argType = getArguments().getInt("arg_type");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any progress dialog left on the current activity if this dialog is destroyed
        // during a logout.
        ProgressDialogManager.dismissForContext(AppManager.getInstance().currentActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(IdRes.vz);
        messageText = view.findViewById(IdRes.uz);
        contactButton = view.findViewById(IdRes.C4);
        contactButton.setOnClickListener(this);
        actionButton = view.findViewById(IdRes.D4);
        actionButton.setOnClickListener(this);
        updateViews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View view = inflater.inflate(LayoutRes.h0, container, false);
        return view;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void show(FragmentManager manager) {
        show(manager, "BillingExpiredDialog");
    }

    public interface DismissListener {
        void onDismiss();
    }
}
