/*
 * Draws its image centred in the largest square that fits the canvas. A white circle is drawn
 * behind the image, and optionally the image itself is clipped to that circle. Every draw
 * recomputes the size, renders the current drawable into a new square bitmap, and masks it when
 * circle mode is on. Bitmap creation that runs out of memory yields null, and that draw is
 * skipped.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.res.ColorResources;
import app.res.Styleable;

import com.belrazo.util.Log;

public class AvatarView extends AppCompatImageView {

	private static final String TAG = AvatarView.class.getSimpleName();

	private boolean mCircleEnabled;
	private int mDefaultSize;

	private Paint mBorderPaint = new Paint();
	private Paint mMaskPaint = new Paint();

	private Drawable mDrawable;
	/**
	 * Side of the square drawing area: the smaller canvas dimension, recomputed on every draw.
	 */
	private int mDiameter;
	private Rect mSrcRect;
	int mRadius;
	int mOffsetX;
	int mOffsetY;
	private int mShapeType;

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	private Bitmap applyCircleMask(Bitmap originalImage) {
		if (null == originalImage) return null;
		try {
			Bitmap output = Bitmap.createBitmap(mDiameter, mDiameter, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			canvas.drawARGB(0, 0, 0, 0);
			// The white circle becomes the destination. The SRC_IN mask paint then keeps image
			// pixels only where the circle is, so the corners stay transparent.
			canvas.drawCircle(mRadius, mRadius, mRadius, mBorderPaint);
			canvas.drawBitmap(originalImage, mSrcRect, mSrcRect, mMaskPaint);
			return output;
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
			return null;
		}
	}

	private Bitmap drawableToBitmap(Drawable drawable) {
		if (null == drawable) return null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(mDiameter, mDiameter, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, mDiameter, mDiameter);
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError occurred while generating bitmap");
			return null;
		}
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		initDefaults();
		if (attrs != null) {
			Resources.Theme theme = context.getTheme();
			TypedArray a = theme.obtainStyledAttributes(attrs, Styleable.AvatarView, 0, 0);
			try {
				readAttributes(a);
			} finally {
				a.recycle();
			}
		} else {
			// With no attributes, the shape type takes the default value.
			mShapeType = mDefaultSize;
		}
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.FILL);
		mBorderPaint.setColor(Color.WHITE);
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setColor(getResources().getColor(ColorResources.avatar_mask));
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	private void calculateLayout(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Example: a 120x80 canvas gives diameter 80, offsets 20 and 0, and radius 40.
		mDiameter = Math.min(width, height);
		mOffsetX = (width - mDiameter) / 2;
		mOffsetY = (height - mDiameter) / 2;
		mRadius = mDiameter / 2;
		mSrcRect = new Rect(0, 0, mDiameter, mDiameter);
		// An empty hook, called after the layout values are set and before the drawable is read.
		onLayoutChanged();
		if (mDiameter != 0) {
			// The drawable is refreshed only when there is room to draw. At zero size the previous
			// one is kept, and onDraw returns early anyway.
			mDrawable = getDrawable();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws so state-dependent drawables are rendered again, since the bitmap is rebuilt on
		// each draw.
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		calculateLayout(canvas);
		if (mDiameter == 0) return;
		Bitmap originalBitmap;
		if (mCircleEnabled) {
			originalBitmap = applyCircleMask(drawableToBitmap(mDrawable));
		} else {
			originalBitmap = drawableToBitmap(mDrawable);
		}
		if (null == originalBitmap) return;
		// Moves the origin to the centred square so the circle and bitmap can be drawn from 0,0.
		canvas.translate(mOffsetX, mOffsetY);
		canvas.drawCircle(mRadius, mRadius, mRadius, mBorderPaint);
		canvas.drawBitmap(originalBitmap, 0, 0, null);
		setDrawingCacheEnabled(true);
	}

	void onLayoutChanged() {
	}

	private void readAttributes(TypedArray attributes) {
		// Falls back to the default when the attribute is absent.
		mShapeType = attributes.getInt(Styleable.AvatarView_shapeType, mDefaultSize);
	}

	private void initDefaults() {
		mDefaultSize = 33;
	}

	@Deprecated
	public void setBorderColor(int borderColor) {
		Log.w(TAG, "setBorderColor: not supported!");
	}

	/**
	 * Takes effect from the next draw; no redraw is requested here.
	 */
	public void setCircle(boolean circleEnabled) {
		mCircleEnabled = circleEnabled;
	}

}
