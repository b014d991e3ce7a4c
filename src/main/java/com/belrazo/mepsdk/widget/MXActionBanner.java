/*
 * Builds a horizontal bar in code: a text that takes all the width left over, followed by a close
 * image at the end. The owner sets the count and supplies the close image's click listener.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmelor.pestdaily.R;

/** The bar over a chat telling how many open action items it has, with a button that closes it. */
public class MXActionBanner extends LinearLayout {
    private final TextView countText;
    private final ImageView closeButton;

    public MXActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        countText = new TextView(context);
        // Width 0 with weight 1 lets the text fill the space the close image leaves, so the image
        // always sits at the end.
        addView(countText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        closeButton = new ImageView(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setActionItemsNum(int count) {
        // The count is passed twice. The first picks the plural form for the current locale, and
        // the second fills the number into that form. For example, 1 and 3 can select different
        // wordings.
        countText.setText(getResources().getQuantityString(R.plurals.action_items_count, count, count));
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
