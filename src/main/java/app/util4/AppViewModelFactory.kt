/*
 * Supplies the app's ViewModels through one process-wide factory that Android's ViewModelProvider
 * calls with the requested class. The companion builds a single instance the first time it is
 * asked for one and binds it to the first Application it is given. create then matches the
 * requested class against a fixed list and builds that ViewModel. Each one is wired with fresh
 * interactors plus shared singletons such as SessionManager, TermsManager, AccountManager and
 * MeetManager. Callers get the factory through getDefault or obtainInstance and then pass it to a
 * ViewModelProvider.
 */
package app.util4

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.core.TermsManager
import app.kit.ApplicationDelegate
import app.meet3.AccountListInteractor
import app.meet3.BinderActionsFactory
import app.meet3.MentionInteractor
import app.meet3.MyProfileInteractorImpl
import app.meeting.join.JoinMeetingViewModel
import app.account.DeleteAccountViewModel
import app.mention.MentionsViewModel
import app.sync.SessionManager
import app.util5.MembersCountViewModel
import app.util5.BaseDomainSsoViewModel
import api.oauth.EventViewModel
import com.belrazo.binder.ui.chat.BinderViewModel
import com.belrazo.binder.ui.meet.MeetingWaitingRoomViewModel
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.account.MultiAccountViewModel
import sso.SsoOptionStoreImpl

class AppViewModelFactory private constructor(private val application: Application) :
    ViewModelProvider.NewInstanceFactory() {

    companion object {
        /**
         * Volatile, so a thread that reads the field outside the lock sees a fully built instance
         * written by another thread.
         */
        @Volatile
        private var instance: AppViewModelFactory? = null

        @JvmStatic
        fun getDefault(): AppViewModelFactory {
            // Uses the Application held by ApplicationDelegate; once an instance exists, this
            // value is not used.
            val application = ApplicationDelegate.getInstance().application
            return obtainInstance(application)
        }

        @JvmStatic
        fun obtainInstance(application: Application): AppViewModelFactory {
            // Double-checked locking: the unlocked read keeps later calls free of the lock. The
            // second read inside the lock stops two threads that both saw null from building two
            // factories. Only the first caller's Application is kept; later arguments are ignored.
            var factory = instance
            if (factory == null) {
                synchronized(AppViewModelFactory::class.java) {
                    factory = instance
                    if (factory == null) {
                        factory = AppViewModelFactory(application)
                        instance = factory
                    }
                }
            }
            // Non-null here because both the fast path and the locked path leave a value in
            // factory.
            return factory!!
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried in order with isAssignableFrom, which is true when the requested
        // class is the listed class or one of its supertypes. A request for a shared supertype
        // therefore gets the first listed subclass, and the unchecked cast back to T relies on
        // that match.
        return when {
            modelClass.isAssignableFrom(MentionsViewModel::class.java) -> {
                MentionsViewModel(
                    application,
                    MentionInteractor(),
                    MyProfileInteractorImpl.getInstance(),
                    SessionManager.getInstance().syncManager
                )
            }
            modelClass.isAssignableFrom(MembersCountViewModel::class.java) -> {
                MembersCountViewModel(
                    application,
                    MyProfileInteractorImpl.getInstance(),
                    SessionManager.getInstance().teamMemberManager
                )
            }
            // A new BinderActionsFactory is made for each ViewModel here and in the two meeting
            // branches, so these ViewModels do not share one.
            modelClass.isAssignableFrom(BinderViewModel::class.java) -> {
                BinderViewModel(
                    application,
                    BinderActionsFactory()
                )
            }
            modelClass.isAssignableFrom(DeleteAccountViewModel::class.java) -> {
                DeleteAccountViewModel(
                    TermsManager.getInstance().termsLoader,
                    MyProfileInteractorImpl.getInstance(),
                    SessionManager.getInstance().messageCache,
                    AccountManager.getInstance(),
                    MeetManager.getInst()
                )
            }
            modelClass.isAssignableFrom(MultiAccountViewModel::class.java) -> {
                MultiAccountViewModel(
                    application,
                    AccountListInteractor(),
                    AccountManager.getInstance()
                )
            }
            modelClass.isAssignableFrom(MeetingWaitingRoomViewModel::class.java) -> {
                MeetingWaitingRoomViewModel(BinderActionsFactory())
            }
            modelClass.isAssignableFrom(JoinMeetingViewModel::class.java) -> {
                JoinMeetingViewModel(
                    BinderActionsFactory(),
                    SessionManager.getInstance().messageCache,
                    MeetManager.getInst(),
                    TermsManager.getInstance().newFileService(),
                    MyProfileInteractorImpl.getInstance()
                )
            }
            modelClass.isAssignableFrom(BaseDomainSsoViewModel::class.java) -> {
                BaseDomainSsoViewModel(
                    application,
                    TermsManager.getInstance().termsLoader,
                    SsoOptionStoreImpl(application)
                )
            }
            modelClass.isAssignableFrom(EventViewModel::class.java) -> {
                EventViewModel(application)
            }
            else -> {
                // Any class not listed above fails at once with its name, so a new ViewModel needs
                // its own branch before it can be obtained through this factory.
                throw RuntimeException("unknown class ${modelClass.name}")
            }
        } as T
    }
}
