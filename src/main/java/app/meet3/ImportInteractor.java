/*
 * Declares setup with a profile and an ImportListener that has no methods, a release, and one
 * asynchronous import of an entry reported through a Void callback.
 */
package app.meet3;

import app.model.NestedEntity;
import app.model.StubItem;
import app.model.UserProfile;

public interface ImportInteractor {
    interface ImportListener {

    }

    void initialize(UserProfile userProfile, ImportListener listener);

    void release();

    void importEntryTo2(StubItem connector, NestedEntity binderBe, String entityId, final ResultCallback<Void> callback);
}
