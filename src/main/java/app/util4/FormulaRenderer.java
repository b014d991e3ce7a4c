/*
 * Highlights mentions in spannable text. Each known team name and the current user's full name,
 * prefixed with @, is found case-insensitively and styled with branding colors or bold. Team names
 * come from a static map from group id to "@name", which a one-time team subscription fills and
 * its listener callbacks keep current. clearCache empties the map and resets the flag, so the next
 * highlight call subscribes afresh.
 */
package app.util4;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.branding.OrgBranding;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TeamsInteractor;
import app.meet3.UserTeamsInteractor;
import app.model.Group;
import app.model.UserProfile;
import app.res.ColorResources;

public class FormulaRenderer {
    /**
     * Maps group id to "@" plus group name. It is shared by every call and written only from the
     * subscription callbacks and clearCache.
     */
    private static HashMap<String, String> mentionNames = new HashMap<>();
    /**
     * Set on the first highlight call, and reset only by clearCache.
     */
    private static boolean subscribed = false;

    /**
     * highlight mention
     */
    public static SpannableStringBuilder highlightMentions(SpannableStringBuilder span, BrandingStyle style) {
        // Subscribes once until clearCache is called, which makes the next call subscribe
        // again. Entries are filled by the callbacks, so a call made before they run sees only
        // what the map already holds.
        if (!subscribed) {
            subscribed = true;
            UserTeamsInteractor teamsInteractor = new UserTeamsInteractor();
            TeamsInteractor.Listener listener = new TeamsInteractor.Listener() {
                // Loaded teams are added, or overwrite an existing entry with the same id.
                @Override
                public void onTeamsLoaded(Collection<Group> groups) {
                    for (Group group : groups) {
                        mentionNames.put(group.getId(), "@" + group.getGroupName());
                    }
                }

                // Only ids already in the map are renamed, so an update for a team never loaded is
                // ignored.
                @Override
                public void onTeamsUpdated(Collection<Group> groups) {
                    for (Group group : groups) {
                        if (mentionNames.keySet().contains(group.getId())) {
                            mentionNames.remove(group.getId());
                            mentionNames.put(group.getId(), "@" + group.getGroupName());
                        }
                    }
                }

                // Deleted teams drop out of later highlights.
                @Override
                public void onTeamsDeleted(Collection<Group> groups) {
                    for (Group group : groups) {
                        mentionNames.remove(group.getId());
                    }
                }
            };

            teamsInteractor.setListener(listener);
            teamsInteractor.subscribeMyTeams(new ResultListener<Collection<Group>>() {
                @Override
                public void onSuccess(Collection<Group> groups) {
                    if (groups != null) {
                        for (Group group : groups) {
                            mentionNames.put(group.getId(), "@" + group.getGroupName());
                        }
                    }
                }

                // Errors are dropped and the flag stays set, so no retry happens until clearCache.
                @Override
                public void onError2(int errorCode, String message) {
                }
            });
        }

        // Takes a snapshot of the names known at this moment for this call.
        ArrayList<String> mentionGroups = new ArrayList<>(mentionNames.values());
        return applyHighlights(span, style, mentionGroups);

    }

    private static SpannableStringBuilder applyHighlights(SpannableStringBuilder span, BrandingStyle style, List<String> highLightNames) {

        // The current user's own "@" plus full name is always highlighted, even when no team names
        // are known.
        UserProfile userProfile = MyProfileInteractorImpl.getInstance().getConfig();
        List<String> names = new ArrayList<>(highLightNames);
        names.add("@" + userProfile.getFullName());
        for (String name : names) {

            String spanText = span.toString();
            ArrayList<Integer> starts = new ArrayList<>();
            ArrayList<Integer> ends = new ArrayList<>();
            int matches = 0;
            // Pattern.quote makes the name literal, and flag 2 is Pattern.CASE_INSENSITIVE. So
            // "@dev" matches "@Dev" in "Hi @Dev team" at offsets 3 to 7.
            Pattern mPattern = Pattern.compile(Pattern.quote(name), 2);
            Matcher matcher = mPattern.matcher(spanText);
            // Positions are gathered before any span is set. Spans leave the text unchanged, so
            // positions stay valid, and a later name may add spans over an earlier one.
            while (matcher.find()) {
                starts.add(matcher.start());
                ends.add(matcher.end());
                matches++;
            }

            for (int i = 0; i < matches; i++) {

                // BRANDING_BACKGROUND sets both a background and a foreground color, BOLD applies
                // a bold sans-serif-medium typeface, and a null style adds nothing.
                // INCLUSIVE_INCLUSIVE lets text typed at either edge of a match take its styling.
                if (style == BrandingStyle.BRANDING_BACKGROUND) {
                    span.setSpan(new BackgroundColorSpan(OrgBranding.getInstance().getBrandingColor2()), starts.get(i), ends.get(i), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(ApplicationDelegate.getColor2(ColorResources.brandingForeground)), starts.get(i), ends.get(i), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } else if (style == BrandingStyle.BOLD) {
                    span.setSpan(new CustomTypefaceSpan(Typeface.create("sans-serif-medium", Typeface.BOLD)), starts.get(i), ends.get(i), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }

        return span;
    }

    /**
     * Until the new subscription's callbacks refill the map, highlighting knows only the user's
     * own name.
     */
    public static void clearCache() {
        mentionNames.clear();
        subscribed = false;
    }

}
