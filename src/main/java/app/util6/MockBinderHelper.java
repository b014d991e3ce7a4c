package app.util6;

import com.belrazo.util.Log;

import app.meet3.BinderInteractorImpl;
import app.meet3.ResultCallback;
import app.meet3.ResultListener;
import app.model.UserBinder;

/**
 * Turns a mock binder (one whose id starts with "mock", shown before anything is on the server)
 * into a real binder.
 */
public class MockBinderHelper {
    private static final String TAG = "MockBinderHelper";

    /**
     * Creates the real binder for the given mock binder id, the same plain binder of the user's
     * own that the temp conversation is made from, and reports the outcome to the callback.
     */
    public static void convertToBinder(String mockBinderId, final ResultCallback<Void> callback) {
        Log.d(TAG, "convertToBinder: mockBinderId=" + mockBinderId);
        new BinderInteractorImpl().createItem(null, null, 0, false, false, null, null, null, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder result) {
                Log.d(TAG, "convertToBinder: created binder " + (result != null ? result.getId() : null));
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "convertToBinder: errorCode=" + errorCode + ", message=" + message);
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }
            }
        });
    }
}
