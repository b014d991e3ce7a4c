/*
 * Holds the parameters of one OAuth request and builds the URL that OAuthActivity loads, using the
 * session user id as the site. The key constants name the fields that OAuthActivity reads from the
 * posted JSON data.
 */
package com.talmelor.central.auth

import android.text.TextUtils

import androidx.lifecycle.ViewModel

import app.session.SessionManager
import app.res.MepClientInternal

internal class OAuthViewModel : ViewModel() {
    companion object {
        const val SERVICE_KEY = "service"
        const val AUTH_ID_KEY = "auth_id"
        const val ACCESS_TOKEN_KEY = "access_token"
        const val REFRESH_TOKEN_KEY = "refresh_token"
        const val LOGIN_ACCOUNT_KEY = "login_account"
        const val SERVICE_ZOOM = "zoom"
        const val SERVICE_DOCUSIGN = "docusign"
        const val SERVICE_INTEGRATION_APPS = "integration_apps"
        const val SERVICE_GOOGLE_CALENDAR = "google_calendar"
        const val SERVICE_OUTLOOK_CALENDAR = "outlook_calendar"
        const val SERVICE_BOX = "box"

        @JvmField
        var AUTHORIZE_URL = "https://auth.vendor.example/oauth2/authorize"
    }

    var service: String? = ""
    var accessToken: String? = ""
    var authId: String? = ""
    var appId: String? = ""
    var action: String? = ""
    /**
     * integration_apps uses the site's own integration endpoint, with appId in the path. Every
     * other service appends its name to AUTHORIZE_URL and adds site_url, access_token and, when
     * non-empty, auth_id. For example, service "box", user id "site.example", token "t" and no
     * auth id give AUTHORIZE_URL/box?site_url=site.example&access_token=t.
     */
    fun getAuthorizeUrl(): String{
        return if (service == SERVICE_INTEGRATION_APPS) {
            "https://" + SessionManager.getInstance()
                .getUserId() + "/integration/framework/v1/oauth2/authorize/apps/" + appId + "?access_token=" + accessToken
        } else "$AUTHORIZE_URL/$service?site_url=${SessionManager.getInstance()
            .getUserId()}&access_token=$accessToken${if (!TextUtils.isEmpty(
                authId
            )) "&auth_id=$authId" else ""}"
    }

    fun buildAuthUrl(): String {
        val siteName = SessionManager.getInstance().userId
        val target =
            MepClientInternal.getAppScheme() + "://" + siteName + "/?action=" + action
        return AUTHORIZE_URL + "/" + service + "?site_url=" + siteName + "&access_token=" + accessToken + "&target=" + target
    }
}
