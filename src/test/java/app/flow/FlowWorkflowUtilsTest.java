package app.flow;

import static org.junit.Assert.assertEquals;

import com.belrazo.isdk.BinderSdkConfig;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.json.ApiRequest;
import app.meet3.Variables;
import app.model.Workflow;
import app.sdk.client.BinderSdkClient;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class FlowWorkflowUtilsTest {
    private static void send(BinderSdkClient client, ApiRequest request) {
        request.setRequestId(UUID.randomUUID().toString());
        client.sendRequest(request, (response, id) -> { });
    }

    @Test
    public void theConversationNameVariableTakesTheTopicAndOtherTypesAreLeftOut() {
        BinderSdkClient client = (BinderSdkClient) ServiceLocator.getSdkApi();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
        ApiRequest register = new ApiRequest("REGISTER");
        register.putData("email", "cy@example.com");
        register.putData("passcode", "pw");
        send(client, register);
        ApiRequest login = new ApiRequest("LOGIN");
        login.putData("type", "local_user");
        login.putData("email", "cy@example.com");
        login.putData("password", "pw");
        send(client, login);
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.putData("name", "Onboarding");
        create.putData("variables", "[{\"name\":\"v1\",\"label\":\"Conversation\",\"type\":\"FlowConversationName\"},"
                + "{\"name\":\"v2\",\"label\":\"Budget\",\"type\":\"Number\",\"string_value\":\"5\"}]");
        String[] boardId = new String[1];
        create.setRequestId(UUID.randomUUID().toString());
        client.sendRequest(create, (response, id) -> boardId[0] = response.getData().getString("id"));

        List<Variables> items = FlowWorkflowUtilsKt.buildFlowItems(new Workflow(boardId[0], ""), "Kickoff");

        assertEquals(1, items.size());
        assertEquals("v1", items.get(0).getName());
        assertEquals("Kickoff", items.get(0).getString_value());
    }
}
