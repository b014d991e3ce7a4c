package app.meet3;

import static org.junit.Assert.assertEquals;

import com.belrazo.isdk.BinderSdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import app.model.Board;
import app.model.Feed;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class BinderFeedsInteractorTest {
    private final List<Object> results = new ArrayList<>();

    private <T> ResultListener<T> keep() {
        return new ResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError2(int code, String message) {
                results.add(code);
            }
        };
    }

    private static String send(BinderSdkApi client, String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        return client.sendRequest(request, null).getData().getString("id");
    }

    @Test
    public void postsACommentAsAFeedToTheBindersSubscriber() {
        BinderSdkApi client = ServiceLocator.getBinderSdkApi();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
        send(client, "REGISTER", "email", "fay@example.com", "passcode", "pw");
        send(client, "LOGIN", "type", "local_user", "email", "fay@example.com", "password", "pw");
        Board board = new Board(send(client, "CREATE_BOARD", "name", "Gate"));
        List<Feed> added = new ArrayList<>();
        BinderFeedsInteractor feeds = new BinderFeedsInteractor();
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
        feeds.listDocuments(keep());
        feeds.createDocumentFromTemplate(" Gate is fixed ", null, null, null, null, null, keep());

        assertEquals("[]", results.get(0).toString());
        assertEquals(((Feed) results.get(1)).getId(), added.get(0).getId());
        assertEquals(102, added.get(0).getType());
        assertEquals("Gate is fixed", added.get(0).getBoardComment().getText());
    }
}
