/*
 * Creates a service request in one of the listed channels. The fragment is the view of an
 * SRCreatePresenter that it builds and binds in onCreate and attaches once the views exist. The
 * presenter fills the channel spinner through onItemsChanged. A tap on Create sends the selected
 * channel, the trimmed name and description, and the attachment list. Later calls report errors,
 * size or type problems, and the end, which closes the activity.
 */
package app.attach;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import app.files.FileInfo;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.model.UserBoard;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;

/**
 * The create-service-request screen: the user picks one of the request channels, enters a name
 * and a description, and SRCreatePresenter creates the request in that channel. The screen
 * closes once creating (and uploading any attachments) has ended.
 */
public class ShareFragment extends PresenterFragment<BinderMember.BinderItemListener> implements BinderMember.ItemActionListener {
    public static final String TAG = ShareFragment.class.getSimpleName();

    private Spinner channelSpinner;
    private EditText nameInput;
    private EditText descriptionInput;
    private View createButton;
    private final List<UserBoard> channels = new ArrayList<>();
    private final List<FileInfo> attachments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SRCreatePresenter();
        // No model is bound: the presenter gets null.
        presenter.bindModel(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_create_service_request, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        channelSpinner = view.findViewById(IdRes.selection_spinner);
        nameInput = view.findViewById(IdRes.et_name);
        descriptionInput = view.findViewById(IdRes.et_description);
        createButton = view.findViewById(IdRes.createButton);
        createButton.setOnClickListener(this::onCreateClick);
        // Disabled until the channels have arrived, since a request needs a channel.
        createButton.setEnabled(false);

        // Attached only after the views are found, because onItemsChanged fills the spinner and
        // enables the button.
        presenter.attachView(this);
    }

    private void onCreateClick(View view) {
        int position = channelSpinner.getSelectedItemPosition();
        // An empty spinner reports position -1, so this also covers the case with no channels.
        if (position < 0 || position >= channels.size()) {
            return;
        }
        String name = nameInput.getText().toString().trim();
        // A blank or all-space name does nothing, and no message is shown.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Stays disabled until onError turns it back on, so a second tap cannot send a second
        // request.
        createButton.setEnabled(false);
        presenter.createSRBinder(channels.get(position), name, descriptionInput.getText().toString().trim(), attachments);
    }

    @Override
    public void onItemsChanged(List<UserBoard> items) {
        channels.clear();
        // A null list leaves the channels empty.
        if (items != null) {
            channels.addAll(items);
        }
        // Before the views exist, the channels are only stored.
        if (channelSpinner == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (UserBoard channel : channels) {
            names.add(channel.getName());
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(spinnerAdapter);
        // A list with no channels keeps Create disabled.
        createButton.setEnabled(!channels.isEmpty());
    }

    @Override
    public void onError(int errorCode, String message) {
        AndroidUtils.handleErrorCode(getContext(), errorCode, message);
        if (createButton != null) {
            // Re-enabled only when there is a channel to pick.
            createButton.setEnabled(!channels.isEmpty());
        }
    }

    @Override
    public void onEmpty() {
        // Attachments over the size limit show the alert with the configured maximum, and so does
        // content too large to send.
        ApplicationDelegate.getInstance().showFileTooLargeAlert(MeetFeatureConfig.getStateHolder().getMaxFileSize());
    }

    @Override
    public void onFinished() {
        // The whole activity is closed, not just this fragment.
        hideProgress();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onLoading() {
        // The last upload ending only hides the progress indicator.
        hideProgress();
    }

    @Override
    public void onComplete() {
        ApplicationDelegate.getInstance().showFileTooLargeAlert(MeetFeatureConfig.getStateHolder().getMaxFileSize());
    }

    @Override
    public void onRetry() {
        showToast(getString(StringRes.unsupported_file_message));
    }
}
