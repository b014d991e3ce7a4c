/*
 * Draws a signature image loaded from a file on disk. The canvas is rotated about the element's
 * centre, with an optional placeholder box, border and selection outline under the bitmap.
 * `drawImage` decodes the file on every call and recycles the bitmap afterwards, so no image stays
 * in memory between frames. When the file is missing, the element and its parent are invalidated.
 * Mode 4 and mode 3 change how the outlines and handles appear.
 */
package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import app.sync.IconResources;
import app.sync.PresenceResIds;

public class SignatureElement extends ImageElement
{
    /**
     * Built once on first use. Its colour is the per-id lookup value, or the state's `getMaxLines`
     * value when the lookup gives -1.
     */
    private Paint selectionPaintCache;
    /**
     * When true, the selection outline is drawn around the image.
     */
    protected boolean outlined = false;

    private Paint getSelectionPaint() {
        if (selectionPaintCache == null) {
            selectionPaintCache = new Paint();
            selectionPaintCache.setAntiAlias(true);
            selectionPaintCache.setAlpha(0);
            selectionPaintCache.setStyle(Paint.Style.STROKE);
            selectionPaintCache.setStrokeWidth(AnnotationState.getInstance().getRotation() * 1.0f);
            int starColor = lookupIntValue(getUniqueId());
            starColor = (starColor == -1)?AnnotationState.getInstance().getMaxLines():starColor;
            selectionPaintCache.setColor(starColor);
        }
        return selectionPaintCache;
    }
    
    @Override
    protected Paint getHandlePaint()
    {
        // Handles reuse the fallback paint instead of their own colour.
        return getFallbackPaint();
    }

    @Override
    public void drawImage(Canvas canvas, boolean isHolder, Paint boxPaint)
    {
    	// verify image file exists
    	if (canvas == null)
    		return;
    	
    	// A missing file marks this element and its parent for redraw before drawing is abandoned.
    	if (filePath == null ||!fileExists(filePath))
    	{
            invalidate();
            if (getParent() != null) {
                getParent().invalidate();
            }
    	}
    	
    	if (!fileExists(filePath) && !fileExists(filePath))
    		return;

        // save and restore bracket the translate and rotate below, so they do not leak into later
        // drawing even when decoding fails.
        canvas.save();
        
        if (filePath != null) {
	        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
	        if (bitmap != null) {
		        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		        Rect dest = null;
		
                // dest is relative to the centre because the canvas is moved to the centre and
                // rotated there. Scaled elements use their original geometry. For example, x 100,
                // y 50, size 80×40 and centre (140,70) give dest (-40,-20,40,20).
                if (!scaled) {
                    dest = new Rect((int)(x - getCenter().x), (int)(y - getCenter().y), (int)getWidth()+(int)(x - getCenter().x), (int)getHeight()+(int)(y - getCenter().y));
                } else {
                    dest = new Rect((int)(originalX - getCenter().x), (int)(originalY - getCenter().y), (int)originalWidth+(int)(originalX - getCenter().x), (int)originalHeight+(int)(originalY - getCenter().y));
                }
		        	
		        canvas.translate(getCenter().x, getCenter().y);
		        canvas.rotate(getRotation());
		        
		        int placeholderCornerRadius = AnnotationState.getInstance().getResources().getDimensionPixelSize(PresenceResIds.RES_ID_SECOND);
				RectF rect1 = new RectF(dest.left, dest.top, dest.right, dest.bottom);
		                
				// A holder box is drawn with the caller's boxPaint made fully transparent, which
				// changes that paint for the caller too.
				if (isHolder) {
			        boxPaint.setAlpha(0);
		            if (AnnotationState.getInstance().getMode() == 4)
                        canvas.drawRect(rect1.left, rect1.top, rect1.right, rect1.bottom, boxPaint);
		            else
                        canvas.drawRect(dest.left, dest.top, dest.right, dest.bottom, boxPaint);
			        
			        // The border needs both a stroke paint and the inherited drawBorder flag.
			        if ((this.createStrokePaint() != null) && drawBorder)
			        {
                        if (AnnotationState.getInstance().getMode() == 4) {
                            canvas.drawRoundRect(rect1, placeholderCornerRadius, placeholderCornerRadius, this.createStrokePaint());
                        } else {
                            RectF rect = new RectF(dest.left, dest.top, dest.right, dest.bottom);
                            canvas.drawRoundRect(rect, placeholderCornerRadius, placeholderCornerRadius, this.createStrokePaint());
                        }
			        }
		        }
		                
		        if ((this.getSelectionPaint() != null) && outlined) {
                    if (AnnotationState.getInstance().getMode() == 4) {
                        canvas.drawRoundRect(rect1, placeholderCornerRadius, placeholderCornerRadius, this.getSelectionPaint());
                    } else {
                        RectF rect = new RectF(dest);
                        canvas.drawRoundRect(rect, placeholderCornerRadius, placeholderCornerRadius, this.getSelectionPaint());
                    }
		        }
		        
		        // The bitmap is drawn last, on top of the box, border and outline.
		        canvas.drawBitmap(bitmap, src, dest, this.paint);
		        
		        // Always recycle the image when we are done!
		        if (!bitmap.isRecycled())
		        	bitmap.recycle();
		    }
		}
        canvas.restore();
    }
    
    @Override
    protected void drawHandles(Canvas canvas)
    {
        // No handles in mode 3. Each dot bitmap is decoded per handle and centred on its point.
        if (AnnotationState.getInstance().getMode() == 3) return;
        List<PointF> handles = getHandles();
        if (handles != null)
        {
            for (PointF handle: handles)
            {
                Bitmap dot = BitmapFactory.decodeResource(AnnotationState.getInstance().getResources(), IconResources.HANDLE_DOT);
                canvas.drawBitmap(dot, handle.x - (dot.getWidth() / 2), handle.y - (dot.getHeight() / 2), new Paint());
            }
        }
    }

	@Override
	public int getDepth() {
	    // Reports 30, lower than the 90 reported by `SignTextBox`.
	    return 30;
	}
	@Override
	public ToolType getToolType()
    {
        return ToolType.Signature;
    }
}
