/*
 * Hosts one ScaledEditText over a text-area annotation so its text can be typed directly on the
 * page, plus an icon view for non-group elements in mode 4. show() rebuilds the editor and icon
 * for the given element, sizes them through updateLayout(true), and 300 ms later focuses the
 * editor and raises the soft keyboard. The IME Done action writes the text back to the element and
 * asks the draw callback to repaint, while dismiss() hides the keyboard, removes the editor and
 * notifies the page control. onMatrixChanged stores the zoom matrix that fitsInlineEditor reads in
 * modes 4 and 1, so it must have run before show() or updateLayout() in those modes.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import app.annotation.element.SignTextBox;
import app.annotation.element.SvgElement;
import app.annotation.element.TextAreaElement;
import app.annotation.AnnotationState;
import app.media2.MediaUtils;
import app.span.ScaledEditText;
import app.sync.IconResources;
import app.util2.StringUtil;

import callback.DrawCallback;
import callback.SelectCallback;
import app.signature.ui2.PageControl;
import listener.AnnotationListener;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class InlineTextEditLayer extends FrameLayout implements AnnotationLayer, AnnotationListener, AnnotationLayer.MatrixChangeListener {
    /**
     * Null until the first show(); show() replaces it each time, and dismiss() removes it from the
     * layer but keeps the reference.
     */
    private ScaledEditText inlineEditor;
    /**
     * The element being edited, set by show(); the layout code reads it without a null check
     * whenever inlineEditor exists.
     */
    private TextAreaElement annotation;
    /**
     * Must be set before show(), because show() passes it to the editor's constructor and the Done
     * action calls it.
     */
    private DrawCallback drawCallback;
    /**
     * Called without a null check by dismiss() and, outside modes 2, 4 and 1, by show().
     */
    private PageControl pageControl;
    /**
     * Created by show() only for non-group elements in mode 4, otherwise left null.
     */
    private ImageView iconView;
    private SelectCallback selectCallback;
    private boolean keepFocus;
    /**
     * Last matrix from onMatrixChanged; its MSCALE_X entry is read as the zoom factor.
     */
    private Matrix matrix;

    // Applies the current zoom to the editor and reports whether the box is low enough for single-line editing.
    private boolean fitsInlineEditor() {
        // Only non-group elements in modes 4 and 1 can qualify; any other case returns false
        // without touching the matrix or the editor scale. As a side effect it also pushes the
        // current zoom into the editor.
        if (annotation != null && !annotation.isGroupFlagged() && (AnnotationState.getInstance().getMode() == 4 || AnnotationState.getInstance().getMode() == 1)) {
            float scale = getMatrixValues(matrix)[Matrix.MSCALE_X];
            inlineEditor.setScale(scale);
            // Converts the element height into unzoomed units, e.g. height 30 at scale 2.5 gives
            // 12, which is at most 14 and returns true, while scale 1.5 gives 20 and returns
            // false.
            float mMaxHeight = annotation.getHeight2() / scale;
            if (mMaxHeight <= 14f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places the icon 26 px left of the element's right edge and 26 px above its top; only the
     * margin fields change, and no layout is requested here.
     */
    private void updateIconPosition() {
        if (iconView != null) {
            LayoutParams iconParams = (LayoutParams) iconView.getLayoutParams();
            iconParams.leftMargin = (int)(annotation.getX() + annotation.getWidth() - 26);
            iconParams.topMargin = (int)(annotation.getY() - 26);
        }
    }

    /**
     * Consumes only the Done action: mode 1 stores the text as the placeholder, other modes as the
     * value, then the page is repainted and the keyboard hidden. Returning false for other actions
     * leaves them to the editor's default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (AnnotationState.getInstance().getMode() == 1)
                annotation.setPlaceholder(inlineEditor.getText().toString());
            else
                annotation.setValue(inlineEditor.getText().toString());
            drawCallback.invalidateDrawLayer();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inlineEditor.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Copies the 3x3 matrix into a row-major array, so index Matrix.MSCALE_X gives the horizontal
     * scale.
     */
    private float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);

        return values;
    }

    /**
     * Runs from the delayed post in show(), after show() has cleared focus from both the layer and
     * the editor.
     */
    private void focusAndShowKeyboard() {
        inlineEditor.requestFocus();
        inlineEditor.setCursorVisible(true);
        InputMethodManager imm2 = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm2.showSoftInput(inlineEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    public InlineTextEditLayer(Context context) {
        super(context);
    }

    /**
     * Hides the layer even when no editor was ever shown; the page control is notified only when
     * an editor exists.
     */
    public void dismiss() {
        if (inlineEditor != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inlineEditor.getWindowToken(), 0);
            removeView(inlineEditor);
            pageControl.onInlineEditorDismissed();
        }
        setVisibility(GONE);
    }

    public void hideKeyboard() {
        if (inlineEditor != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inlineEditor.getWindowToken(), 0);
        }
    }

    /**
     * Pins the editor's top-left corner to the element's x and y via margins and hides the
     * keyboard first. With reset true, as called from show(), only the text is refreshed and the
     * margin changes are not applied through setLayoutParams; with reset false the params are
     * applied and the single-line or multi-line sizing is redone.
     */
    public void updateLayout(boolean reset) {
        if (inlineEditor != null) {
            hideKeyboard();
            LayoutParams params = (LayoutParams) inlineEditor.getLayoutParams();
            params.leftMargin = (int) annotation.getX();
            params.topMargin = (int) annotation.getY();
            // For elements whose depth passes MediaUtils.isValidQualityLevel and that do not fit,
            // read-only ones get a fixed height with vertical centring, and editable ones get a
            // fixed width with top-left text.
            if (MediaUtils.isValidQualityLevel(annotation.getDepth()) && !fitsInlineEditor()) {
                if (annotation.isReadOnly()) {
                    inlineEditor.setGravity(Gravity.CENTER_VERTICAL);
                    params.height = (int) annotation.getHeight2();
                }
                else {
                    inlineEditor.setGravity(Gravity.TOP|Gravity.LEFT);
                    params.width = (int) annotation.getWidth();
                }
            }
            if (reset) {
                inlineEditor.refreshText();
            }
            else {
                inlineEditor.setLayoutParams(params);
                if (!annotation.isReadOnly() && !fitsInlineEditor()) {
                    inlineEditor.setWidth((int) annotation.getWidth());
                    inlineEditor.setSingleLine(false);
                    inlineEditor.setMinHeight((int) annotation.getHeight2());
                    // Lets the editor grow down to the bottom of the AnnotationState bounds, e.g.
                    // bounds bottom 800 and element y 650 allow 150 px.
                    int mMaxHeight = (int) (AnnotationState.getInstance().getBounds().bottom - annotation.getY());
                    inlineEditor.setMaxHeight(mMaxHeight);
                }
                else {
                    inlineEditor.setHeight((int) annotation.getHeight2());
                    inlineEditor.setSingleLine(true);
                    inlineEditor.setMinWidth((int) annotation.getWidth());
                    // Lets a single-line editor grow right up to the bounds, e.g. right 1000 and x
                    // 700 allow 300 px.
                    int mMaxWidth = (int) (AnnotationState.getInstance().getBounds().right - annotation.getX());
                    inlineEditor.setMaxWidth(mMaxWidth);
                }
            }
            // Here the icon is offset 16 px from the element's top-right corner.
            if (iconView != null) {
                params = (LayoutParams) iconView.getLayoutParams();
                params.leftMargin = (int) (annotation.getX() + annotation.getWidth()) - 16;
                params.topMargin = (int) (annotation.getY() - 16);
            }
            // Since && binds tighter than ||, this forces single-line editing when flag 0x1000 is
            // clear and a tag name is set, or whenever the element is read-only, overriding the
            // sizing chosen above.
            if ((annotation.getFlags() & 0x1000) == 0 && !StringUtil.isEmpty(annotation.getTagName()) || annotation.isReadOnly()) {
                inlineEditor.setSingleLine(true);
            }
        }
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    /**
     * Moves the caret to the character under the touch; does nothing before the first show().
     */
    public void placeCursor(MotionEvent motionEvent) {
        if (inlineEditor != null) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Converts the touch point into editor-local coordinates. A negative offset is
            // ignored, so the selection stays as it was when no text layout exists yet.
            int pos = inlineEditor.getOffsetForPosition(x - inlineEditor.getX(), y - inlineEditor.getY());
            if (pos >= 0)
                inlineEditor.setSelection(pos);
        }
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * Shows the keyboard with flag 0 rather than SHOW_IMPLICIT and clears keepFocus.
     */
    public void restoreKeyboard() {
        if (inlineEditor != null) {
            InputMethodManager imm2 = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm2.showSoftInput(inlineEditor, 0);
            keepFocus = false;
        }
    }

    /**
     * Removing any previous editor and icon first keeps at most one of each in the layer. The
     * layer takes focus with FOCUS_BEFORE_DESCENDANTS, and focus is cleared again after setup so
     * the delayed call can hand it to the editor.
     */
    public void show(TextAreaElement annotation) {
        setFocusableInTouchMode(true);
        setFocusable(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        requestFocus();
        this.annotation = annotation;
        if (inlineEditor != null) {
            removeView(inlineEditor);
            inlineEditor = null;
        }
        if (iconView != null) {
            removeView(iconView);
            iconView = null;
        }
        inlineEditor = new ScaledEditText(getContext(), annotation, drawCallback);
        inlineEditor.setBackgroundResource(android.R.color.transparent);
        inlineEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inlineEditor.setMinWidth(10);
        // For these elements the annotation is cast to SignTextBox, so it must be one, and the
        // editor gets the field background with a 3 px highlight stroke and white text.
        if (MediaUtils.isValidQualityLevel(this.annotation.getDepth())) {
            GradientDrawable drawable = (GradientDrawable) AnnotationState.getInstance().getResources().getDrawable(IconResources.textFieldBackground);
            SignTextBox signBox = (SignTextBox) annotation;
            drawable.setStroke(3, SignTextBox.highlightColor);
            inlineEditor.setBackground(drawable);
            inlineEditor.setTextColor(0xFFffffff);
            // Read-only or fitting elements are edited on one line that can grow rightwards, and
            // fitting ones also register updateIconPosition as the editor's action listener.
            if (this.annotation.isReadOnly() || fitsInlineEditor()) {
                inlineEditor.setMinWidth((int) this.annotation.getWidth());
                inlineEditor.setHeight((int) this.annotation.getHeight2());
                inlineEditor.setSingleLine(true);
                int mMaxWidth = (int) (AnnotationState.getInstance().getBounds().right - this.annotation.getX());
                inlineEditor.setMaxWidth(mMaxWidth);
                if (fitsInlineEditor()) {
                    inlineEditor.setActionListener(() -> updateIconPosition());
                }
            }
            else {
                inlineEditor.setWidth((int) this.annotation.getWidth());
                inlineEditor.setMinHeight((int) this.annotation.getHeight2());
                int mMaxHeight = (int) (AnnotationState.getInstance().getBounds().bottom - this.annotation.getY());
                inlineEditor.setMaxHeight(mMaxHeight);
            }
        }
        LayoutParams params;
        // Group-flagged elements get a box exactly the element's size; others wrap their content
        // within the minimum and maximum sizes set above.
        if (this.annotation.isGroupFlagged()) {
            params = new LayoutParams((int) this.annotation.getWidth(), (int) this.annotation.getHeight2());
        }
        else {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        inlineEditor.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        addView(inlineEditor, params);
        if (!annotation.isGroupFlagged() && AnnotationState.getInstance().getMode() == 4) {
            iconView = new ImageView(getContext());
            iconView.setImageResource(IconResources.textFieldIcon);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(iconView, params);
        }
        // Must run after addView, so that getLayoutParams returns the params just attached to the
        // editor and icon.
        updateLayout(true);
        inlineEditor.clearFocus();
        clearFocus();
        postDelayed(() -> focusAndShowKeyboard(), 300);
        // The page control is notified only in modes other than 2, 4 and 1, with the element's
        // style spec, its x, and 0.
        if (AnnotationState.getInstance().getMode() != 2 && AnnotationState.getInstance().getMode() != 4 && AnnotationState.getInstance().getMode() != 1)
            pageControl.onInlineEditStarted(this.annotation.getStyleSpec(), this.annotation.getX(), 0);
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        // Stored even when no editor exists, so a later show() or layout pass can read the zoom.
        this.matrix = matrix;
        if (inlineEditor != null) {
            float scale = getMatrixValues(matrix)[Matrix.MSCALE_X];
            inlineEditor.setScale(scale);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches on the layer pass on to its parent.
        return false;
    }

    @Override
    public boolean onTouchDown(float pageX, float pageY) {
        // The page-level gesture and key hooks of this layer all return false, leaving those
        // events unhandled here.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean onFling(float pageX1, float pageY1, float pageX2, float pageY2) {
        return false;
    }

    @Override
    public boolean onSingleTap(float pageX, float pageY) {
        return false;
    }

    @Override
    public boolean scrollBy(float dpX, float dpY) {
        return false;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public void release() {

    }

    @Override
    public void setPageSize(float widthPixels, float heightPixels) {

    }

    /**
     * Undo and redo notifications are ignored by this layer.
     */
    @Override
    public void redoElements(int commitReason, List<SvgElement> elements) {

    }

    @Override
    public void redoElement(int commitReason, SvgElement element) {

    }

    @Override
    public void undoElements(int commitReason, List<SvgElement> elements) {

    }

    @Override
    public void undoElement(int commitReason, SvgElement element) {

    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }
}
