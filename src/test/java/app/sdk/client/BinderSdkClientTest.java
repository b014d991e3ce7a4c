/*
 * Drives the shared binder SDK client end to end through JSON requests. Each test resets the
 * client taken from the service locator, registers and logs in a user, then checks both the
 * replies and the values read back from the client. The send helper builds a request with a random
 * id and key/value data, and expects exactly one reply before sendRequest returns. The second test
 * also subscribes to a meeting's roster list and records the operations pushed while users join
 * and leave.
 */
package app.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.belrazo.isdk.BinderSdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class BinderSdkClientTest {
    private BinderSdkClient client;

    @Before
    public void setUp() {
        // The client the entities read through, on a fresh core.
        client = (BinderSdkClient) ServiceLocator.getBinderSdkApi();
        // The locator hands out one shared client, so shutting it down before init4 gives each
        // test a fresh core on the same instance; the cast throws if the locator returns another
        // implementation.
        client.shutdown();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
    }

    /**
     * data is read as name/value pairs, key at i and value at i + 1, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key; a null objectId leaves the request without
     * one.
     */
    private JsonResponse send(String type, String objectId, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        if (objectId != null) {
            request.setObjectId(objectId);
        }
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        List<JsonResponse> answers = new ArrayList<>();
        client.sendRequest(request, (response, id) -> answers.add(response));
        // The callback has to fire inside sendRequest; a reply delivered later leaves the list
        // empty and fails this size check.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void signsUpLogsInAndCreatesABinder() {
        assertTrue(send("REGISTER", null, "email", "ann@example.com", "passcode", "s3cret",
                "first_name", "Ann", "last_name", "Lee").isSuccess());
        // A login with the wrong password fails and must not move the client out of NONE.
        assertFalse(send("LOGIN", null, "type", "local_user", "email", "ann@example.com",
                "password", "wrong").isSuccess());
        assertEquals(BinderSdkApi.SyncState.NONE, client.getSyncState());

        assertTrue(send("LOGIN", null, "type", "local_user", "email", "ann@example.com",
                "password", "s3cret").isSuccess());
        shadowOf(Looper.getMainLooper()).idle(); // the core reports the state once the login has returned
        assertEquals(BinderSdkApi.SyncState.ONLINE, client.getSyncState());
        // The id comes from the successful login, and first_name reads back the value that
        // REGISTER stored.
        String userId = client.getUserId();
        assertEquals("Ann", client.getStringValue(userId, "", "first_name"));

        JsonResponse created = send("CREATE_BOARD", null, "name", "Roof repairs", "description", "North wing");
        // The id from the create reply is compared below with the board the user's board entity
        // points to.
        String boardId = created.getData().getString("id");
        // The binder is read back through the user's board entity.
        UserBinder binder = new UserBinder(userId, client.queryItems(userId, "", "user_boards").get(0));
        assertEquals(boardId, binder.getBoardId());
        assertEquals("Roof repairs", binder.getBoard().getName());
        assertEquals("North wing", binder.getBoard().getDescription());
        assertEquals(userId, binder.getOwner().getUserId());
    }

    @Test
    public void startsAMeetingAndPushesRosterChangesToItsSubscriber() {
        send("REGISTER", null, "email", "bo@example.com", "passcode", "pw", "first_name", "Bo");
        send("LOGIN", null, "type", "local_user", "email", "bo@example.com", "password", "pw");
        // The START_MEET reply carries both the meeting's board id and the key that others use to
        // join it.
        JsonResponse started = send("START_MEET", null, "topic", "Site visit");
        String boardId = started.getData().getString("board_id");
        String meetKey = started.getData().getString("meet_key");

        List<String> initial = new ArrayList<>();
        List<String> pushed = new ArrayList<>();
        ApiRequest subscribe = new ApiRequest("RETRIEVE_LIST");
        subscribe.setRequestId(UUID.randomUUID().toString());
        subscribe.setObjectId(boardId);
        subscribe.putData("property", "rosters");
        // onProgress gets the current roster list, here only the host, while onError gets each
        // later push; both record only the first roster of each reply.
        client.loadBinder(subscribe.getRequestId(), new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                initial.add(response.getData().getObjectList("rosters").get(0).getString("first_name"));
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                pushed.add(response.getData().getObjectList("rosters").get(0).getString("operation"));
            }
        });
        client.cancelRequest(subscribe);
        assertEquals("[Bo]", initial.toString());

        // A key that matches no meeting is refused outright.
        assertFalse(send("JOIN_MEET", null, "meet_key", "000").isSuccess());
        // While the meeting is locked, even the right key is refused; after MEET_UNLOCK the same
        // join succeeds.
        send("MEET_LOCK", boardId);
        assertFalse(send("JOIN_MEET", null, "meet_key", meetKey, "my_roster_name", "Guest").isSuccess());
        send("MEET_UNLOCK", boardId);
        assertTrue(send("JOIN_MEET", null, "meet_key", meetKey, "my_roster_name", "Guest").isSuccess());
        assertTrue(send("LEAVE_MEET", null, "meet_key", meetKey).isSuccess());
        // Both rosters of the logged-in user leave; the meeting ends with its last roster.
        assertEquals("[ADD, DELETE, DELETE]", pushed.toString());
        // An end_time above zero shows that the meeting was closed once its last roster left.
        assertTrue(client.getLongValue(boardId, "", "end_time") > 0);
    }
}
