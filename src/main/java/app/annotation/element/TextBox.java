/*
 * Draws a form annotation text box on an Android canvas and lets the user resize it by dragging
 * one handle. Both draw and drawContent choose a layout from the model's depth: depth 100 draws a
 * rounded box with an icon bitmap, depth 90 wraps the label with a StaticLayout after fitting the
 * font, and any other depth draws one centred line. Paints are cached in fields but recoloured on
 * every call from the AnnotationState singleton (editable flag, mode) and from a colour looked up
 * by the model's unique id. dragHandle changes the text geometry and rebuilds the path, which
 * getBounds reads on the next draw.
 */
package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util3.FormTemplates;
import app.meet3.Variables;
import res.Dimens;
import app.sync.IconResources;
import app.span.BadgeSpan;
import app.span.TintedIconSpan;
import app.annotation.AnnotationState;

/**
 * Text area element whose drawing and handles depend on the depth and unique id of its SvgElement
 * model and on the global AnnotationState.
 */
public class TextBox extends TextAreaElement{

    /**
     * Cached outline paint, shared by getStrokePaint and createStrokePaint2; whichever ran last
     * decides its colour and alpha until the next call.
     */
    private Paint strokePaint2;
    /**
     * Source of the depth that selects the drawing branch and of the unique id used for colour
     * lookup; the constructor does not check it for null.
     */
    private SvgElement model;
    /* TextBoxes can be set so you can or can't edit them, by default they're
        editable and the drag points appear */
    private boolean handlesEnabled = true;
    /**
     * Zero until setOverrideColor is called; the stroke paint reads it on every call outside
     * mode 1.
     */
    private int overrideColor;


    /**
     * Turns on ellipsizing and vertical centring for the inherited text layout before anything is
     * drawn.
     */
    public TextBox(SvgElement model){
        super();
        this.model = model;
        ellipsize = true;
        setVerticalCenter(true);
    }

    /**
     * Returns at most one point, the top-right corner (textX + textWidth, textY); an empty list
     * means drawHandles draws nothing and no drag can start.
     */
    @Override
    public List<PointF> getHandles(){

        if (!handlesEnabled){
            return new ArrayList<>();
        }

        // Mode 2 hides the handle in the same way as disabled handles.
        if (AnnotationState.getInstance().getMode() == 2){
            return new ArrayList<>();
        }

        // depth 100 is an image box
        if (model.getDepth() == 100){
            return new ArrayList<>();
        }

        List<PointF> handles = new ArrayList<>();
        handles.add(new PointF(textX + textWidth, textY));
        return handles;
    }

    /**
     * The colour argument applies only when the state is not editable; while editing, a fixed grey
     * is used instead.
     */
    public TextPaint createTextPaint(int color){

        TextPaint textPaint = new TextPaint();

        if (AnnotationState.getInstance().isEditable()){
            textPaint.setColor(Color.parseColor("#BCC2CC"));
        } else {
            textPaint.setColor(color);
        }

        textPaint.setAntiAlias(true);

        // depth 90 is a multi-line text box
        if (model.getDepth() == 90){
            textPaint.setTextSize(this.getFontSize());
            textPaint.setTextAlign(Paint.Align.LEFT);
            return textPaint;
        }

        textPaint.setTextAlign(Paint.Align.CENTER);

        // shrink the text in steps of 2 until the placeholder fits the width or a further step
        // would leave no positive size
        float textSize = textHeight * 0.3f;
        textPaint.setTextSize(textSize);
        while (textSize > 2 && textPaint.measureText(getPlaceholder()) >= textWidth) {
            textSize-=2;
            textPaint.setTextSize(textSize);
        }
        textPaint.setTextSize(textSize);

        return textPaint;

    }

    /**
     * Returns the cached fill paint, recoloured on each call at 90% alpha; the field is also
     * written by getShadowPaint, so the last caller sets its colour.
     */
    @Override
    protected Paint getBackgroundPaint() {
        if (this.backgroundPaint == null) {
            this.backgroundPaint = new Paint();
            this.backgroundPaint.setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            // The blur mask filter is set only when this method creates the paint, not when
            // getShadowPaint created it first.
            this.backgroundPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.SOLID));
            /* default color, with some transparency */
            this.backgroundPaint.setColor(withAlpha(0.9f, AnnotationState.getInstance().getMaxLines()));
        }


        if (AnnotationState.getInstance().isEditable()){
            this.backgroundPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            // lookupIntValue returning -1 selects the getMaxLines() value as the base colour
            // before withAlpha replaces its alpha byte.
            int color = lookupIntValue(model.getUniqueId());
            this.backgroundPaint.setColor(withAlpha(0.9f, color == -1 ? AnnotationState.getInstance().getMaxLines() : color));
        }

        return this.backgroundPaint;
    }

    /**
     * Works like getBackgroundPaint on the same cached field, but uses 20% alpha (withAlpha gives
     * 51) when not editable and sets no mask filter.
     */
    protected Paint getShadowPaint() {
        if (this.backgroundPaint == null) {
            this.backgroundPaint = new Paint();
            this.backgroundPaint.setAntiAlias(true);
            this.backgroundPaint.setStyle(Paint.Style.FILL);
            /* default color, with some transparency */
            this.backgroundPaint.setColor(withAlpha(0.9f, AnnotationState.getInstance().getMaxLines()));
        }

        if (AnnotationState.getInstance().isEditable()){
            this.backgroundPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            int color = lookupIntValue(model.getUniqueId());
            this.backgroundPaint.setColor(withAlpha(0.2f, color == -1 ? AnnotationState.getInstance().getMaxLines() : color));
        }

        return this.backgroundPaint;
    }

    // cached, half transparent outline; outside mode 1 it uses the override color
    private Paint getStrokePaint() {
        // Built once; the color and alpha are refreshed on every call, so changes to the mode,
        // the model color or overrideColor show on the next draw.
        if (strokePaint2 == null) {
            strokePaint2 = new Paint();
            strokePaint2.setAntiAlias(true);
            strokePaint2.setStyle(Paint.Style.STROKE);
            strokePaint2.setStrokeWidth(AnnotationState.getInstance().getResources().getDimensionPixelSize(Dimens.STROKE_WIDTH));
        }
        // Outside mode 1 the looked-up colour is discarded for overrideColor; an overrideColor of
        // -1 therefore also falls back to getMaxLines().
        int color = lookupIntValue(model.getUniqueId());
        if (AnnotationState.getInstance().getMode() != 1) {
            color = overrideColor;
        }
        strokePaint2.setColor(color == -1 ? AnnotationState.getInstance().getMaxLines() : color);
        strokePaint2.setAlpha(127);
        return strokePaint2;
    }

    // always builds a new opaque outline paint
    private Paint createStrokePaint2() {
        // Replaces the cached field as well; a later getStrokePaint call resets its color and
        // makes it half transparent again.
        strokePaint2 = new Paint();
        int color = lookupIntValue(model.getUniqueId());
        strokePaint2.setColor(color == -1 ? AnnotationState.getInstance().getMaxLines() : color);
        strokePaint2.setAntiAlias(true);
        strokePaint2.setStyle(Paint.Style.STROKE);
        strokePaint2.setStrokeWidth(AnnotationState.getInstance().getResources().getDimensionPixelSize(Dimens.STROKE_WIDTH));
        return strokePaint2;
    }

    /**
     * Bounds come from the path, which is built lazily; if updatePath still leaves it null, the
     * result is an empty rectangle at the origin.
     */
    @Override
    public RectF getBounds(){

        if (path == null){
            updatePath();
        }

        RectF bounds = new RectF();
        if (path != null){
            path.computeBounds(bounds, true);
        }

        // grow the bounds by the stroke width when there is a stroke
        if (getStrokeColor() == null) {
            // no-op
        } else {
            // A negative inset grows every side, so a stroke width of 3 adds 3 on the left, top,
            // right and bottom.
            bounds.inset(-strokeWidth, -strokeWidth);
        }
        return bounds;
    }

    /**
     * Finds which corner selectedHandle sits on by exact float equality and moves only that
     * corner, keeping the opposite edges fixed. Example with the top-right handle at (110, 20),
     * textX 10, width 100, textY 20, height 50: dragging to (130, 15) gives width 120, height 55
     * and textY 15, so the new corner is again (130, 15).
     */
    @Override
    public void dragHandle(float x, float y){

        if (selectedHandle.x == textX  && selectedHandle.y == textY) {
            textWidth = textWidth + selectedHandle.x - x;
            textHeight = textHeight + selectedHandle.y - y;
            textX = x;
            textY = y;
        } else if (selectedHandle.x == textX && selectedHandle.y == textY + textHeight) {
            textWidth = textWidth + selectedHandle.x - x;
            textHeight = textHeight - selectedHandle.y + y;
            textX = x;
        } else if (selectedHandle.x == textX + textWidth && selectedHandle.y == textY) {
            textWidth = textWidth - selectedHandle.x + x;
            textHeight = textHeight + selectedHandle.y - y;
            textY = y;
        } else if (selectedHandle.x == textX + textWidth && selectedHandle.y == textY + textHeight) {
            textWidth = textWidth - selectedHandle.x + x;
            textHeight = textHeight - selectedHandle.y + y;
        }
        updatePath();

        // Storing the new point lets the next drag event match the moved corner; without it the
        // equality checks would fail and the geometry would stop changing.
        selectedHandle.x = x;
        selectedHandle.y = y;
    }

    /**
     * Builds the text for the multi-line layout: grouped entries show their placeholder, and all
     * other entries use only the first key and variable list returned by
     * FormTemplates.getVariableMap.
     */
    private SpannableString buildLabel(int textColor, int iconColor){

        String soText = null;
        List<Variables> variables = null;

        if (isGroupFlagged() && !FormTemplates.matchesElement(getElementId(), getUniqueId())) {
            /* grouped element: show the placeholder, marked when flagged */
            String text = getPlaceholder();
            if (isFlagSet()) {
                text = "*" + text;
            }
            if (!TextUtils.isEmpty(getOptions())){
                SpannableString result = new SpannableString(text);
                int start = 0;
                int end   = text.length();
                // the icon span covers the whole text
                result.setSpan(new TintedIconSpan(textColor, 3, textWidth, textHeight, iconColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return result;
            } else {
                return new SpannableString(text);
            }
        } else {
            /* only the first entry of the variable map is used */
            Map<String, List<Variables>> spannableStrings = FormTemplates.getVariableMap(
                    this.getElementId(), this.getPlaceholder(), this.getUniqueId(), this.getValue());
            for (Map.Entry<String, List<Variables>> properties : spannableStrings.entrySet()) {
                soText = properties.getKey();
                variables = properties.getValue();
                break;
            }
        }

        // An empty variable map leaves soText null, and the box then gets an empty label.
        if (soText == null){
            return new SpannableString("");
        }

        if (variables != null && variables.size() > 0) {
            SpannableString result = new SpannableString(soText);
            for (Variables variable : variables) {
                // every ${name} occurrence is drawn as a badge with the variable's label
                String variableKey = "${" + variable.getName() + "}";
                int fromIndex = -1;
                // Starting at -1 and searching from fromIndex + 1 finds every occurrence,
                // including back-to-back ones; for "${a}${a}" both ranges 0–4 and 4–8 receive a
                // badge.
                while ((fromIndex = soText.indexOf(variableKey, fromIndex+1)) != -1) {
                    int start = fromIndex;
                    int end = start + variableKey.length();
                    String label = TextUtils.isEmpty(variable.getLabel()) ? "undefined" : variable.getLabel();
                    result.setSpan(new BadgeSpan(0xFFFFFFFF, 0xFF000000, 5, 12f, textWidth, textHeight, label), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return result;
        } else {

            String placeholderHelper = "";

            // The arrow is added only when the template text is the bare placeholder, not when a
            // value has replaced it.
            if (soText.equals(getPlaceholder())){

                // low boxes get a right arrow, taller ones a down arrow
                if (textHeight / scale > 14.05 ){
                    placeholderHelper = " \u2193";
                } else {
                    placeholderHelper = " \u2192";
                }

                soText = "*" + soText + placeholderHelper;

            }

            return new SpannableString(soText);
        }
    }


    /** Draws the language or caption icon inside rect, inset by a third of the text width. */
    private void drawIcon(Canvas canvas, RectF rect) {
        // Example: textWidth 60 gives 9.9, which truncates to a 9 px inset on each side of the
        // target rectangle.
        int padding = (int)((((double)textWidth*0.33)) / 2);
        /* language icon flag */
        boolean isLanguageIcon = (getFlags() & 0x8000) == 0x8000;
        AnnotationState state = AnnotationState.getInstance();
        // The chosen string is used as a file path and is decoded again on each draw.
        String iconFile = isLanguageIcon ? state.getLanguage() : state.getCaption();

        // decodeFile returns null when the file cannot be decoded, and then no image is drawn.
        Bitmap img = BitmapFactory.decodeFile(iconFile);

        if (img != null) {
            int width = img.getWidth(), height = img.getHeight();
            Rect src = new Rect(0,0, width, height);
            canvas.drawBitmap(img, src, new Rect(
                            (int)(rect.left + padding),
                            (int)(rect.top + padding),
                            (int)(rect.right - padding),
                            (int)(rect.bottom - padding)),
                    new Paint());
        }
    }

    /**
     * Variant of draw that uses the opaque outline, the blurred fill and text colour -1 (opaque
     * white when not editable); it draws no handles.
     */
    @Override
    public void drawContent(Canvas canvas){

        RectF rect = getBounds();

        if (model.getDepth() == 100){

            /* corners */
            int cornerRadius = (int)(1* this.scale);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, getBackgroundPaint());

            drawIcon(canvas, rect);
        }  else {

            int cornerRadius = (int)(2.0f * this.scale);
            if (hasOptionList()){
                Paint backgroundp = new Paint();
                backgroundp.setAntiAlias(true);
                backgroundp.setColor(Color.WHITE);
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundp);
            }

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, createStrokePaint2());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, getBackgroundPaint());

            int textColor = -1;

            // -1 as an ARGB int is opaque white.
            TextPaint textPaint = createTextPaint(textColor);

            /* fill in the blank */
            if (model.getDepth() == 90) {

                canvas.save();

                final float textLineHeight = (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
                // Example: textHeight 30 and a 12 px line height allow 2 lines; a box shorter than
                // one line still gets 1, so setMaxLines always receives a positive count.
                int textMaxLines = (int)(textHeight / textLineHeight);
                if (textMaxLines < 1) {
                    textMaxLines = 1;
                }

                SpannableString placeholder = buildLabel(textColor, -1);

                TextPaint textPaintFixed = null;
                if (isGroupFlagged()){
                    // Grouped entries are shrunk on one line only; other entries may wrap when the
                    // box is tall.
                    textPaintFixed = fitTextSizeOnce(textPaint, placeholder.toString());
                } else {
                    textPaintFixed = fitTextSize(textPaint, placeholder.toString());
                }

                StaticLayout staticLayout;

                // Max lines and end ellipsizing are applied only through the Builder on API 23 and
                // above; the older constructor lays out without a line limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    staticLayout = StaticLayout.Builder.obtain(placeholder, 0, placeholder.length(), textPaintFixed, Math.round(textWidth))
                            .setAlignment(alignment)
                            .setLineSpacing(1, 1)
                            .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .setEllipsizedWidth(Math.round(textWidth))
                            .setIncludePad(true)
                            .setMaxLines(textMaxLines)
                            .build();
                } else {
                    staticLayout = new StaticLayout(placeholder, textPaintFixed, Math.round(textWidth), alignment, 1.0f, 0.0f, true);
                }

                // StaticLayout draws from the origin, so the canvas is shifted to the box corner;
                // restore undoes the shift for the later drawing calls.
                canvas.translate(rect.left, rect.top);
                staticLayout.draw(canvas);
                canvas.restore();

            } else {

                String displayString = "*" + getPlaceholder();
                float xPos = rect.left + (rect.right - rect.left) /2.0f;
                // ascent is negative, so subtracting the average of ascent and descent moves the
                // baseline down to centre the glyphs; for example, ascent -10 and descent 3 put
                // the baseline 3.5 px below the box centre.
                float yPos = rect.top + (rect.bottom - rect.top) / 2 - ((textPaint.ascent() + textPaint.descent()) / 2);
                canvas.drawText(displayString, xPos, yPos, textPaint);
            }
        }
    }

    @Override
    protected void drawHandles(Canvas canvas) {

        // no drag handles in mode 3
        if (AnnotationState.getInstance().getMode() == 3){
            return;
        }

        // Each handle decodes the bitmap again and is drawn centred on its point by subtracting
        // half the bitmap's width and height.
        List<PointF> handles = getHandles();
        if (handles != null){
            for (PointF handle : handles){
                Bitmap bitmap = BitmapFactory.decodeResource(AnnotationState.getInstance().getResources(), IconResources.HANDLE_ICON);
                canvas.drawBitmap(bitmap, handle.x - bitmap.getWidth()/2, handle.y - bitmap.getHeight()/2, new Paint());
            }
        }
    }

    /**
     * Main render path: half-transparent outline, 20% alpha fill, black text, and handles drawn
     * last on top of everything else.
     */
    @Override
    public void draw(Canvas canvas){

        RectF rect = getBounds();

        if (model.getDepth() == 100){

            /* corners */
            int cornerRadius = (int)(1* this.scale);

            RectF bounds = getBounds();
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, getShadowPaint());
            canvas.drawRoundRect(getBounds(), cornerRadius, cornerRadius, getStrokePaint());

            drawIcon(canvas, rect);
        }  else {

            int cornerRadius = (int)(2.0f * this.scale);
            if (hasOptionList()){
                Paint backgroundp = new Paint();
                backgroundp.setAntiAlias(true);
                backgroundp.setColor(Color.WHITE);
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundp);
            }

            RectF bounds = getBounds();
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, getStrokePaint());

            // In mode 4, grouped entries show only the outline, with no fill and no text.
            if (AnnotationState.getInstance().getMode() == 4  && isGroupFlagged()){
                /* do nothing */
            } else {

                canvas.drawRoundRect(getBounds(), cornerRadius, cornerRadius, getShadowPaint());

                int textColor = Color.BLACK;

                TextPaint textPaint = createTextPaint(textColor);

                /* fill in the blank */
                if (model.getDepth() == 90) {

                    canvas.save();

                    final float textLineHeight = (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
                    int textMaxLines = (int)(textHeight / textLineHeight);
                    if (textMaxLines < 1) {
                        textMaxLines = 1;
                    }

                    SpannableString placeholder = buildLabel(Color.BLACK, Color.parseColor("#616161"));

                    // Unlike drawContent, this path always uses fitTextSize, even for grouped
                    // entries.
                    TextPaint textPaintFixed = fitTextSize(textPaint, placeholder.toString());

                    StaticLayout staticLayout;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        staticLayout = StaticLayout.Builder.obtain(placeholder, 0, placeholder.length(), textPaintFixed, Math.round(textWidth))
                                .setAlignment(alignment)
                                .setLineSpacing(1, 1)
                                .setEllipsize(TextUtils.TruncateAt.END)
                                .setEllipsizedWidth(Math.round(textWidth))
                                .setIncludePad(true)
                                .setMaxLines(textMaxLines)
                                .build();
                    } else {
                        staticLayout = new StaticLayout(placeholder, textPaintFixed, Math.round(textWidth), alignment, 1.0f, 0.0f, true);
                    }

                    canvas.translate(rect.left, rect.top);
                    staticLayout.draw(canvas);
                    canvas.restore();

                } else {

                    String displayString = "*" + getPlaceholder();
                    float xPos = rect.left + (rect.right - rect.left) /2.0f;
                    float yPos = rect.top + (rect.bottom - rect.top) / 2 - ((textPaint.ascent() + textPaint.descent()) / 2);
                    canvas.drawText(displayString, xPos, yPos, textPaint);
                }
            }
        }

        drawHandles(canvas);
    }

    /**
     * Replaces the colour's alpha byte and keeps its RGB. Example: alpha 0.9 gives (int) 229.5 =
     * 229, so the top byte becomes 229; the clamp keeps the byte between 0 and 255 for inputs
     * outside 0–1.
     */
    private int withAlpha(float alpha, int color) {
        int colorAlpha = Math.min(255, Math.max(0, (int)(alpha * 255)));
        int fillColorAlpha = (colorAlpha << 24) + (color & 0x00FFFFFF);
        return fillColorAlpha;
    }

    @Override
    public void setValue(String text){
        super.setValue(text);
    }

    @Override
    public void setHeight(float height) {
        super.setHeight(height);
    }

    @Override
    public void setWidth(float width) {
        super.setWidth(width);
    }


    /**
     * Leaves the paint unchanged when the text equals the placeholder; otherwise starts at 9 ×
     * scale and shrinks in steps of one scale unit, with 6 × scale as the lower limit. Example at
     * scale 2: 18, 16, 14, and then 12 is returned because the next step reaches the limit.
     */
    private TextPaint fitTextSize(TextPaint textPaint, String text){

        if (getPlaceholder().equals(text)) {

            // the plain placeholder keeps the paint as it is

        } else {

            textPaint.setTextSize(9 * scale);

            // Short boxes are fitted by single-line width; taller boxes are fitted by the wrapped
            // height.
            if ((textHeight / scale) <= 14.05) {

                float textSizeFix = textPaint.measureText(text);

                // for short boxes we keep the text on one line and shrink it from 9 down to at least 6
                while (textSizeFix > textWidth && textSizeFix > textWidth) {

                    if (textPaint.getTextSize() - 1 * scale <= 6 * scale) {
                        textPaint.setTextSize(6 * scale);
                        return textPaint;
                    }

                    textPaint.setTextSize(textPaint.getTextSize() - 1 * scale);
                    textSizeFix = textPaint.measureText(text);
                }

            } else  {

                // The test layout uses the same width and alignment as the real one, so its height
                // predicts the drawn height at each size.
                StaticLayout testLayout = new StaticLayout(text, textPaint, (int)textWidth, alignment, 1.0f, 0.0f, true);
                while (testLayout.getHeight() > textHeight) {
                    if (textPaint.getTextSize() - 1 * scale <= 6 * scale) {
                        textPaint.setTextSize(6 * scale);
                        return textPaint;
                    }
                    textPaint.setTextSize(textPaint.getTextSize() - 1 * scale);
                    testLayout = new StaticLayout(text, textPaint, (int)textWidth, alignment, 1.0f, 0.0f, true);
                }
            }
        }

        return textPaint;
    }

    /**
     * Same shrinking as the short-box branch of fitTextSize, but always starts from 9 × scale,
     * including for placeholder text.
     */
    private TextPaint fitTextSizeOnce(TextPaint textPaint, String text){

        textPaint.setTextSize(9 * scale);
        float textSizeFix = textPaint.measureText(text);

        // keep the text on one line and shrink it from 9 down to at least 6
        while (textSizeFix > textWidth && textSizeFix > textWidth){

            if (textPaint.getTextSize() - 1 * scale <= 6 * scale){
                textPaint.setTextSize(6 * scale);
                return textPaint;
            }

            textPaint.setTextSize(textPaint.getTextSize() - 1 * scale);
            textSizeFix = textPaint.measureText(text);
        }

        return textPaint;
    }

    /**
     * Takes effect on the next getStrokePaint call, because that method reads the field on every
     * draw.
     */
    public void setOverrideColor(int color) {
        // outline color used outside mode 1
        overrideColor = color;
    }
}
