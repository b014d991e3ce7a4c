/*
 * Reads and writes single typed values in one private preferences file, "belrazo_share_data".
 * getValue picks the getter from the runtime type of the default. putValue picks the setter from
 * the value's type and stores other types as their toString. Every write goes through
 * EditorCompat, which calls apply by reflection when it is found and otherwise commit.
 */
package app.util4;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsUtil {

    public static boolean containsKey(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("belrazo_share_data",
            Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * Supported default types are String, Integer, Boolean, Float and Long; a null or other
     * default returns null. If the key holds a different type than the default, the
     * SharedPreferences getter throws ClassCastException.
     */
    public static Object getValue(Context context, String key, Object defValue) {
        SharedPreferences sp = context.getSharedPreferences("belrazo_share_data",
            Context.MODE_PRIVATE);
        if (defValue instanceof String) {
            return sp.getString(key, (String) defValue);
        }

        if (defValue instanceof Integer) {
            return sp.getInt(key, (int) defValue);
        }

        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (boolean) defValue);
        }

        if (defValue instanceof Float) {
            return sp.getFloat(key, (float) defValue);
        }

        if (defValue instanceof Long) {
            return sp.getLong(key, (long) defValue);
        }

        return null;
    }

    /**
     * Unsupported types are saved as strings, so they can be read back only with a String default.
     * A null value throws NullPointerException at toString.
     */
    public static void putValue(Context context, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences("belrazo_share_data",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else {
            editor.putString(key, value.toString());
        }

        EditorCompat.apply(editor);
    }

    public static void removeValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("belrazo_share_data",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        EditorCompat.apply(editor);
    }

    /**
     * The apply method is looked up once, when the class loads.
     */
    private static class EditorCompat {
        private static final Method applyMethod = lookupApplyMethod();

        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    // apply writes to disk asynchronously. If reflection fails, commit is used
                    // instead, which writes synchronously.
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            editor.commit();
        }

        private static Method lookupApplyMethod() {
            try {
                // Yields null when Editor has no apply method, so every write then uses commit.
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }
    }
}
