/*
 * Models one presence choice (a status code, title, content, optional type and index) and provides
 * its factories: fixed presets, indexed messages, conversion from a presence template and to and
 * from a Bundle. The private constructor normalizes every instance so that title and content are
 * never null and any negative index becomes -1; the comparison code relies on this. An index of 0
 * or more makes isCustom return true, while template-derived entries always carry -1. getPresets
 * caches its four presets in one static array shared by all callers.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.text.TextUtils;

import app.kit.ApplicationDelegate;
import app.sync.PresenceManager;
import app.res.StringRes;

public final class PresenceMessage {
    final int status;
    final String title;
    final String content;
    /**
     * Optional sub-kind such as "away"; unlike title and content it may be null.
     */
    final String type;

    final int index;

    private static PresenceMessage[] presets;

    private PresenceMessage(int status, String title, String content, String type, int index) {
        this.status = status;
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.type = type;
        // For example, an index of -5 and an index of -1 both store -1, so isCustom sees a single
        // "no index" value.
        this.index = index < 0 ? -1 : index;
    }

    static PresenceMessage fromBundle(Bundle bundle) {
        // Both the status and title keys are required; a Bundle missing either one yields null
        // rather than a half-filled message.
        if (bundle == null || !bundle.containsKey("status") || !bundle.containsKey("title")) {
            return null;
        }

        return new PresenceMessage(bundle.getInt("status", 300),
                bundle.getString("title", ""), bundle.getString("content", ""),
                bundle.getString("type"),
                bundle.getInt("index", -1));
    }

    /**
     * Index 1 picks the indexed title and content strings, and any other index picks the default
     * pair; both get status 400 and keep the given index.
     */
    static PresenceMessage createIndexed(int index) {
        String title;
        String content;
        if (index == 1) {
            title = ApplicationDelegate.getStringResource(StringRes.presence_indexed_message_title);
            content = ApplicationDelegate.getStringResource(StringRes.presence_indexed_message_content);
        } else {
            title = ApplicationDelegate.getStringResource(StringRes.presence_default_message_title);
            content = ApplicationDelegate.getStringResource(StringRes.presence_default_message_content);
        }
        return new PresenceMessage(400,
                title,
                content,
                null,
                index);
    }

    /**
     * Maps 0 to status 100, 1 to status 200, 2 to status 200 with type "away", and any other index
     * to status 300; content is always empty.
     */
    static PresenceMessage createPreset(int index) {
        int status;
        String title;
        String type = null;
        if (index == 0) {
            status = 100;
            title = ApplicationDelegate.getStringResource(StringRes.presence_preset_100_title);
        } else if (index == 1) {
            status = 200;
            title = ApplicationDelegate.getStringResource(StringRes.presence_preset_200_title);
        } else if (index == 2) {
            status = 200;
            type = "away";
            title = ApplicationDelegate.getStringResource(StringRes.presence_preset_away_title);
        } else {
            status = 300;
            title = ApplicationDelegate.getStringResource(StringRes.presence_preset_300_title);
        }
        return new PresenceMessage(status,
                title,
                "",
                type,
                index);
    }

    public static PresenceMessage[] getPresets() {
        // Built on the first call; later calls return the same array, so callers share its
        // instances.
        if (presets == null) {
            presets = new PresenceMessage[]{
                    createPreset(0),
                    createPreset(1),
                    createPreset(2),
                    createPreset(3)
            };
        }
        return presets;
    }

    public static String getStatusText(int status) {
        switch (status) {
            case 1:
                return ApplicationDelegate.getStringResource(StringRes.presence_indexed_message_content);
            default:
                return "";
        }
    }

    /**
     * Entries with an index of 0 or more never match; otherwise status, title and content must all
     * equal the template's, with content compared against its description.
     */
    boolean matches(PresenceManager.PresenceTemplate template) {
        if (isCustom()) {
            return false;
        }

        if (status != template.status) {
            return false;
        }

        if (!title.equals(template.title)) {
            return false;
        }

        if (!content.equals(template.description)) {
            return false;
        }

        return true;
    }

    boolean isCustom() {
        return index >= 0;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("title", title);
        bundle.putString("content", content);
        // An empty type is left out, so reading the Bundle back through fromBundle gives a null
        // type: "" round-trips as null.
        if (!TextUtils.isEmpty(type)) {
            bundle.putString("type", type);
        }
        bundle.putInt("index", index);
        return bundle;
    }

    static PresenceMessage fromPresence(PresenceManager.PresenceTemplate template) {
        return new PresenceMessage(template.status, template.title, template.description, null, -1);
    }

    @Override
    public String toString() {
        return "PresenceMessage{" +
                "mStatus=" + status +
                ", mTitle='" + title + '\'' +
                ", mContent='" + content + '\'' +
                ", type='" + type + '\'' +
                ", mIndex=" + index +
                '}';
    }
}
