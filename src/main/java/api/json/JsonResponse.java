/*
 * Parses reply text into a JSONObject and maps its "code" to a ResponseStatus, then offers
 * accessors for the "data" and "error" sections, the request id and string arrays. The int
 * constructor substitutes a fixed code-only body when the text is empty, so a result code alone
 * can still set the status. createMock builds a pending reply tagged with a request id. Accessors
 * return null, empty or 0 when parsing produced no object, and status stays null when there is no
 * "code" key, so isCompleted, isPending and isSuccess are all false then.
 */
package api.json;

import android.text.TextUtils;

import app.util2.LogUtil;
import app.util2.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
    /**
     * Code-only bodies used when a reply carries just a result code; createMock also starts from
     * PENDING_JSON.
     */
    private static final String PENDING_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_PENDING");
    private static final String SUCCESS_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_SUCCESS");
    private static final String FAILED_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_FAILED");
    private ResponseStatus status;
    private JSONObject jsonObject;
    private boolean mock;

    /**
     * The raw text as given, or the substituted body, which toString returns unchanged.
     */
    public String json;

    public String code;
    public String state;

    public enum ResponseStatus {
        SUCCESS,
        ERROR,
        PENDING,

        /**
         * The response carries a "code" that is none of the known ones.
         */
        NONE
    }

    /**
     * A default instance parses as SUCCESS.
     */
    public JsonResponse() {
        this("{\"code\": \"RESPONSE_SUCCESS\"}");
    }

    /**
     * The result has status PENDING and isMock true, and "request_id" is added only for a
     * non-empty id, so otherwise getRequestId returns an empty string. Returns null if building
     * the JSON fails.
     */
    public static JsonResponse createMock(String requestId) {
        try {
            JsonResponse response;
            JSONObject object = new JSONObject(PENDING_JSON);
            if (!TextUtils.isEmpty(requestId)) {
                object.put("request_id", requestId);
            }

            response = new JsonResponse(object.toString());
            response.mock = true;
            return response;
        } catch (JSONException e) {
            LogUtil.logInfo("JsonResponse", "mock: ");
        }

        return null;
    }

    /**
     * If the text is not valid JSON, the exception is printed and jsonObject, code and status stay
     * null, which leaves every accessor at its empty default.
     */
    private void parse() {
        try {
            jsonObject = new JSONObject(json);

            // parse code
            if (jsonObject.has("code")) {
                code = jsonObject.optString("code", null);
                mapStatus();
            }
            if (jsonObject.has("state")) {
                state = jsonObject.optString("state", null);
                // Writes back the string form of "state", so a numeric state also becomes text
                // inside jsonObject.
                jsonObject.put("state", state);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, "RESPONSE_FAILED" maps to ERROR, while an unknown code such as "X" maps to NONE
     * rather than leaving the status null.
     */
    private void mapStatus() {
        switch (code) {
            case "RESPONSE_SUCCESS":
                status = ResponseStatus.SUCCESS;
                break;
            case "RESPONSE_FAILED":
                status = ResponseStatus.ERROR;
                break;
            case "RESPONSE_PENDING":
                status = ResponseStatus.PENDING;
                break;
            default:
                status = ResponseStatus.NONE;
                break;
        }
    }

    public JsonData getData() {
        if (jsonObject == null) {
            return null;
        }

        JSONObject dataObject = jsonObject.optJSONObject("data");
        if (dataObject != null) {
            return new JsonData(dataObject);
        }

        return null;
    }

    public JsonData getError() {
        if (jsonObject == null) {
            return null;
        }

        JSONObject errorObject = jsonObject.optJSONObject("error");
        if (errorObject != null) {
            return new JsonData(errorObject);
        }

        return null;
    }

    public JsonData getContent() {
        return getData();
    }

    public String getMessage() {
        return getErrorDescription();
    }

    /**
     * Reads "detail_code" inside "error" and returns 0 when either is absent; isIgnorableError
     * compares this value with 404.
     */
    public int getErrorCode() {
        if (jsonObject == null) {
            return 0;
        }

        JSONObject errorObject = jsonObject.optJSONObject("error");
        if (errorObject != null) {
            return errorObject.optInt("detail_code", 0);
        }

        return 0;
    }

    /** An error a leave passes over: the meeting is already gone (404). */
    public boolean isIgnorableError() {
        return getErrorCode() == 404;
    }

    /**
     * Returns an empty string when "error" exists without "description", and null when there is no
     * "error" object.
     */
    public String getErrorDescription() {
        if (jsonObject == null) {
            return null;
        }

        JSONObject errorObject = jsonObject.optJSONObject("error");
        if (errorObject != null) {
            return errorObject.optString("description");
        }

        return null;
    }

    public String getOriginalError() {
        if (jsonObject == null) {
            return null;
        }

        JSONObject errorObject = jsonObject.optJSONObject("error");
        if (errorObject != null) {
            return errorObject.optString("original_error");
        }

        return null;
    }

    /**
     * An empty string when the key is missing; null only when no JSON object was parsed.
     */
    public String getRequestId() {
        if (jsonObject == null) {
            return null;
        }

        return jsonObject.optString("request_id");
    }

    /**
     * Returns null for a missing key and for an empty array, never a zero-length array; elements
     * go through optString, so numbers come back as text.
     */
    public String[] getStringArray(String key) {
        if (jsonObject == null) {
            return null;
        }
        JSONArray array = jsonObject.optJSONArray(key);
        String[] strings = null;
        if (array != null && array.length() > 0) {
            int length = array.length();
            strings = new String[length];
            for (int i = 0; i < length; i ++) {
                strings[i] = array.optString(i, null);
            }
        }
        return strings;
    }

    /**
     * For example, an empty body with resultCode 10001 becomes PENDING_JSON and parses as PENDING,
     * 10000 becomes SUCCESS, and any other code becomes FAILED. The literal text "null\n" counts
     * as empty too.
     */
    public JsonResponse(int resultCode, String json) {
        if (StringUtil.isEmpty(json) || json.equals("null\n")) {
            // map result code to status
            if (resultCode == 10001) {
                json = PENDING_JSON;
            } else if (resultCode == 10000) {
                json = SUCCESS_JSON;
            } else {
                json = FAILED_JSON;
            }
        }

        if (json.equals("null\n")){
            LogUtil.logError("JsonResponse", "JsonResponse response is INVALID_RESP, need check internal SDK!");
        }

        this.json = json;
        parse();
    }

    /**
     * Empty text skips parsing, so the status stays null and the accessors return their defaults.
     */
    public JsonResponse(String json) {
        this.json = json;
        if (!StringUtil.isEmpty(json)) {
            parse();
        }
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public boolean isMock() {
        return mock;
    }

    /**
     * SUCCESS and ERROR both count as completed; PENDING, NONE and a null status do not.
     */
    public boolean isCompleted() {
        return status == ResponseStatus.SUCCESS || status == ResponseStatus.ERROR;
    }

    public boolean isPending() {
        return status == ResponseStatus.PENDING;
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    @Override
    public String toString() {
        return json;
    }
}
