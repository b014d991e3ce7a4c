/*
 * Phone-number input built from a country field and a number field, both kept in step with a
 * single libphonenumber PhoneNumber. Construction picks a starting region from the time zone or
 * the locale, falling back to US when that region is not in CountryCodes. setCountry then stores
 * the region's calling code and installs a text watcher. Each edit runs onNumberChanged, which
 * packs the field's digits into the national number and notifies the listener only when that value
 * changes. Tapping the country field opens CountryPickerDialog once setFragmentManager has been
 * called, and the chosen region returns through setCountry.
 */
package com.belrazo.mepsdk.widget.country;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.icu.util.TimeZone;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

import app.res.IdRes;
import app.res.LayoutRes;
import android.telephony.PhoneNumberFormattingTextWatcher;

public class EditPhoneNumberView extends ConstraintLayout {
    private static final ColorFilter darkColorFilter = new LightingColorFilter(0xff000000, 0xff606369);
    private static final ColorFilter lightColorFilter = new LightingColorFilter(0xff000000, 0xffbcc2cc);

    private FragmentManager fragmentManager;
    private TextInputLayout phoneNumberLayout;
    private TextInputLayout countryLayout;
    private TextInputEditText countryField;
    private TextInputEditText phoneNumberField;

    private TextView errorText;
    /**
     * Only an on/off flag; the error line is visible when this is true and errorText has text.
     */
    private boolean errorEnabled = false;

    /**
     * Plain watcher that runs onNumberChanged. On API 21 and above, setCountry replaces it with a
     * formatting CountryTextWatcher, so this one stays attached only on older versions.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onNumberChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public interface OnPhoneNumberChangedListener {
        void onPhoneNumberChanged(PhoneNumber phoneNumberInfo);
    }

    private OnPhoneNumberChangedListener phoneNumberListener;

    private String countryCode;
    /**
     * Single instance updated in place. Listeners receive this same object, so its fields change
     * under them on later edits.
     */
    private final PhoneNumber phoneNumber = new PhoneNumber();

    private final OnClickListener countryClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (phoneNumberField.hasFocus()) {
                phoneNumberField.clearFocus();
            }
            // Without a FragmentManager from setFragmentManager, the tap only clears focus.
            if (fragmentManager != null) {
                CountryPickerDialog picker = new CountryPickerDialog();
                // setup runs before show because the dialog reads the listener when its view is
                // built; the current countryCode preselects its row.
                picker.setup(countryCode, new CountryPickerDialog.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(final String countryCodeTemp) {
                        setCountry(countryCodeTemp);
                        picker.dismiss();
                    }
                });
                picker.show(fragmentManager, "country_picker");
            }
        }
    };

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Reads android:enabled, defaulting to true, and applies it only at the end, because
        // setEnabled touches countryField and countryLayout, which must already be found.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.enabled});
        boolean enabled = a.getBoolean(0, true);
        a.recycle();

        final View rootView = LayoutInflater.from(context).inflate(LayoutRes.edit_phone_number_view, this);
        phoneNumberLayout = rootView.findViewById(IdRes.phone_number_layout);
        countryField = rootView.findViewById(IdRes.country_field);
        countryField.setOnClickListener(countryClickListener);

        countryLayout = rootView.findViewById(IdRes.country_layout);
        phoneNumberField = rootView.findViewById(IdRes.phone_number_field);
        errorText = rootView.findViewById(IdRes.error_text);

        String country;
        // TimeZone.getRegion comes from android.icu and needs API 24. Older versions use the
        // locale's country, which can be empty; an empty country then falls back to US below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            country = TimeZone.getRegion(TimeZone.getDefault().getID());
        } else {
            country = Locale.getDefault().getCountry();
        }

        // if it is not a supported iso3166 country code, use US as default
        if (!CountryCodes.isSupportedCountry(country)) {
            country = CountryCodes.getDefaultCountry();
        }
        // setCountry uses phoneNumberLayout and phoneNumberField, so it must follow the
        // findViewById calls.
        setCountry(country);
        setEnabled(enabled);
    }

    private void onNumberChanged() {
        final Editable text = phoneNumberField.getText();
        final String number = text == null ? null : text.toString();
        // Collects every digit in order and skips spaces, dashes and brackets, so "(650) 555-1234"
        // becomes 6505551234. Null or digit-free text gives 0. Leading zeros vanish in the long
        // ("0123" gives 123), and 19 or more digits can overflow it.
        long tmp = 0;
        if (number != null) {
            for (int index = 0, szNum = number.length(); index < szNum; index++) {
                final char ch = number.charAt(index);
                if (Character.isDigit(ch)) {
                    tmp = (tmp * 10) + Character.digit(ch, 10);
                }
            }
        }
        // Formatting-only edits leave the value unchanged and send no callback. Clearing a
        // non-empty field changes the value to 0 and does notify.
        if (tmp != phoneNumber.getNationalNumber()) {
            phoneNumber.setNationalNumber(tmp);
            if (phoneNumberListener != null) {
                phoneNumberListener.onPhoneNumberChanged(phoneNumber);
            }
        }
    }

    private void setCountry(final String country) {
        // Kept for the picker's preselection and as the default region for setE164PhoneNumber.
        countryCode = country;

        // Only the calling code changes; the national number is kept, so switching region
        // reinterprets the digits already typed.
        phoneNumber.setCountryCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(country));

        phoneNumberLayout.setHint(CountryCodes.getCallingCode(country));

        // The old watcher must be removed before it is replaced; otherwise each country change
        // would stack another watcher, and onNumberChanged would run several times per edit.
        phoneNumberField.removeTextChangedListener(phoneTextWatcher);

        // API level 21 or above uses the formatting text watcher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // A new formatter per region, so typed digits are formatted in that region's style.
            phoneTextWatcher = new CountryTextWatcher(country);
        }

        phoneNumberField.addTextChangedListener(phoneTextWatcher);

        // Reports the new calling code only when digits are present; a national number of 0 sends
        // nothing.
        if (phoneNumberListener != null && phoneNumber.getNationalNumber() != 0) {
            phoneNumberListener.onPhoneNumberChanged(phoneNumber);
        }
    }

    public void setE164PhoneNumber(String e164Number) {
        try {
            // countryCode is the default region for input without a leading "+". A number
            // libphonenumber cannot tie to a region yields a null region and leaves the view
            // unchanged. Parse failures are caught and printed, also leaving the view unchanged.
            final PhoneNumber phoneNumberInfo = PhoneNumberUtil.getInstance().parse(e164Number, countryCode);
            final String newCountry = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberInfo);
            if (newCountry == null) {
                return;
            }
            // setText fires the current watcher first, so onNumberChanged stores the digits under
            // the old calling code and may notify. setCountry then applies the new region and,
            // with a non-zero number, notifies again. The new region is not checked against
            // CountryCodes, so an unlisted region can become current; the picker then preselects
            // the first row.
            phoneNumberField.setText(PhoneNumberUtil.getInstance().format(phoneNumberInfo, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            // Puts the cursor after the newly set text.
            phoneNumberField.setSelection(phoneNumberField.getText().length());
            setCountry(newCountry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Toggles this view and the country side; phoneNumberField's own enabled state is not
        // changed here.
        super.setEnabled(enabled);
        countryField.setEnabled(enabled);
        countryLayout.setEnabled(enabled);
    }

    public boolean isValidNumber() {
        // Judges the shared PhoneNumber, so the result reflects the current region and the digits
        // last parsed.
        return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    public String getE164Number() {
        // Calling code 1 and national number 6505551234 give "+16505551234"; no validity check is
        // made first.
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public String getInternationalNumber() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public void setError(CharSequence error) {
        errorText.setText(error);
        setErrorEnabled(true);
    }

    public void setErrorEnabled(boolean enabled) {
        if (errorEnabled != enabled) {
            // The if only copies the flag. Visibility is recomputed on every call, so an error
            // with empty text stays hidden even while enabled.
            errorEnabled = enabled;
        }

        if (errorEnabled && !TextUtils.isEmpty(errorText.getText())) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setImeOptions(int imeOptions) {
        phoneNumberField.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        phoneNumberField.setOnEditorActionListener(l);
    }

    public void setPhoneNumberWatcher(OnPhoneNumberChangedListener onPhoneNumberChangedListener) {
        this.phoneNumberListener = onPhoneNumberChangedListener;
    }

    private class CountryTextWatcher extends PhoneNumberFormattingTextWatcher {
        CountryTextWatcher(String country) {
            super(country);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The superclass formats first, then the digits are parsed. Reformatting that keeps
            // the same digits does not notify twice, because onNumberChanged compares the digit
            // value.
            super.onTextChanged(s, start, before, count);
            onNumberChanged();
        }
    }
}
