/*
 * Operations a page-editing screen exposes to the code driving it. They cover showing pages and
 * dialogs, enabling undo and redo, toolbars for the selected element, inline text entry,
 * full-screen changes, signature and initials requests, and file downloads. The interface also
 * asks for sizes, colors and paths; each implementer decides how every call is shown.
 */
package app.signature.ui2;

import android.graphics.RectF;
import android.graphics.Typeface;

import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.annotation.element.SvgElement;
import app.model.BinderItem;
import app.model.Element;
import app.model.PositionComment;

import java.util.Date;
import java.util.List;

public interface PageControl {

	void onPageAttached();

	void showPages(List<Element> itemList);

	/**
	 * Takes a DateSelectCallback, which lives in this package since it is not imported, and a
	 * folder name.
	 */
	void showDatePicker(DateSelectCallback onDateSelected, String folderName);

    void openFile(BinderItem field);

    void onEnterFullScreen();

    /**
     * Undo and redo availability are set by two independent calls.
     */
    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void downloadFile(String path, String signMode, String version, long size, String id,
                         String chars);

    void hideProgress();

    void showPage(Element item);

    /**
     * Takes a StringCallback, whose onResult receives one String, plus a user id and two size
     * strings.
     */
    void showTextSignDialog(StringCallback result, String userId, String sizeEx, String size);

    void updateTimestamp(String path, long size, long opId);

    boolean isEditableId(String name);

    /**
     * Takes a nullable Integer and a float for the stroke.
     */
    void onStrokeStyleChanged(Integer width, float width2);

    void showMessage(String message);


    float getToolBarHeight();

    int getBrandingColor();

    float getSignBarHeight();

    void setShapeDrawTool(ToolType drawTool);

    void showAudioBubble(BubbleTagData brush2);

    void setAudioBubbleState(boolean clip, RectF bounds);

    void onInlineEditStarted(TextTagData brush3, float y, float x);

    /**
     * Paired with hideElementToolbar; takes the element bounds, its ToolType, a color and three
     * flags.
     */
    void showElementToolbar(RectF bounds, ToolType shape, boolean b, int color, boolean e, boolean showIface);

    void refreshPageInfo();

    void showTextInput(String txt, float scaleX, float scaleY, Integer fontColor, float teX, Integer textSize, float strokeWidth,
                  Typeface tf);

    void updateEditingState(boolean zoomIn);

    void clearSelection();

    void onElementSelected(SvgElement saveCallback);

    void refreshPage();

    boolean isMeet();

    void showPositionCommentAt(float scrollX, float scrollY);

    void onBubbleTagAdded(BubbleTagData txtModel);

    void onImageToolSelected();

    /**
     * Counterpart of onEnterFullScreen.
     */
    void onExitFullScreen();

    void onInlineEditorDismissed();

    void hideElementToolbar();

    void hideControls();

    void onPositionCommentClicked(PositionComment pos);

    boolean usePresenter();

    String getInitialsPath();

    String getSignaturePath();

    String formatDate(Date date);

    void onSignatureRequested();

    void onInitialsRequested();

    /**
     * Reports an element change with its bounds, its ToolType and a depth, plus flags for last,
     * date tag and grouping.
     */
    void notifyElementChanged(RectF bounds, ToolType toolType, boolean isLast, int depth, boolean addDateTag, boolean grouped);

    void addImage();

    void showSignatureDialog();

    void showDateStamp();

    void onPointerElement(String elementId, int x, int y);

    void onElementRemoved(String elementId);
}
