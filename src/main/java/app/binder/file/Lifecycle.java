package app.binder.file;

import java.util.List;

import app.model.Element;
import app.model.Page;

/**
 * A presenter that holds a binder's pages and can give the annotation elements drawn on one of
 * them (for drawing, exporting and sharing the page).
 */
public interface Lifecycle {
    List<Element> subscribeElements(Page page);
}
