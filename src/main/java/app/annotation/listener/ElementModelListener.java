package app.annotation.listener;

import java.util.List;

import app.meet3.ResultListener;

/**
 * Where a page's annotation elements live: it fetches the files they show and keeps the server's
 * copy of each element (its SVG, depth, and the images and colors it binds) in step.
 */
public interface ElementModelListener {
    /** Whether this user made the element, and so may change it. */
    boolean isOwnElement(String elementId);

    /** The local path of a file an element shows. */
    void fetchFile(String elementId, String name, ResultListener<String> listener);

    void createRemote(String elementId, String svg, int depth, List<String> images, List<String> colors, ResultListener<Void> listener);

    void updateRemote(String elementId, String svg, int depth, List<String> images, List<String> colors, ResultListener<Void> listener);

    void removeRemote(String elementId, int depth, ResultListener<Void> listener);
}
