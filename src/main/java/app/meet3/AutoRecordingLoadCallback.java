/*
 * Finishes a join for a meeting owner once the profile load started by QueryMeetCallback ends. It
 * adds an auto_recording flag to the pending join request, sends it through the interactor's
 * sendFenvaRia with the caller's callback, and then disconnects the ApiClient.
 */
package app.meet3;

import com.belrazo.util.Log;

import session.BinderDetails;

class AutoRecordingLoadCallback implements ResultListener<BinderDetails> {
    final ApiClient binderInteractor;
    final QueryMeetCallback outer;

    AutoRecordingLoadCallback(QueryMeetCallback outer, ApiClient binderInteractor) {
        this.outer = outer;
        this.binderInteractor = binderInteractor;
    }

    @Override
    public void onSuccess(BinderDetails bean) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");
        ApiClient client = binderInteractor;
        if (client != null) {
            // On success the flag comes from client.isConnected(); the error path below always
            // sends false.
            outer.request.putData("auto_recording", client.isConnected());
            outer.interactor.sendFenvaRia(outer.request, outer.callback);
            // Disconnect happens after the send, so the client stays connected until the join
            // request has been handed to the interactor.
            client.disconnect();
        }
    }

    @Override
    public void onError(int code, String message) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}", code, message);
        outer.request.putData("auto_recording", false);
        outer.interactor.sendFenvaRia(outer.request, outer.callback);
        ApiClient client = binderInteractor;
        if (client != null) {
            client.disconnect();
        }
    }
}
