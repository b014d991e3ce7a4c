/*
 * Shows a password entry screen whose Next button is enabled only while the field holds text, and
 * passes user actions to a Listener set from outside. onViewCreated finds the toolbar, input
 * layout, field, button and help text and wires them to this fragment, which is both their click
 * handler and the field's text watcher. Each edit clears any shown error and updates the button.
 * Next hands the typed text to the listener, and help hides the keyboard first. The listener can
 * answer through showPasswordError, which shows an error line that starts with a tinted icon.
 */
package com.belrazo.mepsdk.profile.password;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.kit.ApplicationDelegate;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.StyleResources;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;

import theme.ThemeUtils;
import androidx.appcompat.content.res.AppCompatResources;

public class PasswordVerifyFragment extends BaseViewFragment implements View.OnClickListener, TextWatcher {
    private Button nextButton;
    private TextView helpText;
    private EditText passwordEdit;
    /**
     * Set through setListener6; onClick calls it directly, so it must be set before the button or
     * help text can be clicked.
     */
    private Listener presenter;
    private TextInputLayout passwordLayout;

    interface Listener {

        void onNextClick(String text);

        void onHelpClick();

        void onNavigateBack();
    }

    /**
     * When no listener has been set, the toolbar's back navigation does nothing.
     */
    private void onToolbarNavigate(View v) {
        if (presenter != null) {
            presenter.onNavigateBack();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.passwordVerifyFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            onToolbarNavigate(v);
        });
        passwordLayout = view.findViewById(IdRes.passwordInputLayout);
        // Whether the show/hide password toggle appears is read from the session's cached
        // settings, and only once, when the view is created.
        passwordLayout.setPasswordVisibilityToggleEnabled(SessionManager.getInstance().getMessageCache().getSettings().isPasswordShowButtonEnabled());
        passwordEdit = view.findViewById(IdRes.passwordEdit);
        // Registering this fragment as the watcher makes onTextChanged run on every edit, which
        // keeps the button state in step with the field.
        passwordEdit.addTextChangedListener(this);
        nextButton = view.findViewById(IdRes.nextButton);
        nextButton.setOnClickListener(this);
        helpText = view.findViewById(IdRes.helpText);
        helpText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == IdRes.nextButton) {
            presenter.onNextClick(passwordEdit.getText().toString());
        } else if (viewId == IdRes.helpText) {
            // The keyboard is hidden before the listener takes over, so it does not stay over
            // whatever the help flow shows next.
            AndroidUtils.hideSoftKeyboard2(getContext(),view);
            presenter.onHelpClick();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Turning the error off on each edit removes a message from showPasswordError as soon as
        // the user types again.
        if (passwordLayout != null) {
            passwordLayout.setErrorEnabled(false);
        }

        // An empty field, such as after deleting the last character, disables Next, and any text
        // enables it. The isEnabled checks skip setEnabled when the state would not change.
        if (TextUtils.isEmpty(passwordEdit.getText()) || TextUtils.isEmpty(passwordEdit.getText())) {
            if (nextButton.isEnabled()) {
                nextButton.setEnabled(false);
            }
        } else if (!nextButton.isEnabled()) {
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    void showPasswordError() {
        if (passwordLayout != null) {
            // The four characters "icon" are a placeholder that the image span over offsets 0 to 4
            // covers, and the two spaces leave a gap before the message text.
            String textError = "icon  " + ApplicationDelegate.getStringResource(StringRes.passwordError);
            SpannableString spannableString = new SpannableString(textError);
            Drawable d = AppCompatResources.getDrawable(requireContext(), DrawableResources.errorIcon);
            // An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
            // intrinsic size, since a drawable's default bounds are empty.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // LightingColorFilter multiplies each channel by the first colour and adds the second.
            // Multiplying by black zeroes the icon's own colour, so the icon is drawn in the
            // resolved error colour while keeping its alpha.
            d.setColorFilter(new LightingColorFilter(Color.BLACK,  ThemeUtils.resolveColor(passwordLayout, ColorRes.errorColor)));
            // Alignment 1 is ImageSpan.ALIGN_BASELINE, so the icon sits on the text baseline of
            // the error line.
            spannableString.setSpan(new ImageSpan(d, 1), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            passwordLayout.setErrorTextAppearance(StyleResources.errorTextAppearance);
            passwordLayout.setError(spannableString);
        }
    }

    void setListener6(Listener listener) {
        this.presenter = listener;
    }
}
