/*
 * Static helpers that read and write single keys in the belrazo_cfg shared preferences. Most
 * methods fetch the file through ApplicationDelegate.getSharedPrefs and, when that yields null,
 * skip the write or return a fixed fallback. The two InContext methods take an explicit Context
 * instead, which is how LocaleManager reads and stores the language.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import app.kit.ApplicationDelegate;

/**
 * All keys live in the private "belrazo_cfg" file, so the Context-based methods and the
 * ApplicationDelegate-based methods see the same values.
 */
public class PrefsHelper {

    public static void putInt(String key, int value) {
        SharedPreferences pref = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, value);
            // commit writes synchronously and blocks the calling thread until the write finishes;
            // its boolean result is ignored here and in the other writers.
            editor.commit();
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences pref = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void putStringInContext(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        SharedPreferences pref = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            return pref.getBoolean(key, def);
        }
        // Without preferences the result is false regardless of def.
        return false;
    }

    public static int getInt(String key, int def) {
        SharedPreferences pref = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            return pref.getInt(key, def);
        }
        // Without preferences the result is 0 regardless of def.
        return 0;
    }

    public static String getString(String key, String def) {
        SharedPreferences pref = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            return pref.getString(key, def);
        }
        // Without preferences the result is null regardless of def.
        return null;
    }

    public static String getStringFromContext(Context context, String key, String def) {
        SharedPreferences pref = context.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            return pref.getString(key, def);
        }
        // Same null fallback as getString, ignoring def.
        return null;
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences pref = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static void removePref(String key) {
        SharedPreferences pref = ApplicationDelegate.getSharedPrefs("belrazo_cfg", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Same as removePref; removing a key that is not present still commits and leaves the file
     * unchanged.
     */
    public static void remove(String key) {
        removePref(key);
    }
}
