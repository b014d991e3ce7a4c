/*
 * Declares Retrofit calls under integration/zoom to read the current user and to create, update
 * and delete meetings; each returns an unexecuted Call and takes the Authorization value as
 * passed.
 */
package integration;

import okhttp3.RequestBody;

import api.oauth.ClientTokenApi;

import app.model.docs.RespCode;
import app.model.docs.ScheduledMeet;
import app.model.docs.ZMUserInfo;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ZoomApi extends ClientTokenApi {

    @retrofit2.http.GET("integration/zoom/me")
    retrofit2.Call<ZMUserInfo> getCurrentUser(@Header("Authorization") String authorization);

    @POST("integration/zoom/meetings")
    retrofit2.Call<ScheduledMeet> createZoomMeeting(@Header("Authorization") String authorization, @retrofit2.http.Body RequestBody body);

    /**
     * Delete sends only the meeting id, while update on the same path also sends a caller-built
     * body.
     */
    @retrofit2.http.DELETE("integration/zoom/meetings/{meeting_id}")
    retrofit2.Call<RespCode> deleteMeeting(@Header("Authorization") String authorization, @Path("meeting_id") String meetingId);

    @PUT("integration/zoom/meetings/{meeting_id}")
    retrofit2.Call<RespCode> updateMeeting(@Header("Authorization") String authorization, @Path("meeting_id") String meetingId, @retrofit2.http.Body RequestBody body);
}
