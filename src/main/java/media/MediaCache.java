package media;

import java.util.HashMap;
import java.util.Map;

/** Media kept in memory while a chat is shown, by key; cleared when the chat's view goes away. */
public class MediaCache {
    private static final MediaCache INSTANCE = new MediaCache();

    private final Map<String, Object> entries = new HashMap<>();

    public static MediaCache getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        entries.clear();
    }
}
