/*
 * Represents a rectangular image taken from a file, placed by x, y, width, height and an integer
 * rotation about its centre, and written as an SVG <image> element with style, form-field and
 * leftover attributes. Geometry changes go through updateCenter, then updatePath, which rebuilds
 * the hit path and the original fields, and then updateTextBox, which keeps an attached effect in
 * step. Drawing decodes the file on each call unless a bitmap is cached, which happens only while
 * the element is locked. completeChildren fills filePath asynchronously through transform, and the
 * to methods turn the image into form-field types via copyFrom and onUpdate.
 */
package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import app.meet3.ResultListener;
import xml.XmlEscape;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ImageElement extends SvgElement {

    /**
     * Reapplied to the border paint on each createStrokePaint call.
     */
    public static int DEFAULT_STROKE_COLOR = Color.parseColor("#5392FF");

    protected float x;
    protected float y;
    protected float width;
    protected float height;
    private   int   rotation;

    /**
     * Set by updatePath and fitToBitmap; drawImage uses these instead of x, y, width and height
     * when scaled is true, and resetToOriginal copies them back.
     */
    protected float originalX;
    protected float originalY;
    protected float originalWidth;
    protected float originalHeight;

    protected String fileName;
    protected String filePath;

    protected Paint paint;
    protected Paint borderPaint;
    private PointF center = new PointF();

    /**
     * Kept only while locked; setLocked(false) recycles it and clears the reference.
     */
    protected Bitmap cachedBitmap = null;
    protected boolean scaled = false;
    protected boolean drawBorder = false;

    public ImageElement() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }


    /**
     * Copies the current geometry and scale into the attached effect, if any, so it covers the
     * same box.
     */
    private void updateTextBox() {

        if (effect != null) {
            effect.setX(x);
            effect.setY(y);
            effect.scale = scale;
            effect.setWidth(width);
            effect.setHeight(height);
        }
    }

    /**
     * Pivot for rotation in SVG output and drawing; for example, x = 10 and width = 100 give
     * center.x = 60.
     */
    private void updateCenter() {
        center.x = x + (width / 2);
        center.y = y + (height/ 2);
    }

    /**
     * Each form attribute is written only when set: flags other than 0, non-empty name and export
     * value, and fromPDFForm only when state is 1.
     */
    private String getFormAttributes() {
         StringBuffer buffer = new StringBuffer();

        if ( flags != 0 ) {
             buffer.append("fieldFlags=\""+flags+"\" ");
        }
        if (!TextUtils.isEmpty(tagName) ) {
            buffer.append("fieldName=\""+XmlEscape.escape(tagName)+"\" ");
        }
        if (state == 1) {
            buffer.append("fromPDFForm=\"1\" ");
        }
        if (!TextUtils.isEmpty(label) ) {
            buffer.append("fieldExportValue=\""+XmlEscape.escape(label)+"\" ");
        }

        return buffer.toString();
     }

    public SignatureElement toFormField() {

        SignatureElement element = new SignatureElement();
        element.copyFrom(this);
        return element;
    }

    @Override
    public String toSvgString() {

        StringBuffer buffer = new StringBuffer();

        // The rotate pivot is the stored centre truncated to int, and %f writes six decimals;
        // getElementId supplies a fresh random id if none is stored.
        buffer.append(String.format(Locale.US, "<image id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                this.getElementId(),
                x, y, width, height,
                rotation,
                (int)center.x,
                (int)center.y));
        buffer.append(getStyleString());
        buffer.append("xlink:href=\"");
        // A null fileName writes an empty href.
        buffer.append((fileName == null )? "":XmlEscape.escape(fileName));
        buffer.append("\" ");

        String formAttr = getFormAttributes();
        if ( !TextUtils.isEmpty(formAttr) ) {
            buffer.append(formAttr);
        }

        // Extra attributes come after the keys already written above, which getExtraAttributes
        // removes first.
        String attrStr = getExtraAttributes();
        if ( attrStr.length() > 0) {
            buffer.append(" ");
            buffer.append(attrStr);
        }

        buffer.append("/>");
        return buffer.toString();
    }

    /**
     * The generated UUID is not stored here, so each call without a stored id returns a different
     * value.
     */
    @Override
    public String getElementId() {
        if ( TextUtils.isEmpty(super.getElementId()) ) {
            return UUID.randomUUID().toString();
        }
        return super.getElementId();
    }

    @Override
    public void translate2(float x, float y) {

        this.x += x;
        this.y += y;

        updateCenter();
        updatePath();
        updateTextBox();
    }

    /**
     * Left and top are clamped first, then right and bottom, so an image wider than the bounds
     * ends at right - width, left of bounds.left. Example: bounds 0 to 100, x = -10, width 50
     * gives x = 0.
     */
    public void clampToBounds() {
        RectF bounds = AnnotationState.getInstance().getBounds();
        if ( bounds.left > x) {
            x = bounds.left;
        }
        if ( bounds.top > y ) {
            y = bounds.top;
        }
        if ( x + width > bounds.right) {
            x = bounds.right - width;
        }
        if ( y + height > bounds.bottom) {
            y = bounds.bottom - height;
        }
        updateCenter();
        updatePath();
    }



   /**
    * A missing file invalidates this element and its parent, and nothing is drawn.
    */
   protected void drawImage(Canvas canvas, boolean drawBorder, Paint borderPaint) {

        if ( canvas == null ) {
            return;
        }
        if ( filePath == null || !fileExists(filePath)) {
            this.invalidate();
            if ( getParent() != null ) {
                getParent().invalidate();
            }
        }

        if ( !fileExists(filePath) && !this.fileExists(filePath)) {
            return;
        }

        canvas.save();

        if ( filePath != null ) {

            // Uses the cached bitmap when it exists and is not recycled; otherwise the file is
            // decoded on every call.
            Bitmap bitmap = (this.cachedBitmap != null && !this.cachedBitmap.isRecycled())
                    ? this.cachedBitmap
                    : BitmapFactory.decodeFile(this.filePath);

            if ( bitmap == null) {
                canvas.restore();
                return;
            }

        // The canvas is moved to the centre and rotated, so the target rect is placed relative to
        // the centre. Example: x = 10, y = 20, width 100, height 50, centre (60, 45) give (-50,
        // -25, 50, 25).
        Rect rect = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());
        Rect drawingRect  = null;

        if ( this.scaled) {
            drawingRect =  new Rect((int)(this.originalX - getCenter().x), (int)(this.originalY - getCenter().y), (int)this.originalWidth + (int) (this.originalX - getCenter().x), (int)this.originalHeight + (int) (this.originalY - getCenter().y));
        } else {
             drawingRect = new Rect((int)(this.x - getCenter().x), (int)(this.y - getCenter().y), (int)getWidth() + (int) (this.x - getCenter().x), (int)getHeight() + (int) (this.y - getCenter().y));
        }

        canvas.translate(getCenter().x, getCenter().y);
        canvas.rotate(getRotation());

        // The border rect reaches 5 pixels past the image on each side; the rounded stroke is
        // added only when the field drawBorder is also set and createStrokePaint gives a paint.
        if ( drawBorder ) {
            canvas.drawRect(drawingRect.left - 5, drawingRect.top - 5, drawingRect.right + 5, drawingRect.bottom + 5, borderPaint);
            if ( createStrokePaint() != null && this.drawBorder ) {
                canvas.drawRoundRect(new RectF(drawingRect), 3, 3, createStrokePaint());
            }
        }

        canvas.drawBitmap(bitmap, rect, drawingRect, this.paint);

        // While locked, the decoded bitmap is kept for later draws; otherwise a freshly decoded
        // bitmap is recycled right after drawing.
        if (isLocked() && this.cachedBitmap != bitmap ) {
            // cache here
            this.cachedBitmap = bitmap;
        }

        if (this.cachedBitmap != bitmap && ! bitmap.isRecycled()) {
            bitmap.recycle();
        }

    }

        canvas.restore();
    }

    /**
     * Null or empty paths count as missing.
     */
    public boolean fileExists(String filePath) {

        if ( TextUtils.isEmpty(filePath) ) {
            return false;
        }

        return (new File(filePath)).exists();
    }

    /**
     * Returns null in mode 0. The paint is created once, and its stroke width, taken from
     * AnnotationState getRotation, and its colour are set again on each call so later state
     * changes apply.
     */
    @Override
    protected Paint createStrokePaint() {

        if ( AnnotationState.getInstance().getMode() == 0) {
            return null;
        }

        if ( this.borderPaint == null ) {
            borderPaint = new Paint();
            borderPaint.setAlpha(0);
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(1.0f * AnnotationState.getInstance().getRotation());
            borderPaint.setColor(DEFAULT_STROKE_COLOR);
        }

        borderPaint.setStrokeWidth(1.0f * AnnotationState.getInstance().getRotation());
        borderPaint.setColor(DEFAULT_STROKE_COLOR);
        return borderPaint;
    }

    /**
     * Restores the values last stored by updatePath or fitToBitmap, then rebuilds centre and path.
     */
    public void resetToOriginal() {
        x = originalX;
        y = originalY;
        width = originalWidth;
        height = originalHeight;
        updateCenter();
        updatePath();
    }

    /**
     * Returns true whenever both filePath and fileName are set, but adds them to the lists only if
     * the file exists.
     */
    @Override
    public boolean collectReferences(ArrayList<String> fileNames, ArrayList<String> filePaths) {
        if ( fileNames == null || filePaths == null ) {
            return false;
        }
        if ( this.filePath == null || this.fileName == null) {
            return false ;
        }


        if (new File(this.filePath).exists()) {
            fileNames.add(this.fileName);
            filePaths.add(this.filePath);
        }
        return true;
    }

    /**
     * Removes from the attributes map itself every key that toSvgString writes directly, so none
     * is written twice; the rest are escaped, and the first gets a leading space.
     */
    public String getExtraAttributes() {

        if (attributes == null ) {
            return "";
        }

        if (attributes.size() == 0) {
            return "";
        }

        attributes.remove("x");
        attributes.remove("y");
        attributes.remove("width");
        attributes.remove("height");
        attributes.remove("preserveAspectRatio");
        attributes.remove("transform");
        attributes.remove("xlink:href");
        attributes.remove("fieldExportValue");
        attributes.remove("fieldFlags");
        attributes.remove("fieldName");
        attributes.remove("fromPDFForm");

        if (attributes.size() == 0) {
            return "";
        }

        Boolean first = true;
        StringBuffer buffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> iterator = attributes.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            Object key       = entry.getKey();
            String value     = entry.getValue();

            if (first) {
                first = false;
                buffer.append(String.format(Locale.US," %s=\"%s\" ",key,XmlEscape.escape(value)));

            } else {
                buffer.append(String.format(Locale.US,"%s=\"%s\" ",key,XmlEscape.escape(value)));
            }
        }
        return buffer.toString();
    }

    /**
     * The rotation is subtracted, then the centre and the rotated path are rebuilt.
     */
    public void subtractRotation(int rotation) {
        this.rotation = this.rotation - rotation;
        updateCenter();
        updatePath();
    }

    /**
     * With no transform, the callback is never invoked. On a fetch error, the error is passed on
     * only if AnnotationState has no name; otherwise the name is joined directly to fileName as a
     * local path, filePath is used only if that file exists, and success is reported either way.
     */
    @Override
    public void completeChildren(final ResultListener<Void> callback) {
        if (this.transform != null ) {
            this.transform.fetchFile(getUniqueId(), fileName, new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    filePath = result;
                    callback.onSuccess(null);
                }

                @Override
                public void onError2(int error, String message) {

                    if ( TextUtils.isEmpty(AnnotationState.getInstance().getName()) ) {
                        callback.onError2(error, message);
                        return;
                    }

                    // fall back to a local copy of the file
                    String localPath = AnnotationState.getInstance().getName() + fileName;
                    if ( new File(localPath).exists() ) {
                        filePath = localPath;
                    }
                    callback.onSuccess(null);
                }
            });

        }
    }

    /**
     * Scales about the centre: x moves by (size - 1) * width / 2. Example: x = 10, width 100, size
     * 2 give x = -40 and width 200, so the centre stays at 60. The effect is cast to
     * TextAreaElement and scaled too.
     */
    public void scale2(float size) {

        x -= (size - 1) * width /2;
        y -= (size - 1) * height / 2;

        width *= size;
        height *= size;

        updateCenter();
        updatePath();

        if ( this.effect != null) {
            ((TextAreaElement)this.effect).scale3(size);
        }

        updateTextBox();
     }

    /**
     * Scales about the origin, unlike scale2: position and size are both multiplied, so x = 10 at
     * size 2 becomes 20.
     */
    @Override
    public void scale3(float size) {

        super.scale3(size);

        x *= size;
        y *= size;

        width *= size;
        height *= size;

        updateCenter();
        updatePath();

        updateTextBox();
    }

    /**
     * Unlocking drops the cache, so the next draw decodes the file again.
     */
    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        if ( !locked ) {
            if ( cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
        }
    }

    /**
     * The element must be an ImageElement, since every field read casts it. The original fields,
     * the paints and the cached bitmap are not copied.
     */
    @Override
    public void copyFrom(SvgElement element) {
        super.copyFrom(element);
        x = ((ImageElement)element).x;
        y = ((ImageElement)element).y;
        width = ((ImageElement)element).width;
        height = ((ImageElement)element).height;
        rotation = ((ImageElement)element).rotation;
        // The centre is copied into a new PointF, so the two elements' centres stay independent.
        center = new PointF(((ImageElement)element).center.x, ((ImageElement)element).center.y);
        fileName = ((ImageElement)element).fileName;
        filePath = ((ImageElement)element).filePath;
        scaled = ((ImageElement)element).scaled;
        flags = ((ImageElement)element).flags;
        label = ((ImageElement)element).label;
        tagName = ((ImageElement)element).tagName;
        state = ((ImageElement)element).state;
    }

    /**
     * Uses the smaller of the two ratios so the bitmap fits inside the box with its aspect kept.
     * Example: a 200 by 100 box and a 400 by 100 bitmap give ratios 0.5 and 1, so 0.5 is used and
     * the result is 200 by 50, with the position kept.
     */
    protected void fitToBitmap(Bitmap bitmap) {
        float widthScale = width / bitmap.getWidth();
        float heightScale = height / bitmap.getHeight();
        float fitSize = widthScale > heightScale ? heightScale : widthScale;
        originalWidth = bitmap.getWidth() * fitSize;
        originalHeight = bitmap.getHeight() * fitSize;
        originalX = x;
        originalY = y;
    }

    /**
     * The checkbox is checked unless the sign-checkbox-value attribute is exactly "0"; a missing
     * attribute means checked.
     */
    public SignCheckbox toCheckBox() {
        SignCheckbox element = new SignCheckbox();
        element.copyFrom(this);
        element.setChecked(! ("0".equals(attributes.get("sign-checkbox-value")) ) );
        element.onUpdate();
        return element;


    }

    /**
     * The path is the box's bounding rect after rotation about its own centre; for example, 100 by
     * 50 rotated 90 degrees becomes 50 by 100 around the same centre. That size and the position
     * go into the original fields, and when scaled is true fitToBitmap then overwrites them from
     * the cached or decoded bitmap.
     */
    @Override
    public void updatePath() {

        if ( path == null ) {
            path = new Path();
        } else {
            path.rewind();
        }

        RectF rect=new RectF(x,y,x+width,y+height);
        PointF center = new PointF(rect.centerX(), rect.centerY());

        float rotation = getRotation();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.mapRect(rect);

        float newWidth = rect.width();
        float newHeight = rect.height();

        rect.left = center.x - (newWidth /2);
        rect.right = rect.left + newWidth;
        rect.top = center.y - (newHeight/2);
        rect.bottom = rect.top + newHeight;

        path.addRect(rect, Path.Direction.CCW);

        originalX = x;
        originalY = y;
        originalWidth = newWidth;
        originalHeight = newHeight;

        Bitmap bitmap = (this.cachedBitmap != null && ! this.cachedBitmap.isRecycled() ) ? this.cachedBitmap : BitmapFactory.decodeFile(this.filePath);
        if ( bitmap != null && this.scaled) {
            this.fitToBitmap(bitmap);
        }
        setPath(path);
    }

    public VerticalTextArea toChoiceField() {
        VerticalTextArea element = new VerticalTextArea();
        element.copyFrom(this);
        element.onUpdate();
        return element;
    }

    /**
     * Builds a fresh TextBox effect over the image box, carrying its form fields, scale and the
     * font size from AnnotationState. The placeholder is chosen by depth, with 60, 70 and 100
     * mapping to tag id, title and subtitle; other depths get none.
     */
    @Override
    public void onUpdate() {

        TextBox effect = new TextBox(this);
        effect.setElementId(getElementId());

        effect.setX(x);
        effect.setY(y);
        effect.setWidth(width);
        effect.setHeight(height);
        effect.setTextAlign("center");
        effect.updatePath();

        effect.setFillColor(Color.parseColor("#646466"));
        effect.setStrokeWidth(0);

        effect.setLabel(label);
        effect.setTagName(tagName);
        effect.setState(state);
        effect.setFlags(flags);
        effect.scale = scale;
        effect.setFontSize(AnnotationState.getInstance().getScale());

        switch (this.getDepth()) {
            case 60: {
                effect.setPlaceholder(AnnotationState.getInstance().getTagId());
            }break;
            case 70: {
                effect.setPlaceholder(AnnotationState.getInstance().getTitle());
            }break;
            case 100: {
                effect.setPlaceholder(AnnotationState.getInstance().getSubtitle());
            }break;
        }

        this.effect = effect;

    }

    public ImageSignElement toTextField() {
        ImageSignElement elem = new ImageSignElement();
        elem.copyFrom(this);
        elem.onUpdate();
        return elem;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Image;
    }

    public void drawWithBorder(Canvas canvas, Paint borderPaint) {
        this.drawImage(canvas, true, borderPaint);
    }

    public PointF getCenter() {
        return this.center;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgImage;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getRotation() {
        return this.rotation;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    /**
     * Unlike collectReferences, this does not check the file or the name.
     */
    @Override
    public boolean hasReferences() {
        return true;
    }

    public float getY() {
        return y;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public void setHeight(float h) {
        this.height = h;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Draws the image alone, without a border.
     */
    @Override
    public void drawContent(Canvas canvas) {
        drawImage(canvas, false, null);
    }

    public void setWidth(float w) {
        this.width = w;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Draws the image with the border, using the handle paint for the outer rect.
     */
    @Override
    public void draw(Canvas canvas) {
        this.drawImage(canvas, true, getHandlePaint());
    }
}
