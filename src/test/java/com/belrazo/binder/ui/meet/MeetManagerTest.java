package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.meetsdk.ParticipantState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import app.model.SessionRoster;
import app.sdk.BinderSdkApi;
import app.sdk.client.BinderSdkClient;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class MeetManagerTest {
    private static void send(BinderSdkApi sdk, String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        for (int i = 0; i < data.length; i += 2) request.putData(data[i], data[i + 1]);
        sdk.sendRequest(request, (response, id) -> { });
    }

    @Test
    public void startsAMeetingThatASecondMemberJoins() {
        Application app = RuntimeEnvironment.getApplication();
        BinderSdkClient sdk = (BinderSdkClient) ServiceLocator.getInstance();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = app.getCacheDir().getPath();
        sdk.init4(app, config);
        send(sdk, "REGISTER", "email", "ann@example.com", "passcode", "pw", "first_name", "Ann");
        send(sdk, "LOGIN", "type", "local_user", "email", "ann@example.com", "password", "pw");
        MeetManager.init(app);

        List<String> started = new ArrayList<>();
        MeetManager.getInstance().startMeetWithDefaults("Site visit", null, new MeetManager.StartListener() {
            @Override
            public void onStarted(String sessionKey) { started.add(sessionKey); }

            @Override
            public void onFailed(int errCode, String errMsg) { started.add("failed " + errCode + " " + errMsg); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, started.size());
        assertNotNull(MeetManager.getInstance().getSessionKey());

        // A guest joins the meeting by its key from another device.
        send(sdk, "JOIN_MEET", "meet_key", started.get(0), "my_roster_name", "Guest");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (ParticipantState roster : MeetManager.getInstance().getRosters()) names.add(((SessionRoster) roster).getFirstName());
        assertEquals("[Ann, Guest]", names.toString());
    }
}
