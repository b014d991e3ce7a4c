/*
 * Looks up the integer notification id for a string key, first in a static map and then in the
 * private "notifications" preferences, caching whatever it finds there.
 */
package notify;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationIdStore {

    static Map<String, Integer> idCache = new HashMap<>();
    static Map<Integer, List<String>> groupCache = new HashMap<>();

    public static int getNotificationId(Context context, String id) {
        if (idCache.containsKey(id)) {
            return idCache.get(id);
        } else {
            int buddyId = readNotificationId(context, id);
            // -1 means the key is absent; it is not cached, so the next lookup reads preferences
            // again.
            if (buddyId != -1) {
                idCache.put(id, buddyId);
                return buddyId;
            }
        }
        return -1;
    }

    private static int readNotificationId(Context context, String id) {
        SharedPreferences pref = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        return pref.getInt(id, -1);
    }
}
