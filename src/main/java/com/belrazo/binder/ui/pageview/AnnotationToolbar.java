/*
 * Runs an annotation tool bar for a page viewer: it binds its inflated child views, tracks which
 * tool button is checked, and switches among a tool row, a color scroller, a color group, a size
 * popup and hint and info rows. Tool lists come from a presenter that is created in the
 * constructor and attached at the end of onFinishInflate; setActiveTools filters each list by a
 * bit mask, writes a button id into every item and shows only the checked buttons. Clicks arrive
 * through onClick and are mostly forwarded to a BinderPageView listener, while panel visibility
 * changes reach a PageVisibilityListener only while annotating is true. A main-looper message with
 * what 1 acts as an auto-hide timer, first queued 2000 ms after inflation. Pen, highlight and
 * arrow colors live in static fields shared by every instance, while sizes are kept per instance
 * and pushed to the color buttons through an Observable.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.widget.ColorButton;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import app.annotation.AnnotationState;
import app.annotation.ToolType;
import app.binder.fileviewer.AnnotationToolsPresenter;
import app.binder.fileviewer.AnnotationToolsPresenterImpl;
import app.binder.fileviewer.AnnotationToolsView;
import app.binder.fileviewer.BinderPageView;
import app.binder.fileviewer.PageVisibilityListener;
import app.kit.ApplicationDelegate;
import com.talmelor.pestdaily.R;
import annotation.ToolItem;
import app.util4.ViewAnimUtils;

public abstract class AnnotationToolbar
        extends RelativeLayout implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, AnnotationToolsView {

    /**
     * Last chosen colors, static so every instance of every subclass sees the same values. A value
     * of 0 means nothing has been chosen yet, and showSelectedTool then falls back to the matching
     * default color, so a picked color that is exactly 0 also reads as unset.
     */
    private static int lastPenColor = 0;
    private static int lastHighlightColor = 0;
    private static int lastArrowColor = 0;

    /**
     * One listener shared by every tool MaterialButton registered in onFinishInflate; each
     * checked-state change of any tool goes through onToolChecked.
     */
    private final MaterialButton.OnCheckedChangeListener checkListener = this::onToolChecked;
    protected ImageView modeImage;
    protected View toolPanel;
    protected View toolOptionsPanel;
    protected CheckBox laserCheckBox;
    protected BinderPageView actionListener;
    protected PageVisibilityListener callback;
    /**
     * Main-looper handler. Message what 1 is the auto-hide timer: onFinishInflate queues it, and
     * pauseAutoHide, showDefaultPanels, notifyToolClick and onAutoHideTimeout remove it. The size
     * popup also posts its placement and dismiss work here so that work runs after the current
     * event.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                onAutoHideTimeout();
            }
        }
    };
    /**
     * Maps tool view ids to ToolType. onFinishInflate fills it, putting each entry even when the
     * matching button is absent from the layout, and setShapeDrawTool searches it by value to turn
     * a ToolType back into a view id.
     */
    public SparseArray<ToolType> toolIds = new SparseArray<>();
    private LinearLayout toolsLayout;
    private LinearLayout extraToolsLayout;
    private ScrollView colorScroller;
    private RadioGroup colorGroup;
    private View shapePanel;
    private ColorButton colorPreview;
    private MaterialButton quickButton;
    /**
     * The one tool button treated as selected; onToolChecked keeps it exclusive by unchecking the
     * previous button whenever another is checked.
     */
    private MaterialButton selectedTool;
    private Button doneButton;
    private PopupWindow sizePopup;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton closeButton;
    private ImageButton fitButton;
    private ImageButton zoomButton;
    private ImageButton panButton;
    private ImageButton cropButton;
    private ImageButton rotateButton;
    private View helpView;
    private View infoPanel;
    private TextView infoText;
    /**
     * Read once in onFinishInflate to set the help toggle's visibility; nothing here sets it to
     * true, so the toggle starts hidden.
     */
    private boolean shortcutVisible = false;
    protected MaterialButton toggleButton;
    private MaterialButton userPointerButton;
    private MaterialButton pointsButton;
    private MaterialButton highlightButton;
    private MaterialButton arrowButton;
    private MaterialButton eraserButton;
    private MaterialButton textButton;
    private MaterialButton lineButton;
    private MaterialButton audioBubbleButton;
    private ColorButton colorButton1;
    private ColorButton colorButton2;
    private ColorButton colorButton3;
    private ColorButton colorButton4;
    private ColorButton colorButton5;
    private ColorButton colorButton6;
    private ColorButton colorButton7;
    /**
     * Set to true only when selectInitialTool ends on the image tool, and cleared on every
     * checked-state change handled by onToolChecked.
     */
    private boolean colorSelected;
    protected Toolbar toolbar;
    private boolean viewOnly;
    private int defaultPenColor;
    private int defaultHighlightColor;
    private int defaultArrowColor;
    private int defaultPenSize;
    private int defaultHighlightSize;
    private int defaultArrowSize;
    /**
     * The last list handed to applyTools after filtering, possibly null when the mask was 0.
     * setToolMask refilters this same list, and filterTools removes items from it in place, so a
     * later, wider mask cannot bring back removed items until setActiveTools supplies a fresh
     * list.
     */
    List<ToolItem> tools;
    /**
     * Sizes chosen through the size popup; 0 means unset, and both showSelectedTool and the popup
     * then use the matching default size.
     */
    private int penSize;
    private int highlightSize;
    private int arrowSize;
    /**
     * True while the bar shows the single selected tool with the Done button; showSelectedTool
     * sets it, resetToolbar clears it, and updatePanels makes no change at all while it holds.
     */
    private boolean collapsed;
    /**
     * Gates every PageVisibilityListener call; enableAnnotating and disableAnnotating are the only
     * writers.
     */
    private boolean annotating;
    /**
     * When true, showPanels hides the tool panel and shows the secondary panel, and
     * onFinishInflate does not queue the auto-hide timer; resetFullMode is the only writer here.
     */
    private boolean fullMode;
    /**
     * While true, updateModeIcon keeps the laser check box hidden; both annotating switches reset
     * it to false.
     */
    private boolean panelLocked;
    /**
     * Observers are the color preview and the seven color buttons, added in onFinishInflate; every
     * size setter pushes its new size through it, and all observers are dropped on detach.
     */
    private SizeNotifier sizeNotifier = new SizeNotifier();
    private MaterialButton selectButton;
    private MaterialButton imageButton;
    private MaterialButton rectButton;
    private MaterialButton ellipseButton;
    private View secondaryPanel;
    /**
     * Tapping the info row clears this, after which showInfo does nothing until disableAnnotating
     * sets it back to true.
     */
    private boolean infoEnabled = true;
    private View extraPanel;
    private Button moreToolsButton;
    private Button moreButton;
    private View primaryPanel;
    private boolean toolbarHidden = false;
    /**
     * -1 turns filtering off, 0 removes every tool, and any other value is read bit by bit in
     * filterTools.
     */
    private int toolMask = -1;
    private View hintPanel;
    private AnnotationToolsPresenter presenter;
    /**
     * ARGB fill colors of the buttons action_color0 to action_color6, in that order; the color
     * preview is also seeded from index 6.
     */
    private static final int[] presetColors = {
            0xFF202020,
            0xFF333366,
            0xFFFF0000,
            0xFF0066DE,
            0xFFFF9900,
            0xFF00CC00,
            0xFFFFFF00,
    };

    /**
     * The presenter is created and bound here, before any child view exists; it is given this view
     * only at the end of onFinishInflate.
     */
    public AnnotationToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPresenter();
    }

    /**
     * Order matters: the button id must be written into each item before updateToolList compares
     * item values with child ids in containsTool. A null list skips the id step and takes the
     * empty-list branch of updateToolList.
     */
    private void applyTools(List<ToolItem> list) {
        setViewIdForTools(list);
        tools = list;
        updateToolList(list);
    }

    /**
     * True as soon as any child of the tool row is VISIBLE; a missing row or a row whose tools are
     * all hidden gives false.
     */
    private boolean hasVisibleTool() {
        if (toolsLayout == null) {
            return false;
        }
        int count = toolsLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = toolsLayout.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tools that draw with a color; for the image, select, eraser, text and audio tools
     * showSelectedTool leaves the color preview INVISIBLE.
     */
    private boolean isDrawToolSelected() {
        if (toolsLayout == null || selectedTool == null) {
            return false;
        }
        int id = selectedTool.getId();
        return id == R.id.tool_points
                || id == R.id.tool_highlight
                || id == R.id.tool_arrow
                || id == R.id.tool_line
                || id == R.id.tool_ellipse
                || id == R.id.tool_rect
                || id == R.id.tool_mouse_pointer;
    }

    /**
     * Finds the first item whose value equals the view's id and returns that item's checked flag;
     * later items with the same value are never read, and a view with no matching item counts as
     * unavailable.
     */
    private boolean containsTool(View v, List<ToolItem> list) {
        for (ToolItem toolItem : list) {
            if (v.getId() == toolItem.getValue()) {
                return toolItem.isChecked();
            }
        }
        return false;
    }

    /**
     * Handles taps on the size preview. It notifies the listener, switches to color-group mode
     * and, for a ColorButton, moves the group child with the same fill to the end. The popup and
     * its seek bar are built only while sizePopup is null, and the seek bar listener keeps the
     * tool id read at build time, so the popup edits that tool's size until it is rebuilt.
     */
    private void showSizePopup(final View view) {
        if (actionListener != null) {
            actionListener.onSizeButtonClicked(view);
        }
        // Color-group mode: hides the option and tool rows, closes the scroller and shows the
        // color group.
        setPanelsVisible(true);
        if (view instanceof ColorButton) {
            View tmp = null;
            int selectedColor = ((ColorButton) view).getFilledColor();
            // Every child of the color group is cast to ColorButton. When no fill matches, the
            // loop ends with i equal to the child count, so the range check below skips the move.
            int childCount = colorGroup.getChildCount();
            int i = 0;
            for (; i < childCount; ++i) {
                tmp = (ColorButton) colorGroup.getChildAt(i);
                if (selectedColor == ((ColorButton) tmp).getFilledColor()) {
                    break;
                }
            }
            if (i >= 0 && i < colorGroup.getChildCount() && tmp != null) {
                moveChildToFront(colorGroup, tmp);
            }
        }
        if (sizePopup == null) {
            View popupView = View.inflate(getContext(), R.layout.pop_annotation_size, null);
            final TextView sizeText = (TextView) popupView.findViewById(R.id.label_size);

            final int toolResId = getSelectedToolResId();
            SeekBar seekBar = (SeekBar) popupView.findViewById(R.id.popup_size_seekbar);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is zero-based while sizes start at 1: progress 4 stores size 5 for
                    // the tool kind, shows the label 5 and sends 5 to the listener.
                    if (isPenTool(toolResId)) {
                        setPenSize(progress + 1);
                    } else if (isHighlightTool(toolResId)) {
                        setHighlightSize(progress + 1);
                    } else if (isArrowTool(toolResId)) {
                        setArrowSize(progress + 1);
                    }
                    sizeText.setText(String.valueOf(progress + 1));
                    if (actionListener != null) {
                        actionListener.onToolSizeChanged(toolResId, progress + 1);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Seeds the seek bar with the stored size, or the default while the stored size is 0:
            // penSize 0 with defaultPenSize 3 gives progress 2 and the label 3. Other tool kinds
            // leave the seek bar and label as the layout sets them.
            Integer size = null;
            if (isPenTool(toolResId)) {
                size = penSize == 0 ? defaultPenSize : penSize;
            } else if (isHighlightTool(toolResId)) {
                size = highlightSize == 0 ? defaultHighlightSize : highlightSize;
            } else if (isArrowTool(toolResId)) {
                size = arrowSize == 0 ? defaultArrowSize : arrowSize;
            }
            if (size != null) {
                seekBar.setProgress(size - 1);
                sizeText.setText(String.valueOf(size));
            }
            // An outside touch dismisses the popup and clears the field, so the next size tap
            // builds a fresh popup for whatever tool is then selected; returning false lets the
            // touch carry on as usual.
            sizePopup = createSizePopup(popupView,
                    (v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            if (sizePopup != null) {
                                sizePopup.dismiss();
                                sizePopup = null;
                            }
                        }
                        return false;
                    });
            // Posted so it runs after the popup has closed: it restores the shape row hidden at
            // show time, leaves color-group mode and tells the listener the page is ready.
            sizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (shapePanel != null) {
                                shapePanel.setVisibility(VISIBLE);
                            }
                            setPanelsVisible(false);
                            if (actionListener != null) {
                                actionListener.onPageReady();
                            }
                        }
                    });
                }
            });
        }
        // Placement is posted so screen positions are read after the layout pass that color-group
        // mode triggers. x sits to the right of the color group by the anchor's width plus an
        // offset; y centres the popup's maximum height on the anchor, so an anchor top of 400,
        // height 80 and maximum height 200 give y = 400 + 40 - 100 = 340.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int[] layoutLocation = new int[2];
                colorGroup.getLocationOnScreen(layoutLocation);
                int popupHeight = getResources()
                        .getDimensionPixelSize(R.dimen.popup_size_max_height);
                int popupOffsetX = getResources()
                        .getDimensionPixelSize(R.dimen.popup_size_offset_x);

                int x = layoutLocation[0] + view.getWidth() + popupOffsetX;
                int y = location[1] + view.getHeight() / 2 - popupHeight / 2;
                sizePopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
                if (shapePanel != null) {
                    shapePanel.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Handles taps on the quick button. When the scroller is open it goes back to the
     * selected-tool view; otherwise it hides the option row, hint, quick button and preview, tells
     * the listener, and opens the scroller.
     */
    private void toggleColorPicker(View view) {
        if (colorScroller.getVisibility() == View.VISIBLE) {
            showSelectedTool();
        } else {
            if (toolOptionsPanel != null) {
                toolOptionsPanel.setVisibility(View.GONE);
                refreshLayout();
            }
            if (hintPanel != null) {
                hintPanel.setVisibility(View.GONE);
            }
            if (actionListener != null) {
                actionListener.onColorsButtonClicked(view);
            }
            if (quickButton != null) {
                quickButton.setVisibility(View.GONE);
            }
            if (colorPreview != null) {
                colorPreview.setVisibility(View.GONE);
            }
            showColorScroller();
        }
    }

    /**
     * The presenter gets the context here and this view later in onFinishInflate;
     * onDetachedFromWindow detaches, destroys and drops it.
     */
    private void initPresenter() {
        presenter = new AnnotationToolsPresenterImpl();
        presenter.bindModel(getContext());
    }

    /**
     * Keeps exactly one tool selected. selectedTool is switched before the old button is
     * unchecked, so the callback fired by that uncheck matches neither branch. Unchecking the
     * selected button itself re-checks it, so a tap cannot leave the bar without a tool; both
     * paths clear colorSelected and select the tool.
     */
    private void onToolChecked(MaterialButton view, boolean checked) {
        if (checked) {
            if (selectedTool != view) {
                MaterialButton tmp = selectedTool;
                selectedTool = view;
                if (tmp != null) {
                    tmp.setChecked(false);
                }
            }
            colorSelected = false;
            selectTool(view);
        } else if (selectedTool == view) {
            selectedTool.setChecked(true);
            colorSelected = false;
            selectTool(view);
        }
    }

    private void onHelpClicked(View view) {
        if (actionListener != null) {
            actionListener.onHelpButtonClicked(view);
        }
    }

    /**
     * Moves the child to the last index by removing it and adding it again, so with five children
     * a child at index 2 ends at index 4; a child that is already last, or a null child, is left
     * alone.
     */
    private void moveChildToFront(LinearLayout layout, View child) {
        int index = layout.getChildCount() - 1;
        int i = layout.indexOfChild(child);
        if (child != null && i != index) {
            layout.removeView(child);
            layout.addView(child);
        }
    }

    /**
     * The scroller setup runs only when it was not already open; it scrolls to the bottom after
     * layout, notifies the listener and hides the option, hint and shape rows. The tool panel and
     * the color group are hidden on every call.
     */
    private void showColorScroller() {
        if (toolPanel != null) {
            toolPanel.setVisibility(GONE);
            refreshLayout();
        }
        if (colorScroller != null && colorScroller.getVisibility() != View.VISIBLE) {
            colorScroller.setVisibility(View.VISIBLE);
            colorScroller.post(new Runnable() {
                @Override
                public void run() {
                    colorScroller.fullScroll(View.FOCUS_DOWN);
                }
            });
            if (actionListener != null) {
                actionListener.onColorScrollerVisibilityChanged(true);
            }
            if (toolOptionsPanel != null) {
                toolOptionsPanel.setVisibility(View.GONE);
                refreshLayout();
            }
            if (hintPanel != null) {
                hintPanel.setVisibility(View.GONE);
            }
            if (shapePanel != null) {
                shapePanel.setVisibility(View.GONE);
            }
        }
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the auto-hide message is handled; any copy still queued is then dropped so it
     * cannot fire again straight away.
     */
    private void onAutoHideTimeout() {
        updatePanels(false);
        handler.removeMessages(1);
    }

    /**
     * true enters color-group mode (option row hidden, color group shown) and false leaves it
     * (option row shown, color group hidden). The tool panel and scroller are hidden either way,
     * and the listener is told the inverse of the flag.
     */
    private void setPanelsVisible(boolean visible) {
        if (toolOptionsPanel != null) {
            toolOptionsPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
            refreshLayout();
        }
        if (toolPanel != null) {
            toolPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (colorScroller != null && colorScroller.getVisibility() != View.GONE) {
            colorScroller.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.onColorScrollerVisibilityChanged(false);
            }
        }
        if (colorGroup != null) {
            colorGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (callback != null && annotating) {
            callback.onVisibilityChanged(!visible);
        }
    }

    /**
     * Closes the scroller and color group, shows the tool panel again when subclasses allow it,
     * and reports to the listener that panels are not visible.
     */
    private void hideColorScroller() {
        if (toolPanel != null && canShowPanel()) {
            toolPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }
        if (colorScroller != null && colorScroller.getVisibility() != View.GONE) {
            colorScroller.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.onColorScrollerVisibilityChanged(false);
            }
        }
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
        if (callback != null && annotating) {
            callback.onVisibilityChanged(false);
        }
    }

    /**
     * Hides the extra tools row and makes this view the click listener of the buttons it finds;
     * nothing is bound when the layout has no extra tools row. onClick acts only on the ids it
     * lists.
     */
    private void bindCloseButtons() {
        if (extraToolsLayout == null) {
            return;
        }
        extraToolsLayout.setVisibility(View.GONE);
        rotateButton = (ImageButton) super.findViewById(R.id.vertical_open_doc_options_rotate);
        if (rotateButton != null) {
            rotateButton.setOnClickListener(this);
        }
        zoomButton = (ImageButton) super.findViewById(R.id.vertical_open_doc_options_rotate);
        if (zoomButton != null) {
            zoomButton.setOnClickListener(this);
        }
        fitButton = (ImageButton) super.findViewById(R.id.vertical_open_doc_options_rotate);
        if (fitButton != null) {
            fitButton.setOnClickListener(this);
        }
        panButton = (ImageButton) super.findViewById(R.id.vertical_open_doc_options_rotate);
        if (panButton != null) {
            panButton.setOnClickListener(this);
        }
        cropButton = (ImageButton) super.findViewById(R.id.vertical_open_doc_options_rotate);
        if (cropButton != null) {
            cropButton.setOnClickListener(this);
        }
        moreButton = (Button) super.findViewById(R.id.vertical_open_doc_options_more);
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
        }
    }

    /**
     * Moves the tool button to the end of the tool row, reports its id to the listener, then
     * switches to the selected-tool view.
     */
    private void selectTool(View view) {
        moveChildToFront(toolsLayout, view);
        if (actionListener != null) {
            actionListener.onToolSelected(view.getId());
        }
        showSelectedTool();
    }

    /**
     * A non-empty list reselects and reopens colors only while the color scroller is already open.
     * An empty or null list hides every tool and simulates a tap on Done, leaving tool mode.
     * A non-empty list shows only the tools it checks, as selectInitialTool does.
     */
    private void updateToolList(List<ToolItem> toolItems) {
        if (toolsLayout == null) {
            return;
        }
        // Read before any visibility changes, so it reflects whether the scroller was open when
        // the list arrived.
        boolean isScrollerDisplayed =
                colorScroller != null && colorScroller.getVisibility() == View.VISIBLE;
        if (toolItems != null && !toolItems.isEmpty()) {
            for (int i = 0; i < toolsLayout.getChildCount(); ++i) {
                View tool = toolsLayout.getChildAt(i);
                tool.setVisibility(containsTool(tool, toolItems) ? View.VISIBLE : View.GONE);
            }
            if (isScrollerDisplayed) {
                selectInitialTool();
                showColorScroller();
            }
        } else {
            int count = toolsLayout.getChildCount();
            for (int i = 0; i < count; ++i) {
                toolsLayout.getChildAt(i).setVisibility(View.GONE);
            }
            if (doneButton != null) {
                // A programmatic tap runs the Done branch of onClick: onDoneClicked on the
                // listener, then resetToolbar.
                doneButton.performClick();
            }
        }
    }

    /**
     * Maps the selected button to its icon drawable; that drawable id also serves as the tool-kind
     * key for isPenTool, isHighlightTool and isArrowTool. It returns 0 without a tool row, a
     * visible tool or a selection, and callers treat 0 as nothing selected.
     */
    private int getSelectedToolResId() {
        if (toolsLayout == null) {
            return 0;
        }
        if (!hasVisibleTool()) {
            return 0;
        }
        if (selectedTool == null) {
            return 0;
        }
        int id = selectedTool.getId();
        if (id == R.id.tool_highlight) {
            return R.drawable.ic_annotation_highlight;
        } else if (id == R.id.tool_image) {
            return R.drawable.ic_annotation_image;
        } else if (id == R.id.tool_arrow) {
            return R.drawable.ic_annotation_arrow;
        } else if (id == R.id.tool_select_marker) {
            return R.drawable.ic_annotation_select;
        } else if (id == R.id.tool_eraser) {
            return R.drawable.ic_annotation_eraser;
        } else if (id == R.id.tool_text) {
            return R.drawable.ic_annotation_text;
        } else if (id == R.id.tool_sound_recorder) {
            return R.drawable.ic_annotation_audio;
        } else if (id == R.id.tool_line) {
            return R.drawable.ic_annotation_line;
        } else if (id == R.id.tool_ellipse) {
            return R.drawable.ic_annotation_ellipse;
        } else if (id == R.id.tool_rect) {
            return R.drawable.ic_annotation_rect;
        } else if (id == R.id.tool_points) {
            return R.drawable.ic_annotation_points;
        } else if (id == R.id.tool_mouse_pointer) {
            return R.drawable.ic_annotation_pointer;
        }
        return 0;
    }

    /**
     * Returns the list untouched when it is null or empty or the mask is -1, returns null for mask
     * 0, and otherwise removes unmatched items from the given list itself. With mask 10 (binary
     * 1010), type 0 needs bit 1 (value 2) and stays, type 2 needs bit 3 (value 8) and stays, and
     * type 1 needs bit 2 (value 4) and is removed.
     */
    private List<ToolItem> filterTools(List<ToolItem> list) {
        if (list == null || list.isEmpty() || toolMask == -1) {
            return list;
        }
        if (toolMask == 0) {
            return null;
        }
        // Bit (type + 1) of the mask enables the tool of that type.
        for (Iterator<ToolItem> it = list.iterator(); it.hasNext();) {
            ToolItem item = it.next();
            for (int i = 1; i < 12; i++) {
                if ((1 << (item.getType() + 1) & toolMask) == 0) {
                    it.remove();
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Hides the info row for good: showInfo stays silent until disableAnnotating sets infoEnabled
     * back.
     */
    private void hideInfo() {
        infoEnabled = false;
        if (infoPanel != null) {
            infoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * With clickedDone false it acts only when the scroller is open; with true it always returns
     * to the selected-tool view. The result tells updatePanels whether anything was done.
     */
    private boolean collapseScrollIfOpen(boolean clickedDone) {
        if (!clickedDone && !isColorScrollVisible()) {
            return false;
        }
        showSelectedTool();
        return true;
    }

    /**
     * Handles a tap on a color. It leaves color-group mode, moves the tapped button to the end of
     * the group, stores the color for the selected tool's kind, refreshes the preview and reports
     * the color.
     */
    private void onColorSelected(View view) {
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
        if (toolOptionsPanel != null) {
            toolOptionsPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }
        if (colorGroup != null) {
            moveChildToFront(colorGroup, view);
        }
        ColorButton button = (ColorButton) view;
        int color = button.getFilledColor();
        int toolResId = getSelectedToolResId();
        if (isPenTool(toolResId)) {
            setPenColor(color);
        } else if (isHighlightTool(toolResId)) {
            setHighlightColor(color);
        } else if (isArrowTool(toolResId)) {
            // Arrow colors go straight into the shared static field.
            lastArrowColor = color;
        }
        if (colorPreview != null) {
            colorPreview.setVisibility(View.VISIBLE);
            colorPreview.setFilledColor(color);
            if (view instanceof ColorButton) {
                colorPreview.setStrokeSize(button.getStrokeSize());
            }
            colorPreview.invalidate();
        }
        if (actionListener != null) {
            actionListener.onColorChanged(color);
        }
    }

    /**
     * Stores the arrow size and pushes it to every size observer; the highlight and pen setters
     * below work the same way.
     */
    private void setArrowSize(int size) {
        arrowSize = size;
        sizeNotifier.notifySize(arrowSize);
    }

    private void setHighlightSize(int size) {
        highlightSize = size;
        sizeNotifier.notifySize(highlightSize);
    }

    private void setPenSize(int size) {
        penSize = size;
        sizeNotifier.notifySize(penSize);
    }

    /**
     * Kind tests on the drawable ids returned by getSelectedToolResId.
     */
    private boolean isArrowTool(int i) {
        return i == R.drawable.ic_annotation_arrow;
    }

    private static boolean isHighlightTool(int resId) {
        return resId == R.drawable.ic_annotation_highlight;
    }

    /**
     * Points, line, ellipse and rect share one pen color and size. The mouse pointer is a draw
     * tool but belongs to none of the three kinds, so for it showSelectedTool keeps whatever the
     * preview last held.
     */
    private static boolean isPenTool(int resId) {
        return resId == R.drawable.ic_annotation_points
                || resId == R.drawable.ic_annotation_line
                || resId == R.drawable.ic_annotation_ellipse
                || resId == R.drawable.ic_annotation_rect;
    }

    private void setHighlightColor(int color) {
        lastHighlightColor = color;
    }

    private void setPenColor(int color) {
        lastPenColor = color;
    }

    /**
     * Writes into each item the id of its tool button, chosen by type 0 to 11; any other type gets
     * -1. These values are what containsTool compares with child view ids, so the types here line
     * up with bit (type + 1) in filterTools.
     */
    private void setViewIdForTools(List<ToolItem> toolItems) {
        if (toolItems == null) {
            return;
        }
        for (ToolItem toolItem : toolItems) {
            switch (toolItem.getType()) {
                case 0:
                    toolItem.setValue(R.id.tool_points);
                    break;
                case 1:
                    toolItem.setValue(R.id.tool_text);
                    break;
                case 2:
                    toolItem.setValue(R.id.tool_rect);
                    break;
                case 3:
                    toolItem.setValue(R.id.tool_arrow);
                    break;
                case 4:
                    toolItem.setValue(R.id.tool_eraser);
                    break;
                case 5:
                    toolItem.setValue(R.id.tool_highlight);
                    break;
                case 6:
                    toolItem.setValue(R.id.tool_sound_recorder);
                    break;
                case 7:
                    toolItem.setValue(R.id.tool_image);
                    break;
                case 8:
                    toolItem.setValue(R.id.tool_ellipse);
                    break;
                case 9:
                    toolItem.setValue(R.id.tool_line);
                    break;
                case 10:
                    toolItem.setValue(R.id.tool_select_marker);
                    break;
                case 11:
                    toolItem.setValue(R.id.tool_mouse_pointer);
                    break;
                default:
                    toolItem.setValue(-1);
                    break;
            }
        }
    }

    /**
     * Taps on action_edit are forwarded to the listener as undo.
     */
    private void dispatchPageClick(View view) {
        if (actionListener != null) {
            actionListener.onUndoClicked(view);
        }
    }

    /**
     * A tap on tool_done first cancels the pending auto-hide, then is forwarded to the listener.
     */
    private void notifyToolClick(View view) {
        handler.removeMessages(1);
        if (actionListener != null) {
            actionListener.onToolDoneClicked(view);
        }
    }

    /**
     * Taps on action_redo are forwarded to the listener as redo.
     */
    private void notifyPanelClick(View view) {
        if (actionListener != null) {
            actionListener.onRedoClicked(view);
        }
    }

    /**
     * Leaves full mode and slides the secondary panel out.
     */
    protected void resetFullMode() {
        fullMode = false;
        animateToolbar(false);
    }

    /**
     * Shows only the tools whose items are checked and picks the last of them in child order,
     * because each match overwrites checkedView. Checking it fires onToolChecked, which clears
     * colorSelected, so the image flag is set afterwards; selectTool then runs once more from
     * here.
     */
    public void selectInitialTool() {
        if (tools == null || (tools != null && tools.isEmpty())) {
            return;
        }
        if (toolsLayout != null) {
            View checkedView = null;
            int i = 0;
            for (int count = toolsLayout.getChildCount(); i < count; ++i) {
                View view = toolsLayout.getChildAt(i);
                boolean useable = containsTool(view, tools);
                view.setVisibility(useable ? View.VISIBLE : View.GONE);
                if (useable) {
                    checkedView = view;
                }
            }
            if (checkedView instanceof Checkable) {
                ((Checkable) checkedView).setChecked(true);
                if (checkedView.getId() == R.id.tool_image) {
                    colorSelected = true;
                }
                selectTool(checkedView);
            }
        }
    }

    /**
     * Hides the mode icon that onFinishInflate and updateModeIcon make visible.
     */
    void hideModeImage() {
        if (modeImage != null) {
            modeImage.setVisibility(View.GONE);
        }
    }

    public void hideHint() {
        if (hintPanel != null) {
            hintPanel.setVisibility(View.GONE);
        }
    }

    public boolean isViewOnly() {
        return viewOnly;
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void onPanelStateChanged(boolean visible) {

    }

    /**
     * Hook that subclasses override; it gates showing the tool panel in onFinishInflate,
     * showPanels and hideColorScroller.
     */
    protected boolean canShowPanel() {
        return true;
    }

    /**
     * Requires the layout to have first_row; without it primaryPanel stays null and this throws.
     */
    public boolean isPrimaryVisible() {
        return primaryPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Stops the pending auto-hide and shows the panels.
     */
    protected void pauseAutoHide() {
        handler.removeMessages(1);
        showPanels();
    }

    /**
     * Passes tool id 0, so setToolSelected checks no specific button and, when not collapsed, lets
     * selectInitialTool choose one.
     */
    protected void selectPen() {
        selectToolId(0);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * True only after selectInitialTool has ended on the image tool and before the next tool
     * check.
     */
    public boolean isColorSelected() {
        return colorSelected;
    }

    /**
     * Selects with onToolPicked reporting on; setShapeDrawTool calls setToolSelected with
     * reporting off.
     */
    public void selectToolId(int toolId) {
        setToolSelected(toolId, true);
    }

    private void onClickFinished(View view) {
        view.getId();
    }

    /**
     * Hook that subclasses override; when false, onFinishInflate does not queue the auto-hide
     * timer.
     */
    protected boolean shouldAutoHide() {
        return true;
    }

    /**
     * False when the layout has no color scroller.
     */
    public boolean isColorScrollVisible() {
        return colorScroller != null && colorScroller.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the tool, option, hint and shape rows, the primary row and in full mode the secondary
     * panel, cancels the auto-hide, then reports the change and clears the listener's selected
     * state.
     */
    protected void showDefaultPanels() {
        handler.removeMessages(1);
        if (toolPanel != null) {
            toolPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (secondaryPanel != null && fullMode) {
            secondaryPanel.setVisibility(GONE);
        }
        if (primaryPanel != null) {
            primaryPanel.setVisibility(View.GONE);
        }
        if (toolOptionsPanel != null) {
            toolOptionsPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (hintPanel != null) {
            hintPanel.setVisibility(View.GONE);
        }
        if (shapePanel != null) {
            shapePanel.setVisibility(View.GONE);
        }
        if (callback != null && annotating) {
            callback.onVisibilityChanged(true);
        }
        if (actionListener != null) {
            actionListener.setSelected(false);
        }
    }

    /**
     * The tool panel appears only when subclasses allow it, full mode is off and AnnotationState
     * is not filled; otherwise it is hidden. The hint row follows collapsed and the option row
     * follows shouldHidePanels; the listener's selected state is set to true.
     */
    protected void showPanels() {
        if (toolPanel != null && canShowPanel() && !fullMode
                && !AnnotationState.getInstance().isFilled()) {
            toolPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        } else if (toolPanel != null) {
            toolPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (primaryPanel != null) {
            primaryPanel.setVisibility(View.VISIBLE);
        }
        if (toolOptionsPanel != null) {
            toolOptionsPanel.setVisibility(shouldHidePanels() ? View.GONE : View.VISIBLE);
            refreshLayout();
        }
        if (hintPanel != null) {
            hintPanel.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        }
        if (shapePanel != null) {
            shapePanel.setVisibility(View.VISIBLE);
        }
        if (secondaryPanel != null && fullMode) {
            secondaryPanel.setVisibility(VISIBLE);
        }
        if (callback != null && annotating) {
            callback.onVisibilityChanged(false);
        }
        if (actionListener != null) {
            actionListener.setSelected(true);
        }
    }

    /** Enables or disables the more-options button. */
    public void setMoreEnabled(boolean enabled) {
        if (moreButton != null) {
            moreButton.setEnabled(enabled);
        }
    }

    /**
     * Shows the more-tools button, whose taps onClick forwards as onMoreClicked.
     */
    public void showMoreButton() {
        if (moreToolsButton != null) {
            moreToolsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A nonzero id unchecks the current tool and checks the button with that id, which runs
     * onToolChecked and selectTool. While the listener is in edit mode it only leaves that mode;
     * otherwise it hides the option row, reports the picker, picks an initial tool for id 0 when
     * not collapsed, and opens the scroller, so the call ends with the scroller open even after
     * selectTool closed it.
     */
    public void setToolSelected(int toolId, boolean notifyActionListener) {
        if (toolId != 0) {
            if (selectedTool != null) {
                selectedTool.setChecked(false);
            }
            View view = findViewById(toolId);
            if (view instanceof MaterialButton) {
                ((MaterialButton) view).setChecked(true);
            }
        }
        if (actionListener != null && actionListener.isInEditMode()) {
            actionListener.exitEditMode();
        } else {
            if (toolOptionsPanel != null) {
                toolOptionsPanel.setVisibility(View.GONE);
                refreshLayout();
            }
            if (actionListener != null) {
                actionListener.onToolPickerShown();
            }
            if (!collapsed && toolId == 0) {
                selectInitialTool();
            }
            showColorScroller();
            if (notifyActionListener) {
                if (actionListener != null && toolsLayout != null && selectedTool != null) {
                    actionListener.onToolPicked(selectedTool.getId());
                }
            }
        }
    }

    /**
     * Does nothing when getSelectedToolResId gives 0. Coming from the expanded state it collapses
     * first: Done appears, the toolbar hides unless marked hidden, and the laser is unchecked.
     * Then it shows the primary, option, hint, shape and extra rows and sets the quick button to
     * the tool's icon.
     */
    public void showSelectedTool() {
        int toolResId = getSelectedToolResId();
        if (toolResId == 0) {
            return;
        }
        if (!collapsed) {
            collapsed = true;
            // doneButton must exist in the layout; this line has no null check.
            doneButton.setVisibility(View.VISIBLE);
            if (toolbar != null && !toolbarHidden)
                toolbar.setVisibility(View.GONE);
            if (laserCheckBox != null) {
                laserCheckBox.setChecked(false);
            }
        }
        if (toolPanel != null) {
            toolPanel.setVisibility(View.GONE);
            refreshLayout();
        }
        if (colorScroller != null && colorScroller.getVisibility() != View.GONE) {
            colorScroller.setVisibility(View.GONE);
            if (actionListener != null) {
                actionListener.onColorScrollerVisibilityChanged(false);
            }
        }
        if (colorGroup != null) {
            colorGroup.setVisibility(View.GONE);
        }
        if (extraPanel != null) {
            extraPanel.setVisibility(View.VISIBLE);
        }
        if (callback != null && annotating) {
            callback.onVisibilityChanged(true);
        }
        if (primaryPanel != null) {
            primaryPanel.setVisibility(View.VISIBLE);
        }
        if (toolOptionsPanel != null) {
            toolOptionsPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }
        if (hintPanel != null) {
            hintPanel.setVisibility(View.VISIBLE);
        }
        if (shapePanel != null) {
            shapePanel.setVisibility(View.VISIBLE);
        }
        if (quickButton != null) {
            quickButton.setVisibility(View.VISIBLE);
            quickButton.setIconResource(toolResId);
            quickButton.setChecked(true);
        }
        // The preview takes the stored color and size of the tool's kind, or the default while the
        // stored value is 0: a highlight tool with lastHighlightColor 0 and highlightSize 6 gets
        // the default highlight color and stroke 6.
        if (colorPreview != null) {
            if (isPenTool(toolResId)) {
                if (lastPenColor == 0) {
                    colorPreview.setFilledColor(defaultPenColor);
                } else {
                    colorPreview.setFilledColor(lastPenColor);
                }
                if (penSize == 0) {
                    colorPreview.setStrokeSize(defaultPenSize);
                } else {
                    colorPreview.setStrokeSize(penSize);
                }
            } else if (isHighlightTool(toolResId)) {
                if (lastHighlightColor == 0) {
                    colorPreview.setFilledColor(defaultHighlightColor);
                } else {
                    colorPreview.setFilledColor(lastHighlightColor);
                }
                if (highlightSize == 0) {
                    colorPreview.setStrokeSize(defaultHighlightSize);
                } else {
                    colorPreview.setStrokeSize(highlightSize);
                }
            } else if (isArrowTool(toolResId)) {
                if (lastArrowColor == 0) {
                    colorPreview.setFilledColor(defaultArrowColor);
                } else {
                    colorPreview.setFilledColor(lastArrowColor);
                }
                if (arrowSize == 0) {
                    colorPreview.setStrokeSize(defaultArrowSize);
                } else {
                    colorPreview.setStrokeSize(arrowSize);
                }
            }
            // For non-drawing tools the preview is INVISIBLE, yet its last color and size are
            // still reported to the listener below.
            colorPreview.setVisibility(isDrawToolSelected() ? View.VISIBLE : View.INVISIBLE);
            if (actionListener != null) {
                actionListener.onColorChanged(colorPreview.getFilledColor());
                actionListener.onToolSizeChanged(toolResId, colorPreview.getStrokeSize());
            }
        }
        if (callback != null && annotating) {
            callback.onVisibilityChanged(true);
        }
    }

    /**
     * Picks the icon from the listener's edit mode, and keeps the current icon when no listener is
     * set. The laser box is shown only when visible is true and the panel is not locked, and
     * hiding it also unchecks it.
     */
    public void updateModeIcon(boolean enabled, boolean visible) {
        if (modeImage != null) {
            if (actionListener != null) {
                if (actionListener.isInEditMode()) {
                    modeImage.setImageResource(R.drawable.ic_annotation_mode_active);
                } else {
                    modeImage.setImageResource(R.drawable.ic_annotation_mode);
                }
            }
            modeImage.setVisibility(View.VISIBLE);
            modeImage.setEnabled(enabled);
        }
        if (laserCheckBox != null) {
            laserCheckBox.setVisibility(visible && !isPanelLocked() ? View.VISIBLE : View.GONE);
            if (!visible) {
                laserCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Does nothing after the info row was tapped away, or when the layout has no info row;
     * otherwise it shows the row and sets its text.
     */
    public void showInfo(CharSequence text) {
        if (!infoEnabled) {
            return;
        }
        if (infoPanel == null) {
            return;
        }
        if (infoPanel.getVisibility() == View.GONE) {
            infoPanel.setVisibility(View.VISIBLE);
        }
        if (infoText != null) {
            infoText.setText(text);
        }
    }

    /**
     * Shows the third row; showPanels and showSelectedTool also change it.
     */
    public void showHint() {
        if (hintPanel != null) {
            hintPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing slides the secondary panel to offset 0 and makes it VISIBLE; hiding slides it by its
     * current height, which is 0 before the first layout, and then sets GONE.
     */
    public void animateToolbar(boolean show) {
        if (secondaryPanel != null) {
            int h = secondaryPanel.getHeight();
            if (show) {
                ViewAnimUtils.slideHide(secondaryPanel, 0, View.VISIBLE);
            } else {
                ViewAnimUtils.slideHide(secondaryPanel, h, View.GONE);
            }
        }
    }

    /**
     * show sets the toolbar's visibility now, while hidden is kept so showSelectedTool and
     * resetToolbar leave the toolbar alone later.
     */
    protected void setToolbarHidden(boolean hidden, boolean show) {
        if (toolbar != null) {
            toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        toolbarHidden = hidden;
    }

    /**
     * Leaves the single-tool view: collapsed is cleared, Done, preview, quick button and extra row
     * hide, and the option row shows. The toolbar comes back only when not annotating and not
     * marked hidden. doneButton must exist, and hideColorScroller may show the tool panel again.
     */
    public void resetToolbar() {
        collapsed = false;
        doneButton.setVisibility(View.GONE);
        if (toolbar != null && !isAnnotating() && !toolbarHidden) {
            toolbar.setVisibility(View.VISIBLE);
        }
        if (laserCheckBox != null) {
            laserCheckBox.setChecked(false);
        }
        if (colorPreview != null) {
            colorPreview.setVisibility(View.GONE);
        }
        if (quickButton != null) {
            quickButton.setVisibility(View.GONE);
        }
        if (extraPanel != null) {
            extraPanel.setVisibility(View.GONE);
        }
        if (toolOptionsPanel != null) {
            toolOptionsPanel.setVisibility(View.VISIBLE);
            refreshLayout();
        }
        if (extraPanel != null) {
            extraPanel.setVisibility(View.GONE);
        }
        hideColorScroller();
        if (actionListener != null) {
            actionListener.onToolbarReset();
        }
    }

    /**
     * Also sets the application-wide annotation flag that disableAnnotating and detaching clear.
     */
    public void enableAnnotating() {
        ApplicationDelegate.getInstance().setAnnotationMode(true);
        annotating = true;
        panelLocked = false;
    }

    /**
     * Empty hook called after every change to the tool panel or option row visibility; subclasses
     * can relayout there.
     */
    protected void refreshLayout() {

    }

    /**
     * Clears annotating, hides the info row and allows showInfo again.
     */
    public void disableAnnotating() {
        ApplicationDelegate.getInstance().setAnnotationMode(false);
        annotating = false;
        panelLocked = false;
        if (infoPanel != null) {
            infoPanel.setVisibility(View.GONE);
        }
        infoEnabled = true;
    }

    /**
     * Only the laser box is handled. The overlay change is posted so the listener runs after the
     * checked-state change has finished.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.laser) {
            if (actionListener != null) {
                final CompoundButton _button = buttonView;
                final boolean _checked = isChecked;
                new Handler().post(
                        () -> actionListener.setOverlayVisible(_button, _checked));
            }
        }
    }

    /**
     * Dispatches by view id; ids not listed, such as the close and extra tool buttons, fall
     * through to onClickFinished only.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.mode_image) {
            selectPen();
        } else if (id == R.id.annotation_done_button) {
            if (actionListener != null) {
                actionListener.onDoneClicked(view);
            }
            resetToolbar();
        } else if (id == R.id.annotation_more_button) {
            if (actionListener != null) {
                actionListener.onMoreClicked(view);
            }
        } else if (id == R.id.tool_done) {
            notifyToolClick(view);
        } else if (id == R.id.action_colors) {
            toggleColorPicker(view);
        } else if (id == R.id.action_size) {
            showSizePopup(view);
        } else if (id == R.id.action_color0) {
            onColorSelected(view);
        } else if (id == R.id.action_color1) {
            onColorSelected(view);
        } else if (id == R.id.action_color2) {
            onColorSelected(view);
        } else if (id == R.id.action_color3) {
            onColorSelected(view);
        } else if (id == R.id.action_color4) {
            onColorSelected(view);
        } else if (id == R.id.action_color5) {
            onColorSelected(view);
        } else if (id == R.id.action_color6) {
            onColorSelected(view);
        } else if (id == R.id.action_edit) {
            dispatchPageClick(view);
        } else if (id == R.id.action_redo) {
            notifyPanelClick(view);
        } else if (id == R.id.action_help) {
            onHelpClicked(view);
        } else if (id == R.id.action_info) {
            hideInfo();
        }
        onClickFinished(view);
    }

    /**
     * Removes every size observer and tears down the presenter once, leaving it null, so
     * refreshActiveTools must not run after detach; the global annotation flag is cleared as well.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sizeNotifier.deleteObservers();
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
            presenter = null;
        }
        ApplicationDelegate.getInstance().setAnnotationMode(false);
    }

    @Override
    public void showProgress() {

    }

    /**
     * Hook that subclasses override; when true, showPanels hides the option row.
     */
    protected boolean shouldHidePanels() {
        return false;
    }

    /**
     * Looks up all children once. Most are optional and null-checked, but mode_image must exist.
     * Hint, shape, info, secondary, scroller, color group, quick button, preview and extra rows
     * start hidden, while the tool panel starts visible when allowed.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        primaryPanel = super.findViewById(R.id.first_row);
        toolOptionsPanel = super.findViewById(R.id.second_row);
        hintPanel = super.findViewById(R.id.third_row);
        if (hintPanel != null) {
            hintPanel.setVisibility(View.GONE);
        }
        shapePanel = super.findViewById(R.id.vertical_shape_options);
        if (shapePanel != null) {
            shapePanel.setVisibility(View.GONE);
        }
        infoPanel = super.findViewById(R.id.info_panel);
        if (infoPanel != null) {
            infoPanel.setVisibility(View.GONE);
        }
        extraToolsLayout = (LinearLayout) super.findViewById(R.id.extra_tools);
        bindCloseButtons();
        closeButton = (ImageButton) super.findViewById(R.id.vertical_open_doc_action_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        secondaryPanel = super.findViewById(R.id.horizontal_open_doc_actions);
        if (secondaryPanel != null) {
            secondaryPanel.setVisibility(GONE);
        }
        toolPanel = super.findViewById(R.id.vertical_open_doc_options);
        if (toolPanel != null && canShowPanel()) {
            toolPanel.setVisibility(View.VISIBLE);
        }
        modeImage = super.findViewById(R.id.mode_image);
        modeImage.setVisibility(View.VISIBLE);
        modeImage.setOnClickListener(this);
        laserCheckBox = super.findViewById(R.id.laser);
        if (laserCheckBox != null) {
            // The laser box is mapped only when present, unlike the tool buttons below, which are
            // mapped even when missing.
            toolIds.put(R.id.laser, ToolType.LaserPointer);
            laserCheckBox.setOnCheckedChangeListener(this);
        }
        doneButton = (Button) super.findViewById(R.id.annotation_done_button);
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }
        moreToolsButton = (Button) super.findViewById(R.id.annotation_more_button);
        if (moreToolsButton != null) {
            moreToolsButton.setOnClickListener(this);
        }
        toolsLayout = (LinearLayout) super.findViewById(R.id.tools);
        colorScroller = (ScrollView) super.findViewById(R.id.colors_scroller);
        if (colorScroller != null) {
            colorScroller.setVisibility(GONE);
        }
        colorGroup = (RadioGroup) super.findViewById(R.id.colors_group);
        if (colorGroup != null) {
            colorGroup.setVisibility(GONE);
        }

        userPointerButton = super.findViewById(R.id.tool_mouse_pointer);
        toolIds.put(R.id.tool_mouse_pointer, ToolType.UserPointer);
        if (userPointerButton != null) {
            userPointerButton.addOnCheckedChangeListener(checkListener);
        }

        pointsButton = super.findViewById(R.id.tool_points);
        toolIds.put(R.id.tool_points, ToolType.Points);
        if (pointsButton != null) {
            pointsButton.addOnCheckedChangeListener(checkListener);
        }

        highlightButton = super.findViewById(R.id.tool_highlight);
        toolIds.put(R.id.tool_highlight, ToolType.Highlight);
        if (highlightButton != null) {
            highlightButton.addOnCheckedChangeListener(checkListener);
        }

        audioBubbleButton = super.findViewById(R.id.tool_sound_recorder);
        toolIds.put(R.id.tool_sound_recorder, ToolType.AudioBubble);
        if (audioBubbleButton != null) {
            audioBubbleButton.addOnCheckedChangeListener(checkListener);
        }

        imageButton = super.findViewById(R.id.tool_image);
        toolIds.put(R.id.tool_image, ToolType.Image);
        if (imageButton != null) {
            imageButton.addOnCheckedChangeListener(checkListener);
        }

        arrowButton = super.findViewById(R.id.tool_arrow);
        toolIds.put(R.id.tool_arrow, ToolType.ArrowLine);
        if (arrowButton != null) {
            arrowButton.addOnCheckedChangeListener(checkListener);
        }

        selectButton = super.findViewById(R.id.tool_select_marker);
        toolIds.put(R.id.tool_select_marker, ToolType.Select);
        if (selectButton != null) {
            selectButton.addOnCheckedChangeListener(checkListener);
        }

        eraserButton = super.findViewById(R.id.tool_eraser);
        toolIds.put(R.id.tool_eraser, ToolType.Eraser);
        if (eraserButton != null) {
            eraserButton.addOnCheckedChangeListener(checkListener);
        }

        textButton = super.findViewById(R.id.tool_text);
        toolIds.put(R.id.tool_text, ToolType.Text);
        if (textButton != null) {
            textButton.addOnCheckedChangeListener(checkListener);
        }

        lineButton = super.findViewById(R.id.tool_line);
        toolIds.put(R.id.tool_line, ToolType.Line);
        if (lineButton != null) {
            lineButton.addOnCheckedChangeListener(checkListener);
        }

        ellipseButton = super.findViewById(R.id.tool_ellipse);
        toolIds.put(R.id.tool_ellipse, ToolType.Ellipse);
        if (ellipseButton != null) {
            ellipseButton.addOnCheckedChangeListener(checkListener);
        }

        rectButton = super.findViewById(R.id.tool_rect);
        toolIds.put(R.id.tool_rect, ToolType.Rect);
        if (rectButton != null) {
            rectButton.addOnCheckedChangeListener(checkListener);
        }

        toggleButton = super.findViewById(R.id.action_help);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(this);
            toggleButton.setVisibility(shortcutVisible ? VISIBLE : GONE);
        }
        quickButton = (MaterialButton) super.findViewById(R.id.action_colors);
        if (quickButton != null) {
            quickButton.setVisibility(View.GONE);
            quickButton.setOnClickListener(this);
        }
        // The size preview starts with the last preset fill and observes size changes like the
        // color buttons.
        colorPreview = (ColorButton) super.findViewById(R.id.action_size);
        if (colorPreview != null) {
            colorPreview.setFilledColor(presetColors[6]);
            colorPreview.setVisibility(View.GONE);
            colorPreview.setOnClickListener(this);
            sizeNotifier.addObserver(colorPreview);
        }
        extraPanel = super.findViewById(R.id.extra_docs_actions);
        if (extraPanel != null) {
            extraPanel.setVisibility(View.GONE);
        }
        // Undo and redo start disabled; redo is looked up only when undo exists, and then it must
        // exist too.
        undoButton = (ImageButton) super.findViewById(R.id.action_edit);
        if (undoButton != null) {
            undoButton.setOnClickListener(this);
            undoButton.setEnabled(false);

            redoButton = (ImageButton) super.findViewById(R.id.action_redo);
            redoButton.setOnClickListener(this);
            redoButton.setEnabled(false);
        }
        colorButton1 = (ColorButton) super.findViewById(R.id.action_color0);
        if (colorButton1 != null) {
            colorButton1.setOnClickListener(this);
            colorButton1.setFilledColor(presetColors[0]);
            sizeNotifier.addObserver(colorButton1);
        }
        colorButton2 = (ColorButton) super.findViewById(R.id.action_color1);
        if (colorButton2 != null) {
            colorButton2.setOnClickListener(this);
            colorButton2.setFilledColor(presetColors[1]);
            sizeNotifier.addObserver(colorButton2);
        }
        colorButton3 = (ColorButton) super.findViewById(R.id.action_color2);
        if (colorButton3 != null) {
            colorButton3.setOnClickListener(this);
            colorButton3.setFilledColor(presetColors[2]);
            sizeNotifier.addObserver(colorButton3);
        }
        colorButton4 = (ColorButton) super.findViewById(R.id.action_color3);
        if (colorButton4 != null) {
            colorButton4.setOnClickListener(this);
            colorButton4.setFilledColor(presetColors[3]);
            sizeNotifier.addObserver(colorButton4);
        }
        colorButton5 = (ColorButton) super.findViewById(R.id.action_color4);
        if (colorButton5 != null) {
            colorButton5.setOnClickListener(this);
            colorButton5.setFilledColor(presetColors[4]);
            sizeNotifier.addObserver(colorButton5);
        }
        colorButton6 = (ColorButton) super.findViewById(R.id.action_color5);
        if (colorButton6 != null) {
            colorButton6.setOnClickListener(this);
            colorButton6.setFilledColor(presetColors[5]);
            sizeNotifier.addObserver(colorButton6);
        }
        colorButton7 = (ColorButton) super.findViewById(R.id.action_color6);
        if (colorButton7 != null) {
            colorButton7.setOnClickListener(this);
            colorButton7.setFilledColor(presetColors[6]);
            sizeNotifier.addObserver(colorButton7);
        }
        infoText = (TextView) super.findViewById(R.id.action_info_text);
        helpView = super.findViewById(R.id.action_info);
        if (helpView != null) {
            helpView.setOnClickListener(this);
        }
        toolbar = super.findViewById(R.id.toolbar);
        // Queues the first auto-hide 2000 ms after inflation.
        if (shouldAutoHide() && !fullMode) {
            handler.sendEmptyMessageDelayed(1, 2000);
        }
        // Attached last so any tools the presenter pushes find every view already bound.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void setAnnotationMoreButtonVisibility(boolean isVisible) {

    }

    /**
     * Not focusable, so the page keeps input focus; outside touches reach the interceptor, which
     * is how showSizePopup closes it. Subclasses can override to style the popup.
     */
    protected PopupWindow createSizePopup(View popupView, View.OnTouchListener listener) {
        PopupWindow sizePopup =
                new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        sizePopup.setBackgroundDrawable(new ColorDrawable(0xeeeeee));
        sizePopup.setFocusable(false);
        sizePopup.setTouchable(true);
        sizePopup.setOutsideTouchable(true);
        sizePopup.setTouchInterceptor(listener);
        return sizePopup;
    }

    /**
     * Checks in order: the listener asking to keep panels shows them, visible true shows them,
     * collapsed changes nothing. Otherwise an open scroller is closed back to the tool view;
     * failing that, the panels toggle, so when the auto-hide timer fires with the primary row
     * visible, everything is hidden.
     */
    protected void updatePanels(boolean visible) {
        if (actionListener != null && actionListener.shouldKeepPanelsVisible()) {
            showPanels();
            return;
        }
        if (visible) {
            showPanels();
            return;
        }
        if (collapsed) {
            return;
        }
        boolean primaryVisible = isPrimaryVisible();
        if (!collapseScrollIfOpen(false)) {
            if (primaryVisible) {
                showDefaultPanels();
            } else {
                showPanels();
            }
        }
    }

    /**
     * Default colors and sizes, read whenever the matching stored value is still 0.
     */
    public void setDefaultArrowColor(int color) {
        defaultArrowColor = color;
    }

    public void setDefaultArrowSize(int size) {
        defaultArrowSize = size;
    }

    public void setDefaultHighlightColor(int color) {
        defaultHighlightColor = color;
    }

    public void setDefaultHighlightSize(int size) {
        defaultHighlightSize = size;
    }

    public void setDefaultPenColor(int color) {
        defaultPenColor = color;
    }

    public void setDefaultPenSize(int size) {
        defaultPenSize = size;
    }

    public boolean isAnnotating() {
        return annotating;
    }

    /**
     * Locking hides the laser box on the next updateModeIcon; enableAnnotating and
     * disableAnnotating unlock.
     */
    public void lockPanel() {
        panelLocked = true;
    }

    public void unlockPanel() {
        panelLocked = false;
    }

    public boolean isPanelLocked() {
        return panelLocked;
    }

    /** The text style is picked in the colour scroller; hiding the choice hides that scroller. */
    public void hideTextStyleSelectView() {
        hideColorScroller();
    }

    @Override
    public void hideProgress() {

    }

    /**
     * Pulls the presenter's list through the same filter as setActiveTools; the presenter is null
     * after detach.
     */
    public void refreshActiveTools() {
        setActiveTools(presenter.getActiveTools());
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    /**
     * Entry used by the presenter: filter by the mask, then map ids and show the matching tools.
     */
    @Override
    public void setActiveTools(List<ToolItem> list) {
        applyTools(filterTools(list));
    }

    /**
     * Listener told about panel visibility, only while annotating.
     */
    public void setCallback(PageVisibilityListener callback) {
        this.callback = callback;
    }

    @Override
    public void showToast(String message) {

    }

    public void setOnActionPanelEventListener(BinderPageView listener) {
        actionListener = listener;
    }

    /**
     * Ignored when the layout has no redo button.
     */
    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    /**
     * Reverse lookup by value: SparseArray compares values by identity, and an unknown type gives
     * -1 and does nothing. The button is selected without reporting onToolPicked.
     */
    public void setShapeDrawTool(ToolType toolPentType) {
        int index = toolIds.indexOfValue(toolPentType);
        if (index != -1) {
            int resId = toolIds.keyAt(index);
            setToolSelected(resId, false);
        }
    }

    /**
     * Ignored when the layout has no undo button.
     */
    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    /**
     * Does nothing while AnnotationState reports mode 2. After updating the panels, a scroller
     * that is still open with no visible tool triggers a tap on the help toggle; otherwise the
     * scroller is closed back to the selected-tool view.
     */
    public void refreshPanels() {
        if (AnnotationState.getInstance().getMode() == 2) {
            return;
        }
        updatePanels(false);
        if (isColorScrollVisible()) {
            if (!hasVisibleTool()) {
                if (toggleButton != null) {
                    toggleButton.performClick();
                }
            } else {
                collapseScrollIfOpen(true);
            }
        }
    }

    /**
     * Refilters the current list, which is already filtered, so only tools still in it can stay.
     */
    public void setToolMask(int toolMask) {
        this.toolMask = toolMask;
        applyTools(filterTools(tools));
    }

    /**
     * Observable needs setChanged before notifyObservers will deliver, and notifyObservers clears
     * the flag again, so each call reaches every observer once with the size boxed as an Integer.
     */
    private static class SizeNotifier extends Observable {

        public void notifySize(int size) {
            super.setChanged();
            super.notifyObservers(size);
        }
    }
}
