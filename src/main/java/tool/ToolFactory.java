/*
 * Maps a ToolType to a newly created tool, so tools never share state between calls. Types without
 * a case give null, and a null type throws when the switch reads it.
 */
package tool;

import app.annotation.ToolType;

public class ToolFactory {
    public static AnnotationTool create(ToolType type) {
        switch (type) {
            case Line:
                return new LineTool();
            case Rect:
                return new RectTool();
            case Select:
                return new SelectionTool();
            case Eraser:
                return new EraserTool();
            case Ellipse:
                return new EllipseTool();
            case Image:
                return new ImageTool();
            case ArrowLine:
                return new ArrowLineTool();
            case Points:
                return new PointsTool();
            case Highlight:
                return new HighlightTool();
            case Text:
                return new DrawTool();
            case Signature:
                return new SignatureTool();
            case AudioBubble:
                return new AudioBubbleTool();
            case Sign:
                return new FieldTool();
        }
        // Reached only by a ToolType with no case above.
        return null;
    }
}
