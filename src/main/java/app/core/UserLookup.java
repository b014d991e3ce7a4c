/*
 * Looks up users through a new file service obtained from TermsManager on each call. It offers one
 * lookup that returns a value directly, one asynchronous query whose errors are mapped by
 * ErrorMapper, and one timestamp update passed straight through.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;
import app.ui.listener.ResultCallback;
import app.meet3.ResultListener;

public class UserLookup {

    public static UserBinder findUser(String userId)
    {
        // The list collects the callback's result so it can be read once getItemByToken returns. A
        // result not yet delivered by then, or an error, leaves it empty and null is returned.
        final List<UserBinder> results = new ArrayList<>();

        TermsManager.getInstance().newFileService().getItemByToken(userId, new ResultListener<UserBinder>() {

            @Override
            public void onSuccess(UserBinder binder) {
                results.add(binder);
            }

            @Override
            public void onError2(int errorCode, String reason) {
            }
        });

        if (!results.isEmpty()) {
            return results.get(0);
        }
        return null;
    }

    public static void getUser(String uniqueId, final ResultCallback<UserBinder> callback)
    {
        TermsManager.getInstance().newFileService().queryMeet(uniqueId, new ResultListener<UserBinder>() {

            @Override
            public void onSuccess(UserBinder binder) {
                callback.onSuccess(binder);
            }

            @Override
            public void onError2(int errorCode, String reason) {
                // The raw code becomes a shared code plus its message; e.g. 404 gives 7, "Some
                // object related with the request is invalid".
                int errCode = ErrorMapper.toErrorCode(errorCode);
                String message = ErrorMapper.getErrorMessage(errCode);
                callback.onError(errCode, message);
            }
        });
    }

    public static void updateTimestamp(UserBinder user, long timestamp, ResultListener<Void> listener) {
        // Success and errors reach the listener unchanged.
        TermsManager.getInstance().newFileService().setItemTimestamp(user, timestamp, listener);
    }
}
