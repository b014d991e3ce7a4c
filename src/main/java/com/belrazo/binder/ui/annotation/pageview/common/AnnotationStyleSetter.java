package com.belrazo.binder.ui.annotation.pageview.common;

/** Takes the style that new annotations are drawn with; a null colour means none. */
public interface AnnotationStyleSetter {
    void setStrokeColor(Integer strokeColor);

    void setFillColor(Integer fillColor);

    void setStrokeWidth(float strokeWidth);

    void setFontSize(float fontSize);
}
