/*
 * Screen for editing an invitation message. The presenter supplies the stored text, the user edits
 * it in a field, and the toolbar's send item saves the trimmed text and closes the activity. The
 * send item is enabled only while the field differs from the text the presenter last showed.
 * onViewCreated wires the toolbar, the send item and the text watcher before calling attachView,
 * so the presenter's showInvitationMessage lands in a ready field.
 */
package app.binder.views;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.base.BaseViewFragment;

import com.google.android.material.appbar.MaterialToolbar;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class InvitationMessageFragment extends BaseViewFragment implements InvitationView {

    private InvitationPresenter presenter;
    private EditText messageInput;
    private MenuItem sendItem;
    /**
     * The text last pushed by the presenter; it is the baseline that decides whether send is
     * enabled.
     */
    private String originalMessage;

    private void onBackClicked(View v) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Handles only the send item. It saves the trimmed input and finishes the host activity; any
     * other item returns false so it is handled elsewhere.
     */
    private boolean onMenuItemClicked(MenuItem item) {
        if (item.getItemId() == IdRes.menuSend) {
            String text = messageInput.getText().toString().trim();
            // The presenter writes only when no entry exists yet or the text differs from the
            // stored value.
            presenter.saveInvitationMessage(text);
            if (getActivity() != null) {
                getActivity().finish();
            }
            return true;
        }
        return false;
    }

    private void updateSendState(String text, boolean fromInput) {
        // A null text counts as not empty, so it gets no hint and no focus request. Only blank or
        // whitespace-only text, such as "  ", which trims to "", shows the hint.
        boolean emptyText = text == null ? false : TextUtils.isEmpty(text.trim());
        if (emptyText) {
            // Focus is requested only when the field does not already hold it.
            if (!messageInput.hasFocus()) {
                messageInput.requestFocus();
            }
            messageInput.setHint(StringRes.invitationMessageHint);
        } else {
            messageInput.setHint("");
        }

        if (fromInput) {
            // While typing, send is enabled exactly when the untrimmed text differs from the
            // original. For example, with original "Hi", typing "Hi!" enables send, deleting back
            // to "Hi" disables it, and "Hi " enables it.
            sendItem.setEnabled(!TextUtils.equals(originalMessage, text));
        } else {
            // The non-typing path can only disable send, never enable it. It disables send when
            // there is no original or the text matches it, and otherwise leaves the item as the
            // menu defines it.
            boolean hasOriginal = !TextUtils.isEmpty(originalMessage);
            if (!hasOriginal || TextUtils.equals(originalMessage, text)) {
                sendItem.setEnabled(false);
            }
        }
    }

    @Override
    public void showInvitationMessage(String message) {
        // The baseline is stored before setText, because setText can fire the watcher, which
        // compares the field against originalMessage.
        originalMessage = message;
        messageInput.setText(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created once per fragment instance, so it outlives view recreation;
        // onDestroyView only detaches it and onDestroy destroys it.
        presenter = new InvitationMessagePresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        MaterialToolbar toolbar = view.findViewById(IdRes.editToolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClicked);
        // sendItem must be assigned before updateSendState first runs, since that method
        // dereferences it.
        sendItem = toolbar.getMenu().findItem(IdRes.menuSend);

        TextView titleText = view.findViewById(IdRes.editTitle);
        titleText.setText(StringRes.invitationMessageTitle);

        messageInput = view.findViewById(IdRes.editInput);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates the send state as user input.
                updateSendState(s.toString(), true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The state is evaluated once for the freshly inflated field, before the presenter
        // supplies the message.
        updateSendState(messageInput.getText().toString(), false);

        // Attaching last means showInvitationMessage reaches a view whose field and send item are
        // already set.
        presenter.attachView(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentInvitationMessage, container, false);
    }
}
