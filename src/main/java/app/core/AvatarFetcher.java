/*
 * Loads a user's small avatar through AvatarUtil and reports the outcome to a ResultCallback. On
 * success it passes the image URI, and on failure an error translated by ErrorMapper.
 */
package app.core;

import com.belrazo.util.Log;

import app.model.BinderEntity;
import app.model.UserProfile;
import app.ui.listener.ResultCallback;
import app.util4.AvatarUtil;

public class AvatarFetcher {

    private static final String TAG = "e";

    public static void fetchAvatar2(final String orgId, final String id, final ResultCallback<String> callback) {
        Log.i(TAG, "fetchAvatar() called");
        // A new UserProfile is built from the two ids alone for the avatar request.
        UserProfile user = new UserProfile(orgId, id);
        AvatarUtil.loadAvatarSmall(user, new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String uniqueId, String imageUri) {
                Log.i(TAG, "fetchAvatar() onComplete(): path = {}", imageUri);
                callback.onSuccess(imageUri);
            }

            @Override
            public void onIntProperty(String uniqueId, int errorCode, String errorMsg) {
                Log.e(TAG, "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                // The raw code goes through toErrorCode and then its message is looked up, e.g.
                // 408 becomes 5 with "Request timeout".
                int code = ErrorMapper.toErrorCode(errorCode);
                String message = ErrorMapper.getErrorMessage(code);
                callback.onError(code, message);
            }

            // Progress reports are ignored, so the callback hears only the final outcome.
            @Override
            public void onLongProperty(String uniqueId, long current, long total) {

            }
        });
    }
}
