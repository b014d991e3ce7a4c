package history;

import java.util.ArrayDeque;
import java.util.Deque;

import app.signature.ui2.PageControl;

/**
 * The annotation layers' shared undo/redo history. Recording a change drops the redo steps; nothing
 * is recorded while ignoreChanges is set, which is also the case while a step is replayed.
 */
public class HistoryManager {
    private static final HistoryManager instance = new HistoryManager();

    public boolean ignoreChanges;
    private final Deque<ChangeCommand> undoSteps = new ArrayDeque<>();
    private final Deque<ChangeCommand> redoSteps = new ArrayDeque<>();
    private PageControl pageControl;

    public static HistoryManager getInstance() {
        return instance;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
        updateButtons();
    }

    public void record(ChangeCommand command) {
        undoSteps.push(command);
        redoSteps.clear();
        updateButtons();
    }

    public void undo() {
        replay(undoSteps, redoSteps, true);
    }

    public void redo() {
        replay(redoSteps, undoSteps, false);
    }

    private void replay(Deque<ChangeCommand> from, Deque<ChangeCommand> to, boolean undo) {
        ChangeCommand command = from.poll();
        if (command == null) return;
        ignoreChanges = true;
        try {
            command.apply(undo);
        } finally {
            ignoreChanges = false;
        }
        to.push(command);
        updateButtons();
    }

    public void clear() {
        undoSteps.clear();
        redoSteps.clear();
        updateButtons();
    }

    /** An element the server echoes back under a new id keeps its recorded steps. */
    public void onUniqueIdChanged(String oldId, String newId) {
        for (ChangeCommand c : undoSteps) c.renameElement(oldId, newId);
        for (ChangeCommand c : redoSteps) c.renameElement(oldId, newId);
    }

    private void updateButtons() {
        if (pageControl != null) {
            pageControl.setUndoEnabled(!undoSteps.isEmpty());
            pageControl.setRedoEnabled(!redoSteps.isEmpty());
        }
    }
}
