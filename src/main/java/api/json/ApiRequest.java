/*
 * Builds one JSON request object step by step: the constructor sets "type", and the setters and
 * put methods write into the same object. The nested "data" object, "options" object and "filters"
 * array are each created the first time something is written to them. Several setters also keep a
 * plain field copy, so the getters return values without reading the JSON back. toString
 * serializes the object as it stands, so it reflects every call made before it. Any JSONException
 * from a write is printed and swallowed, so callers never handle a checked exception.
 */
package api.json;

import app.util2.StringUtil;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    /**
     * Sentinel that callers pass to put an explicit JSON null; putData and putOption compare by
     * identity (==) and write JSONObject.NULL in its place. Its equals also returns true for a
     * Java null argument.
     */
    public static final Object NULL_VALUE = new Object() {
        @Override
        public boolean equals(Object obj) {
            return obj == this || obj == null;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * The JSON tree that every mutator writes into and that toString serializes.
     */
    private JSONObject request = new JSONObject();

    private String type;

    private String requestId;
    private boolean reportProgress;
    private boolean silent;
    private boolean subscribe;
    private String objectId;
    private String itemId;

    public ApiRequest(String type) {
        this.type = type;
        try {
            request.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the existing "data" object when there is one, so repeated calls add keys; writing the
     * same key again overwrites the earlier value. Values other than NULL_VALUE go through
     * JSONObject.wrap, which turns collections, maps and arrays into JSON types.
     */
    public void putData(String key, Object data) {
        try {
            JSONObject dataObject;
            if (!request.has("data")) {
                dataObject = new JSONObject();
                request.put("data", dataObject);
            } else {
                dataObject = request.getJSONObject("data");
            }

            dataObject.put(key, data == NULL_VALUE ? JSONObject.NULL : JSONObject.wrap(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addDataItem(String key, Object data) {
        putData(key, data);
    }

    /**
     * Arguments go into the "options" object, not "data", so they share keys with setSilent,
     * setSubscribe and setReportProgress.
     */
    public void addArg(String key, Object data) {
        putOption(key, data);
    }

    /**
     * Filters are appended in call order, and duplicates are kept.
     */
    public void addFilter(String filter) {
        try {
            JSONArray filterArray;
            if (!request.has("filters")) {
                filterArray = new JSONArray();
                request.put("filters", filterArray);
            } else {
                filterArray = request.getJSONArray("filters");
            }

            filterArray.put(filter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares "options" with the boolean setters, so a key such as "silent" written here and by
     * setSilent is overwritten by whichever call comes last.
     */
    public void putOption(String key, Object data) {
        try {
            JSONObject optionObject;
            if (!request.has("options")) {
                optionObject = new JSONObject();
                request.put("options", optionObject);
            } else {
                optionObject = request.getJSONObject("options");
            }

            optionObject.put(key, data == NULL_VALUE ? JSONObject.NULL : JSONObject.wrap(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces "data" wholesale and discards keys added by earlier putData calls; later putData
     * calls then write into the object given here.
     */
    public void setData(JSONObject data) {
        try {
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;

        try {
            request.put("item_id", itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;

        try {
            request.put("object_id", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setReportProgress(boolean reportProgress) {
        this.reportProgress = reportProgress;

        try {
            JSONObject options;
            if (!request.has("options")) {
                options = new JSONObject();
                request.put("options", options);
            } else {
                options = request.getJSONObject("options");
            }
            options.put("report_progress", reportProgress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;

        try {
            request.put("request_id", requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;

        try {
            JSONObject options;
            if (!request.has("options")) {
                options = new JSONObject();
                request.put("options", options);
            } else {
                options = request.getJSONObject("options");
            }
            options.put("silent", silent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;

        try {
            JSONObject options;
            if (!request.has("options")) {
                options = new JSONObject();
                request.put("options", options);
            } else {
                options = request.getJSONObject("options");
            }
            // The JSON key is "is_subscribe", not the field name.
            options.put("is_subscribe", subscribe);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the constructor, rejects values that StringUtil.isEmpty reports as empty by throwing
     * before any write, so a bad call leaves the previous type in place.
     */
    public void setType(String type) {
        if (StringUtil.isEmpty(type)) {
            throw new InvalidParameterException("type must not be null");
        }

        this.type = type;

        try {
            request.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * True once putData, addDataItem or setData has created "data", even if it holds no keys.
     */
    public boolean hasData() {
        return request.has("data");
    }

    public String getObjectId() {
        return objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean getSubscribe() {
        return subscribe;
    }

    public boolean getReportProgress() {
        return reportProgress;
    }

    @Override
    public String toString() {
        return request.toString();
    }
}
