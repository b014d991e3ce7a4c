/*
 * Keeps one shared map from tag key to value, built on the first load from the profile
 * interactor's entries and then reused. Every load with a callback hands it that same map.
 * onLoggedOut drops the map, so the next load rebuilds it; both are synchronized on the single
 * instance.
 */
package annotation;

import java.util.HashMap;
import java.util.Map;

import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;

/** The signed-in user's tags as a key/value map, read after login and dropped at logout. */
public class AnnotationElement {

    public abstract static class ElementCallback {
        public ElementCallback(Object owner) {
        }

        public abstract void onResult(Map<String, String> tags);
    }

    private static final AnnotationElement instance = new AnnotationElement();
    private Map<String, String> tags;

    public static AnnotationElement getInstance() {
        return instance;
    }

    public synchronized void load(ElementCallback callback) {
        if (tags == null) {
            tags = new HashMap<>();
            for (MxTag tag : MyProfileInteractorImpl.getInstance().getAllEntries()) {
                // When two entries share a key, the later one in the list overwrites the earlier.
                tags.put(tag.getKey(), tag.getValue());
            }
        }
        if (callback != null) {
            callback.onResult(tags);
        }
    }

    public void onLoggedIn() {
        load(null);
    }

    public synchronized void onLoggedOut() {
        tags = null;
    }
}
