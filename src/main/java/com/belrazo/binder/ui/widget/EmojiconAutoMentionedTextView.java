/*
 * Text field that detects an @-mention being typed before the cursor, passes that fragment to a
 * listener and to the auto-complete filter, and on selection splices the chosen suggestion in
 * place of the fragment. Key listeners and the input connection are wrapped by an emoji helper.
 * The connection is first wrapped so that one-character deletes and delete-key presses reach a
 * separate listener before the text changes.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.emoji2.viewsintegration.EmojiEditTextHelper;

public class EmojiconAutoMentionedTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {

    private AutoMentionListener autoMentionListener;
    private EmojiEditTextHelper emojiHelper;
    private DelKeyListener delKeyListener;

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupInput();
    }

    private void setupInput() {
        // flips the auto-complete input type flag
        setInputType(getInputType() & getInputType() ^ 0x00010000);
        // Calls the superclass directly because the override below would wrap the already-wrapped
        // listener a second time.
        super.setKeyListener(getEmojiEditTextHelper().getKeyListener(getKeyListener()));
    }

    private EmojiEditTextHelper getEmojiEditTextHelper() {
        if (null == this.emojiHelper) {
            this.emojiHelper = new EmojiEditTextHelper(this);
        }
        return this.emojiHelper;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection onInputConnection = super.onCreateInputConnection(outAttrs);
        // The emoji helper wraps the mention wrapper, which wraps the base connection.
        return getEmojiEditTextHelper().onCreateInputConnection(new MentionInputConnection(onInputConnection, true), outAttrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String text2 = text.toString();
        int selectionStart = getSelectionStart();
        // A mention must start the text or follow a space: unless the last @ before the cursor is
        // at index 0, the search is redone for " @". With "hi @jo" and the cursor at 6, the query
        // is " @jo", leading space included; "a@b" closes the drop-down.
        int at = text2.substring(0, selectionStart).lastIndexOf('@');

        if (at != 0)
            at = text2.substring(0, selectionStart).lastIndexOf(" @");

        if (at != -1) {
            text = text2.substring(at, selectionStart);
            if (autoMentionListener != null) {
                autoMentionListener.onQuery(text);
            }
            super.performFiltering(text, keyCode);
        } else {
            dismissDropDown();
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        String text2 = super.getText().toString();
        int selectionStart = getSelectionStart();
        int at = text2.substring(0, selectionStart).lastIndexOf('@');

        if (at == -1 || TextUtils.isEmpty(text)) {
            super.replaceText(text);
        } else {
            StringBuilder sb = new StringBuilder(text2);
            // Keeps the @ and replaces from just after it up to the cursor with the trimmed choice
            // plus a space, leaving text after the cursor intact: "hi @jo" with the cursor at 6
            // and the choice "john" becomes "hi @john ".
            at++;
            sb.replace(at, selectionStart, text.toString().trim() + " ");
            super.replaceText(sb);
        }
    }

    @Override
    public void showDropDown() {
        // onShow fires only when the popup goes from hidden to shown, not each time an open popup
        // is refreshed.
        if (!isPopupShowing()) {
            if (autoMentionListener != null)
                autoMentionListener.onShow();
        }
        super.showDropDown();
    }

    public void setDelKeyEventListener(DelKeyListener listener) {
        this.delKeyListener = listener;
    }

    @Override
    public void setKeyListener(KeyListener input) {
        super.setKeyListener(getEmojiEditTextHelper().getKeyListener(input));
    }

    // Reports backspace presses to the delete-key listener
    private class MentionInputConnection extends InputConnectionWrapper {
        public MentionInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A delete of one character before the cursor with nothing after it counts as a
            // backspace. The listener runs before the delete is passed on, so it still sees the
            // unchanged text.
            if (beforeLength == 1 && afterLength == 0) {
                if (delKeyListener != null)
                    delKeyListener.onDelKey();
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the down action counts, so one press does not notify twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (delKeyListener != null)
                        delKeyListener.onDelKey();
                }
            }
            return super.sendKeyEvent(event);
        }
    }

    public interface DelKeyListener {
        void onDelKey();
    }

    public interface AutoMentionListener {
        void onQuery(CharSequence substring);

        void onShow();
    }

    public void setOnAutoMentionedListener(AutoMentionListener listener) {
        this.autoMentionListener = listener;
    }
}
