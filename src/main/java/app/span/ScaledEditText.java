package app.span;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import app.annotation.AnnotationState;
import app.annotation.element.TextAreaElement;
import app.media2.MediaUtils;
import callback.DrawCallback;

/**
 * The inline editor of a text box: shows the box's text (its placeholder in mode 1) in the box's font, sized by
 * the page zoom; what is typed becomes the box's text as it is typed, and its listener is told.
 */
public class ScaledEditText extends AppCompatEditText {
    public interface ActionListener {
        void onAction();
    }

    private final TextAreaElement annotation;
    private float scale = 1f;
    private ActionListener actionListener;

    public ScaledEditText(Context context, TextAreaElement annotation, DrawCallback drawCallback) {
        super(context);
        this.annotation = annotation;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // As the keyboard's Done does (InlineTextEditLayer.onEditorAction): a multi-line box's keyboard
                // may offer no Done, and the strip's Done keeps what the box holds.
                if (AnnotationState.getInstance().getMode() == 1)
                    annotation.setPlaceholder(s.toString());
                else
                    annotation.setValue(s.toString());
                drawCallback.invalidateDrawLayer();
                if (actionListener != null) post(actionListener::onAction);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A box that is no form field (those keep their own size) takes its editor's: one a tap
        // made has none, and a box of no width draws no text.
        if (!MediaUtils.isValidQualityLevel(annotation.getDepth())) {
            annotation.setWidth(w);
            annotation.setHeight(h);
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, annotation.getFontSize() * scale);
    }

    public void refreshText() {
        setTypeface(annotation.getTypeface());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, annotation.getFontSize() * scale);
        setHint(annotation.getPlaceholder());
        setText(AnnotationState.getInstance().getMode() == 1 ? annotation.getPlaceholder() : annotation.getValue());
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
