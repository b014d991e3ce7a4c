/*
 * Defines an annotation tool on top of the SDK's AnnotationManager: a selected ToolType, color and
 * width queries, enabled and visible state, and event methods (end, done, undo, clear, points,
 * bubble-tag actions, text) that have matching callbacks on ToolListener. ToolType has more values
 * than the SDK's AnnotationType, so only part of it maps across.
 */
package app.talvavia;

import app.annotation.BubbleTagData;

import com.belrazo.meetsdk.AnnotationManager;

public interface AnnotationTool extends AnnotationManager{

	enum ToolType{
		None,
		Handwriting,
		Highlight,
		Arrow,
		Line,
		RoundRect,
		Ellipse,
		Eraser,
		LaserPointer,
		Select,
		Write,
		FilledRect,
		FilledEllipse,
		Text,
		Image,
		Signature,
		VoiceTag,
		TextTag,
		AudioBubble,
		Cut,
		UserPointer;

		/**
		 * Nine SDK types map to the tool of the same name, and any other value falls to None. A
		 * null argument throws NullPointerException from the switch.
		 */
		static ToolType fromAnnotationType(AnnotationType annotationType) {
			switch(annotationType) {
				case None:
					return ToolType.None;
				case Handwriting:
					return ToolType.Handwriting;
				case Highlight:
					return ToolType.Highlight;
				case Arrow:
					return ToolType.Arrow;
				case Line:
					return ToolType.Line;
				case RoundRect:
					return ToolType.RoundRect;
				case Eraser:
					return ToolType.Eraser;
				case LaserPointer:
					return ToolType.LaserPointer;
				case Ellipse:
					return ToolType.Ellipse;
				default:
					return ToolType.None;
			}
		}
	}
	int getColor();
	void setToolType(ToolType type);
	ToolType getTool();
	int getWidth();
	void setEnabled(boolean enable);
	void setVisible(boolean visible);

	void onEnd();
	void release();

	void onDone();
	void onUndo();
	void onClear();
	void onPoints(int[] points);
	void onAction(BubbleTagData action);
	void setText(String text);

	void setToolListener(final ToolListener listener);

	/**
	 * The single observer that an implementation notifies about tool, state and drawing events.
	 */
	interface ToolListener {
		void onEnd();
		void onStateChanged(final AnnotationTool tool);
		void onToolChanged(final AnnotationTool tool, final AnnotationTool.ToolType type);

		void onUndo();
		void onClear();
		void onDone();
		void onPoints(int[] points);
		void onAction(BubbleTagData action);
		void onText(String text);
	}

}
