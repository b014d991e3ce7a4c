package locale;

import android.text.TextUtils;

import com.belrazo.binder.ui.common.LocaleManager;

import app.kit.ApplicationDelegate;

/** The language the device asks for, as the server's accept-language. */
public class LanguageUtils {

    public static String getDefaultLanguage() {
        return LocaleManager.getAcceptLanguage(ApplicationDelegate.getContext());
    }

    public static boolean isSupported(String language) {
        return !TextUtils.isEmpty(language);
    }
}
