/*
 * Keeps the tool selection in a private SharedPreferences file, as a semicolon-separated list of
 * checked type numbers under the key "ids". A static table shared by all instances lists the
 * offered types, and the constructor fills it with types 0 to 5. loadSelection builds one item per
 * enabled type and ticks the types found in the saved string. attach must supply a context before
 * saveSelection runs.
 */
package annotation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ToolStorePrefs implements ToolStore {
    private static final String TAG = "e";
    /**
     * Static, so every instance sees the same table; each constructor writes the same six keys
     * again, which leaves the contents as they were.
     */
    private static SparseBooleanArray enabledTypes;
    private Context context;

    static {
        enabledTypes = new SparseBooleanArray();
    }

    public ToolStorePrefs() {
        enabledTypes.put(0, true);
        enabledTypes.put(1, true);
        enabledTypes.put(2, true);
        enabledTypes.put(3, true);
        enabledTypes.put(4, true);
        enabledTypes.put(5, true);
    }

    @Override
    public void saveSelection(List<ToolItem> items) {
        SharedPreferences prefs = context.getSharedPreferences("annotation_tools", Context
                .MODE_PRIVATE);
        if (prefs != null && items != null) {
            SharedPreferences.Editor editor = prefs.edit();
            StringBuffer sb = new StringBuffer();
            for (ToolItem item : items) {
                if (item.isChecked()) {
                    sb.append(item.getType());
                    sb.append(";");
                }
            }

            Log.d(TAG, "save(), ids = " + sb);
            // Example: types 0 and 2 checked give "0;2;". An empty list is stored as "-1", while a
            // non-empty list with nothing checked is stored as an empty string. On load, both
            // leave every type unticked, unlike a missing key, which ticks all of them.
            if (items.isEmpty()) sb.append(-1);

            editor.putString("ids", sb.toString());
            // commit writes synchronously, and its result is not checked.
            editor.commit();
        }
    }

    @Override
    public List<ToolItem> loadSelection() {
        List<ToolItem> items = new ArrayList<>();
        // Ticks each enabled type found in the saved "ids" string; with nothing saved, or no
        // context attached, every enabled type comes back ticked.
        String saved = null;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("annotation_tools", Context
                    .MODE_PRIVATE);
            if (prefs != null) saved = prefs.getString("ids", null);
        }
        List<String> savedIds = new ArrayList<>();
        // split drops trailing empty strings, so "0;2;" yields ["0", "2"].
        if (saved != null) savedIds.addAll(Arrays.asList(saved.split(";")));
        for (int i = 0; i < enabledTypes.size(); i++) {
            if (enabledTypes.get(i)) {
                int type = enabledTypes.keyAt(i);
                // Matching is by string, so type 2 matches the saved "2", and "-1" or an empty
                // string matches no type.
                boolean checked = saved == null || savedIds.contains(String.valueOf(type));
                ToolItem item = new ToolItem(type, checked);
                items.add(item);
            }
        }

        return items;
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void detach() {
        this.context = null;
    }
}
