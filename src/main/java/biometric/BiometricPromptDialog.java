/*
 * Shows a small centered dialog with a status line and a Cancel button for a fingerprint check.
 * newInstance puts the mode in the arguments, onCreateView reads it to choose the first message,
 * and setState changes the message as the check goes on. The Cancel button reports onCancel to the
 * listener before dismissing, and every dismissal then reports onDismissed.
 */
package biometric;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmelor.pestdaily.R;

public class BiometricPromptDialog extends DialogFragment {

    /**
     * Per instance, read from the fragment arguments, so each dialog keeps its own mode,
     * including one rebuilt after recreation.
     */
    private int mode = 0;
    private Activity activity;
    private TextView statusText;
    private TextView cancelButton;
    private DialogListener listener;

    public static BiometricPromptDialog newInstance(int mode) {
        BiometricPromptDialog dg = new BiometricPromptDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        dg.setArguments(args);
        return dg;
    }

    /**
     * Centers the dialog and sizes it to its content. The dim-behind flag is set with a dim amount
     * of zero, so the screen behind stays undimmed.
     */
    private void applyWindowLayout(Window window) {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.0f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
            window.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface DialogListener {
        void onDismissed();

        void onCancel();
    }

    /**
     * Works only after attach and onCreateView, because it uses statusText and activity. States 2
     * and 3 show the same text, and values outside 1 to 4 leave the text as it is.
     */
    public void setState(int state) {
        switch (state) {
            case 1:
                statusText.setText(activity.getString(R.string.Touch_fingerprint_sensor));
                break;
            case 2:
                statusText.setText(activity.getString(R.string.Fingerprint_not_recognized));
                break;
            case 3:
                statusText.setText(activity.getString(R.string.Fingerprint_not_recognized));
                break;
            case 4:
                statusText.setText(activity.getString(R.string.verified));
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the dialog has been created, so getDialog returns it here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        android.view.Window window = dialog.getWindow();
        applyWindowLayout(window);
    }

    /**
     * Both attach overloads store the host, so activity is set whichever overload the platform
     * calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title removal has to come before the dialog gets its content, which the fragment sets
        // after onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_biometric_prompt_dialog, container);
        RelativeLayout rootView = (RelativeLayout)contentView.findViewById(R.id.root_view);
        statusText = contentView.findViewById(R.id.tv_state_explain);
        // Mode 1 shows the login verification text; any other mode, or missing arguments, shows
        // the touch prompt.
        mode = getArguments() != null ? getArguments().getInt("mode", 0) : 0;
        if (mode == 1) {
            statusText.setText(activity.getString(R.string.verification_for_login));
        } else {
            statusText.setText(activity.getString(R.string.Touch_fingerprint_sensor));
        }
        cancelButton = contentView.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                // dismiss leads to onDismiss, so a Cancel tap gives the listener onCancel followed
                // by onDismissed.
                dismiss();
            }
        });
        rootView.setClickable(false);
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
