/*
 * Reads a push notification record whose stored "aps" and "request" values are JSON text. Two
 * private parsers each parse their text once, keep one nested object ("alert" or "object"), and
 * cache it. When the text is missing or unparsable, or lacks that object, they use an empty
 * JSONObject instead. Every public getter then walks the cached object, mostly through "board" and
 * the first element of an array, and returns -1, an empty string or false when a step is absent.
 * isAssignedToMe also compares the assignee with the signed-in profile's user id.
 */
package app.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.meet3.MyProfileInteractorImpl;

public class NotificationEntity extends BinderEntity {
    /**
     * Boxed so null can mean not yet read; any value read, including 0 or a negative, is then
     * kept.
     */
    private Long createdTime = null;
    /**
     * Both start null and become non-null on first use, so each is parsed at most once per
     * instance.
     */
    private JSONObject alertJson = null;
    private JSONObject requestObject = null;

    public NotificationEntity(String id, String objectId) {
        super(id, objectId);
    }

    private JSONObject getAlert() {
        if (this.alertJson == null) {
            String alert = this.getString("aps");
            if (!TextUtils.isEmpty(alert)) {
                try {
                    // optJSONObject gives null when "alert" is absent or not an object; that null
                    // is replaced below.
                    this.alertJson = (new JSONObject(alert)).optJSONObject("alert");
                } catch (JSONException e) {
                    // Parse errors are only printed; the empty-object fallback below then applies.
                    e.printStackTrace();
                }
            }

            // Caching an empty object means a bad or missing value is not parsed again on later
            // calls.
            if (this.alertJson == null) {
                this.alertJson = new JSONObject();
            }
        }

        return this.alertJson;
    }

    private JSONObject getRequestObject() {
        if (this.requestObject == null) {
            String request = this.getString("request");
            if (!TextUtils.isEmpty(request)) {
                try {
                    // Only the "object" member of the parsed request is kept; the rest of the
                    // request is dropped.
                    this.requestObject = (new JSONObject(request)).optJSONObject("object");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (this.requestObject == null) {
                this.requestObject = new JSONObject();
            }
        }

        return this.requestObject;
    }

    public String getBoardId() {
        String boardId = "";
        // Gives an empty string when there is no board object or it has no id.
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            boardId = jsonObject.optString("id", "");
        }

        return boardId;
    }

    public String getBoardType() {
        String boardType = "";
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            boardType = jsonObject.optString("type", "");
        }

        return boardType;
    }

    public long getSignatureDueDate() {
        // Only the first signature is read; the result is -1 when the board, the signatures array
        // or due_date is missing.
        long dueDate = -1L;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray signatures = jsonObject.optJSONArray("signatures");
            if (signatures != null && signatures.length() > 0) {
                JSONObject signature = signatures.optJSONObject(0);
                dueDate = signature.optLong("due_date", -1L);
            }
        }

        return dueDate;
    }

    public long getSignatureSequence() {
        long sequence = -1L;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray signatures = jsonObject.optJSONArray("signatures");
            if (signatures != null && signatures.length() > 0) {
                JSONObject signature = signatures.optJSONObject(0);
                sequence = signature.optLong("sequence", -1L);
            }
        }

        return sequence;
    }

    public long getFeedSequence() {
        long sequence = -1L;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            // The local named signatures holds the board's feeds array here; only its first entry
            // is read.
            JSONArray signatures = jsonObject.optJSONArray("feeds");
            if (signatures != null && signatures.length() > 0) {
                JSONObject feed = signatures.optJSONObject(0);
                sequence = feed.optLong("sequence", -1L);
            }
        }

        return sequence;
    }

    public String[] getLocArgs() {
        // A missing loc_args gives an empty array; each element becomes text through optString,
        // with an empty string as the fallback.
        JSONArray jsonArray = this.getAlert().optJSONArray("loc_args");
        if (jsonArray == null) {
            return new String[0];
        } else {
            String[] args = new String[jsonArray.length()];

            for(int i = 0; i < jsonArray.length(); ++i) {
                args[i] = jsonArray.optString(i, "");
            }

            return args;
        }
    }

    public long getRelationSequence() {
        long sequence = -1L;
        // Unlike the board getters, this walks the "user" object and its first relations entry.
        JSONObject jsonObject = this.getRequestObject().optJSONObject("user");
        if (jsonObject != null) {
            JSONArray signatures = jsonObject.optJSONArray("relations");
            if (signatures != null && signatures.length() > 0) {
                JSONObject feed = signatures.optJSONObject(0);
                sequence = feed.optLong("sequence", -1L);
            }
        }

        return sequence;
    }

    public String getSessionKey() {
        String sessionKey = "";
        JSONObject jsonObject;
        JSONArray sessions;
        JSONObject session;
        // When loc_key is "MBM" the key comes from a top-level session object, otherwise from the
        // first board session's nested session. getLocKey never returns null, so equals is always
        // called on a string.
        if (this.getLocKey().equals("MBM")) {
            jsonObject = this.getRequestObject().optJSONObject("session");
            if (jsonObject != null) {
                // optString without a fallback gives an empty string when session_key is missing.
                sessionKey = jsonObject.optString("session_key");
            }
        } else {
            jsonObject = this.getRequestObject().optJSONObject("board");
            if (jsonObject != null) {
                sessions = jsonObject.optJSONArray("sessions");
                if (sessions != null) {
                    session = sessions.optJSONObject(0);
                    if (session != null) {
                        // If the first entry has no "session" object, the key stays empty.
                        JSONObject nested = session.optJSONObject("session");
                        if (nested != null) {
                            sessionKey = nested.optString("session_key");
                        }
                    }
                }
            }
        }

        return sessionKey;
    }

    public String getGroupId() {
        String groupId = "";
        // Reads the group object beside the board, not inside it.
        JSONObject jsonObject = this.getRequestObject().optJSONObject("group");
        if (jsonObject != null) {
            groupId = jsonObject.optString("id", "");
        }

        return groupId;
    }

    public long getTodoDueDate() {
        long dueDate = -1L;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray signatures = jsonObject.optJSONArray("todos");
            if (signatures != null && signatures.length() > 0) {
                JSONObject signature = signatures.optJSONObject(0);
                dueDate = signature.optLong("due_date", -1L);
            }
        }

        return dueDate;
    }

    public long getTodoSequence() {
        long sequence = -1L;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray signatures = jsonObject.optJSONArray("todos");
            if (signatures != null && signatures.length() > 0) {
                JSONObject signature = signatures.optJSONObject(0);
                sequence = signature.optLong("sequence", -1L);
            }
        }

        return sequence;
    }

    public long getTransactionExpiration() {
        long expiration = -1L;
        // The transaction getters check the first element for null, so a non-object first entry
        // yields the default.
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray transactions = jsonObject.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                if (transaction != null) {
                    expiration = transaction.optLong("expiration_date", -1L);
                }
            }
        }

        return expiration;
    }

    public long getTransactionSequence() {
        long sequence = -1L;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray transactions = jsonObject.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                if (transaction != null) {
                    sequence = transaction.optLong("sequence", -1L);
                }
            }
        }

        return sequence;
    }

    public String getTransactionSubType() {
        String subType = "";
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray transactions = jsonObject.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                if (transaction != null) {
                    subType = transaction.optString("sub_type", "");
                }
            }
        }

        return subType;
    }

    public String getTransactionType() {
        String type = "";
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray transactions = jsonObject.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                if (transaction != null) {
                    type = transaction.optString("type", "");
                }
            }
        }

        return type;
    }

    public boolean isContentLibrary() {
        boolean contentLibrary = false;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            contentLibrary = jsonObject.optBoolean("is_content_library", false);
        }

        return contentLibrary;
    }

    /**
     * Follows the first transaction's first step to assignee.user.id and returns true only when
     * that id equals the signed-in member's user id; a missing link anywhere gives false.
     */
    public boolean isAssignedToMe() {
        boolean assignToMe = false;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("transactions");
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject object = jsonArray.optJSONObject(0);
                JSONArray arr = object == null ? null : object.optJSONArray("steps");
                if (arr != null && arr.length() > 0) {
                    object = arr.optJSONObject(0);
                    // Each optJSONObject call in this chain can return null, and the chain
                    // checks each result before going on.
                    object = object == null ? null : object.optJSONObject("assignee");
                    object = object == null ? null : object.optJSONObject("user");
                    if (object != null) {
                        String userId = object.optString("id", "");
                        Member updatedMember = MyProfileInteractorImpl.getInstance().getConfig();
                        // A missing id becomes an empty string, which matches only a member user
                        // id that is itself empty.
                        if (userId.equals(updatedMember.getUserId())) {
                            assignToMe = true;
                        }
                    }
                }
            }
        }

        return assignToMe;
    }

    public boolean isServiceRequest() {
        boolean serviceRequest = false;
        JSONObject jsonObject = this.getRequestObject().optJSONObject("board");
        if (jsonObject != null) {
            serviceRequest = jsonObject.optBoolean("is_service_request", false);
        }

        return serviceRequest;
    }

    public long getCreatedTime() {
        // Read once; after that the boxed value is returned without touching the store.
        if (this.createdTime == null) {
            this.createdTime = this.getLong("created_time");
        }

        return this.createdTime;
    }

    // Builds a UUID-shaped string whose last group is the zero-padded sequence.
    public String toUuid(long sequence) {
        // Example: sequence 42 gives 00000000-0000-0000-0000-000000000042; %012d pads to at least
        // 12 digits, so a longer sequence widens the last group.
        String result = String.format("00000000-0000-0000-0000-%012d", sequence);
        return result;
    }

    public String getLocKey() {
        // Gives an empty string when the alert or its loc_key is missing, since getAlert never
        // returns null.
        return this.getAlert().optString("loc_key", "");
    }

    public boolean isWorkflowBoard() {
        // True only for that exact board type; an absent type gives an empty string and so false.
        return "BOARD_TYPE_WORKFLOW".equals(this.getBoardType());
    }
}
