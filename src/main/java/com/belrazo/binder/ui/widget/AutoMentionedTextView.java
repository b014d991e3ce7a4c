/*
 * Autocomplete text field for @-mentions. Filtering runs only on the text from the last '@' before
 * the cursor up to the cursor. Choosing a suggestion replaces that query in place and adds a
 * trailing space. An optional listener hears each query change and each time the dropdown opens
 * from a hidden state.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.belrazo.util.Log;

public class AutoMentionedTextView extends AppCompatAutoCompleteTextView {

    private OnAutoMentionedListener mListener;

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    public interface OnAutoMentionedListener {
        void onMentionQueryChanged(CharSequence curPrefix);

        void onDropDownShown();
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Log.d("AutoMentionedTextView", "performFiltering(), text = " + text
                + ", keyCode = " + keyCode);
        String allText = text.toString();
        // Only text before the cursor is searched, so an '@' after the cursor is ignored.
        int index = getSelectionStart();

        // trim to current index to search @
        String curText = allText.substring(0, index);
        int at = curText.lastIndexOf('@');
        // search @ before current cursor
        if (at == -1) {
            // No '@' before the cursor means no mention is being typed, so suggestions are closed
            // and nothing is filtered.
            dismissDropDown();
            return;
        } else {
            // Example: "hi @jo" with the cursor at 6 finds '@' at 3, so the prefix is "@jo",
            // including the '@'.
            CharSequence curPrefix = allText.substring(at, index);
            if (null != mListener) {
                mListener.onMentionQueryChanged(curPrefix);
            }

            super.performFiltering(curPrefix, keyCode);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        Log.d("AutoMentionedTextView", " replaceText(), " + text);

        String allText = super.getText().toString();
        int index = getSelectionStart();
        String curText = allText.substring(0, index);
        int at = curText.lastIndexOf('@');
        // When there is no '@' or no suggestion text, the default replacement of the whole field
        // is used.
        if (at == -1 || TextUtils.isEmpty(text)) {
            super.replaceText(text);
        } else {
            StringBuilder str = new StringBuilder(allText);
            // Replaces from just after the '@' to the cursor, keeping the '@'. Example: "hi @jo"
            // plus "john" gives "hi @john ".
            str.replace(at + 1, index, text.toString().trim() + " "); //Added a space here to separate the mentions
            super.replaceText(str);
        }
    }

    @Override
    public void showDropDown() {
        // The listener fires only when the popup goes from hidden to shown, not on each refresh of
        // an open popup.
        if (!isPopupShowing()) {
            if (null != mListener) {
                mListener.onDropDownShown();
            }
        }
        super.showDropDown();
    }
}
