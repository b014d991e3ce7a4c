/*
 * Groups a text area, an audio clip and an image under one element, each kept as at most one child
 * and found by exact class. createStyle reads the group's state back into a BubbleTagData: flags
 * parsed from the element id, text styling from the text child and the voice path from the audio
 * child. getDepth and toSvgString pick their behaviour from the bubble and voice flags. The
 * setters create a missing child on first use, copying the group's stroke and fill, and then
 * update it. translate and scale apply the same change to the center and to every child.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import app.annotation.BubbleTagData;
import app.annotation.ToolType;
import app.util.FileNameUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioBubbleElement extends GroupElement {
    private float fixedWidth = 50;

    private void applyCommonProps(SvgElement element) {
        element.setStrokeColor(getStrokeColor());
        element.setStrokeWidth(getStrokeWidth());
        element.setFillColor(getFillColor());
    }

    @Override
    public int getDepth() {
        // Builds a full style only to read two flags: bubbles get 0, voice-only elements 40, and
        // elements with neither get 50.
        BubbleTagData style = createStyle();
        if (!style.bubble) {
            return style.voice ? 40 : 50;
        } else {
            return 0;
        }
    }

    @Override
    public String toSvgString() {
        BubbleTagData style = createStyle();
        // Only plain elements (neither voice nor bubble) get a view attribute of the element id
        // plus ".click". It is added before the parent's serialization runs and remains in
        // attributes afterward.
        if (!style.voice && !style.bubble) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put("view", getElementId() + ".click");
        }
        return super.toSvgString();
    }

    @Override
    public void translate(float x, float y) {
        this.center.x += x;
        this.center.y += y;

        for (SvgElement element : getChildren()) {
            element.translate(x, y);
        }
    }

    public SvgElement findElement(Class c) {
        // A null child list is replaced by an empty one, so the setters' later getChildren().add
        // calls have a list.
        if (getChildren() == null) {
            setChildren(new ArrayList<SvgElement>());
            return null;
        }
        for (SvgElement element : getChildren()) {
            // Matches the exact runtime class, so subclasses of c are not found; the first match
            // wins.
            if (element.getClass() == c) {
                return element;
            }
        }
        return null;
    }

    public BubbleTagData createStyle() {
        BubbleTagData data = new BubbleTagData(true);
        data.tagId = getElementId();
        data.parseId();
        final TextAreaElement text = (TextAreaElement) findElement(TextAreaElement.class);
        if (text != null) {
            data.textString = text.getValue();
            data.fontColor = text.getFillColor();
            data.outlineColor = text.getStrokeColor();
            data.bold = text.isBold();
            data.italic = text.isItalic();
            data.fontName = text.fontFamily;
            data.fontSize = text.getFontSize();
            // A missing alignment defaults to center.
            data.align = text.textAlign == null ? "center" : text.textAlign;
            data.strokeWidth = text.getStrokeWidth();
        }
        AudioElement audio = (AudioElement) findElement(AudioElement.class);
        if (audio != null) {
            data.voicePath = audio.getLocalPath();
        }
        return data;
    }

    public void setLabel2(String path) {
        AudioElement audioElement = (AudioElement) findElement(AudioElement.class);
        // A null or empty path removes the audio child. Otherwise the child is created once, and
        // its path and href are updated on every call.
        if (TextUtils.isEmpty(path)) {
            if (audioElement != null) {
                getChildren().remove(audioElement);
            }
        } else {
            if (audioElement == null) {
                audioElement = new AudioElement();
                applyCommonProps(audioElement);
                audioElement.setParent(this);
                getChildren().add(audioElement);
            }
            audioElement.setLocalPath(path);
            audioElement.setHref(FileNameUtils.getFileName(path));
        }
    }

    public void setNote(String path, PointF midPoint, int width, int height) {
        ImageElement element = (ImageElement) findElement(ImageElement.class);
        // Size and position are set only when the image is first created; later calls change only
        // the file, so a new midPoint or size has no effect. With integer division, a width of 51
        // gives an x offset of 25.
        if (element == null) {
            element = new ImageElement();
            applyCommonProps(element);
            element.setParent(this);
            getChildren().add(element);

            element.setWidth(width);
            element.setHeight(height);
            element.setX(midPoint.x - width / 2);
            element.setY(midPoint.y - height / 2);
            // The center is relative to the image, at half its size.
            element.setCenter(new PointF(width / 2, height / 2));
        }
        element.setFilePath(path);
        element.setFileName(FileNameUtils.getFileName(path));
        element.updatePath();
    }

    public void applyTextStyle(BubbleTagData style, PointF midPoint, int width, int height) {
        TextAreaElement element = (TextAreaElement) findElement(TextAreaElement.class);
        if (element == null) {
            element = new TextAreaElement();
            applyCommonProps(element);
            element.setParent(this);
            getChildren().add(element);
        }

        element.setWidth(width);
        element.setHeight(height);
        element.setValue(style.textString);

        // Measured after setValue, so it reflects the new text.
        int valueHeight = element.getValueHeight();

        // Bubbles put the text 64 above the centered spot and plain elements center it on
        // midPoint. Voice-only elements keep their position, though width and height still change.
        // valueHeight / 2 uses integer division.
        if (style.bubble) {
            element.setX(midPoint.x - width / 2);
            element.setY(midPoint.y - valueHeight / 2 - 64);
        } else if (!style.bubble && !style.voice) {
            element.setX(midPoint.x - width / 2);
            element.setY(midPoint.y - valueHeight / 2);
        }

        // Integer.MIN_VALUE counts as no outline, the same as null.
        if (style.outlineColor != null && style.outlineColor != Integer.MIN_VALUE) {
            element.setStrokeColor(style.outlineColor);
        } else {
            element.setStrokeColor(null);
        }

        element.setStrokeWidth(style.strokeWidth);
        element.setFillColor(style.fontColor);
        element.setFontWeight(style.bold ? "bold" : "normal");
        element.setFontStyle(style.italic ? "italic" : "normal");
        element.setFontSize(style.fontSize);
        element.setTextAlign(style.align);
        element.setFontFamily(style.fontName == null ? "sans-serif" : style.fontName);
        element.updatePath();
    }

    @Override
    public void scale(float multiplier) {
        super.scale(multiplier);
        // After the parent scales, the center and each child are scaled as well.
        this.center.x *= multiplier;
        this.center.y *= multiplier;

        for (SvgElement element : getChildren()) {
            element.scale(multiplier);
        }
    }

    @Override
    public ToolType getToolType() {
        return ToolType.AudioBubble;
    }

    public void setFixedWidth(float fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        drawChildren(canvas, true);
    }
}
