package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.isdk.BinderSdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import app.model.Base;
import app.model.Board;
import app.model.WorkflowTask;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class BinderTodoListInteractorTest {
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
    public void listsTheOpenTodosOnceOneIsMarkedDone() {
        BinderSdkApi client = ServiceLocator.getBinderSdkApi();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
        send(client, "REGISTER", "email", "gil@example.com", "passcode", "pw");
        send(client, "LOGIN", "type", "local_user", "email", "gil@example.com", "password", "pw");
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.subscribeTodos(new Board(send(client, "CREATE_BOARD", "name", "Shed")), null);
        todos.createTodoFull("Paint", null, null, -1, -1, false, keep());
        todos.createTodoFull("Sand", null, null, -1, -1, false, keep());
        WorkflowTask paint = (WorkflowTask) results.get(0);

        TodoProfileInteractor profile = new TodoProfileInteractor();
        profile.bindSessionListener(paint, null);
        profile.setNotificationsEnabled(true, keep());
        todos.retrieveOpenedTodoList2(keep());

        assertTrue(paint.isCompleted());
        List<Base> open = (List<Base>) results.get(3);
        assertEquals(1, open.size());
        assertEquals("Sand", open.get(0).getName());
    }
}
