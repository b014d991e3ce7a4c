/*
 * Resumes a suspended group member lookup that used an Apple JWT, returning the member on
 * completion. An error is logged and resumed as null, the same as a completed lookup with no
 * member, so callers see only presence or absence.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model.BizGroupMember
import app.meet3.ResultListener

class SuspendLookupGroupMemberWithAppleJwtCallback(private val continuation: Continuation<BizGroupMember?>) :
    ResultListener<BizGroupMember> {

    override fun onCompleted(groupMember: BizGroupMember?) {
        Log.v(
            "LoginViewModel",
            "suspendLookupGroupMemberWithAppleJWT() omCompleted, groupMember=${groupMember}"
        )
        continuation.resume(value = groupMember)
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.w(
            "LoginViewModel",
            "suspendLookupGroupMemberWithAppleJWT() onError, errorCode=${errorCode}, message=${message}"
        )
        continuation.resume(value = null)
    }
}
