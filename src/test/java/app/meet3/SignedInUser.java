package app.meet3;

import com.belrazo.isdk.BinderSdkConfig;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import api.json.JsonData;
import app.model.Board;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

/** A new user, signed up and logged in on the client the entities read through; keeps what interactors answer. */
public class SignedInUser {
    public final BinderSdkApi client = ServiceLocator.getBinderSdkApi();
    public final List<Object> results = new ArrayList<>();
    public final String userId;

    public SignedInUser(String email) {
        client.shutdown(); // a fresh core: tests share the one client
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
        send("REGISTER", "email", email, "passcode", "pw");
        userId = send("LOGIN", "type", "local_user", "email", email, "password", "pw").getString("user_id");
    }

    public JsonData send(String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        return client.sendRequest(request, null).getData();
    }

    public Board newBoard(String name) {
        return new Board(send("CREATE_BOARD", "name", name).getString("id"));
    }

    /** Keeps each answer; an error is kept as its code. */
    public <T> ResultListener<T> keep() {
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
}
