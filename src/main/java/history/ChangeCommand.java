package history;

import java.util.Arrays;
import java.util.List;

import app.annotation.element.SvgElement;
import listener.AnnotationListener;

/**
 * One recorded change on an annotation layer: the action code (0 add, 1 remove, 2 update, 3 hide,
 * 4 show) with the element, or the elements, before and after it.
 */
public class ChangeCommand {
    private final AnnotationListener layer;
    private final int action;
    private final boolean single;
    private final List<SvgElement> before;
    private final List<SvgElement> after;

    public ChangeCommand(AnnotationListener layer, int action, SvgElement before, SvgElement after) {
        this(layer, action, true, Arrays.asList(before), Arrays.asList(after));
    }

    public ChangeCommand(AnnotationListener layer, int action, List<SvgElement> before, List<SvgElement> after) {
        this(layer, action, false, before, after);
    }

    private ChangeCommand(AnnotationListener layer, int action, boolean single, List<SvgElement> before, List<SvgElement> after) {
        this.layer = layer;
        this.action = action;
        this.single = single;
        this.before = before;
        this.after = after;
    }

    /** Undo hands the layer the state before the change, redo the state after it. */
    void apply(boolean undo) {
        if (undo) {
            if (single) layer.undoElement(action, before.get(0));
            else layer.undoElements(action, before);
        } else {
            if (single) layer.redoElement(action, after.get(0));
            else layer.redoElements(action, after);
        }
    }

    void renameElement(String oldId, String newId) {
        for (List<SvgElement> list : Arrays.asList(before, after)) {
            for (SvgElement e : list) {
                if (oldId.equals(e.getUniqueId())) e.setUniqueId(newId);
            }
        }
    }
}
