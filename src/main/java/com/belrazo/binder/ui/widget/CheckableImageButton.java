/*
 * An image button that holds a checked flag, shows it through its drawable state and keeps it
 * across saved instance state. Clicks go through performClick into setChecked or toggle, and each
 * real change of the flag refreshes the drawable state and then notifies the single listener.
 * onCreateDrawableState adds the checked state while the flag is set, and SavedState carries the
 * flag through the view's saved state.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import app.res.ColorRes;
import app.res.Styleable;

public class CheckableImageButton extends AppCompatImageButton implements Checkable {
    /**
     * The one extra state merged into the drawable state while checked; onCreateDrawableState
     * reserves a slot for it.
     */
    private static final int[] checkedStateSet = {ColorRes.STATE_CHECKED};
    private OnCheckedChangeListener onCheckedChangeListener;
    /**
     * True only while the listener is running, so a setChecked made from inside the callback still
     * changes the flag and drawable but sends no nested notification.
     */
    private boolean broadcasting;
    private boolean checked;
    // 0: a click always checks the button, 1: a click toggles it
    private int clickAction;

    public CheckableImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Reads the click action (default 1, toggle) and the initial checked value from XML;
        // setChecked runs here before any listener can be set, so it notifies nobody.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, Styleable.CHECKABLE_IMAGE_BUTTON);
        clickAction = obtainStyledAttributes.getInt(Styleable.CHECKABLE_IMAGE_BUTTON_CLICK_ACTION, 1);
        setChecked(obtainStyledAttributes.getBoolean(Styleable.CHECKABLE_IMAGE_BUTTON_CHECKED, false));
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public int[] onCreateDrawableState(int i) {
        // Asks for one extra slot, which mergeDrawableStates fills with the checked state; without
        // it the merge would have no room.
        int[] onCreateDrawableState = super.onCreateDrawableState(i + 1);
        if (isChecked()) {
            mergeDrawableStates(onCreateDrawableState, checkedStateSet);
        }
        return onCreateDrawableState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // The parent state is restored first, then the flag; setChecked only notifies the listener
        // if the restored value differs from the current one.
        SavedState savedState = (SavedState) parcelable;
        super.onRestoreInstanceState(savedState.getSuperState());
        setChecked(savedState.checked);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.checked = isChecked();
        return savedState;
    }

    public boolean performClick() {
        // Any clickAction other than 0 or 1 leaves the flag unchanged, but the normal click
        // handling below still runs.
        int i = this.clickAction;
        if (i == 0) {
            setChecked(true);
        } else if (i == 1) {
            toggle();
        }
        return super.performClick();
    }

    public void setChecked(boolean z) {
        // Setting the value it already has does nothing: no drawable refresh and no listener call.
        if (this.checked != z) {
            this.checked = z;
            refreshDrawableState();
            // guard against re-entrant notifications from the listener
            if (!this.broadcasting) {
                this.broadcasting = true;
                OnCheckedChangeListener listener = this.onCheckedChangeListener;
                if (listener != null) {
                    listener.onCheckedChanged(this, this.checked);
                }
                this.broadcasting = false;
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableImageButton checkableImageButton, boolean z);
    }

    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
        boolean checked;

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            // Written as a boxed Boolean right after the parent state, so the Parcel constructor
            // must read it back with readValue in that same position.
            parcel.writeValue(Boolean.valueOf(this.checked));
        }

        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            this.checked = ((Boolean) parcel.readValue(null)).booleanValue();
        }
    }
}
