/*
 * Edits one contact field chosen by the "arg_edit_type" argument: 1 means phone, and any other
 * value, including a missing argument bundle, means email. onViewCreated reads the type, sets the
 * toolbar title, input type and starting text from the arguments, and wires the save button. save
 * trims the input and sends it to the profile interactor. It finishes the activity on success and
 * shows a toast on error.
 */
package app.contactedit;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.talmelor.pestdaily.R;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

/**
 * Edits the user's own email address (edit type 0, "arg_email") or phone number (edit type 1,
 * "arg_phone"). Saving sends the new value to the profile and closes the screen once it is
 * taken; an error is shown and the screen stays.
 */
public class ContactEditFragment extends Fragment {
    /**
     * Read once in onViewCreated; save later branches on the same value.
     */
    private int editType;
    private EditText input;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_edit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Example: with no arguments the value is 0, so the screen edits email.
        editType = args != null ? args.getInt("arg_edit_type", 0) : 0;

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        // Back finishes the whole host activity, not just this fragment.
        toolbar.setNavigationOnClickListener(v -> requireActivity().finish());
        toolbar.setTitle(editType == 1 ? R.string.Phone_Number : R.string.Email_Address);

        input = view.findViewById(R.id.contact_edit_input);
        if (editType == 1) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setText(args != null ? args.getString("arg_phone") : null);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input.setText(args != null ? args.getString("arg_email") : null);
        }

        view.findViewById(R.id.contact_edit_save).setOnClickListener(v -> save());
    }

    private void save() {
        String value = input.getText().toString().trim();
        // Example: input of only spaces trims to empty, so nothing is sent and no message shows.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        ResultListener<Void> callback = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The fragment may be detached by the time the result arrives; then nothing is
                // finished, and the error branch likewise skips its toast.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.error_dialog_message, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Phone goes through addLink and email through updateEntry, each with a null second
        // argument.
        if (editType == 1) {
            MyProfileInteractorImpl.getInstance().addLink(value, null, callback);
        } else {
            MyProfileInteractorImpl.getInstance().updateEntry(value, null, callback);
        }
    }
}
