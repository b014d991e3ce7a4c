/*
 * Wraps a bitmap with a rotation in degrees and reports its size and drawing matrix as they appear
 * after that rotation.
 */
package com.belrazo.binder.ui.annotation.pageview.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap
{
	private Bitmap bitmap;
	private int rotation;

	public RotatedBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		rotation = 0;
	}

	public int getHeight()
	{
		if (isSideways())
			return bitmap.getWidth();
		else
			return bitmap.getHeight();
	}

	public Matrix getRotationMatrix()
	{
		Matrix matrix = new Matrix();
		// For a 100x50 bitmap at 90 degrees, the center moves from (50,25) to the origin, turns,
		// then shifts by (25,50), half the swapped size, so the image starts at (0,0).
		if (rotation != 0)
		{
			// Rotate around origin.
			matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
			matrix.postRotate(rotation);
			// Move rectangle similar to origin
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	public int getWidth()
	{
		if (isSideways())
			return bitmap.getHeight();
		else
			return bitmap.getWidth();
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public int getRotation()
	{
		return rotation;
	}

	public boolean isSideways()
	{
		// Odd multiples of 90 swap width and height: 90 and 270 do, while 0 and 180 do not.
		return (rotation / 90) % 2 != 0;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}
}
