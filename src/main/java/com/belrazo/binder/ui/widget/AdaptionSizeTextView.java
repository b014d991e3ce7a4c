/*
 * Shrinks the text size during each draw until the text fits the view's width. Whenever the text
 * changes, the size first goes back to the value read at construction, so a longer text can grow
 * again after a shorter one. The loop stops 10 px inside the padded width and never goes below 15
 * px.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AdaptionSizeTextView extends AppCompatTextView {
	private CharSequence mLastText;
	private Paint mMeasurePaint;
	private float mMaxTextSize;
	private float mOriginalTextSize;

	public AdaptionSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		saveOriginalTextSize();
	}

	private void fitTextToWidth(final String text, final int width) {
		// Only the sign of width is checked; the usable width is read again from the view below.
		if (text == null || width <= 0) {
			return;
		}
		mMeasurePaint = new Paint();
		mMeasurePaint.set(super.getPaint());
		final int avaWidth = super.getWidth() - super.getPaddingLeft()
				- super.getPaddingRight() ;
		final Rect textSize = new Rect();

		mMeasurePaint.getTextBounds(text, 0, text.length(), textSize);

		int neededWidth = textSize.width();

		// reduce the text size to fit
		mMaxTextSize = super.getTextSize();

		// Example: 200 px of usable width gives a limit of 190. Text 260 px wide at size 40 is
		// measured again at 39, 38 and so on. The loop stops once it is 190 px wide or less, or
		// once the size reaches 15.
		while (neededWidth > avaWidth -10 && mMaxTextSize > 15f) {
			mMaxTextSize = mMaxTextSize -1;
			mMeasurePaint.setTextSize(mMaxTextSize);
			mMeasurePaint.getTextBounds(text, 0, text.length(), textSize);
			neededWidth = textSize.width();
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// The original size is restored only when the text differs from what was last drawn.
		// Unchanged text keeps its fitted size, and fitting then starts from that smaller size.
		if (!TextUtils.equals(mLastText, getText())) {
			mLastText = getText();
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOriginalTextSize);
		}
		final int neededWidth = super.getWidth();

		// if getWidth() returns 0, that means it is still not the time to measure.
		// Lets do it later.
		fitTextToWidth(mLastText.toString(), neededWidth);
	}

	private void saveOriginalTextSize() {
		mOriginalTextSize = super.getTextSize();
	}
}
