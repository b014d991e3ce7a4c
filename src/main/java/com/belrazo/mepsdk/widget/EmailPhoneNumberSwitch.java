package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The "use phone number / use email" link under a login or sign-up field. It holds which of the
 * two inputs is in use and tells its listener each time that changes; the screen decides when to
 * switch (usually on click).
 */
public class EmailPhoneNumberSwitch extends AppCompatTextView {
    public interface OnSelectedListener {
        void onSelected(boolean isPhoneSelected);
    }

    private boolean phoneSelected;
    private OnSelectedListener listener;

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public boolean isPhoneSelected() {
        return phoneSelected;
    }

    public void setPhoneSelected(boolean phoneSelected) {
        this.phoneSelected = phoneSelected;
        setSelected(phoneSelected);
        if (listener != null) {
            listener.onSelected(phoneSelected);
        }
    }
}
