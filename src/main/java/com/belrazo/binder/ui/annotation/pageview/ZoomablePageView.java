/*
 * Base FrameLayout that turns touches into pinch, rotate, double-tap, scroll and single-tap events
 * and offers each to its annotation layers in list order, stopping at the first layer that reports
 * it handled the event. handleTouchEvent feeds the scale and rotation detectors, while taps and
 * scrolls reach the layers only through dispatchGestureEvent. The running scale is kept here, but
 * a BackgroundLayer2 that handles a zoom or double tap can replace it with its own positive scale.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.common.RotationDetector;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;

import java.util.ArrayList;
import java.util.List;

public abstract class ZoomablePageView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener, RotationDetector.RotationListener
{
	private ScaleGestureDetector scaleDetector;
	private RotationDetector rotationDetector;
	private GestureDetector gestureDetector;

	protected boolean locked = false;
	protected List<AnnotationLayer> layers = new ArrayList<AnnotationLayer>();

	protected boolean touchEnabled = true;
	protected boolean rotationEnabled = true;

	/**
	 * Cumulative zoom factor; each pinch step multiplies it, so 2.0 times a factor of 1.1 gives
	 * 2.2.
	 */
	private float scale = 1.0f;

	/**
	 * Fraction of a degree that onRotate has not yet passed to the layers.
	 */
	private float rotationRemainder = 0.0f;

	public ZoomablePageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initDetectors();
	}

	protected void dispatchGestureEvent(MotionEvent event)
	{
		// While a pinch is in progress, taps and scrolls are not detected, so two-finger zooming
		// is not also read as a scroll.
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
	}

	public boolean handleTouchEvent(MotionEvent ev)
	{
		if (touchEnabled) scaleDetector.onTouchEvent(ev);
		if (rotationEnabled) rotationDetector.onTouchEvent(ev);
		// Reports the event as consumed whether or not either detector is enabled.
		return true;
	}

	protected void initDetectors()
	{
		scaleDetector = new ScaleGestureDetector(getContext(), this);
		rotationDetector = new RotationDetector(this);

		gestureDetector = new GestureDetector(getContext(), new GestureListener());
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		scale *= detector.getScaleFactor();
		for (AnnotationLayer layer : layers)
		{
			if (layer.onFling(scale, detector.getFocusX(), detector.getFocusY(), scaleDetector.getScaleFactor()))
			{
				if (layer instanceof BackgroundLayer2)
				{
					float p = ((BackgroundLayer2) layer).scale;
					// A non-positive scale on the layer leaves the multiplied value in place.
					if (p > 0.0f)
						scale = p;
				}
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		// Every layer gets release() when a pinch starts and clearSelection() when it ends.
		for (AnnotationLayer layer : layers)
			layer.release();

		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		for (AnnotationLayer layer : layers)
			layer.clearSelection();
	}

	@Override
	public void onRotate(RotationDetector rotationDetector)
	{
		rotationRemainder += rotationDetector.getAngle();
		// The cast truncates toward zero: 0.4 plus 0.7 gives 1 degree with 0.1 carried, while -0.7
		// gives 0 and keeps -0.7.
		int degrees = (int) rotationRemainder;
		rotationRemainder -= degrees;
		for (AnnotationLayer layer : layers)
		{
			// The angle is passed in whole degrees; the fractional part carries over to the
			// next event, so slow rotations add up.
			if (layer.onKeyDown(degrees))
				break;
		}
	}

	public boolean isLocked()
	{
		return locked;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			for (AnnotationLayer layer : layers)
			{
				// While locked, the background layer cannot take a double tap, so the tap goes on
				// to the next layer.
				if (locked && layer instanceof BackgroundLayer2)
					continue;

				if (layer.onTouchDown(e.getX(), e.getY()))
				{
					if (layer instanceof BackgroundLayer2)
					{
						float p = ((BackgroundLayer2) layer).scale;
						if (p > 0.0f)
							scale = p;
					}
					break;
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			for (AnnotationLayer layer : layers)
			{
				// GestureDetector distances are previous minus current position, so they are
				// negated to give the finger's movement.
				if (layer.scrollBy(-distanceX, -distanceY))
					break;
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			for (AnnotationLayer layer : layers)
			{
				if (layer.onSingleTap(e.getX(), e.getY()))
					break;
			}
			return true;
		}
	}
}
