/*
 * Gson model of a user-info response: DsUserInfo wraps an optional UserProfile carrying the user's
 * email and a list of Account entries. The accountId and baseUri getters pick one account by the
 * same rule and read from it, recomputing on each access. UserProfile and Account are data
 * classes, so their equality covers every constructor property, private ones included.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.SerializedName as c_2

class DsUserInfo(@SerializedName("data") val data: UserProfile? = null): RespCode() {
    // With several accounts the default one is used, with a single account that one; "" when there are none.
    val accountId get() = when {
        data?.accounts.isNullOrEmpty() -> ""
        // With several accounts and none flagged as default, firstOrNull yields null, so the
        // result is null rather than "". The !! calls cannot fail here because the first branch
        // already handles a null profile or list.
        data!!.accounts!!.size > 1 -> data.accounts!!.firstOrNull {
            it.isDefault
        }?.accountId
        else -> data.accounts!![0].accountId
    }

    /**
     * Uses the same choice as accountId: "" for no accounts, the sole account's baseUri for one,
     * and the default account's baseUri for several. The result is null when several accounts
     * exist but none is default.
     */
    val baseUri get() = when {
        data?.accounts.isNullOrEmpty() -> ""
        data!!.accounts!!.size > 1 -> data.accounts!!.firstOrNull {
            it.isDefault
        }?.baseUri
        else -> data.accounts!![0].baseUri
    }

    data class UserProfile(
        @SerializedName("name") private val name: String? = null,
        @SerializedName("given_name") private val givenName: String? = null,
        @SerializedName("family_name") private val familyName: String? = null,
        @SerializedName("email") val email: String? = null,
        @SerializedName("accounts") val accounts: List<Account>? = null
    ) {
        override fun toString() = "Data(name=$name, givenName=$givenName, familyName=$familyName, email=$email, accounts=$accounts)"
    }

    data class Account(
        @SerializedName("account_name") private val accountName: String? = null,
        @SerializedName("account_id") val accountId: String? = null,
        @SerializedName("base_uri") val baseUri: String? = null,
        @SerializedName("is_default") val isDefault: Boolean = false) {

        override fun toString() = "Account(name=$accountName, id=$accountId, baseUri=$baseUri, isDefault=$isDefault)"

        override fun hashCode(): Int {
            var result = accountName?.hashCode() ?: 0
            result = 31 * result + (accountId?.hashCode() ?: 0)
            result = 31 * result + (baseUri?.hashCode() ?: 0)
            result = 31 * result + (if (isDefault) 1 else 0)
            return result
        }
    }

    override fun toString() = "DSUserInfo(data=$data)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DsUserInfo) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        return data?.hashCode() ?: 0
    }
}
