/*
 * Loads the binders for one selected user profile or group, sorts them and hands them to the
 * attached list view. loadContact picks the source: a user installs a SharedBinderLoader and a
 * group installs a TeamRepository. loadContacts then queries whichever source is set, checking the
 * user loader first. The item listener registered in bindModel reloads the whole list whenever
 * items are added, removed or updated, and attachView starts the first load. Results are not shown
 * while no view is attached, and destroy releases both loaders and clears the item source's cache.
 */
package app.contacts.mvp;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model.BinderEntity;
import app.model.Group;
import app.model.UserBinder;
import app.model.UserProfile;
import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.BoardLoader;
import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.SharedBinderLoader;
import app.meet3.TeamRepository;
import session.ServiceLocator;

class ContactListPresenterImpl implements ContactListPresenter, BoardApi.ItemListener {

    private static final String TAG = "x";

    /**
     * Used only for change notifications and the archived listing started in bindModel, never as
     * the list source.
     */
    private BoardApi userSource;
    /**
     * Set only when a user profile is selected; takes precedence over teamSource in loadContacts,
     * so a user selection wins even if a group was selected earlier.
     */
    private BoardLoader contactSource;
    /**
     * Set only when a group is selected; useless without selectedTeam, which loadContacts also
     * requires.
     */
    private BizGroupInteractor teamSource;

    /**
     * Shared by both load paths so user and group lists sort the same way.
     */
    Comparator<UserBinder> comparator = (a, b) -> compareContacts(a, b);

    private ContactListView view;

    private UserProfile selectedUser;
    private Group selectedTeam;

    /**
     * Orders entries in four tiers: conversations, then relations with a nonzero social type, then
     * relations with social type 0, then everything else; inside a tier the newest last feed
     * timestamp comes first. For example, a conversation with timestamp 5 sorts before a relation
     * with social type 3 and timestamp 9, and two conversations with timestamps 100 and 200 give
     * compare(200, 100) = 1, putting the 200 one first.
     */
    private static int compareContacts(UserBinder item1, UserBinder item2) {
        if (item1.isConversation() && item2.isConversation()) {
            return Long.compare(item2.getLastFeedTimestamp(), item1.getLastFeedTimestamp());
        }

        if (item1.isConversation()) {
            return -1;
        }

        if (item2.isConversation()) {
            return 1;
        }

        if (item1.isRelation() && item1.getSocialType() != 0 &&
                item2.isRelation() && item2.getSocialType() != 0) {
            return Long.compare(item2.getLastFeedTimestamp(), item1.getLastFeedTimestamp());
        }

        if (item1.isRelation() && item1.getSocialType() != 0) {
            return -1;
        }
        if (item2.isRelation() && item2.getSocialType() != 0) {
            return 1;
        }

        if (item1.isRelation() && item1.getSocialType() == 0 &&
            item2.isRelation() && item2.getSocialType() == 0) {
            return Long.compare(item2.getLastFeedTimestamp(), item1.getLastFeedTimestamp());
        }

        if (item1.isRelation() && item1.getSocialType() == 0) {
            return -1;
        }

        if (item2.isRelation() && item2.getSocialType() == 0) {
            return 1;
        }

        return Long.compare(item2.getLastFeedTimestamp(), item1.getLastFeedTimestamp());
    }

    @Override
    public void bindModel(Void params) {
        // Registers this presenter before requesting items so the onItems callbacks can trigger
        // reloads.
        this.userSource = new BinderInteractorImpl();
        this.userSource.addListener(this);
        this.userSource.listArchivedItems(true, null);
    }

    @Override
    public void attachView(ContactListView view) {
        // The view must be stored before loading, because both result callbacks skip showing when
        // view is null.
        this.view = view;
        loadContacts();
    }

    @Override
    public void onItemsAdded(List<UserBinder> items) {
        // Every change reloads and re-sorts the full list instead of patching the shown one.
        loadContacts();
    }

    @Override
    public void onItemsRemoved(List<UserBinder> items) {
        loadContacts();
    }

    @Override
    public void onItemsUpdated(List<UserBinder> items) {
        loadContacts();
    }

    /**
     * Does nothing when neither source is set, for example before loadContact or for a target that
     * is neither a UserProfile nor a Group, leaving the view unchanged.
     */
    public void loadContacts() {
        if (this.contactSource != null) {
            this.contactSource.loadBoards(new ResultListener<List<UserBinder>>() {

                @Override
                public void onSuccess(List<UserBinder> binders) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        // Sorts the received list in place; on this path only when a view is
                        // attached, unlike the group path below, which sorts first.
                        Collections.sort(binders, comparator);
                        view.showContacts(binders);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        // Null tells the view that loading failed rather than returning no
                        // contacts.
                        view.showContacts(null);
                    }
                }
            });

        } else if (this.teamSource != null && this.selectedTeam != null){
            this.teamSource.retrieveGroupBinders(selectedTeam, new ResultListener<List<UserBinder>>() {

                @Override
                public void onSuccess(List<UserBinder> binders) {
                    Log.i(TAG, "onCompleted()");
                    Collections.sort(binders, comparator);
                    if (view != null) {
                        view.showContacts(binders);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showContacts(null);
                    }
                }
            });
        }
    }

    /**
     * Only records the source; no load starts here, so the list appears on the next attachView or
     * item change.
     */
    @Override
    public void loadContact(BinderEntity target) {
        if (target instanceof UserProfile) {
            selectedUser = (UserProfile)target;
            // The cast reaches subscribe, which is not on BoardLoader; the loader is subscribed
            // with the current session and user before any load uses it.
            this.contactSource = new SharedBinderLoader();
            ((SharedBinderLoader)this.contactSource).subscribe(ServiceLocator.current(), selectedUser);
        } else if (target instanceof Group) {
            selectedTeam = (Group)target;
            this.teamSource = new TeamRepository();
        }
    }

    @Override
    public void detachView() {
        // Callbacks that finish after this are ignored through the view null checks.
        this.view = null;
    }

    @Override
    public void destroy() {
        // Each source is nulled after release, so a second destroy does nothing and loadContacts
        // cannot reach a released loader.
        if (this.contactSource != null) {
            this.contactSource.release();
            this.contactSource = null;
        }

        if (this.userSource != null) {
            this.userSource.clearCache();
            this.userSource = null;
        }

        if (this.teamSource != null) {
            this.teamSource.release();
            this.teamSource = null;
        }
    }
}
