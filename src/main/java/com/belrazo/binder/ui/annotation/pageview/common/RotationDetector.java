/*
 * Tracks two touch pointers by id and, on each two-finger move, tells its listener how far the
 * line joining them turned since the previous move. ACTION_DOWN and ACTION_POINTER_DOWN record the
 * ids and starting positions, and ACTION_MOVE computes the angle for getAngle and saves the new
 * positions. Lifting a finger clears the second id, so rotation stops until a new second finger
 * lands.
 */
package com.belrazo.binder.ui.annotation.pageview.common;

import android.view.MotionEvent;

public class RotationDetector
{
	private float angle;
	private int firstPointerId;
	private int secondPointerId;
	private float firstX;
	private float firstY;
	private float secondX;
	private float secondY;

	private RotationListener listener;

	public RotationDetector(RotationListener listener)
	{
		this.listener = listener;
		this.firstPointerId = -1;
		this.secondPointerId = -1;
	}

	// Signed angle in degrees between the line (point1, point2) and the line (point3, point4), kept within [-180, 180].
	private float angleBetween(float point1X, float point1Y,
		float point2X, float point2Y,
		float point3X, float point3Y,
		float point4X, float point4Y)
	{
		// The difference of the two directions is reduced mod 360 and then wrapped, so 340 becomes
		// -20.
		float degree = (float) Math.toDegrees((float) Math.atan2(point1Y - point2Y, point1X - point2X) - (float) Math.atan2(point3Y - point4Y, point3X - point4X)) % 360;
		if (degree < -180.f) degree += 360.0f;
		if (degree > 180.f) degree -= 360.0f;
		return degree;
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				firstPointerId = ev.getPointerId(ev.getActionIndex());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (ev.getPointerCount() == 2)
				{
					secondPointerId = ev.getPointerId(ev.getActionIndex());
					// With no ACTION_DOWN seen, a second pointer with id 1 implies that the first
					// has id 0.
					if (firstPointerId == -1 && ev.getPointerCount() == 2 && secondPointerId == 1)
						firstPointerId = 0;
					if (firstPointerId != -1 && secondPointerId != -1)
					{
						// If a stored id no longer maps to a pointer, reading it throws and that
						// id is reset to -1, which blocks ACTION_MOVE until both ids are set
						// again.
						try
						{
							firstX = ev.getX(ev.findPointerIndex(firstPointerId));
							firstY = ev.getY(ev.findPointerIndex(firstPointerId));
						}
						catch (Exception e)
						{
							firstPointerId = -1;
						}
						try
						{
							secondX = ev.getX(ev.findPointerIndex(secondPointerId));
							secondY = ev.getY(ev.findPointerIndex(secondPointerId));
						}
						catch (Exception e)
						{
							secondPointerId = -1;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (ev.getPointerCount() == 2)
				{
					if (firstPointerId != -1 && secondPointerId != -1)
					{
						float nfx, nfy, nsx, nsy;
						nfx = ev.getX(ev.findPointerIndex(firstPointerId));
						nfy = ev.getY(ev.findPointerIndex(firstPointerId));
						nsx = ev.getX(ev.findPointerIndex(secondPointerId));
						nsy = ev.getY(ev.findPointerIndex(secondPointerId));
						// The result is the old line's direction minus the new one's; saving the
						// new positions makes the next move report only its own step.
						angle = angleBetween(secondX, secondY, firstX, firstY, nsx, nsy, nfx, nfy);
						secondX = nsx;
						secondY = nsy;
						firstX = nfx;
						firstY = nfy;
						if (listener != null)
							listener.onRotate(this);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// If the first finger lifts, the second one takes its place as the first.
				if (ev.getPointerId(ev.getActionIndex()) == firstPointerId)
					firstPointerId = secondPointerId;
				secondPointerId = -1;
				break;
			case MotionEvent.ACTION_UP:
				firstPointerId = -1;
				break;
		}
		return true;
	}

	public float getAngle()
	{
		return angle;
	}

	public interface RotationListener
	{
		public void onRotate(RotationDetector detector);
	}
}
