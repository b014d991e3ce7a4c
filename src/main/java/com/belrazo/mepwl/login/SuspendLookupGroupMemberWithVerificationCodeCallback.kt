/*
 * Resumes a suspended group member lookup that used a verification code and yields the member or
 * null. Errors are logged with their code and message, then collapse to null, so a failure looks
 * like a lookup that found nobody.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model.BizGroupMember
import app.meet3.ResultListener

class SuspendLookupGroupMemberWithVerificationCodeCallback(private val continuation: Continuation<BizGroupMember?>) :
    ResultListener<BizGroupMember> {

    override fun onCompleted(groupMember: BizGroupMember?) {
        Log.v("LoginViewModel", "suspendLookupGroupMemberWithVerificationCode() onCompleted")
        continuation.resume(value = groupMember)
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.w(
            "LoginViewModel",
            "suspendLookupGroupMemberWithVerificationCode() onError, errorCode=${errorCode}, message=${message}"
        )
        continuation.resume(value = null)
    }
}
