package app.signature.ui2;

import android.graphics.RectF;
import android.graphics.Typeface;

import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.annotation.element.SvgElement;
import app.model.Binder3;
import app.model.Element2;
import app.model.PositionComment;

import java.util.Date;
import java.util.List;

/**
 * Queries and commands on a signature page; implementations decide threading and what each call
 * does.
 */
public interface PageControl {

	void requestFocus();

	void setItems(List<Element2> itemList);

	void saveFile(DateSelectCallback onDateSelected, String folderName);

    void addField(Binder3 field);

    void showToolbar();

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void reportSignature(String path, String signMode, String version, long size, String id,
                         String chars);

    void performUndo();

    void addItem(Element2 item);

    /**
     * The outcome arrives through result rather than as a return value.
     */
    void addSignature(StringCallback result, String userId, String sizeEx, String size);

    void updateTimestamp(String path, long size, long opId);

    boolean isValidName(String name);

    void setStrokeWidth(Integer width, float width2);

    void showMessage(String message);


    float getToolBarHeight();

    int getBrandingColor();

    float getSignBarHeight();

    void setShapeDrawTool(ToolType drawTool);

    void setBrush(BubbleTagData brush2);

    void setClipBounds(boolean clip, RectF bounds);

    /**
     * Coordinates are passed y first, then x; swapping them compiles silently because both are
     * floats.
     */
    void drawPoint(TextTagData brush3, float y, float x);

    /**
     * The three booleans are positional and share one type, so a wrong order compiles without
     * complaint.
     */
    void drawShape(RectF bounds, ToolType shape, boolean b, int color, boolean e, boolean showIface);

    void flushChanges();

    /**
     * fontColor and textSize are boxed Integers, while the other measures are plain floats.
     */
    void drawText(String txt, float scaleX, float scaleY, Integer fontColor, float teX, Integer textSize, float strokeWidth,
                  Typeface tf);

    void setZoomEnabled(boolean zoomIn);

    void clearSelection();

    void setOnSaveListener(SvgElement saveCallback);

    void resetView();

    boolean isEmpty();

    void scrollTo(float scrollX, float scrollY);

    void applyStyle(BubbleTagData txtModel);

    void clearCanvas();

    void finishEditing();

    void closeEditor();

    void hideKeyboard();

    void hideFieldValueContainer();

    void showPicker(PositionComment pos);

    boolean isReady();

    String getInitialsPath();

    String getSignaturePath();

    String formatDate(Date date);

    void onSignatureRequested();

    void onInitialsRequested();

    void showDatePicker(DateSelectCallback callback, String initDate);

    void notifyElementChanged(RectF bounds, ToolType toolType, boolean isLast, int depth, boolean addDateTag, boolean grouped);

    void updateEditingState(boolean editable);

    void onBubbleTagAdded(BubbleTagData data);

    void addImage();
}
