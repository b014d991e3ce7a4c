/*
 * Keeps the current tool, color, page number and enabled and visible flags in plain fields and
 * reports each change to up to two observers: one ToolListener and one SDK AnnotationListener.
 * Each observer sits in a single slot that a new registration replaces. Tool, color and page
 * changes fire onToolChanged on both observers, while enabled and visible changes fire their own
 * callbacks plus onStateChanged. The on* event methods forward only to the ToolListener. After
 * release clears both slots, every notification is dropped.
 */
package app.talvavia;

import app.annotation.BubbleTagData;

public class AnnotationToolImpl implements AnnotationTool {

	private ToolType tool = ToolType.None;
	private int width;
	private int color;
	private int pageNumber;
	private boolean enabled;
	private boolean visible;
	private ToolListener listener;
	private AnnotationListener callback;

	/**
	 * The ToolListener gets the ToolType itself and the SDK callback gets it translated. It fires
	 * even when only the color or page changed, so observers see the unchanged tool again.
	 */
	private void notifyListeners() {
		if(listener != null)
			listener.onToolChanged(this, tool);
		if(callback != null)
			callback.onToolChanged(this, toAnnotationType(tool));
	}

	/**
	 * Inverse of ToolType.fromAnnotationType. Tools with no SDK counterpart are reported as None,
	 * so setToolType(Text) makes the ToolListener see Text but the callback see None.
	 */
	private AnnotationType toAnnotationType(ToolType toolType) {
		switch (toolType) {
		case None:
			return AnnotationType.None;
		case Handwriting:
			return AnnotationType.Handwriting;
		case Highlight:
			return AnnotationType.Highlight;
		case Arrow:
			return AnnotationType.Arrow;
		case Line:
			return AnnotationType.Line;
		case RoundRect:
			return AnnotationType.RoundRect;
		case Eraser:
			return AnnotationType.Eraser;
		case LaserPointer:
			return AnnotationType.LaserPointer;
		case Ellipse:
			return AnnotationType.Ellipse;
		default:
			return AnnotationType.None;
		}
	}

	@Override
	public void onPoints(int[] points) {
		if (listener != null)
			listener.onPoints(points);
	}

	@Override
	public void setText(String text) {
		if (listener != null)
			listener.onText(text);
	}

	@Override
	public void onClear() {
		if (listener != null)
			listener.onClear();
	}

	@Override
	public void onUndo() {
		if (listener != null)
			listener.onUndo();
	}

	@Override
	public void onDone() {
		if (listener != null)
			listener.onDone();
	}

	@Override
	public void setPageNumber(int number) {
		// The page number is stored in its own field.
		this.pageNumber = number;
		notifyListeners();
	}

	@Override
	public void onAction(BubbleTagData data) {
		if (listener != null)
			listener.onAction(data);
	}

	@Override
	public void setStrokeColor(int color) {
		// The stroke color is stored in the field that getColor returns.
		this.color = color;
		notifyListeners();

	}

	@Override
	public void onEnd() {
		if (listener != null)
			listener.onEnd();
	}

	/**
	 * Drops both observers. Later setters still update the fields but notify no one.
	 */
	@Override
	public void release() {
		listener = null;
		callback = null;
	}

	/**
	 * The visible flag goes to the callback's onEnabledChanged and is the value isEditable
	 * returns.
	 */
	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		if(callback != null)
			callback.onEnabledChanged(this, visible);
		if(listener != null)
			listener.onStateChanged(this);
	}

	@Override
	public void setToolType(final ToolType tool) {
		this.tool = tool;
		notifyListeners();
	}

	/**
	 * The enabled flag goes to the callback's onEditableChanged and is the value isActive returns.
	 */
	@Override
	public void setEnabled(final boolean enable) {
		this.enabled = enable;
		if(callback != null)
			callback.onEditableChanged(this, enable);
		if(listener != null)
			listener.onStateChanged(this);
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public boolean isActive() {
		return enabled;
	}

	@Override
	public ToolType getTool() {
		return tool;
	}

	@Override
	public void setToolListener(ToolListener listener) {
		this.listener = listener;

	}

	/**
	 * Keeps only the latest callback, and a second call replaces the first.
	 */
	@Override
	public void addListener(AnnotationListener callback) {
		this.callback = callback;

	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public boolean isEditable() {
		return visible;
	}

	/**
	 * Goes through setToolType so both observers hear of the change. For example, Arrow maps to
	 * ToolType.Arrow and is reported back to the callback as Arrow.
	 */
	@Override
	public void setTool(AnnotationType tool) {
		setToolType(ToolType.fromAnnotationType(tool));
	}
}
