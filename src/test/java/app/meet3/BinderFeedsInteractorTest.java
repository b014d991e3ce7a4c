/*
 * Checks that a comment created through BinderFeedsInteractor reaches the listener bound to the
 * board as an added feed, with its text trimmed. Both calls answer into SignedInUser.keep(), so
 * the results list fills in call order: the listing from listDocuments first, then the created
 * feed.
 */
package app.meet3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.model.Board;
import app.model.Feed;

@RunWith(RobolectricTestRunner.class)
public class BinderFeedsInteractorTest {
    @Test
    public void postsACommentAsAFeedToTheBindersSubscriber() {
        SignedInUser user = new SignedInUser("fay@example.com");
        Board board = user.newBoard("Gate");
        List<Feed> added = new ArrayList<>();
        BinderFeedsInteractor feeds = new BinderFeedsInteractor();
        // Only onDocumentsAdded records anything, so the test sees just the added feeds.
        feeds.bindSession(board, new DocumentService.DocumentListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onDocumentsAdded(List<Feed> documents) {
                added.addAll(documents);
            }

            @Override
            public void onDocumentsChanged(List<Feed> documents) {
            }

            @Override
            public void onDocumentsRemoved(List<Feed> documents) {
            }
        }, null);
        feeds.listDocuments(user.keep());
        // The surrounding spaces are expected to be trimmed, as the last assertion checks.
        feeds.createDocumentFromTemplate(" Gate is fixed ", null, null, null, null, null, user.keep());

        // The board is new, so the listing taken before the comment is expected to be empty.
        assertEquals("[]", user.results.get(0).toString());
        // The feed handed back to the caller and the one the listener received must share an id.
        assertEquals(((Feed) user.results.get(1)).getId(), added.get(0).getId());
        assertEquals(102, added.get(0).getType());
        assertEquals("Gate is fixed", added.get(0).getBoardComment().getText());
    }
}
