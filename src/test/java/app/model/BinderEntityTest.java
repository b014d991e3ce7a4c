package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belrazo.isdk.BinderSdkConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import action.ActionConfig;
import api.json.ApiRequest;
import api.json.JsonData;
import app.meet3.BinderTodoListInteractor;
import app.meet3.FileUploadManager;
import app.meet3.ResultListener;
import app.meet3.TransactionInteractor;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class BinderEntityTest {
    private final List<Object> made = new ArrayList<>();

    private <T> ResultListener<T> keep() {
        return new ResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                made.add(result);
            }

            @Override
            public void onError2(int code, String message) {
                fail(message);
            }
        };
    }

    private static JsonData send(BinderSdkApi client, String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        return client.sendRequest(request, null).getData();
    }

    @Test
    public void readsTheItemsTheInteractorsCreateInABinder() throws Exception {
        BinderSdkApi client = ServiceLocator.getBinderSdkApi();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
        send(client, "REGISTER", "email", "cy@example.com", "passcode", "pw", "first_name", "Cy");
        String userId = send(client, "LOGIN", "type", "local_user", "email", "cy@example.com", "password", "pw")
                .getString("user_id");
        Board board = new Board(send(client, "CREATE_BOARD", "name", "Depot").getString("id"));

        TransactionInteractor transactions = new TransactionInteractor();
        transactions.setBinder(board);
        ActionConfig action = new ActionConfig();
        action.title = " Approve quote ";
        action.getSteps().put(new JSONObject().put("assignee_user_id", userId).put("order_number", 100))
                .put(new JSONObject().put("order_number", 200));
        transactions.createTransaction(action, keep());
        FileUploadManager files = new FileUploadManager();
        files.setBinder(board);
        files.createClipFile2(null, "/clips/walk.mp4", "Site walk", 640, 480, null, null, 9000, false, null, keep());
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.subscribeTodos(board, null);
        todos.createTodoFull("Fix the gate", null, null, -1, -1, false, keep());

        assertEquals("Depot", board.getName());
        BinderTransaction transaction = (BinderTransaction) made.get(0);
        assertEquals("Approve quote", transaction.getTitle());
        List<BinderTransaction.Step> steps = transaction.fetchSteps();
        assertEquals(2, steps.size());
        assertEquals(userId, steps.get(0).getAssignee().getUserId());
        assertEquals(200, steps.get(1).getOrderNumber());
        assertEquals("Site walk", ((Binder3) made.get(1)).getName());
        assertEquals("Fix the gate", ((WorkflowTask) made.get(2)).getName());
    }
}
