/*
 * Picks, stores and applies the app's UI language. getAcceptLanguage prefers the value saved under
 * key_mx_language and otherwise derives one from the first system locale. applyLanguage saves a
 * new non-empty language and returns a context configured with it, and applyStoredLanguage replays
 * the saved value, typically when a context is first created.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.LocaleListCompat;

import app.res.FeatureFlags;

import com.belrazo.util.Log;

import java.util.Locale;

public class LocaleManager {

    public static String getAcceptLanguage(Context context) {
        String acceptLang = PrefsHelper.getStringFromContext(context, "key_mx_language", null);
        if (!TextUtils.isEmpty(acceptLang)) {
            return acceptLang;
        }

        LocaleListCompat locales = LocaleListCompat.getDefault();
        // Only the first locale in the system list is consulted; Java reports Indonesian with the
        // old code in, which is rewritten to id below.
        String lang = locales.get(0).getLanguage();
        // With the englishOnly resource flag set, any non-English system language falls back to en
        // before the other mappings run.
        if (context.getResources().getBoolean(FeatureFlags.englishOnly) && !"en".equalsIgnoreCase(lang)) {
            Log.w("LocaleManager", "getAcceptLang: the language <{}> is not supported, fallback to <en>!", lang);
            return Locale.ENGLISH.getLanguage();
        }

        if ("in".equalsIgnoreCase(lang)) {
            return "id";
        }

        final String locale = locales.get(0).getCountry();
        Log.d("LocaleManager", "getAcceptLang: region = {}", locale);
        // Chinese in the Taiwan, Hong Kong and Macau regions is mapped to "zh-TW", so the matching
        // branch in updateResources selects Traditional Chinese.
        if ("zh".equalsIgnoreCase(lang)
                && ("TW".equalsIgnoreCase(locale) || "HK".equalsIgnoreCase(locale) || "MO".equalsIgnoreCase(locale))) {
            return "zh-TW";
        } else {
        	// Other languages return only the language code, for example fr for a French system
        	// locale in Canada.
        	return locales.get(0).getLanguage();
        }
    }

    public static Context applyLanguage(Context context, String lang) {
        final String oldLang = PrefsHelper.getStringFromContext(context, "key_mx_language", null);
        Log.d("LocaleManager", "old language = {}, new language = {}", oldLang, lang);
        // A null or empty lang changes nothing and returns the context as given, which is the case
        // for applyStoredLanguage when no language was saved.
        if (!TextUtils.isEmpty(lang)) {
            if (!lang.equals(oldLang)) {
                // store new language to shared preference
                PrefsHelper.putStringInContext(context, "key_mx_language", lang);
            }
            // update resources configuration
            context = updateResources(context, lang);
        }
        return context;
    }

    private static Context updateResources(Context context, String lang) {
        Locale locale;
        if ("zh-TW".equalsIgnoreCase(lang)) {
            Log.d("LocaleManager", "updateResources: traditional chinese");
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            locale = new Locale(lang);
        }
        // Besides the returned context, this changes the process-wide default locale, so
        // Locale-dependent formatting follows the chosen language too.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static Context applyStoredLanguage(Context context) {
        String lang = PrefsHelper.getStringFromContext(context, "key_mx_language", null);
        return applyLanguage(context, lang);
    }
}
