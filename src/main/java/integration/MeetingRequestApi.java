/*
 * Declares two Retrofit POST calls under integration/meeting-request, one querying time slots and
 * one creating a meeting; both send the caller's prebuilt body and Authorization value.
 */
package integration;

import okhttp3.RequestBody;

import api.oauth.ClientTokenApi;

import app.model.docs.MrMeetData;
import app.model.docs.MrTimeSlotData;

import retrofit2.http.Header;
import retrofit2.http.POST;

public interface MeetingRequestApi extends ClientTokenApi {

    @POST("integration/meeting-request/query-timeslots")
    retrofit2.Call<MrTimeSlotData> queryTimeslots(@Header("Authorization") String authorization, @retrofit2.http.Body RequestBody body);

    @POST("integration/meeting-request/meetings")
    retrofit2.Call<MrMeetData> createMeeting(@Header("Authorization") String authorization, @retrofit2.http.Body RequestBody body);
}
