/*
 * Starts a login flow before joining a meeting, and builds a single sign-on start URI.
 * startLoginBeforeJoin either hands off to LoginNavigator or opens OnBoardingActivity's login
 * screen. openSsoLogin saves the given URI in shared preferences, then shows it in an embedded web
 * activity or an external handler, depending on a feature toggle. buildSsoLoginUri composes a
 * startSSO URI from a domain, org id, identity provider id and optional meeting link.
 */
package app.meet.join

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.link.LinkUtils
import app.link.PendingTask
import app.util5.LoginNavigator
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepwl.login.SSOWebActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import feature.FeatureToggles
import app.model.OrgInfo
import app.model.SsoOption
import app.res.MepClient
import app.res.MepClientInternal
import app.util4.AppManager
import app.util4.SharedPrefsUtil

private const val TAG = "GuideToLoginBeforeJoinMeetingFragment"
private const val ANDROID_TYPE = "android"
private const val ACTION_TYPE_LOGIN = "action=login"

fun startLoginBeforeJoin(context: Context, orgId: String?, orgConfig: OrgInfo?, pendingTask: PendingTask?, ssoOption: SsoOption?, allowAutoLogin: Boolean) {
    // On a tablet with a linked client, the onboarding path is skipped entirely and the pending
    // task goes straight to LoginNavigator.
    if (LinkUtils.isTablet() && MepClient.isLinked()) {
        LoginNavigator.launchWithSso(context, orgId, orgConfig, pendingTask, ssoOption)
        return
    }

    // Any open onboarding activities are finished before the new login intent is started.
    AppManager.getInstance().finishActivitiesOfClass(OnBoardingActivity::class.java)
    val i = OnBoardingActivity.createLoginIntent(context, orgId, orgConfig, null, null, false, allowAutoLogin, ssoOption, false)
    if (pendingTask != null) {
        i.putExtra("pending_task", pendingTask)
    }
    context.startActivity(i)
}

fun openSsoLogin(context: Context, uri: Uri?) {
    if (uri == null)
        return
    // The URL is stored before either branch runs, so it is saved whether it opens embedded or
    // externally.
    SharedPrefsUtil.putValue(context, "key_sso_login_url", uri.toString())
    if (FeatureToggles.getInstance().isEnabled(R.bool.sso_using_embed)) {
        SSOWebActivity.start(context, uri)
    } else {
        UiUtils.openUri(context, uri)
    }
}

/**
 * Builds <domain>/sp/startSSO?type=android&target=<scheme><domain>?action=login[&url=<meeting_uri>]&idpid=<idpId>&orgid=<orgId>.
 */
fun buildSsoLoginUri(domain: String, orgId: String, idpId: String, meetingLink: Uri?): Uri? {
    Log.d(TAG, "buildSSOLoginUri() meetingLink={}", meetingLink)
    // An empty domain produces no URI at all.
    return if (TextUtils.isEmpty(domain)) {
        null
    } else {
        val d2 = if (domain.startsWith("http://") || domain.startsWith("https://")) domain else "https://$domain"
        val ss = MepClientInternal.getUrlScheme()
        // The target is the client URL scheme followed by the domain exactly as passed in, not the
        // prefixed d2.
        val sb = StringBuilder(ss)
        sb.append(domain)
        sb.append("?").append(ACTION_TYPE_LOGIN)
        if (meetingLink != null) {
            // The meeting link is percent-encoded here, and appendQueryParameter encodes the whole
            // target again, so the link ends up encoded twice in the final URI.
            sb.append("&url=")
                    .append(Uri.encode(meetingLink.toString()))
        }
        val uriBuilder = Uri.parse(d2).buildUpon()
        uriBuilder.appendPath("sp")
                .appendPath("startSSO")
                .appendQueryParameter("type", ANDROID_TYPE)
                .appendQueryParameter("target", sb.toString())
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId)
        uriBuilder.build()
    }
}
