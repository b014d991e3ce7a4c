package com.belrazo.cards.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A card text view that keeps its own colours; a disabled card dims it instead of recolouring it.
 */
public class ColorTextView extends AppCompatTextView {

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
