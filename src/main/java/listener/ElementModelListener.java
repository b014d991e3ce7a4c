package listener;

import java.util.List;

import app.meet3.ResultListener;

/**
 * What an annotation element and its layer ask of the page holding them: the local path of a file
 * an element refers to (an image or an audio clip), fetched if needed; and sending an element's
 * markup (with the files and colours it uses) to the page's model when it is created, changed or
 * removed.
 */
public interface ElementModelListener {
    void fetchFile(String elementId, String fileName, ResultListener<String> callback);

    void createRemote(String uniqueId, String svg, int depth, List<String> files, List<String> colors, ResultListener<Void> callback);

    void updateRemote(String uniqueId, String svg, int depth, List<String> files, List<String> colors, ResultListener<Void> callback);

    void removeRemote(String uniqueId, int depth, ResultListener<Void> callback);

    boolean isOwnElement(String uniqueId);
}
