/*
 * Turns one string into either an email or a phone number, depending on isPhone, and passes it
 * with the domain and the caller's listener to the terms loader's moveToTrash.
 */
package com.belrazo.mepwl.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.core.TermsManager
import app.meet3.ResultListener

class DomainLoginViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Requests a login code via email or phone number.
     */
    fun requestLoginCode(
        domain: String,
        emailOrPhoneNum: String,
        isPhone: Boolean,
        callback: ResultListener<Void>
    ) {
        // Exactly one of email and phoneNum is non-null. The input string goes through unchanged,
        // with no trimming or validation here.
        val email = if (isPhone) null else emailOrPhoneNum
        val phoneNum = if (isPhone) emailOrPhoneNum else null
        TermsManager.getInstance().termsLoader.moveToTrash(domain, email, phoneNum, callback)
    }
}
