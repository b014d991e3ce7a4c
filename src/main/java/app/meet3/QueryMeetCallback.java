/*
 * Decides how a JOIN_MEET request built by joinMeet is sent once queryMeet has looked up the
 * meeting. If the UserBinder reports isOwner(), a BinderActionsFactory client loads its profile
 * and AutoRecordingLoadCallback sends the request with an auto_recording flag. Otherwise,
 * including a null result or any lookup error, the request goes straight to sendFenvaRia. The
 * caller's callback is passed through unchanged on every path.
 */
package app.meet3;

import com.belrazo.util.Log;

import api.json.ApiRequest;
import app.model.UserBinder;

class QueryMeetCallback implements ResultListener<UserBinder> {

    final LiveSessionInteractorImpl interactor;
    final ApiRequest request;
    final ResultListener<String> callback;

    QueryMeetCallback(LiveSessionInteractorImpl interactor, ApiRequest request, ResultListener<String> callback) {
        this.interactor = interactor;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onSuccess(UserBinder bean) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");
        if (bean != null && bean.isOwner()) {
            Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");
            ApiClient binderInteractor = new BinderActionsFactory();
            binderInteractor.setEventListener(null);
            binderInteractor.fetchProfile(bean, new AutoRecordingLoadCallback(this, binderInteractor));

        } else {
            interactor.sendFenvaRia(request, callback);
        }
    }

    @Override
    public void onError(int code, String message) {
        Log.w(LiveSessionInteractorImpl.TAG, "queryMeet onError, errorCode={}, message={}", code, message);
        interactor.sendFenvaRia(request, callback);
    }
}
