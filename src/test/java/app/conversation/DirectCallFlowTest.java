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
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.mepwl.bundle.AppDriver;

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
import app.sdk.client.BinderSdkClient;
import call.CallSession;
import session.ServiceLocator;

/**
 * Ann calls Bob from their conversation: the call rings Bob (the meeting is in his list, he is
 * invited to it); when Ann hangs up before he answers, the call ends and he is not invited again.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectCallFlowTest {
    private final BinderSdkClient bob = new BinderSdkClient();

    @Test
    public void callThenHangUp() {
        AppDriver d = new AppDriver().start();
        signUp(d, "ann@example.com", "Ann Lee");
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String ann = ApplicationDelegate.getLastLoginUserId();
        String bobId = bobSignsUp(d);

        // Their conversation.
        BinderSdkApi api = ServiceLocator.getBinderSdkApi();
        String board = send(api, "CREATE_BOARD", null, "name", "Ann and Bob").getString("id");
        send(api, "BOARD_INVITE", board, "user_ids", new JSONArray().put(bobId));
        UserBinder chat = null;
        for (String ub : api.queryItems(ann, "", "user_boards")) {
            if (board.equals(new UserBinder(ann, ub).getBoardId())) chat = new UserBinder(ann, ub);
        }
        int bobsBoards = bob.queryItems(bobId, "", "user_boards").size();

        List<String> shown = new ArrayList<>();
        ChatView view = (ChatView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ChatView.class},
                (proxy, method, args) -> shown.add(method.getName()) ? null : null);
        ChatPresenter presenter = new ChatPresenter();
        presenter.initialize(chat);
        presenter.attachView(view);
        presenter.startAudioCall(false);
        d.idle();
        assertEquals(List.of("showAudioCallProgress", "hideProgress", "updateUI"), shown);
        CallSession call = CallManager.getInstance().getCall();
        assertTrue(MeetManager.isMeetInProgress());
        String meeting = MeetManager.getInstance().getBinderObject().getBinderId();
        assertTrue(bob.queryItems(bobId, "", "user_boards").size() > bobsBoards);
        int rosters = bob.queryItems(meeting, "", "rosters").size();

        // Ann hangs up before Bob answers.
        new LiveMeetPresenter(call).endCall();
        d.idle();
        assertFalse(MeetManager.isMeetInProgress());
        assertTrue(bob.queryItems(meeting, "", "rosters").size() < rosters);
    }

    private static void signUp(AppDriver d, String email, String name) {
        d.click("unlocking_signup").type("signup_email_page_email", email).click("signup_email_page_continue");
        ViewGroup code = d.view("signup_verify_page_code");
        for (int i = 0; i < code.getChildCount(); i++) {
            ((TextView) code.getChildAt(i)).setText(String.valueOf(i + 1));
        }
        d.follow().type("passwordEditText", "Secret#2026x").type("signup_submit_page_full_name", name)
                .click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
    }

    private String bobSignsUp(AppDriver d) {
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = d.app.getCacheDir().getPath();
        config.domainUrl = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        bob.init4(d.app, config);
        send(bob, "REGISTER", null, "email", "bob@example.com", "passcode", "pw", "first_name", "Bob", "last_name", "Ray");
        return send(bob, "LOGIN", null, "email", "bob@example.com", "password", "pw").getString("user_id");
    }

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
