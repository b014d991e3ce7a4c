/*
 * Extends the material date picker dialog with an optional extra button. When the fragment
 * arguments hold showCustomButton as true, onCreateView inflates a themed button into the
 * done-button container. Clicks on that button close the dialog and report the fragment tag and
 * the view to the registered listener. All other clicks keep the picker's own handling.
 */
package todo2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.wdullaer.materialdatetimepicker.R;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import theme.ThemeUtils;

public class CustomButtonDialog extends DatePickerDialog {

    private OnCustomButtonListener listener;

    public void setListener(OnCustomButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Dismisses before notifying, so the listener runs after the dialog is closed; with no
     * listener set, the click only closes the dialog.
     */
    private void dismissAndNotify(View view) {
        super.dismiss();
        if (listener != null) {
            listener.onCustomButtonClick(getTag(), view);
        }
    }

    private boolean hasCustomButton() {
        // Missing arguments mean the button is never shown.
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean("showCustomButton", false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.customButton) {
            dismissAndNotify(view);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.mdtp_done_background);
        // If the layout has no done-button container, the dialog appears without the extra button.
        if (viewGroup != null && hasCustomButton()) {
            // Insert the custom button next to the dialog's existing buttons
            Button button = (Button) inflater.inflate(LayoutRes.customButton, null, false);
            // Routes the button's clicks back to onClick, which tells it apart from the picker's
            // buttons by its id.
            button.setOnClickListener(this);
            button.setTextColor(ThemeUtils.getColor(button, ColorRes.customButtonText));
            button.setText(StringRes.customButtonLabel);
            // Index 1 puts the button right after the container's first existing child.
            viewGroup.addView(button, 1);
        }
        return view;
    }

    public interface OnCustomButtonListener {
        void onCustomButtonClick(String tag, View view);
    }
}
