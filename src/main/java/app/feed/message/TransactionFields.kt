package app.feed.message

import app.model.BinderTransaction
import app.model.Feed
import org.json.JSONObject

// The transaction's custom_data as a JSON object; null when empty or malformed.
private val BinderTransaction.customJson: JSONObject?
    get() = customData?.let { runCatching { JSONObject(it) }.getOrNull() }

/**
 * Extension property to access creator_user_name from customJson.
 */
val BinderTransaction.creatorUserName: String
    get() {
        // Each field reads customJson afresh; a missing object or missing key both give an empty
        // string, never null.
        val cj = customJson
        if (cj != null) {
            return cj.optString("creator_user_name", "")
        }
        return ""
    }

/**
 * Extension property to access app_id from customJson.
 */
val BinderTransaction.appId: String
    get() {
        val cj = customJson
        if (cj != null) {
            // Absent app_id and an empty app_id are indistinguishable to callers, since both
            // return "".
            return cj.optString("app_id", "")
        }
        return ""
    }

/**
 * Extension property to access app_name from customJson.
 */
val BinderTransaction.appName: String
    get() {
        val cj = customJson
        if (cj != null) {
            return cj.optString("app_name", "")
        }
        return ""
    }

/**
 * Extension property to access display_id from customJson.
 */
val BinderTransaction.displayId: String
    get() {
        val cj = customJson
        if (cj != null) {
            // The value is returned as a string even if the JSON holds a number, as optString
            // converts it.
            return cj.optString("display_id", "")
        }
        return ""
    }

/**
 * Extension property to access creator_user_id from customJson.
 */
val BinderTransaction.creatorUserId: String
    get() {
        val cj = customJson
        if (cj != null) {
            return cj.optString("creator_user_id", "")
        }
        return ""
    }

/**
 * Extension property to access auth_id from customJson.
 */
val BinderTransaction.authId: String
    get() {
        val cj = customJson
        if (cj != null) {
            return cj.optString("auth_id", "")
        }
        return ""
    }

/**
 * Extension property to get safe transaction from workflow step or feed.
 */
val Feed.safeTransaction: BinderTransaction?
    get() {
        // A workflow step takes priority: if one exists, its base object is used, and a base
        // object that is not a BinderTransaction gives null without ever falling back to
        // getTransaction().
        val step = getWorkflowStep()
        if (step != null) {
            val base = step.baseObject
            return if (base is BinderTransaction) base else null
        }
        return getTransaction()
    }
