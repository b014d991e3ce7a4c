/*
 * Extends an AppCompat edit field so a host can hear backspace presses and take over paste. The
 * input connection given to the keyboard is wrapped. The wrapper turns a one-character backward
 * delete into a DEL key down/up pair, and each DEL key-down passing through it calls the delete
 * listener before the event goes on. Paste and autofill menu items are swallowed and reported to
 * the paste listener.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class DelKeyEditText extends AppCompatEditText {

    /**
     * Optional; null means DEL presses are forwarded without a callback.
     */
    private OnDelKeyEventListener delKeyListener;
    /**
     * Paste and autofill are suppressed whether or not this is set, so the host must insert any
     * text itself.
     */
    private OnPasteListener pasteListener;
    public DelKeyEditText(Context context) {
        super(context);
    }

    public OnPasteListener getPasteListener() {
        return pasteListener;
    }

    public void setOnDelKeyEventListener(OnDelKeyEventListener listener) {
        delKeyListener = listener;
    }

    public void setPasteListener(OnPasteListener listener) {
        pasteListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        if (inputConnection != null) {
            // A null from the superclass is returned as is rather than wrapped; mutable true lets
            // the wrapper's target be swapped later through setTarget.
            return new DelKeyInputConnection(inputConnection, true);
        } else {
            return null;
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            // Returning true without calling super leaves the text unchanged; every other menu
            // item keeps its default handling.
            case android.R.id.paste:
            case android.R.id.autofill:
                if (pasteListener != null) {
                    pasteListener.onPaste();
                }
                return true;
        }
        return super.onTextContextMenuItem(id);
    }

    private class DelKeyInputConnection extends InputConnectionWrapper {
        public DelKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A one-character delete before the cursor is rewritten as key events so it reaches
            // sendKeyEvent below and the listener; because of the &&, the up event is sent only if
            // the down event returned true. Other lengths go to the target without a callback.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the DEL key-down notifies, so one press gives one callback; the event is
            // forwarded afterwards either way, so the listener cannot cancel the delete.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (delKeyListener != null) {
                        delKeyListener.onDelKey();
                    }

                }
            }
            return super.sendKeyEvent(event);
        }
    }

    //region Listener
    public interface OnDelKeyEventListener {
        void onDelKey();
    }

    public interface OnPasteListener {
        void onPaste();
    };
    //endregion
}
