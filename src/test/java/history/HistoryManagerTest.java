/*
 * Records one element change in the HistoryManager singleton and follows the calls it makes on an
 * AnnotationListener. The listener writes each call into calls as text: the direction, the action
 * code, the element id and, on redo, the manager's ignoreChanges flag. The final list then shows
 * the order of the calls.
 */
package history;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.annotation.element.PathElement;
import app.annotation.element.SvgElement;
import listener.AnnotationListener;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {
    private final List<String> calls = new ArrayList<>();
    private final AnnotationListener layer = new AnnotationListener() {
        public void undoElement(int action, SvgElement e) { calls.add("undo " + action + " " + e.getUniqueId()); }
        public void undoElements(int action, List<SvgElement> list) { calls.add("undo list " + list.size()); }
        public void redoElement(int action, SvgElement e) {
            calls.add("redo " + action + " " + e.getUniqueId() + " " + HistoryManager.getInstance().ignoreChanges);
        }
        public void redoElements(int action, List<SvgElement> list) { calls.add("redo list " + list.size()); }
    };

    private static SvgElement element(String id) {
        SvgElement e = new PathElement();
        e.setUniqueId(id);
        return e;
    }

    @Test
    public void undoHandsBackTheOldStateAndRedoTheNewOne() {
        HistoryManager history = HistoryManager.getInstance();
        history.clear();
        history.record(new ChangeCommand(layer, 2, element("a"), element("a")));
        // After the rename from a to b, each later undo and redo reports b.
        history.onUniqueIdChanged("a", "b");
        history.undo();
        history.redo();
        history.undo();
        // Recording after an undo leaves nothing to redo, so the redo below makes no call, as the
        // expected list shows.
        history.record(new ChangeCommand(layer, 3, new ArrayList<>(), new ArrayList<>()));
        history.redo();
        assertEquals("[undo 2 b, redo 2 b true, undo 2 b]", calls.toString());
    }
}
