/*
 * Declares how boards are loaded: subscribe with an SDK handle and a profile, load boards
 * asynchronously, then release.
 */
package app.meet3;

import java.util.List;

import app.model.UserBinder;
import app.model.UserProfile;
import app.sdk.BinderSdkApi;

/**
 * Interface for board loading.
 */
public interface BoardLoader {
    void subscribe(BinderSdkApi sdkApi, UserProfile profile);
    void loadBoards(ResultCallback<List<UserBinder>> callback);
    void release();
}
