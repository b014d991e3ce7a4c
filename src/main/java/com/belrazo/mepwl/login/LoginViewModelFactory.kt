/*
 * Builds the login screen's LoginViewModel from shared singleton managers plus a new
 * AccountListInteractor, and rejects any other requested class.
 */
package com.belrazo.mepwl.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepsdk.account.AccountManager
import app.core.TermsManager
import app.meet3.AccountListInteractor
import app.meet3.MyProfileInteractorImpl
import app.sync.SessionManager

class LoginViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of LoginViewModel, such as ViewModel itself,
        // and the unchecked cast to T holds then too.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(
                TermsManager.getInstance().getTermsLoader(),
                SessionManager.getInstance().messageCache,
                AccountListInteractor(), AccountManager.getInstance(), MyProfileInteractorImpl.getInstance()
            ) as T
        } else
            throw RuntimeException("unknown class ${modelClass.name}")
    }
}
