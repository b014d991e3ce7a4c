/*
 * Call-in screen for a meeting that shows the selected dial-in location and number, the session
 * code, a participant note and an optional message. onCreate seeds the presenter with the last
 * saved location and number. onViewCreated finds the views and then attaches the presenter, which
 * fills them through the ShareLocationView setters. Tapping the location picker opens
 * LocationListFragment for a result, and onActivityResult saves and shows the chosen entry.
 * Tapping the number asks for confirmation, after which the presenter builds the dial string and
 * calls back dialNumber.
 */
package app.location.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseViewFragment;
import app.kit.ApplicationDelegate;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import util.StringUtils;
import app.util2.StringUtil;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;

public class ShareLocationFragment extends BaseViewFragment implements ShareLocationView, View.OnClickListener {
    private static final String TAG = ShareLocationFragment.class.getSimpleName();

    private TextView locationView;
    private TextView numberView;
    private TextView codeView;
    private TextView noteView;
    private TextView headerView;

    /**
     * Wraps messageView; setMessage hides the whole block when there is no message.
     */
    private LinearLayout container3;
    private TextView messageView;

    private ShareLocationPresenter presenter;

    @Override
    public void setMessage(String message) {
        // An empty or null message hides the container and clears its text. This way old text does
        // not reappear when a later message makes it visible again.
        container3.setVisibility(StringUtil.isEmpty(message) ? View.GONE : View.VISIBLE);
        messageView.setText(StringUtil.isEmpty(message) ? "" : message);
    }

    @Override
    public void setContact(String contact, String number) {
        // Each field changes only for a non-empty argument, so an empty value keeps the previous
        // text instead of blanking it. The null checks cover calls made before onViewCreated has
        // found the views.
        if (locationView != null && !StringUtils.isEmpty(contact)) {
            locationView.setText(contact);
        }

        if (numberView != null && !StringUtils.isEmpty(number)) {
            numberView.setText(number);
        }
    }

    @Override
    public void setCode(String code) {
        if (codeView != null && !StringUtil.isEmpty(code)) {
            // Inserts a space after every full group of three characters. For example, "123456789"
            // becomes "123 456 789 " with a trailing space, while "12345" becomes "123 45".
            codeView.setText(code.replaceAll("(.{3})", "$1 "));
        }
    }

    @Override
    public void setNote(String note) {
        if (noteView != null && !StringUtils.isEmpty(note)) {
            noteView.setText(note);
        }
    }

    /**
     * element is the tapped number view, and its current text is what gets sent. Nothing is dialed
     * until the user confirms the dialog.
     */
    public void confirmSend(View element) {
        if (element == null) {
            return;
        }

        String contact = ((TextView) element).getText().toString();
        if (StringUtils.isEmpty(contact)) {
            return;
        }

        // The app's visible label is filled into the second line of the message through the
        // call_confirm_format string.
        String appName = ApplicationDelegate.getContext().getPackageManager().
                getApplicationLabel(ApplicationDelegate.getContext().
                        getApplicationInfo()).toString();

        String message = getString(StringRes.call_confirm_message) + "\n" + String.format(getString(StringRes.call_confirm_format), appName);

        MXAlertDialog.showConfirmDialog(getHostActivity(), null, message, StringRes.call_confirm_button, new MXAlertDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // The presenter may have been released by the time the user confirms, so it is
                // checked again inside the callback.
                if (presenter != null) {
                    presenter.sendContact(contact);
                }
            }

            @Override
            public void onDone() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code must equal the one passed when starting the picker in onClick. A
        // cancelled pick is not RESULT_OK, so the current selection stays as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            String contact = (String) data.getExtras().get("extra_key_location");
            String number = (String) data.getExtras().get("extra_key_number");
            // Saving before displaying means the next onCreate, through loadLastCallIn, starts
            // from this choice.
            MeetManager.saveLastCallIn(getContext(), contact, number);
            setContact(contact, number);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.location_picker) {
            Bundle bundle = new Bundle();
            if (locationView != null) {
                // The current texts go to the picker so it can check the matching row. numberView
                // is found together with locationView in onViewCreated, so both are set here.
                bundle.putString("extra_key_location", locationView.getText().toString());
                bundle.putString("extra_key_number", numberView.getText().toString());
            }
            UiUtils.startStackActivityForResultFromFragment(getHostActivity(), this, 11, Navigator.getActivityClass(8), LocationListFragment.class.getName(), bundle, null);
        } else if (id == IdRes.tv_number) {
            confirmSend(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.share_location_fragment, container, false);
        return contentView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new ShareLocationPresenterImpl();
        // bindModel must run before attachView so the saved selection is present when the
        // presenter picks which entry to show.
        presenter.bindModel(MeetManager.loadLastCallIn(getContext()));
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        this.contentView.findViewById(IdRes.location_picker).setOnClickListener(this);
        this.locationView = contentView.findViewById(IdRes.tv_location);
        this.numberView = contentView.findViewById(IdRes.tv_number);
        // Clicks on the number reach onClick, which passes the view to confirmSend.
        this.numberView.setOnClickListener(this);
        codeView = contentView.findViewById(IdRes.tv_code);
        noteView = contentView.findViewById(IdRes.tv_note);
        headerView = contentView.findViewById(IdRes.tv_header);
        headerView.setText(ApplicationDelegate.getStringResource(StringRes.call_in_title));
        container3 = contentView.findViewById(IdRes.message_container);
        messageView = contentView.findViewById(IdRes.tv_message);
        // Attached only after every view is found, because attachView immediately calls the
        // setters and dialNumber depends on this fragment.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void dialNumber(String number) {
        // ACTION_DIAL opens the dialer with the number prefilled rather than placing the call, and
        // an empty string does nothing. The commas and the encoded '#' from the presenter travel
        // inside the tel: URI.
        if (!StringUtil.isEmpty(number)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void navigateBack() {
        UiUtils.finishActivity(getHostActivity());
    }
}
