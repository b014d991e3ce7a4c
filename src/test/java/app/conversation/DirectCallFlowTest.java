/*
 * Drives a one-to-one audio call without the chat screen. Ann signs up through the screens, Bob is
 * a second device, and their conversation is made by raw requests. A ChatPresenter bound to that
 * conversation and to a recording proxy view starts the call. The test checks that the meeting is
 * live and shows up in Bob's list, then ends it through a LiveMeetPresenter on the same call and
 * checks that the meeting stops and Bob's roster count drops.
 */
package app.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import api.json.JsonData;
import app.call3.CallManager;
import app.kit.ApplicationDelegate;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import call.CallSession;
import session.ServiceLocator;

/**
 * Ann calls Bob from their conversation: the call rings Bob (the meeting is in his list, he is
 * invited to it); when Ann hangs up before he answers, the call ends and he is not invited again.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectCallFlowTest {
    private SecondDevice bob;

    @Test
    public void callThenHangUp() {
        AppDriver d = new AppDriver().start();
        signUp(d, "ann@example.com", "Ann Lee");
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String ann = ApplicationDelegate.getLastLoginUserId();
        bob = new SecondDevice(d, "bob@example.com", "Bob", "Ray");
        String bobId = bob.userId;

        // Their conversation.
        BinderSdkApi api = ServiceLocator.getBinderSdkApi();
        String board = send(api, "CREATE_BOARD", null, "name", "Ann and Bob").getString("id");
        send(api, "BOARD_INVITE", board, "user_ids", new JSONArray().put(bobId));
        UserBinder chat = null;
        // Ann's user_boards items are scanned for the one whose board id is the new board; if none
        // matches, chat stays null when the presenter is initialized.
        for (String ub : api.queryItems(ann, "", "user_boards")) {
            if (board.equals(new UserBinder(ann, ub).getBoardId())) chat = new UserBinder(ann, ub);
        }
        // Counted before the call, so the later check can see the meeting added to Bob's list.
        int bobsBoards = bob.client.queryItems(bobId, "", "user_boards").size();

        List<String> shown = new ArrayList<>();
        // Each call on the view records its method name, and the handler returns null either way.
        ChatView view = (ChatView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ChatView.class},
                (proxy, method, args) -> shown.add(method.getName()) ? null : null);
        ChatPresenter presenter = new ChatPresenter();
        presenter.initialize(chat);
        presenter.attachView(view);
        presenter.startAudioCall(false);
        d.idle();
        // The whole list is compared, so any extra view call or a change in order fails.
        assertEquals(List.of("updateUI", "showAudioCallProgress", "hideProgress", "updateUI"), shown);
        CallSession call = CallManager.getInstance().getCall();
        assertTrue(MeetManager.isMeetInProgress());
        String meeting = MeetManager.getInstance().getBinderObject().getBinderId();
        assertTrue(bob.client.queryItems(bobId, "", "user_boards").size() > bobsBoards);
        // Taken while Bob is invited, as the baseline for the count after the hang-up.
        int rosters = bob.client.queryItems(meeting, "", "rosters").size();

        // Ann hangs up before Bob answers.
        new LiveMeetPresenter(call).endCall();
        d.idle();
        assertFalse(MeetManager.isMeetInProgress());
        assertTrue(bob.client.queryItems(meeting, "", "rosters").size() < rosters);
    }

    private static void signUp(AppDriver d, String email, String name) {
        d.signUp(email, name);
    }

    /**
     * The request id is the type itself. Data come in key-then-value pairs, and an odd count
     * throws on the missing value.
     */
    private static JsonData send(BinderSdkApi client, String type, String objectId, Object... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        request.setObjectId(objectId);
        for (int i = 0; i < data.length; i += 2) {
            request.putData((String) data[i], data[i + 1]);
        }
        return client.sendRequest(request, null).getData();
    }
}
