/*
 * Turns presses on twelve dial pad keys into events for a listener, echoes each key into a digits
 * field, and tracks which keys are held so it can report when all of them are released. After
 * inflation it labels the keys, makes the digits field non-editable, and wires the key buttons. A
 * touch-down goes through onKeyPressStateChanged to handleKeyPress. That method notifies the
 * listener, gives haptic feedback and sends a key-down to the field. A touch-up removes the key
 * from the held set. Without a listener, presses still reach the digits field but no callbacks
 * fire.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.call.uc.dialpad.DialpadKeyButton;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

import app.res.IdRes;
import app.res.StringRes;

public class KeypadView extends LinearLayout implements
        View.OnClickListener,
        View.OnKeyListener,
        View.OnLongClickListener,
        TextWatcher,
        DialpadKeyButton.OnPressedListener {
    /**
     * onDigitEntered receives the key's character. onDigitKeyPressed receives its index (0 to 9
     * for digits, 10 for star, 11 for pound) and, from this class, always -1 as the tone length.
     * onAllKeysReleased fires when the last held key is lifted.
     */
    public interface KeypadListener {
        void onDigitEntered(String digit);

        void onDigitKeyPressed(int key, int toneLength);

        void onAllKeysReleased();
    }

    private FancyButton endButton;
    private Button hideButton;
    private EditText digitsEditText;
    private KeypadListener keypadListener;
    /**
     * Records the value last passed to setCanDigitsBeEdited.
     */
    private boolean digitsEditable;
    /**
     * Keys currently held down. A key is added on touch-down and removed on touch-up. Because this
     * is a set, a key pressed again before release counts once. An empty set after a removal
     * triggers onAllKeysReleased.
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);

    /**
     * Ordered so that each digit key's index equals the digit it shows. updateKeyLabels relies on
     * this when it formats the index as the label. Star and pound sit at 10 and 11 and get string
     * labels instead.
     */
    private final int[] keyIds = {
            IdRes.zero,
            IdRes.one,
            IdRes.two,
            IdRes.three,
            IdRes.four,
            IdRes.five,
            IdRes.six,
            IdRes.seven,
            IdRes.eight,
            IdRes.nine,
            IdRes.star,
            IdRes.pound
    };

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //set key button click listeners
    private void setupKeyButtons(View container) {
        // A local list in keypad order that shadows the field of the same name. It covers the same
        // twelve keys, and since each key only gets listeners, the order does not matter here.
        int[] keyIds = new int[]{
                IdRes.one,
                IdRes.two,
                IdRes.three,
                IdRes.four,
                IdRes.five,
                IdRes.six,
                IdRes.seven,
                IdRes.eight,
                IdRes.nine,
                IdRes.star,
                IdRes.zero,
                IdRes.pound
        };
        for (int id : keyIds) {
            // Expects every key ID to exist in the container; a missing button gives null, and the
            // next line then fails.
            DialpadKeyButton keyButton = container.findViewById(id);
            keyButton.setOnPressedListener(this);
            // ACTION_DOWN reports a press and ACTION_UP a release. Returning false leaves the
            // event to the button's own handling, so its clicks and long clicks still happen.
            keyButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onKeyPressStateChanged(v, true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        onKeyPressStateChanged(v, false);
                    }
                    return false;
                }
            });
        }

        // for 1 and 0 keys, set long click listeners
        DialpadKeyButton oneKey = container.findViewById(IdRes.one);
        // Long clicks on the 1 and 0 keys go to onLongClick, which returns false, so the click is
        // not consumed.
        oneKey.setOnLongClickListener(this);

        DialpadKeyButton zeroKey = container.findViewById(IdRes.zero);
        zeroKey.setOnLongClickListener(this);
    }

    private void handleKeyPress(int keyCode) {
        // ignore key presses while the keypad is translated
        if (super.getTranslationY() != 0) {
            return;
        }
        // Each key sends its character and its index, with star as 10 and pound as 11 to match
        // keyIds. A key code outside this switch sends nothing to the listener but still reaches
        // the haptic feedback and key-down steps below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("0");
                    this.keypadListener.onDigitKeyPressed(0, -1);
                }
                break;
            case KeyEvent.KEYCODE_1:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("1");
                    this.keypadListener.onDigitKeyPressed(1, -1);
                }
                break;
            case KeyEvent.KEYCODE_2:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("2");
                    this.keypadListener.onDigitKeyPressed(2, -1);
                }
                break;
            case KeyEvent.KEYCODE_3:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("3");
                    this.keypadListener.onDigitKeyPressed(3, -1);
                }
                break;
            case KeyEvent.KEYCODE_4:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("4");
                    this.keypadListener.onDigitKeyPressed(4, -1);
                }
                break;
            case KeyEvent.KEYCODE_5:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("5");
                    this.keypadListener.onDigitKeyPressed(5, -1);
                }
                break;
            case KeyEvent.KEYCODE_6:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("6");
                    this.keypadListener.onDigitKeyPressed(6, -1);
                }
                break;
            case KeyEvent.KEYCODE_7:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("7");
                    this.keypadListener.onDigitKeyPressed(7, -1);
                }
                break;
            case KeyEvent.KEYCODE_8:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("8");
                    this.keypadListener.onDigitKeyPressed(8, -1);
                }
                break;
            case KeyEvent.KEYCODE_9:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("9");
                    this.keypadListener.onDigitKeyPressed(9, -1);
                }
                break;
            case KeyEvent.KEYCODE_STAR:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("*");
                    this.keypadListener.onDigitKeyPressed(10, -1);
                }
                break;
            case KeyEvent.KEYCODE_POUND:
                if (this.keypadListener != null) {
                    this.keypadListener.onDigitEntered("#");
                    this.keypadListener.onDigitKeyPressed(11, -1);
                }
                break;
        }
        super.performHapticFeedback(1);
        KeyEvent event = new KeyEvent(0, keyCode);
        // Sends the same key code to the field as a key-down, so the character is inserted at the
        // field's cursor as if typed.
        this.digitsEditText.onKeyDown(keyCode, event);
        // hide the cursor when it sits at the end of the digits
        int length = this.digitsEditText.length();
        // Example: with "123" and the caret after the 3, the length, selection start and selection
        // end are all 3, so the cursor is hidden. A caret inside the text leaves visibility
        // unchanged.
        if (length == this.digitsEditText.getSelectionStart() && length == this.digitsEditText.getSelectionEnd()) {
            this.digitsEditText.setCursorVisible(false);
        }
    }

    //update dial pad key labels
    private void updateKeyLabels() {
        final Resources resources = getContext().getResources();
        final String language = resources.getConfiguration().locale.getLanguage();
        final NumberFormat numberFormat;
        // Only Persian shows key digits formatted in the device locale. Every other language uses
        // English digits.
        if ("fa".equals(language)) {
            numberFormat = DecimalFormat.getInstance(resources.getConfiguration().locale);//the locale used here is for getting dialpad number format
        } else {
            numberFormat = DecimalFormat.getInstance(Locale.ENGLISH);
        }

        // Example: index 3 holds IdRes.three, so format(3) gives "3", or the Persian digit when
        // the language is fa. Indexes 10 and 11 are star and pound and use their string resources.
        for (int i = 0; i < keyIds.length; i++) {
            // Searches this view's children, so the buttons must already be inflated; it is called
            // from onFinishInflate.
            DialpadKeyButton keyButton = findViewById(keyIds[i]);
            TextView numberView = keyButton.findViewById(IdRes.dialpad_key_number);
            final String content;
            if (keyIds[i] == IdRes.pound) {
                content = resources.getString(StringRes.dialpad_pound_label);
            } else if (keyIds[i] == IdRes.star) {
                content = resources.getString(StringRes.dialpad_star_label);
            } else {
                content = numberFormat.format(i);
            }
            numberView.setText(content);

            if (AndroidUtils.isLollipopOrAbove()) {
                // Turns off elegant text height only on Lollipop and newer, where the method
                // exists.
                numberView.setElegantTextHeight(false);
            }
            //update accessibility of key number and text
            keyButton.setContentDescription(content);

        }
    }

    //set dial text edit field can be editable or not
    private void setCanDigitsBeEdited(boolean editable) {
        // Clickable, long-clickable and focusable-in-touch-mode all follow the flag. The cursor is
        // hidden in both cases, and handleKeyPress also hides it when the caret reaches the end.
        digitsEditText.setClickable(editable);
        digitsEditText.setLongClickable(editable);
        digitsEditText.setFocusableInTouchMode(editable);
        digitsEditText.setCursorVisible(false);
        digitsEditable = editable;
    }

    //handle key pressed state changes
    public void onKeyPressStateChanged(View view, boolean down) {
        if (down) {
            int id = view.getId();
            if (id == IdRes.one) {
                handleKeyPress(KeyEvent.KEYCODE_1);
            } else if (id == IdRes.two) {
                handleKeyPress(KeyEvent.KEYCODE_2);
            } else if (id == IdRes.three) {
                handleKeyPress(KeyEvent.KEYCODE_3);
            } else if (id == IdRes.four) {
                handleKeyPress(KeyEvent.KEYCODE_4);
            } else if (id == IdRes.five) {
                handleKeyPress(KeyEvent.KEYCODE_5);
            } else if (id == IdRes.six) {
                handleKeyPress(KeyEvent.KEYCODE_6);
            } else if (id == IdRes.seven) {
                handleKeyPress(KeyEvent.KEYCODE_7);
            } else if (id == IdRes.eight) {
                handleKeyPress(KeyEvent.KEYCODE_8);
            } else if (id == IdRes.nine) {
                handleKeyPress(KeyEvent.KEYCODE_9);
            } else if (id == IdRes.zero) {
                handleKeyPress(KeyEvent.KEYCODE_0);
            } else if (id == IdRes.pound) {
                handleKeyPress(KeyEvent.KEYCODE_POUND);
            } else if (id == IdRes.star) {
                handleKeyPress(KeyEvent.KEYCODE_STAR);
            }

            pressedViews.add(view);

        } else {
            pressedViews.remove(view);
            // Example: press 1, press 2, release 1, and the set still holds 2, so nothing fires.
            // Release 2, the set is empty, and onAllKeysReleased fires.
            if (pressedViews.isEmpty() && this.keypadListener != null) {
                this.keypadListener.onAllKeysReleased();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Labels need only the key buttons, not the digits field looked up next.
        updateKeyLabels();

        digitsEditText = (EditText) super.findViewById(IdRes.digits);
        // The field starts locked against touch editing, so digits arrive through handleKeyPress.
        setCanDigitsBeEdited(false);

        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled()) {
            digitsEditText.setSelected(true);
        }
        // These listeners are this class's own methods. onClick and onTextChanged do nothing, and
        // onKey and onLongClick return false, so the field's events are not consumed.
        digitsEditText.setOnClickListener(this);
        digitsEditText.setOnKeyListener(this);
        digitsEditText.setOnLongClickListener(this);
        digitsEditText.addTextChangedListener(this);

        // Wires the keys only when the layout contains the 1 key, so a layout without the key grid
        // skips setup instead of failing inside setupKeyButtons.
        if (super.findViewById(IdRes.one) != null) {
            setupKeyButtons(this);
        }

        // findViewById gives null when the layout lacks these buttons, and the getters return
        // whatever was found.
        this.hideButton = findViewById(IdRes.btn_hide);
        this.endButton = findViewById(IdRes.btn_end);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    public FancyButton getEndButton() {
        return endButton;
    }

    public Button getHideButton() {
        return this.hideButton;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks, since every call site
     * checks for null.
     */
    public void setOnKeypadListener(KeypadListener listener) {
        this.keypadListener = listener;
    }

}
