/*
 * Persists per-user binder sort orders as one JSON map, keyed by user id, in sort_order.json in
 * the app's cache directory. Every update reloads the whole map from disk, changes one entry and
 * writes the whole map back, so no copy is kept in memory between calls. Read failures give an
 * empty map, and write failures are only printed.
 */
package app.util5;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.kit.ApplicationDelegate;
import app.typeref.TypeReference;

public class SortOrderPersistentUtils {
    private static final String TAG = "SortOrderPersistentUtils";

    /**
     * FileWriter truncates the file, so the new JSON fully replaces the earlier contents. IO
     * errors are printed, and the writer is closed in finally either way.
     */
    private static void saveSortOrders(Map<String, BinderOrderStore> map) {
        Gson gson = new GsonBuilder().create();
        FileWriter fileWriter = null;
        try {
            File sortOrderFile = new File(ApplicationDelegate.getInstance().getApplication().getCacheDir(), "sort_order.json");
            if (!sortOrderFile.exists()) {
                sortOrderFile.createNewFile();
            }

            String str = gson.toJson(map);
            fileWriter = new FileWriter(sortOrderFile);
            fileWriter.write(str);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Returns null both for an empty uid, which is logged, and for a user with no stored order.
     */
    public static BinderOrderStore getUserOrder(String uid) {
        if (TextUtils.isEmpty(uid)) {
            Log.e(TAG, "getUserOrder: invalid user id!");
            return null;
        }

        Map<String, BinderOrderStore> map = loadSortOrders();
        return map != null ? map.get(uid) : null;
    }

    private static Map<String, BinderOrderStore> loadSortOrders() {
        File sortOrderFile = new File(ApplicationDelegate.getInstance().getApplication().getCacheDir(), "sort_order.json");
        Map<String, BinderOrderStore> map = null;

        if (sortOrderFile.exists()) {
            Gson gson = new GsonBuilder().create();
            FileReader reader = null;
            try {
                Type type = new TypeReference<Map<String, BinderOrderStore>>() {
                }.getType();
                // The reader is closed in the finally block. Parse errors from Gson fall back to an
                // empty map.
                reader = new FileReader(sortOrderFile);
                map = gson.fromJson(reader, type);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            } finally {
                IOUtilsCompat.closeQuietly(reader);
            }
        }
        // A missing file, or an empty one for which Gson returns null, also ends here with a new
        // HashMap. That map is modifiable, so setUserOrder can put into it.
        return map != null ? map : new HashMap<>();
    }

    /**
     * Throws for an empty uid, unlike getUserOrder. The file is rewritten only when an entry was
     * actually removed.
     */
    public static void removeUserOrder(String uid) {
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("Invalid user id");
        }

        Map<String, BinderOrderStore> map = loadSortOrders();
        boolean removed = map != null && map.remove(uid) != null;
        Log.d(TAG, "removeUserOrder: removed={}", removed);
        if (removed) {
            saveSortOrders(map);
        }
    }

    /**
     * Empty ids throw before any file access. The user's store is created on first use, the
     * binder's order goes in through addOrder, and the whole map is saved.
     */
    public static void setUserOrder(String uid, String binderId, BinderOrderStore.SortOrder order) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("Invalid user id or binder id");
        }

        Map<String, BinderOrderStore> map = loadSortOrders();
        BinderOrderStore store = map.get(uid);
        if (store == null) {
            store = new BinderOrderStore();
            map.put(uid, store);
        }

        store.addOrder(binderId, order);
        saveSortOrders(map);
    }
}
