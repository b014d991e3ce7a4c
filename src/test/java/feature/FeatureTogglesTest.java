/*
 * Runs end to end through the SDK client under Robolectric. The test registers and signs in a
 * local user, starts the session, then checks the value FeatureToggles reports for one flag. The
 * build's resource boolean is the default. A value in group_settings replaces it, and a value in
 * group_caps replaces that in turn. The steps must run in this order: init4, register, login, idle
 * the main looper, start the session, init the toggles.
 */
package feature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.json.ApiRequest;
import app.res.FeatureFlags;
import app.sdk.client.BinderSdkClient;
import app.sync.SessionManager;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class FeatureTogglesTest {
    private final BinderSdkClient sdk = (BinderSdkClient) ServiceLocator.getSdkApi();

    /**
     * The data arguments are key, value pairs in turn; for example, send("LOGIN", "type",
     * "local_user", ...) puts type=local_user. Each request gets a fresh random id, and the
     * response is ignored.
     */
    private void send(String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(UUID.randomUUID().toString());
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        sdk.sendRequest(request, (response, id) -> { });
    }

    @Test
    public void orgSettingsOverrideTheBuildAndTheUserCapsOverrideBoth() {
        Application app = RuntimeEnvironment.getApplication();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = app.getCacheDir().getPath();
        sdk.init4(app, config);
        send("REGISTER", "email", "ann@example.com", "passcode", "pw");
        send("LOGIN", "type", "local_user", "email", "ann@example.com", "password", "pw");
        shadowOf(Looper.getMainLooper()).idle(); // the core reports the user signed in once the login has returned
        SessionManager.getInstance().start(app, sdk.getUserId());
        FeatureToggles toggles = FeatureToggles.getInstance();
        toggles.init(app);
        int id = FeatureFlags.CREATE_BINDER;
        boolean build = app.getResources().getBoolean(id);
        assertEquals(build, toggles.isEnabled(id));

        // The org's settings are read from the SDK's store; the signed-in user's object stands in for the org here.
        send("UPDATE_ME", "group_settings", "{\"CREATE_BINDER\":" + !build + "}");
        SessionManager.getInstance().getMessageCache().setGroupId(sdk.getUserId());
        // The org setting is !build, so a change from the build value proves the org setting won.
        assertEquals(!build, toggles.isEnabled(id));

        // The caps now hold the build value while the org setting still holds !build, so getting
        // build back shows the caps win over both.
        send("UPDATE_ME", "group_caps", "{\"CREATE_BINDER\":" + build + "}");
        SessionManager.getInstance().getMessageCache().setGroupId(sdk.getUserId());
        assertEquals(build, toggles.isEnabled(id));
    }
}
