package listener;

import app.meet3.ResultListener;

/**
 * What an annotation element asks of the page holding it: the local path of a file it refers to
 * (an image or an audio clip), fetched if needed.
 */
public interface ElementModelListener {
    void fetchFile(String elementId, String fileName, ResultListener<String> callback);
}
