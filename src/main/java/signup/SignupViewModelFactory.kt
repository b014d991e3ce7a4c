/*
 * Builds SignupViewModel for ViewModelProvider from application-wide singletons and rejects any
 * other requested class.
 */
package signup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.sync.SessionManager
import app.core.TermsManager
import app.meet3.TeamRepository

class SignupViewModelFactory : ViewModelProvider.NewInstanceFactory()
{

    override fun <T : ViewModel> create(modelClass: Class<T>): T
    {
        // Passes for SignupViewModel and any supertype of it, such as ViewModel itself, which is
        // what makes the unchecked cast below hold.
        if (modelClass.isAssignableFrom(SignupViewModel::class.java))
        {
            val loginInteractor = TermsManager.getInstance().getTermsLoader()
            val bizGroupInteractor = TeamRepository()
            val groupManager = SessionManager.getInstance().messageCache
            return SignupViewModel(loginInteractor, bizGroupInteractor, groupManager) as T
        }
        throw RuntimeException("unknown class " + modelClass.name)
    }

}
