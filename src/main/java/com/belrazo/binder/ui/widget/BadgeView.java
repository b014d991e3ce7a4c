package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.res.ColorRes;
import app.res.ColorResources;
import app.res.Styleable;

import theme.ThemeUtils;

/**
 * Rounded count badge that hides itself for empty or "0" text while hide-on-null is on.
 */
public class BadgeView extends AppCompatTextView {

	private boolean mHideOnNull = true;
	private int mBadgeCount;
	private float mCornerRadius = -1;

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
		initView();
	}

	private void initView() {
		setTextColor(ThemeUtils.getColor(this, ColorRes.badge_text_color));
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		setGravity(Gravity.CENTER);

		setHideOnNull(true); //Hide when view created.
		setBadgeCount(0); //Reset count.

		// The height is 11dp text plus 6dp, but at least 19dp; the minimum width matches, so short
		// counts stay circular.
		final int h = dpToPx(11) + dpToPx(6);
		final int w = h < dpToPx(19) ?
				dpToPx(19) : h;
		setPadding(dpToPx(2), 0, dpToPx(2), 0);
		setHeight(w);
		setMinWidth(w);
		//If set corner radius,then used it
		if (mCornerRadius != -1) {
			setRoundBackground(mCornerRadius, ContextCompat.getColor(getContext(), ColorResources.badge_background));
		} else {
			setRoundBackground(w * 1f / 2f, ContextCompat.getColor(getContext(), ColorResources.badge_background));
		}
	}

	/**
	 * Dp 2 px conversion
	 *
	 * @param dp float
	 * @return int
	 */
	private int dpToPx(final float dp) {
		// Rounds to the nearest pixel, for example 11dp at density 2.0 gives 22px.
		return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	public Integer getBadgeCount() {
		return mBadgeCount;
	}

	/**
	 * Set if view will be hidden on setText(null) or setBadgeCount(0)
	 *
	 * @param hideOnNull boolean
	 */
	public void setHideOnNull(final boolean hideOnNull) {
		mHideOnNull = hideOnNull;
		// The current text is reapplied so visibility updates at once.
		setText(getText());
	}

	/**
	 * Return current hide on null value
	 *
	 * @return boolean
	 */
	public boolean isHideOnNull() {
		return mHideOnNull;
	}

	/**
	 * Set the badge count to number
	 *
	 * @param number int
	 */
	public void setBadgeCount(final int number) {
		updateBadgeText(number, 99);
	}

	private void updateBadgeText(final int count, final int limit) {
		mBadgeCount = count;
		// Counts above the limit are shown capped, for example 150 becomes "99+"; the stored count
		// keeps 150.
		if (count > limit) {
			final String number = String.format("%s+", String.valueOf(limit));
			setText(number);
		} else {
			setText(String.valueOf(count));
		}
	}

	/**
	 * Read the styleable attributes
	 *
	 */
	protected void readAttributes(final AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.BadgeView);
			final float radius = a.getDimension(Styleable.BadgeView_cornerRadius, -1);
			mCornerRadius = radius;
			a.recycle();
		}
	}

	/**
	 * Set Round background
	 *
	 * @param radius px of radius to set as background
	 */
	public void setRoundBackground(final float radius, final int color) {
		// The radius is already in px and is used as given.
		final float r = radius;
		final float[] outerRadius = new float[]{r, r, r, r, r, r, r, r};
		final RoundRectShape roundRectShape = new RoundRectShape(outerRadius, null, null);
		final ShapeDrawable background = new ShapeDrawable(roundRectShape);
		background.getPaint().setColor(color);
		super.setBackgroundDrawable(background);
	}

	/**
	 * 1. Hide view if text is null or "0" {@link #isHideOnNull()}
	 * 2. Put back original setText() method by calling super.
	 *
	 * @param text   CharSequence
	 * @param type   TextView.BufferType
	 */
	@Override
	public void setText(final CharSequence text, final TextView.BufferType type) {
		// Visibility is set before the text, so "0" or empty hides the badge only while
		// hide-on-null is on.
		if ((isHideOnNull() && (TextUtils.isEmpty(text) || text.toString().equalsIgnoreCase("0")))) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
		super.setText(text, type);
	}

}
