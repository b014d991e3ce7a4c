package app.model.docs

import com.google.gson.annotations.SerializedName

/**
 * The recording settings of a Zoom user: which recording kinds are enabled and which one records
 * automatically ("local", "cloud" or "none").
 */
data class BaseObject(
        @SerializedName("local_recording")
        val isLocalEnabled: Boolean = false,
        @SerializedName("cloud_recording")
        val isCloudEnabled: Boolean = false,
        @SerializedName("auto_recording")
        val type: String? = null)
