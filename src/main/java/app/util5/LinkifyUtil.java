/*
 * Finds e-mail and web-address matches of a regex in a TextView's text and attaches ThemedUrlSpan
 * links to them. The view's text is replaced only when at least one span was added. linkify builds
 * the pattern, checks for a first match and clears the view's auto-link mask. It then goes through
 * addLinks and addLinksWithSchemes to applyLinkSpans. applyLinkSpans filters each match and
 * shortens each non-mail match with TextTrimUtil.shortenLabel. formatUrl then applies the
 * transform filter and makes sure the URL has a scheme prefix.
 */
package app.util5;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util4.TextValidator;

public class LinkifyUtil {
    /**
     * A mini variant of Android's Linkify: link spans are only added for the matches of the given pattern.
     */
    public static void addLinksWithSchemes(TextView text, Pattern p, String scheme, String[] schemes, final Linkify.MatchFilter matchFilter, final Linkify.TransformFilter transformFilter) {
        // Spans are set on a SpannableString of the current text, and setText is called only when
        // applyLinkSpans reports that at least one span was added.
        SpannableString spannable = SpannableString.valueOf(text.getText());
        if (applyLinkSpans(text, spannable, p, scheme, schemes, matchFilter, transformFilter)) {
            text.setText(spannable);
        }
    }


    /**
     * Returns whether any match handled got a span.
     */
    public static boolean applyLinkSpans(TextView text, Spannable s, Pattern p, String scheme, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        // The scheme arguments are not used; the default schemes always apply
        String[] defaultSchemes = {"http://", "https://", "ftp://", "mailto:"};

        // Matching runs over the Spannable itself, so start and end are offsets that can be used
        // directly for setSpan.
        Matcher m = p.matcher(s);

        boolean hasMatches = false;

        while (m.find()) {
            int start = m.start();
            int end = m.end();

            boolean allowed = true;
            if (matchFilter != null) {
                // A null match filter accepts every match.
                allowed = matchFilter.acceptMatch(s, start, end);
            }

            if (allowed) {
                String url = m.group(0); // default to entire
                // match
                if (url != null) {
                    boolean keep = false;
                    // Mail matches, meaning an explicit mailto: prefix or text that TextValidator
                    // accepts as an e-mail, are linked untrimmed.
                    if (url.startsWith("mailto:") || TextValidator.isEmail(url)) {
                        keep = true;
                    } else {
                        // Other matches are shortened first and are linked only if the shortened
                        // text still matches the whole pattern; otherwise no span is added.
                        String trim = TextTrimUtil.shortenLabel(url);
                        Matcher saved = p.matcher(trim);
                        if (!saved.matches()) {
                            url = trim;
                        } else {
                            // Start stays put and end moves left by the number of removed
                            // characters, so the span covers the first trim.length() characters of
                            // the match; for example, a 24-character match trimmed to 20
                            // characters ends 4 characters earlier.
                            end = end - (url.length() - trim.length());
                            url = trim;
                            keep = true;
                        }
                    }

                    if (keep) {
                        hasMatches = true;
                        // The matcher is passed along so that a transform filter can read the
                        // current match's groups.
                        String formattedUrl = formatUrl(url, defaultSchemes, m, transformFilter);
                        s.setSpan(new ThemedUrlSpan(formattedUrl), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return hasMatches;
    }

    private static final String formatUrl(String url, String[] prefixes, Matcher matcher, Linkify.TransformFilter transformFilter) {
        if (transformFilter != null) {
            url = transformFilter.transformUrl(matcher, url);
        }

        boolean hasPrefix = false;
        for (int i = 0; i < prefixes.length; i++) {
            if (url.regionMatches(true, 0, prefixes[i], 0, prefixes[i].length())) {
                hasPrefix = true;
                // Normalize the case of the matched prefix
                if (!url.regionMatches(false, 0, prefixes[i], 0, prefixes[i].length())) {
                    url = prefixes[i] + url.substring(prefixes[i].length());
                }
                break;
            }
        }

        // With an empty prefix array the URL is returned as the transform filter left it.
        if (!hasPrefix && prefixes.length > 0) {
            if (url.contains("@")) {
                url = "mailto:" + url;
            } else {
                url = prefixes[0] + url;
            }
        }
        return url;
    }


    public static void linkify(TextView commentTextView) {
        String content = commentTextView.getText().toString();
        final Pattern mp = Pattern.compile("\\b(?:mailto:)?" + "([\\w.]+@[-a-z\\d]+(?:\\.[-a-z\\d]+){1,2})" + "\\b|" + "\\b(" + "(?:((?:ftp|file|https?):\\/\\/)|(www\\.))" + "([-a-z\\d]+(?:\\.[-a-z\\d]*)*(?:\\:\\d+)?" + "(\\?[^\\/\\{\\}\\s\\[\\]]+)?" + "(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?)" + ")" + "(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/(url|img)\\])", Pattern.CASE_INSENSITIVE);
        Matcher m = mp.matcher(content);
        // Text with no match is left untouched, including its auto-link settings.
        if (m.find()) {
            // Clearing the auto-link mask keeps the view's own linkifying from replacing the spans
            // added here.
            commentTextView.setAutoLinkMask(0);
            commentTextView.setLinksClickable(true);
            addLinks(commentTextView, mp, "", null, null);
        }
    }

    public static final void addLinks(TextView text, Pattern mPattern, String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        // The scheme argument is not passed on; both scheme parameters receive null.
        addLinksWithSchemes(text, mPattern, null, null, matchFilter, transformFilter);
    }
}
