/*
 * Routes lookups of people to three collaborators: a session manager as the primary source, a
 * teams interactor as the fallback when the primary returns null, and a business-group repository
 * for remote member lists. One lazily created shared instance owns all three. Its constructor also
 * attaches the session manager to the binder SDK, with this object as the listener.
 */
package app.repository;

import java.util.List;

import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.ContactManager;
import app.meet3.SessionManager;
import app.meet3.TeamRepository;
import app.meet3.TeamsInteractor;
import app.meet3.UserTeamsInteractor;
import app.model.BizGroupMember;
import app.model.GenericObject;
import app.model.UserProfile;
import session.ServiceLocator;

public class ContentRepository implements SessionManager.BinderListener {

    /**
     * Volatile so that threads reading this without the lock see a fully constructed instance
     * under double-checked locking.
     */
    private static volatile ContentRepository instance;

    private SessionManager primary;
    private TeamsInteractor fallback;
    private BizGroupInteractor remote;

    public static ContentRepository getInstance() {
        if (instance == null) {
            synchronized (ContentRepository.class) {
                // The second check stops two threads that both saw null outside the lock from each
                // creating an instance.
                if (instance == null) {
                    instance = new ContentRepository();
                }
            }
        }
        return instance;
    }

    private ContentRepository() {
        primary = new ContactManager();
        primary.attach(ServiceLocator.getBinderSdk(), this);
        fallback = new UserTeamsInteractor();
        remote = new TeamRepository();
    }

    /**
     * When primary is null nothing is requested, so the listener is never called.
     */
    public void updateEntry(String id, ResultListener<GenericObject> listener) {
        if (primary != null) {
            primary.fetchSessionInfo(id, listener);
        }
    }

    /**
     * Asks primary by key first and then fallback by phone; the result is null only when both miss
     * or are absent.
     */
    public UserProfile findLocal(String key) {
        UserProfile profile = null;
        if (primary != null) {
            profile = primary.findSessionByKey(key);
        }
        if (profile == null) {
            if (fallback != null) {
                profile = fallback.findMemberByPhone(key);
            }
        }
        return profile;
    }

    /**
     * Same two-step order as findLocal, but the fallback matches by user id instead of by phone.
     */
    public UserProfile findCached(String key) {
        UserProfile cached = null;
        if (primary != null) {
            cached = primary.findSession(key);
        }
        if (cached == null) {
            if (fallback != null) {
                cached = fallback.findMemberByUserId(key);
            }
        }
        return cached;
    }

    public void fetchList(String currentUserId, ResultListener<List<BizGroupMember>> listener) {
        if (remote != null) {
            // Passes null as the first argument and the fixed values 0 and 100; results arrive
            // only through the listener.
            remote.searchMembers(null, currentUserId, 0, 100, listener);
        }
    }
}
