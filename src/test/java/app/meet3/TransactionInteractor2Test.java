package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import app.model.Board;
import app.model.BinderTransaction;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class TransactionInteractor2Test {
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
    public void submitsAndReopensAStep() throws Exception {
        BinderSdkApi client = ServiceLocator.getBinderSdkApi();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
        send(client, "REGISTER", "email", "di@example.com", "passcode", "pw");
        send(client, "LOGIN", "type", "local_user", "email", "di@example.com", "password", "pw");
        TransactionInteractor transactions = new TransactionInteractor();
        transactions.setBinder(new Board(send(client, "CREATE_BOARD", "name", "Yard")));
        ActionConfig config1 = new ActionConfig();
        config1.getSteps().put(new JSONObject().put("order_number", 100));
        transactions.createTransaction(config1, keep());
        BinderTransaction transaction = (BinderTransaction) results.remove(0);
        BinderTransaction.Step step = transaction.fetchSteps().get(0);

        TransactionInteractor2 interactor = new TransactionInteractor2();
        interactor.attach(transaction, null);
        BinderTransaction.StepAction approve = BinderTransaction.StepAction.fromJson(new JSONObject().put("id", "approve"));
        interactor.submitStepStatus(step, approve, -1, "{\"note\":\"ok\"}", keep());
        assertTrue(step.isComplete());
        assertEquals("{\"note\":\"ok\"}", step.getCustomData());
        interactor.reopenStep(step, keep());
        assertFalse(step.isComplete());
        assertEquals("[null, null]", results.toString());
    }
}
