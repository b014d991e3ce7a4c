/*
 * Models a rectangular text-entry annotation that can be drawn on an Android canvas, serialized to
 * a `<textArea>` SVG-like element, and mirrored into a companion TextBox held in effect. Geometry
 * lives in textX, textY, textWidth and textHeight. Styling is resolved into a shared TextPaint by
 * updatePaint, which every measuring or drawing method calls before using the paint. Moves and
 * scales rebuild the rectangular path and then push the new geometry into effect through
 * syncToCache. Serialization joins the box geometry, getStyleString, the form-field attributes and
 * any leftover extra attributes, then the escaped value.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import app.annotation.AnnotationState;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.span.TintedIconSpan;
import xml.XmlEscape;

import java.util.Locale;
import java.util.Map;

public class TextAreaElement extends SvgElement {

    String fontFamily;
    String textAlign;
    String fontWeight;
    String fontStyle;
    String verticalAlign;
    String value;
    String placeholder;

    /**
     * Raw size. scale3 multiplies it directly and skips the clamp in setFontSize, so it can fall
     * below 5. getFontSize applies the floor of 5 on read.
     */
    float fontSize;
    float textX;
    float textY;
    float textWidth;
    float textHeight;

    /**
     * When true, drawText centres the laid-out block vertically inside textHeight instead of
     * drawing it from textY.
     */
    private boolean verticalCenter;
    protected Paint backgroundPaint;
    /**
     * Radius passed to drawRoundRect for the gray background in draw and drawBackground.
     */
    protected int cornerRadius;
    protected TextPaint textPaint;
    /**
     * Recomputed by every updatePaint call; chooses the outline-only branch of drawText.
     */
    protected boolean isStroked;
    protected Paint strokePaint;
    protected Layout.Alignment alignment;//水平对齐模式
    protected boolean autoWrap;
    protected boolean ellipsize;

    public TextAreaElement() {
        fontFamily = null;
        textAlign = null;
        fontWeight = null;
        fontStyle = null;
        verticalAlign = null;
        verticalCenter = false;
        value = "";
        placeholder = "";
        alignment = Layout.Alignment.ALIGN_NORMAL;
        cornerRadius = 20;
        autoWrap = false;
        ellipsize = false;
    }

    /**
     * Only elements with a non-empty value can be selected, so empty boxes are skipped.
     */
    @Override
    public boolean isSelectable() {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Does nothing until onUpdate has created effect. After that, it copies the current box, font
     * size, value and scale so the mirror follows moves and scales.
     */
    private void syncToCache() {
        //同步到 effect
        if (effect != null) {
            effect.setX(textX);
            effect.setY(textY);
            effect.setWidth(textWidth);
            effect.setHeight(textHeight);
            effect.setFontSize(fontSize);
            effect.setValue(value);
            effect.scale = scale;
        }
    }


    /**
     * Each attribute ends with a trailing space. fromPDFForm is written only when state equals 1,
     * and flags only when non-zero.
     */
    private String buildFieldAttributes() {
        StringBuffer sb = new StringBuffer("");
        if (!TextUtils.isEmpty(description)) {
            sb.append("options=\"" + XmlEscape.escape(description) + "\" ");
        }

        if (flags != 0) {
            sb.append("fieldFlags=\"" + flags + "\" ");
        }

        if (!TextUtils.isEmpty(tagName)) {
            sb.append("fieldName=\"" + XmlEscape.escape(tagName) + "\" ");
        }
        if (!TextUtils.isEmpty(label)) {
            sb.append("fieldExportValue=\"" + XmlEscape.escape(label) + "\" ");
        }

        if (state == 1) {
            sb.append("fromPDFForm=\"" + state + "\" ");
        }
        return sb.toString();

    }

    /**
     * Removes from the element's own map every key that toSvgString or buildFieldAttributes writes
     * itself, so no attribute appears twice. The removal is permanent for this instance. The first
     * pair gets a leading space; every pair gets a trailing one.
     */
    public String buildExtraAttributes() {
        if (attributes == null || attributes.size() == 0) {
            return "";
        }
        attributes.remove("x");
        attributes.remove("y");
        attributes.remove("width");
        attributes.remove("height");
        attributes.remove("placeholder");
        attributes.remove("formExportValue");
        attributes.remove("options");
        attributes.remove("fieldExportValue");
        attributes.remove("fieldFlags");
        attributes.remove("fieldName");
        attributes.remove("fromPDFForm");
        if (attributes.size() == 0) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        boolean f = true;
        // Values are escaped in the same way as the field attributes.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            Object key = entry.getKey();
            String value = XmlEscape.escape(entry.getValue());
            if (f) {
                f = false;
                b.append(String.format(Locale.US, " %s=\"%s\" ", key, value));

            } else {
                b.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return b.toString();
    }

    /**
     * A null argument is stored as "start". Values other than start, center, right or end (the
     * last case-insensitive) leave the previous alignment unchanged. Both right and end map to
     * ALIGN_OPPOSITE.
     */
    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
        if (textAlign == null) {
            this.textAlign = "start";
        }
        if (this.textAlign == null) {
            this.alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (this.textAlign.equals("start")) {
            this.alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (this.textAlign.equals("center")) {
            this.alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (this.textAlign.equals("right")) {
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else if (this.textAlign.equalsIgnoreCase("end")) {
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Text;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgText;
    }

    @Override
    public String getStyleString() {

        StringBuffer sb = new StringBuffer();

        // Outline is "none" when the stroke width is not positive, or the stroke color is null or
        // the Integer.MIN_VALUE sentinel. Otherwise it is the stroke color as an RGB string.
        String outline = (getStrokeWidth() <= 0 || getStrokeColor() == null || getStrokeColor() == Integer.MIN_VALUE) ? "none" : Style.toRgbString(getStrokeColor());
        // Opacity is alpha scaled to 0..1, so alpha 128 becomes 0.501961. Font size is rounded to
        // a whole number. Group-flagged elements use getTextSize, which subclasses may override.
        sb.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-width:%s;stroke-opacity:%f;font-family:%s;font-weight:%s;font-style:%s;" +
                        "font-size:%d;vertical-align:%s;text-align:%s\"", Style.toRgbString(getFillColor()),
                outline, getStrokeWidth() + "px", getStrokeAlpha() / 255f, emptyIfNull(getFontFamily()), emptyIfNull(getFontWeight()), emptyIfNull(getFontStyle()),
                Math.round(isGroupFlagged() ? getTextSize() : getFontSize()), emptyIfNull(getVerticalAlign()), emptyIfNull(getTextAlign())));
        return sb.toString();
    }

    @Override
    public String toSvgString() {
        StringBuffer sb = new StringBuffer();
        // Rounds height to two decimals before formatting. For example, 12.345 becomes 1234.5,
        // which rounds to 1235 and divides back to 12.35.
        float height = (float) Math.round(textHeight * 100) / 100;
        sb.append(String.format(Locale.US, "<textArea id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ",
                getElementId(), textX, textY, textWidth, height, XmlEscape.escape(getPlaceholder())));
        sb.append(getStyleString());

        String fieldAttributes = buildFieldAttributes();
        if (!TextUtils.isEmpty(fieldAttributes)) {
            sb.append(" ");
            sb.append(fieldAttributes);
        }

        String extraAttributes = buildExtraAttributes();
        if (extraAttributes.length() > 0) {
            sb.append(" ");
            sb.append(extraAttributes);
        }

        sb.append(">");
        String value = getValue();
        if (!TextUtils.isEmpty(value)) {
            sb.append(XmlEscape.escape(value));
        }
        sb.append("</textArea>");
        return sb.toString();
    }

    /**
     * Returns "" rather than null, so the id attribute is always a plain string in toSvgString.
     */
    @Override
    public String getElementId() {
        if (TextUtils.isEmpty(super.getElementId())) {
            return "";
        }

        return super.getElementId();
    }

    /**
     * Path first, then effect, so the mirror receives the already-moved coordinates.
     */
    @Override
    public void translate2(float dx, float dy) {
        textX += dx;
        textY += dy;
        updatePath();
        syncToCache();
    }

    public boolean isReadOnly() {
        return false;
    }

    /**
     * Sizes of 5 or less are raised to 5; for example, 3 becomes 5.
     */
    public void setFontSize(float size) {
        fontSize = size;
        if (fontSize <= 5) {
            fontSize = 5;
        }
    }

    /**
     * In this class isAutoFontSize is false, so the call always goes through setFontSize.
     * Subclasses that enable auto sizing get getMinFontSize instead, and the argument is ignored.
     */
    public void setFontSizeAdjusted(float size) {
        if (isAutoFontSize()) {
            fontSize = getMinFontSize();
        } else {
            setFontSize(size);
        }
    }

    /**
     * Left and top are clamped first, then right and bottom. When the box is larger than the
     * bounds, the right or bottom step runs last and decides the position.
     */
    public void clampToBounds() {
        RectF bounds = AnnotationState.getInstance().getBounds();
        if (bounds.left > textX) {
            textX = bounds.left;
        }
        if (bounds.top > textY) {
            textY = bounds.top;
        }
        if (textX + textWidth > bounds.right) {
            textX = bounds.right - textWidth;
        }
        if (textY + textHeight > bounds.bottom) {
            textY = bounds.bottom - textHeight;
        }

    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * An outline color of null or Integer.MIN_VALUE clears the stroke color. Bold and italic
     * become the "bold"/"normal" and "italic"/"normal" strings that isBold and isItalic test.
     */
    public void applyStyle(TextTagData style) {
        setFillColor(style.fontColor);
        if (style.outlineColor != null && style.outlineColor != Integer.MIN_VALUE) {
            setStrokeColor(style.outlineColor);
        } else {
            setStrokeColor(null);
        }
        setFontWeight(style.bold ? "bold" : "normal");
        setFontStyle(style.italic ? "italic" : "normal");
        setFontSize(style.fontSize);
        setFontFamily(style.fontName);
        setTextAlign(style.align);
        setStrokeWidth(style.strokeWidth);
    }

    /**
     * Always refreshes the paint before measuring. The width is truncated to an int, so 120.9 lays
     * out at 120.
     */
    public int getPlaceholderHeight() {
        int h = 0;
        if (!TextUtils.isEmpty(placeholder)) {
            updatePaint();
            int width = (int) this.textWidth;
            h = new StaticLayout(placeholder, textPaint, width, alignment, 1, 0, true).getHeight();
        }
        return h;
    }

    /**
     * Builds the paint only when none exists yet, so it measures with whatever style the last
     * updatePaint call set.
     */
    public int getValueHeight() {
        int h = 0;
        if (!TextUtils.isEmpty(getValue())) {
            if (textPaint == null) {
                updatePaint();
            }
            int width = (int) this.textWidth;
            h = new StaticLayout(getValue(), textPaint, width, alignment, 1, 0, true).getHeight();
        }
        return h;
    }

    @Override
    public void drawContent(Canvas canvas) {
        drawText(canvas, false);
    }

    public TextElement toTextElement() {
        TextElement textElement = new TextElement();
        textElement.copyFrom(this);
        return textElement;
    }

    /**
     * The note flag does not change the drawing here. Drawing stops early when the element is not
     * drawable, the width is not positive, there is neither a value nor an option list, or the
     * path is empty.
     */
    public void drawText(Canvas canvas, boolean note) {
        updatePaint();
        if (!isDrawable()) {
            return;
        }
        if (textWidth <= 0) {
            return;
        }

        if (TextUtils.isEmpty(getValue()) && !hasOptionList()) {
            return;
        }
        if (path == null) {
            updatePath();
        }
        if (path.isEmpty()) {
            return;
        }
        Rect textSize = new Rect();
        this.textPaint.getTextBounds(getValue(), 0, getValue().length(), textSize);
        float textLen = textPaint.measureText(getValue());
        float x, y;
        x = this.textX;
        y = this.textY;
        float width = this.textWidth;
        // With autoWrap, a line wider than the box gets a layout width of the measured length plus
        // 5, so it stays on one line.
        if (autoWrap && textLen > textWidth) {
            width = 5 + textLen;
        }
        String val = getValue();
        // The stroked branch draws only the outline pass with the stroke color and width, and uses
        // no include-padding.
        if (isStroked) {
            // Drops one character at a time from the original value and appends "...",
            // re-measuring each time until the result fits or no characters remain.
            if (ellipsize && textLen > width) {
                int len = val.length();
                while (textLen > width && len > 0) {
                    len--;
                    val = getValue().substring(0, len) + "...";
                    textLen = textPaint.measureText(val);
                }
            }
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(getStrokeWidth());
            textPaint.setColor(getStrokeColor());
            StaticLayout sl = new StaticLayout(val, textPaint, Math.round(width), alignment, 1, 0, false);
            canvas.save();
            float localY, localX;
            localX = x;
            // For example, with textHeight 100 and a layout 40 high, the text starts 30 below
            // textY.
            if (verticalCenter || autoWrap) {
                //文字框内所有文字合起来的中心位置
                localY = y + (this.textHeight - sl.getHeight()) / 2;
            } else {
                localY = y;
            }
            canvas.translate(localX, localY);
            sl.draw(canvas);
            canvas.restore();
        } else {
            canvas.save();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(getFillColor());
            StaticLayout sl;
            if (Build.VERSION.SDK_INT >= 23) {
                CharSequence value = val;
                // The icon span needs characters to attach to, so an empty value is replaced by
                // two spaces. The builder's end index is taken after this replacement.
                if (hasOptionList()) {
                    if (TextUtils.isEmpty(val)) {
                        val = "  ";
                    }
                    SpannableString ss = new SpannableString(val);
                    ss.setSpan(new TintedIconSpan(textPaint.getColor(), 3, textWidth, textHeight, Color.parseColor("#616161")), 0, val.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    value = ss;
                }
                // Without autoWrap, the layout gets 9 extra pixels of width beyond the box.
                StaticLayout.Builder builder =
                        StaticLayout.Builder.obtain(hasOptionList() ? value : val,
                                0, val.length(), textPaint, autoWrap ? Math.round(width) : Math.round(width) + 9)
                                .setAlignment(alignment)
                                .setLineSpacing(1, 1)
                                .setIncludePad(true);
                // With a box 50 high and a font 18 high, 50/18 truncates to 2 lines. A box shorter
                // than one line still gets 1. Text past the limit is ellipsized at the end within
                // textWidth.
                if (isGroupFlagged()) {
                    float fontHeight = textPaint.getFontMetrics().descent - (textPaint.getFontMetrics().ascent);
                    int maxLines = (int) (textHeight / fontHeight) < 1 ? 1 : (int) (textHeight / fontHeight);
                    builder.setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(Math.round(textWidth)).setMaxLines(!isMultiLine() ? maxLines : 1);
                }
                sl = builder.build();
            } else {
                // Before API 23, option-list spans and group ellipsizing are not applied.
                sl = new StaticLayout(val, textPaint, Math.round(width) + 9, alignment, 1, 0, true);
            }
            float localX, localY;
            localX = x;
            if (verticalCenter || autoWrap) {
                //文字框内所有文字合起来的中心位置
                localY = y + (this.textHeight - sl.getHeight()) / 2;
            } else {
                localY = y;
            }
            canvas.translate(localX, localY);
            sl.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The font size is re-applied through setFontSizeAdjusted so that any auto-size rule of the
     * target class takes effect after copying.
     */
    public SignTextBox toFieldElement() {
        SignTextBox textBox = new SignTextBox();
        textBox.copyFrom(this);
        textBox.setFontSizeAdjusted(fontSize);
        return textBox;
    }

    /**
     * Rebuilds the path from the current box before reading the bounds.
     */
    public void drawBackground(Canvas canvas) {
        updatePath();
        canvas.drawRoundRect(getBounds(), cornerRadius, cornerRadius, getBackgroundPaint());
    }

    /**
     * Created once, on the first call. The stroke width is captured then, so later stroke-width
     * changes do not reach this paint.
     */
    protected Paint getBackgroundPaint() {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            backgroundPaint.setStrokeWidth(getStrokeWidth());
            backgroundPaint.setColor(Color.GRAY);
            backgroundPaint.setAlpha(64);
        }
        return backgroundPaint;
    }

    /**
     * Scales position, size and font size by the same factor about the origin. For example, factor
     * 2 turns x 10 and width 50 into 20 and 100.
     */
    @Override
    public void scale3(float factor) {
        super.scale3(factor);
        textX *= factor;
        textY *= factor;
        textWidth *= factor;
        textHeight *= factor;
        fontSize *= factor;
        updatePath();
        syncToCache();
    }

    public TextTagData getStyleSpec() {
        TextTagData ret = new TextTagData();
        ret.fontColor = getFillColor();
        ret.outlineColor = getStrokeColor();
        ret.bold = isBold();
        ret.italic = isItalic();
        ret.fontName = fontFamily;
        ret.fontSize = getFontSize();
        // A null alignment is reported as "center", whereas setTextAlign stores null as "start". A
        // round trip through applyStyle therefore centres the text.
        ret.align = textAlign == null ? "center" : textAlign;
        ret.strokeWidth = getStrokeWidth();
        return ret;
    }

    /**
     * Throws ClassCastException unless the source is a TextAreaElement. Paint, autoWrap and
     * ellipsize are not copied.
     */
    @Override
    public void copyFrom(SvgElement svgElement) {
        super.copyFrom(svgElement);
        TextAreaElement o = (TextAreaElement) svgElement;
        textX = o.textX;
        textY = o.textY;
        textWidth = o.textWidth;
        textHeight = o.textHeight;
        fontFamily = o.fontFamily;
        textAlign = o.textAlign;
        alignment = o.alignment;
        fontWeight = o.fontWeight;
        fontStyle = o.fontStyle;
        fontSize = o.fontSize;
        value = o.value;
        placeholder = o.placeholder;
        verticalCenter = o.verticalCenter;
        verticalAlign = o.verticalAlign;
        flags = o.flags;
        title = o.title;
        tagName = o.tagName;
        description = o.description;
        label = o.label;
        state = o.state;
    }

    /**
     * Paints the translucent gray rounded background first, so the text is drawn on top of it.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(getBounds(), cornerRadius, cornerRadius, getBackgroundPaint());
        drawText(canvas, true);
    }

    protected float getTextSize() {
        return getFontSize();
    }

    /**
     * Reuses one TextPaint per element and resets its color, typeface and size on every call.
     * isStroked needs both a non-null stroke color and a positive stroke width.
     */
    protected void updatePaint() {
        if (textPaint == null) {
            textPaint = new TextPaint();
        }

        int typefaceParam = 0;
        if (isBold() && isItalic()) {
            typefaceParam = Typeface.BOLD_ITALIC;
        } else if (isBold()) {
            typefaceParam = Typeface.BOLD;
        } else if (isItalic()) {
            typefaceParam = Typeface.ITALIC;
        }
        isStroked = false;

        // Falls back to the stroke color only if getFillColor returns null.
        Integer c = getFillColor();
        if (c == null) {
            c = getStrokeColor();
        }
        if (c != null) {
            textPaint.setColor(c);
        }

        c = getStrokeColor();

        if (c != null && getStrokeWidth() > 0) {
            isStroked = true;
        }
        if (fontFamily == null || fontFamily.equals("")) {
            Typeface tf = Typeface.create(Typeface.DEFAULT, typefaceParam);
            textPaint.setTypeface(tf);
        } else {
            // For a named family, bold and italic are also forced through fake bold and a -0.25
            // skew, in case the typeface lacks those styles.
            Typeface tf = Typeface.create(fontFamily, typefaceParam);
            textPaint.setTypeface(tf);
            textPaint.setFakeBoldText(isBold());
            textPaint.setTextSkewX(isItalic() ? -0.25f : 0f);
        }

        textPaint.setDither(true);
        textPaint.setAntiAlias(true);

        textPaint.setTextSize(getTextSize());
    }

    /**
     * Reuses the existing Path through rewind rather than allocating a new one, and stores the
     * rectangle of the current box.
     */
    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        path.addRect(textX, textY, textX + textWidth, textY + textHeight, Path.Direction.CCW);
        setPath(path);
    }

    /**
     * Replaces effect with a fresh TextBox copied from this element's box, value and field data,
     * using left alignment, a fixed gray fill and no stroke. The placeholder depends on depth: 80
     * uses the shared note text and middle alignment, and 90 uses this element's placeholder or
     * the shared hint when it is empty.
     */
    @Override
    public void onUpdate() {
        TextBox textBox = new TextBox(this);
        textBox.setVerticalCenter(false);
        textBox.setFontSize(fontSize);
        textBox.setUniqueId(getUniqueId());

        textBox.setElementId(getElementId());
        textBox.setX(textX);
        textBox.setY(textY);
        textBox.setValue(value);
        textBox.setWidth(textWidth);
        textBox.setHeight(textHeight);
        textBox.setTextAlign("start");
        textBox.updatePath();
        textBox.setFillColor(Color.parseColor("#646466"));
        textBox.setStrokeWidth(0);
        textBox.setOptions(description);
        textBox.setTagName(tagName);
        textBox.setFlags(flags);
        textBox.setLabel(label);
        textBox.setState(state);
        textBox.scale = scale;
        switch (getDepth()) {
            case 80:
                textBox.setPlaceholder(AnnotationState.getInstance().getNote());
                textBox.setVerticalAlign("middle");
                break;
            case 90:
                String placeholder = getPlaceholder();
                if (TextUtils.isEmpty(placeholder)) {
                    placeholder = AnnotationState.getInstance().getHint();
                }
                textBox.setPlaceholder(placeholder);
                break;
            default:
        }

        effect = textBox;
    }

    private String emptyIfNull(String s) {
        if (s == null) {
            return "";
        } else {
            return s;
        }
    }

    public String getTextAlign() {
        return textAlign;
    }

    public String getOptions() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public Typeface getTypeface() {
        return getStyleSpec().getTypeface();
    }

    protected boolean isAutoFontSize() {
        return false;
    }

    protected float getMinFontSize() {
        return 0f;
    }

    public float getX() {
        return textX;
    }

    public float getY() {
        return textY;
    }

    public float getWidth() {
        return textWidth;
    }

    public void setWidth(float w) {
        this.textWidth = w;
    }

    public float getHeight2() {
        return textHeight;
    }

    public void setHeight(float h) {
        this.textHeight = h;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public float getFontSize() {
        // Applies the floor of 5 on read, which covers sizes lowered by scale3.
        return fontSize > 5 ? fontSize : 5;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    /**
     * True only for group-flagged elements that also have a non-empty options string, which is
     * stored in description.
     */
    public boolean hasOptionList() {
        return (isGroupFlagged() && !TextUtils.isEmpty(getOptions()));
    }

    public boolean isBold() {
        return "Bold".equalsIgnoreCase(fontWeight);
    }

    /**
     * True when the element is group-flagged and bit 0x1000 of the flags is clear; for example,
     * flags 0 gives true and flags 4096 gives false.
     */
    public boolean isMultiLine() {
        return isGroupFlagged() && (getFlags() & 0x1000) != 4096;
    }

    public boolean isItalic() {
        return "italic".equalsIgnoreCase(fontStyle);
    }

    @Override
    public String getTagName() {
        return tagName;
    }

    @Override
    public void setTagName(String name) {
        tagName = name;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String hint) {
        this.placeholder = hint;
    }

    public void setX(float x) {
        this.textX = x;
    }

    public void setY(float y) {
        this.textY = y;
    }

    public void setVerticalCenter(boolean verticalCenter) {
        this.verticalCenter = verticalCenter;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Never returns null: an unset fill reads as black.
     */
    @Override
    public Integer getFillColor() {
        if (super.getFillColor() == null) {
            return Color.BLACK;
        }
        return super.getFillColor();
    }

    public void setOptions(String options) {
        description = options;
    }

    public void setRotation(float rotation) {
        scale = rotation;
    }
}
