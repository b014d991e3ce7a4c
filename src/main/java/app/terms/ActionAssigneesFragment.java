package app.terms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The org's term replacements TermsManager loads: for each module, source text to replacement. */
public class ActionAssigneesFragment {
    private static final Map<String, Map<String, String>> terms = new ConcurrentHashMap<>();

    public static void clearTerms() {
        terms.clear();
    }

    public static void setTerms(String module, Map<String, String> replaces) {
        terms.put(module, replaces);
    }
}
