/*
 * Base class for the response models here; Gson fills code and message.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

/**
 * 服务器接口返回
 */
open class RespCode {

    /**
     * 状态码
     */
    @SerializedName("code")
    var code: String? = null

    /**
     * 提示消息
     */
    @SerializedName("message")
    var message: String? = null

    /**
     * Data-class subclasses generate their own toString, which lists only their constructor
     * properties.
     */
    override fun toString(): String {
        return "RespCode(code=$code, message=$message)"
    }
}
