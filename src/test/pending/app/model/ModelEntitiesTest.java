package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.isdk.BinderSdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

/**
 * Entities of each family read the objects that the core's stand-in holds, by object id, entity
 * id and property name.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelEntitiesTest {
    private BinderSdkApi store;
    private String boardId;

    @Before
    public void setUp() {
        store = ServiceLocator.getBinderSdkApi();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        store.init4(RuntimeEnvironment.getApplication(), config);
        String email = UUID.randomUUID() + "@example.com";
        send("REGISTER", null, null, "email", email, "passcode", "pw", "first_name", "Ann");
        send("LOGIN", null, null, "type", "local_user", "email", email, "password", "pw");
        boardId = send("CREATE_BOARD", null, null, "name", "Roof repairs").getData().getString("id");
    }

    private JsonResponse send(String type, String objectId, String itemId, Object... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        if (objectId != null) {
            request.setObjectId(objectId);
        }
        if (itemId != null) {
            request.setItemId(itemId);
        }
        for (int i = 0; i < data.length; i += 2) {
            request.putData((String) data[i], data[i + 1]);
        }
        JsonResponse[] answer = new JsonResponse[1];
        store.sendRequest(request, (response, id) -> answer[0] = response);
        assertTrue(type, answer[0].isSuccess());
        return answer[0];
    }

    private String create(String type, Object... data) {
        return send(type, boardId, null, data).getData().getString("id");
    }

    @Test
    public void userBinderReadsItsMeetAndRecurrentCopy() {
        String userId = store.getUserId();
        String userBoard = store.queryItems(userId, "", "user_boards").get(0);
        send("UPDATE_USER_BOARD", userId, userBoard, "board_id", boardId, "is_meet", true,
                "scheduled_start_time", 1700000000000L, "original_recurrent_meet_userboard", "ub-first");

        UserBinder binder = new UserBinder(userId, userBoard);
        assertEquals(boardId, binder.getBoardId());
        assertTrue(binder.isMeet());
        assertEquals(1700000000000L, binder.getScheduledStartTime());
        UserBinder copy = binder.createRecurrentCopy();
        assertEquals("ub-first", copy.getId());
        assertEquals(userId, copy.getObjectId());
    }

    @Test
    public void transactionFetchesItsStepsInOrder() {
        String txn = create("CREATE_TRANSACTION", "title", "Sign off", "status", 30);
        create("CREATE_STEP", "status", 20, "order_number", "2");
        create("CREATE_STEP", "status", 10, "order_number", "1");

        BinderTransaction transaction = BinderTransaction.create(boardId, txn);
        assertEquals("Sign off", transaction.getTitle());
        assertTrue(transaction.isPastDraft());
        List<BinderTransaction.Step> steps = transaction.fetchSteps();
        assertEquals(2, steps.size());
        assertEquals(10, steps.get(0).getStatus());
        assertEquals(20, steps.get(1).getStatus());
    }

    @Test
    public void binderFileReadsNameExtensionAndFirstPage() {
        String page = create("CREATE_PAGE", "name", "Page 1");
        String id = create("CREATE_FILE", "name", "Plan.PDF", "page_count", 3, "first_page", page);

        BinderFile file = new BinderFile();
        file.setObjectId(boardId);
        file.setId(id);
        assertEquals("Plan.PDF", file.getName());
        assertEquals("pdf", file.getExtension());
        assertEquals(3, file.getPageCount());
        assertEquals(page, file.getFirstPage().getId());
    }

    @Test
    public void todoPointsAtItsTransaction() {
        String txn = create("CREATE_TRANSACTION", "title", "Sign off");
        String id = create("CREATE_TODO", "name", "Call roofer", "due_date", 1700000000000L,
                "base_object_type", BaseObjectType.TRANSACTION, "base_object", txn);

        BinderTodo todo = new BinderTodo();
        todo.setObjectId(boardId);
        todo.setId(id);
        assertEquals("Call roofer", todo.getName());
        assertEquals(1700000000000L, todo.getDueDate());
        BinderTransaction transaction = (BinderTransaction) todo.getBaseObject();
        assertEquals(txn, transaction.getId());
        assertEquals("Sign off", transaction.getTitle());
    }
}
