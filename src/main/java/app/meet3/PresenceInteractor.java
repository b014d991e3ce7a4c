/*
 * Declares the presence operations for users. It also defines PresenceData, the value handed to
 * presence callbacks, and PresenceCustomData, which reads and writes the JSON custom data string.
 * PresenceData splits the raw custom data into title, index, message and type through
 * PresenceCustomData.parse, so an empty or malformed string still produces a full object with
 * default values.
 */
package app.meet3;

import android.text.TextUtils;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.UserProfile;

public interface PresenceInteractor {
    void addPresenceListener(PresenceCallback callback);

    void removePresenceListener(PresenceCallback callback);

    void fetchPresence(Collection<String> userIds, ResultListener<List<PresenceData>> callback);

    void setPresence(int status, String title, String msg, String newPresence, ResultListener<Void> cb);

    void setCustomPresence(long startTime, long endTime, int index, String title, String msg, ResultListener<Void> callback);

    void getPresenceList(ResultListener<List<PresenceData>> callback);

    void release();


    interface PresenceCallback {
        void onPresenceChanged(List<PresenceData> presenceList);
    }

    /**
     * An immutable snapshot of one user's presence; every field is final and set once in the
     * constructor.
     */
    final class PresenceData {
        public final String userId; // user id.
        public final int status; // main status.
        public final String title; // custom info.
        public final String message; // custom info.
        public final String type; // custom info.
        public final int index; // custom info
        public final long startTime; // period start time
        public final long endTime; // period end time
        public final boolean isCustomized; // customized or not
        public final long accessedTime; // last accessed time.
        public final boolean hasPushNtf; // push ntf or not.
        public final long updatedTime; // update time.
        public final UserProfile clientInfo;

        public PresenceData(String userId, int status, long startTime, long endTime, String customData, boolean isCustomized, long accessedTime,
                            boolean hasPushNtf, long updateTime, UserProfile clientInfo1) {
            this.userId = userId;
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;
            // parse never returns null, so the four custom fields are always filled, at worst with
            // empty text and index -1.
            PresenceCustomData presenceCustomData = PresenceCustomData.parse(customData);
            this.title = presenceCustomData.title;
            this.index = presenceCustomData.index;
            this.message = presenceCustomData.message;
            this.type = presenceCustomData.type;
            this.isCustomized = isCustomized;
            this.accessedTime = accessedTime;
            this.hasPushNtf = hasPushNtf;
            this.updatedTime = updateTime;
            this.clientInfo = clientInfo1;
        }

        public boolean isBusy() {
            // Only status 400 counts as busy; no other field is checked.
            return status == 400;
        }

        public boolean hasEndTime() {
            // An end time of zero or below means the period has no end.
            return endTime > 0;
        }

        public boolean isRecentlyAccessed() {
            // True only when the status is 300, the presence is not customized, push notification
            // is on, and an access time above zero is recorded.
            return status == 300 && !isCustomized && hasPushNtf && accessedTime > 0;
        }

        @Override
        public String toString() {
            // updatedTime and clientInfo are left out of the text.
            return "PresenceData{" +
                    "userId='" + userId + '\'' +
                    ", status=" + status +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    ", type='" + type + '\'' +
                    ", index=" + index +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", isCustomized=" + isCustomized +
                    ", accessedTime=" + accessedTime +
                    ", hasPushNtf=" + hasPushNtf +
                    '}';
        }
    }

    final class PresenceCustomData {
        public final String title;
        public final int index;
        public final String message;
        public final String type;

        /**
         * A null title or null message becomes empty text. The message is kept only when the index
         * is negative: index 2 with message "busy" stores an empty message, while index -1 keeps
         * "busy".
         */
        PresenceCustomData(String title, int index, String message, String type) {
            this.title = title == null ? "" : title;
            this.index = index;
            this.message = index >= 0 || message == null ? "" : message;
            this.type = type;
        }

        /**
         * Empty input, invalid JSON and a non-numeric DefaultIndex all fall back to an empty
         * title, message and type with index -1. A missing DefaultIndex also gives -1, and
         * optString turns a missing title, msg or type into empty text. For example,
         * {"title":"Lunch","DefaultIndex":1,"msg":"back soon"} yields title Lunch, index 1 and an
         * empty message, because the constructor drops the message when the index is not negative.
         */
        public static PresenceCustomData parse(String customData) {
            PresenceCustomData presence;
            if (!TextUtils.isEmpty(customData)) {
                try {
                    JSONObject jsonObject = new JSONObject(customData);
                    String newTitle = jsonObject.optString("title");
                    int newIndex = jsonObject.has("DefaultIndex") ? jsonObject.getInt("DefaultIndex") : -1;
                    String newMessage = jsonObject.optString("msg");
                    String newType = jsonObject.optString("type");
                    presence = new PresenceCustomData(newTitle, newIndex, newMessage, newType);
                } catch (JSONException e) {
                    presence = null;
                    e.printStackTrace();
                }
            } else {
                presence = null;
            }

            if (presence == null) {
                presence = new PresenceCustomData("", -1, "", "");
            }

            return presence;
        }

        /**
         * Writes the fields back as JSON. DefaultIndex is added only when the index is zero or
         * above, and msg and type only when non-empty. On a JSON error, the trace is printed and
         * whatever was already added is returned.
         */
        String toJsonString() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (!TextUtils.isEmpty("title")) {
                    jsonObject.put("title", this.title);
                }

                if (this.index >= 0) {
                    jsonObject.put("DefaultIndex", this.index);
                }

                if (!TextUtils.isEmpty(this.message)) {
                    jsonObject.put("msg", this.message);
                }

                if (!TextUtils.isEmpty(this.type)) {
                    jsonObject.put("type", this.type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject.toString();
        }
    }
}
