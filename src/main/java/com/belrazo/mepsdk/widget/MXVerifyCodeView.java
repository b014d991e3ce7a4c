/*
 * Provides verification code entry with one character per box, using codeLength EditText children
 * in a horizontal LinearLayout. This view is the text watcher, focus listener and key listener of
 * every box. The constructor reads the attributes, builds the normal and error backgrounds, and
 * only then creates the boxes, which copy those backgrounds. Typing fills a box and updateFocus
 * moves focus to the first empty one; the delete key is caught in onKey and deleteLastDigit clears
 * the last filled box. Each text change reports the whole code before and after the edit through
 * OnCodeChangeListener. Focus entering or leaving the group is reported through
 * OnChildFocusChangeListener.
 */
package com.belrazo.mepsdk.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.Styleable;
import app.util3.ScreenUtils;
import theme.ThemeUtils;

public class MXVerifyCodeView extends LinearLayout implements TextWatcher, View.OnKeyListener, View.OnFocusChangeListener {

    private Context context;
    /**
     * Time of the last accepted delete, in milliseconds, which deleteLastDigit compares against.
     */
    private long lastDeleteTime = 0L;

    public enum InputType {
        NUMBER,
        NUMBERPASSWORD,
        TEXT,
        TEXTPASSWORD,
    }

    /**
     * The code before and after the latest edit. previousCode is captured in beforeTextChanged so
     * that afterTextChanged can pass both values.
     */
    private String currentCode = "";
    private String previousCode = "";
    private boolean errorEnabled = false;

    private OnCodeChangeListener codeListener;
    private OnChildFocusChangeListener focusListener;
    /**
     * The group focus state last reported, so the focus listener fires only when it changes.
     */
    private boolean childHasFocus = false;

    private int codeLength;
    private InputType inputType;
    private int etWidth;//edit-text的宽
    private int etHeight;//edit-text的高
    private ColorStateList etTextColor;//edit-text的文本颜色
    private float etTextSize;//edit-text字号
    private boolean showCursor;//edit-text 是否显示光标
    private int cursorDrawable; //光标图片

    private Drawable normalBackground;
    private Drawable errorBackground;

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.MXVerifyCodeView);

        // Defaults are 4 boxes, a width and height of 120 px, and a text size of 16 px, because
        // getDimensionPixelSize treats its default as pixels.
        codeLength = a.getInteger(Styleable.MXVerifyCodeView_codeLength, 4);
        int inputType_index = a.getInt(Styleable.MXVerifyCodeView_inputType, InputType.NUMBER.ordinal());
        // The attribute value is used as an ordinal: 0 NUMBER, 1 NUMBERPASSWORD, 2 TEXT, 3
        // TEXTPASSWORD. A value outside 0..3 throws ArrayIndexOutOfBoundsException.
        inputType = InputType.values()[inputType_index];
        etWidth = a.getDimensionPixelSize(Styleable.MXVerifyCodeView_etWidth, 120);
        etHeight = a.getDimensionPixelSize(Styleable.MXVerifyCodeView_etHeight, 120);

        if (a.hasValue(Styleable.MXVerifyCodeView_textColor)) {
            etTextColor = a.getColorStateList(Styleable.MXVerifyCodeView_textColor);
        }

        etTextSize = a.getDimensionPixelSize(Styleable.MXVerifyCodeView_textSize, 16);
        cursorDrawable = a.getResourceId(Styleable.MXVerifyCodeView_cursorDrawable, DrawableResources.verify_code_cursor);
        showCursor = a.getBoolean(Styleable.MXVerifyCodeView_showCursor, true);
        a.recycle();

        // Built before initChildViews, because setupChildView copies normalBackground into each
        // box.
        normalBackground = createNormalBackground();
        errorBackground = createErrorBackground();

        initChildViews();
    }

    /**
     * Puts one character in each box, so code needs at least as many characters as there are
     * boxes; the paste handler ensures this. Each setText fires this view's watcher, so the code
     * listener sees one change per box.
     */
    private void fillCode(String code) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            EditText editText = (EditText) getChildAt(i);
            editText.setText(code.substring(i, i+1));
        }
    }

    private void deleteLastDigit() {
        long now = System.currentTimeMillis();
        // Scans from the last box back to the first and clears the last box that holds text. For
        // example, with 4 boxes holding "12", boxes 3 and 2 are skipped and box 1 is cleared and
        // focused, which leaves "1". When the 100 ms window blocks a delete, no box passes the
        // check and nothing changes.
        for (int i = codeLength - 1; i >= 0; i--) {
            EditText editText = (EditText) getChildAt(i);
            // Ignore repeated deletes within 100 ms
            if (editText.getText().length() >= 1 && now - lastDeleteTime > 100) {
                editText.setText("");
                editText.setCursorVisible(true);
                editText.requestFocus();
                lastDeleteTime = now;
                return;
            }
        }
    }

    /**
     * Walks the boxes in order, hiding the cursor of each filled box and focusing the first empty
     * one. With "12" in 4 boxes, boxes 0 and 1 lose their cursors and box 2 takes focus. If every
     * box is filled, all cursors are hidden and focus stays where it was.
     */
    private void updateFocus() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            EditText editText = (EditText) getChildAt(i);
            if (editText.getText().length() < 1) {
                editText.setCursorVisible(true);
                editText.requestFocus();
                return;
            } else {
                editText.setCursorVisible(false);
            }
        }
    }

    private Drawable createErrorBackground() {
        int errorColor= ThemeUtils.resolveColor(this, ColorRes.code_box_error);

        GradientDrawable errorBackground = new GradientDrawable();
        errorBackground.setColor(0x00000000); // Transparent background
        errorBackground.setShape(GradientDrawable.RECTANGLE);
        errorBackground.setCornerRadius(ScreenUtils.dpToPx(getContext(), 3.0f));
        // Below API 21 no stroke is set, so the error box is only a transparent rounded rectangle.
        if (Build.VERSION.SDK_INT >= 21) {
            errorBackground.setStroke(ScreenUtils.dpToPx(getContext(), 2.0f), errorColor);
        }

        return errorBackground;
    }

    private Drawable createNormalBackground() {
        int focusedColor= ThemeUtils.resolveColor(this, ColorRes.code_box_border);
        int normalColor= ThemeUtils.resolveColor(this, ColorRes.code_box_focused);
        int disabledColor= ThemeUtils.resolveColor(this, ColorRes.code_box_disabled);

        GradientDrawable disabledBackground = new GradientDrawable();
        disabledBackground.setColor(0x00000000); // Transparent background
        disabledBackground.setShape(GradientDrawable.RECTANGLE);
        disabledBackground.setCornerRadius(ScreenUtils.dpToPx(getContext(), 3.0f));
        if (Build.VERSION.SDK_INT >= 21) {
            disabledBackground.setStroke(ScreenUtils.dpToPx(getContext(), 1.0f), disabledColor);
            disabledBackground.setAlpha(96);
        }

        GradientDrawable focusedBackground = new GradientDrawable();
        focusedBackground.setColor(0x00000000); // Transparent background
        focusedBackground.setShape(GradientDrawable.RECTANGLE);
        focusedBackground.setCornerRadius(ScreenUtils.dpToPx(getContext(), 3.0f));
        if (Build.VERSION.SDK_INT >= 21) {
            focusedBackground.setStroke(ScreenUtils.dpToPx(getContext(), 2.0f), normalColor);
        }

        GradientDrawable normalBackground = new GradientDrawable();
        normalBackground.setColor(0x00000000); // Transparent background
        normalBackground.setShape(GradientDrawable.RECTANGLE);
        normalBackground.setCornerRadius(ScreenUtils.dpToPx(getContext(), 3.0f));
        if (Build.VERSION.SDK_INT >= 21) {
            normalBackground.setStroke(ScreenUtils.dpToPx(getContext(), 1.0f), focusedColor);
        }

        // StateListDrawable uses the first entry that matches. The disabled entry therefore wins
        // even over focus, and the empty state set, which matches everything, must stay last.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, disabledBackground);
        background.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
        background.addState(new int[]{}, normalBackground);

        return background;
    }

    private void setupChildView(EditText childView, int index) {
        int padding = ScreenUtils.dpToPx(getContext(), 8.0f);
        // Each box has WRAP_CONTENT width and weight 1, so leftover row width is shared equally
        // among the boxes. Every box except the last gets an 8 dp end margin.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, etHeight);
        if (index != codeLength-1) {
            layoutParams.setMarginEnd(padding);
        }
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 1;

        childView.setLayoutParams(layoutParams);
        childView.setGravity(Gravity.CENTER);
        // Box ids are the box indexes, 0 to codeLength-1.
        childView.setId(index);
        childView.setCursorVisible(showCursor);
        childView.setEms(1);
        if (this.etTextColor != null) {
            childView.setTextColor(etTextColor);
        }
        // etTextSize already holds pixels from getDimensionPixelSize, so the px unit keeps the
        // size from being scaled a second time.
        childView.setTextSize(TypedValue.COMPLEX_UNIT_PX, etTextSize);
        childView.setMaxLines(1);
        // The length filter keeps every box at one character, which getCode, fillCode and
        // updateFocus rely on.
        childView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});

        switch (this.inputType) {
            case NUMBER:
                childView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
            case NUMBERPASSWORD:
                childView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case TEXT:
                childView.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                break;
            case TEXTPASSWORD:
                childView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                childView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
        }
        childView.setPadding(0, 0 ,0 , 0);

        // newDrawable gives each box its own StateListDrawable instance, so each box shows its own
        // focus and enabled state.
        childView.setBackground(normalBackground.getConstantState().newDrawable());

        // Apply the custom cursor drawable through reflection
        try {
            // Any failure to find or set the field is caught and ignored, and the box keeps the
            // cursor it already had.
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(childView, this.cursorDrawable);
        } catch (Exception e) {
        }

        // These listeners are attached before the box is added to the layout, which is why
        // onFocusChange checks the child count.
        childView.addTextChangedListener(this);
        childView.setOnFocusChangeListener(this);
        childView.setOnKeyListener(this);
    }

    private void initChildViews() {
        for (int i = 0; i < codeLength; i++) {
            DelKeyEditText editText = new DelKeyEditText(this.context);
            setupChildView(editText, i);
            this.addView(editText);

            // Only the first box gets the paste listener.
            if (i == 0) {
                editText.setFocusable(true);
                editText.setPasteListener(new DelKeyEditText.OnPasteListener() {
                    @Override
                    public void onPaste() {
                        // Get the clipboard data
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipboardData = clipboard.getPrimaryClip();
                        String pasteData = "";
                        if (clipboardData != null && clipboardData.getItemAt(0) != null && clipboardData.getItemAt(0).getText() != null) {
                            pasteData = clipboardData.getItemAt(0).getText().toString();
                        }
                        // Pasted text is used only when its length equals codeLength and
                        // Long.parseLong accepts it. If parsing fails, the exception is printed
                        // and the boxes stay unchanged. For codeLength 6, "123456" fills all six
                        // boxes; "12ab56" fails to parse and "12345" has the wrong length, so both
                        // are ignored.
                        if (!TextUtils.isEmpty(pasteData) && pasteData.length() == codeLength) {

                            try {
                                Long.parseLong(pasteData);
                                fillCode(pasteData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Joins the box texts in order. Empty boxes add nothing, so boxes holding 1, empty, 3, empty
     * give "13".
     */
    private String getCode() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < codeLength; i++) {
            EditText editText = (EditText) this.getChildAt(i);
            builder.append(editText.getText());
        }
        return builder.toString();
    }

    /**
     * Moves focus forward only when the edited box gained text. When a box is emptied, focus is
     * left to deleteLastDigit or clearCode.
     */
    public void afterTextChanged(Editable s) {
        if (s.length() != 0) {
            updateFocus();
        }

        currentCode = getCode();
        if (this.codeListener != null) {
            this.codeListener.onCodeChanged(previousCode, currentCode);
        }
    }

    /**
     * Runs before each box edit and captures the whole code, so afterTextChanged can report the
     * old and new values.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousCode = getCode();
    }

    /**
     * Required by TextWatcher. All the work happens in the before and after callbacks.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public interface OnCodeChangeListener {
        void onCodeChanged(String oldCode, String newCode);
    }

    public interface OnChildFocusChangeListener {
        void onChildFocusChanged(boolean hasFocus);
    }

    public int getEtHeight() {
        return etHeight;
    }

    public InputType getmEtInputType() {
        return inputType;
    }

    public int getmEtNumber() {
        return codeLength;
    }

    public ColorStateList getmEtTextColor() {
        return etTextColor;
    }

    public float getmEtTextSize() {
        return etTextSize;
    }

    public int getmEtWidth() {
        return etWidth;
    }

    public int getmCursorDrawable() {
        return cursorDrawable;
    }

    /**
     * Stores the height only. Existing boxes keep the LayoutParams height set in setupChildView.
     */
    public void setEtHeight(int etHeight) {
        this.etHeight = etHeight;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setOnCodeChangeListener(OnCodeChangeListener listener) {
        this.codeListener = listener;
    }

    public void setShowCursor(boolean show) {
        this.showCursor = show;
    }

    public void setmEtInputType(InputType inputType) {
        this.inputType = inputType;
    }

    public void setmEtNumber(int number) {
        this.codeLength = number;
    }//TODO 需要增加重设后的重绘

    public void setmEtTextColor(ColorStateList textColor) {
        this.etTextColor = textColor;
    }

    public void setmEtTextSize(float textSize) {
        this.etTextSize = textSize;
    }

    /**
     * onMeasure reads etWidth, so a new width changes the spacing on the next measure pass.
     */
    public void setmEtWidth(int etWidth) {
        this.etWidth = etWidth;
    }

    public void setmCursorDrawable(int cursorDrawable) {
        this.cursorDrawable = cursorDrawable;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    /**
     * Returns early when the state is unchanged, so backgrounds are not rebuilt needlessly.
     * Otherwise every box gets a fresh copy of the error or normal background.
     */
    public void setErrorEnabled(boolean errorEnabled) {
        if (this.errorEnabled == errorEnabled) {
            return;
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof EditText) {
                if (errorEnabled) {
                    v.setBackground(errorBackground.getConstantState().newDrawable());
                } else {
                    v.setBackground(normalBackground.getConstantState().newDrawable());
                }
            }
        }
        this.errorEnabled = errorEnabled;
    }

    public void clearCode() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText("");
            }
        }
        // Each setText above fires the watcher, so the code listener gets one callback per box.
        // updateFocus then focuses box 0.
        updateFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables only the boxes. A disabled box shows the disabled entry of its
        // StateListDrawable.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Listeners are attached before each box is added, so during initChildViews fewer than
        // codeLength children exist and getChildAt in the loop below would return null.
        if (getChildCount() < codeLength) {
            return;
        }

        boolean hasChildFocus = false;
        for (int i = 0; i < codeLength; i++) {
            EditText editText = (EditText) getChildAt(i);
            if (editText.hasFocus()) {
                hasChildFocus = true;
                break;
            }
        }
        // When focus moves from one box to another, hasChildFocus stays true, so the listener is
        // called only when focus enters or leaves the whole group.
        if (hasChildFocus != this.childHasFocus) {
            this.childHasFocus = hasChildFocus;
            if (this.focusListener != null) {
                this.focusListener.onChildFocusChanged(hasChildFocus);
            }
        }

        // A box that gains focus passes it to the first empty box, so tapping a later box jumps
        // back to the first gap.
        if (hasFocus) {
            updateFocus();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true consumes delete, so the box does not delete anything itself. onKey
        // receives both the key-down and the key-up of a press without checking the action. The
        // 100 ms window in deleteLastDigit keeps a quick key-up from clearing a second box.
        if(keyCode == KeyEvent.KEYCODE_DEL) {
            deleteLastDigit();
            return true;
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentW = getMeasuredWidth();
        if (codeLength > 1) {
            // Each gap is split into a right margin and a left margin, so each side gets half of
            // the free width per gap. Width 600, etWidth 120 and 4 boxes give (600-480)/6 = 20 px
            // on each side of every inner gap.
            float etHorizontalSpacing = (parentW - etWidth*codeLength)/(2.0f*(codeLength-1));
            int etMinHorizontalSpacing =  ScreenUtils.dpToPx(getContext(), 8.0f);
            // Margins are rewritten only when this spacing is positive but less than 8 dp.
            // Otherwise the 8 dp end margins from setupChildView stay in place. etWidth feeds this
            // calculation but does not size the boxes.
            if (etHorizontalSpacing < etMinHorizontalSpacing && etHorizontalSpacing > 0) {
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = getChildAt(i);
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    if (layoutParams instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams linearLayoutParams = (LayoutParams) layoutParams;
                        linearLayoutParams.leftMargin = (i==0)?0:(int)etHorizontalSpacing;
                        linearLayoutParams.rightMargin = (i == codeLength - 1) ? 0 : (int)etHorizontalSpacing;
                        v.setLayoutParams(linearLayoutParams);
                    }
                }
            }
        }

    }
}
