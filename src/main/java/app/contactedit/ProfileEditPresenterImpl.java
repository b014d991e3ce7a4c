/*
 * Loads the member profile once, when the object is built, and shows it when a view attaches. A
 * save sends up to two requests through the interactor, one for the name and title and one for the
 * avatar, with a shared pending count. The view gets onSuccess once every request in the current
 * save succeeds, and a generation number drops replies from any earlier save.
 */
package app.contactedit;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultCallback;
import app.meet3.ResultListener;
import app.model.Member;
import app.util4.ActorNameUtils;

public final class ProfileEditPresenterImpl implements AccountPresenter {
    private static final String TAG = "k";
    private AccountView view;
    /**
     * Number of requests still outstanding for the current save; reset to 0 at the start of each
     * save.
     */
    private int pending = 0;
    /**
     * Incremented on every save; replies from an earlier save are ignored.
     */
    private int generation = 0;

    private final EntryStore service;
    private final Member profile;

    private final ResultListener<Void> cb;
    {
        this.cb = new ResultListener<Void>() {
            public void onSuccess(Void response) {
                // An error never decrements pending, so once one request in a save fails,
                // onSuccess can't follow for that save.
                if (--ProfileEditPresenterImpl.this.pending <= 0 && ProfileEditPresenterImpl.this.view != null) {
                    ProfileEditPresenterImpl.this.view.hideProgress();
                    ProfileEditPresenterImpl.this.view.onSuccess();
                }
            }

            public void onError2(int code, String message) {
                Log.e(ProfileEditPresenterImpl.TAG, "save failed, code={}, msg={}", code, message);
                if (ProfileEditPresenterImpl.this.view != null) {
                    ProfileEditPresenterImpl.this.view.hideProgress();
                    ProfileEditPresenterImpl.this.view.showUpdateError(code);
                }

            }
        };
    }

    {
        service = MyProfileInteractorImpl.getInstance();
        profile = service.getConfig();
    }

    @Override
    public void attachView(AccountView view) {
        this.view = view;
        this.view.showAccount(this.profile);
    }

    public void updateCredentials(String name, String title, String thumbnailAvatar, String mediumAvatar, String largeAvatar) {
        boolean hasNameChanged = false;
        boolean hasAvatarChange = false;
        String firstName = null;
        String lastName = null;
        // Resetting pending and bumping the generation here cuts off any save still in flight,
        // because its replies now fail the generation check in forSave.
        this.pending = 0;
        final ResultListener<Void> saveCb = forSave(++this.generation);

        // Example: a name equal to the stored full name becomes null and nothing is sent for it. A
        // changed title also sets hasNameChanged, so both go in the same fields request.
        if (name == null || name.equals(this.profile.getFullName())) {
            name = null;
        } else {
            hasNameChanged = true;
            firstName = ActorNameUtils.getFirstName(name);
            lastName = ActorNameUtils.getLastName(name);
        }

        String oldTitle = this.profile.getTitle();
        if (title.equals(oldTitle)) {
            title = null;
        } else {
            hasNameChanged = true;
        }

        if (!TextUtils.isEmpty(largeAvatar) || !TextUtils.isEmpty(thumbnailAvatar) || !TextUtils.isEmpty(mediumAvatar)) {
            hasAvatarChange = true;
        }

        if (hasNameChanged) {
            ++this.pending;
        }

        if (hasAvatarChange) {
            ++this.pending;
        }

        // With nothing to send, success is reported at once and no progress is shown.
        if (this.pending == 0) {
            this.view.onSuccess();
        } else {
            this.view.showProgress();
            if (hasNameChanged) {
                this.service.updateEntryFields(name, firstName, lastName, title, null, null, saveCb);
            }

            if (hasAvatarChange) {
                service.moveEntry(thumbnailAvatar, mediumAvatar, largeAvatar, saveCb);
            }
        }

    }

    /**
     * Captures the generation at save time and forwards to cb only if no newer save has started
     * since.
     */
    private ResultListener<Void> forSave(final int gen) {
        return new ResultListener<Void>() {
            public void onSuccess(Void response) {
                if (gen == ProfileEditPresenterImpl.this.generation) {
                    ProfileEditPresenterImpl.this.cb.onSuccess(response);
                }
            }

            public void onError2(int code, String message) {
                if (gen == ProfileEditPresenterImpl.this.generation) {
                    ProfileEditPresenterImpl.this.cb.onError2(code, message);
                }
            }
        };
    }

    @Override
    public Member getAccount() {
        return this.profile;
    }

    /**
     * Only clears the view, so callbacks arriving later still check pending but skip the view
     * calls.
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.view = null;
    }
}
