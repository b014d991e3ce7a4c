/*
 * Handles deep links that join or view a meeting: isAvailable accepts only a URI whose action is
 * "join" or "view" and whose sessioncode is non-empty, and once the group resolves the URI and
 * session code go to MoxoSchemeActivity.joinMeet before the callback hears onStarted.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils

import app.link.GroupLinkRequest
import app.model.OrgConfig

class SessionJoinHandler(uri: Uri, private val mCallback: GroupLinkRequest.LinkCallback) :
    GroupLinkRequest(uri) {
    override fun onGroupResolved(session: OrgConfig?) {
        val meetUri = mUri
        val sessionCode = meetUri.getQueryParameter("sessioncode")
        startJoinMeeting(sessionCode)
    }

    private fun startJoinMeeting(sessionCode: String?) {
        MoxoSchemeActivity.joinMeet(mUri, sessionCode!!)
        mCallback.onStarted()
    }

    override fun isAvailable(): Boolean {
        val action = mUri.getQueryParameter("action")
        // "join" must match exactly but "view" ignores case, so action=VIEW passes while
        // action=JOIN is rejected.
        if ("join" != action && !"view".equals(action, ignoreCase = true)) {
            return false
        }
        val sessionCode = mUri.getQueryParameter("sessioncode")
        return !TextUtils.isEmpty(sessionCode)
    }

    override fun canRetry(): Boolean {
        return true
    }

    companion object {
        private val TAG = SessionJoinHandler::class.java.simpleName
    }
}
