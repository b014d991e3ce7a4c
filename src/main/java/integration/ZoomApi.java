package integration;

import ap.h0_2;

import api.oauth.ClientTokenApi;

import app.model.docs.RespCode;
import app.model.docs.ScheduledMeet;
import app.model.docs.ZMUserInfo;

import sq.i_2;
import sq.o_2;
import sq.p_2;
import sq.s_2;

public interface ZoomApi extends ClientTokenApi {

    /**
     * Takes no path parameters, so only the Authorization value identifies the user.
     */
    @sq.f_2("integration/zoom/me")
    qq.b_2<ZMUserInfo> getCurrentUser(@i_2("Authorization") String authorization);

    @o_2("integration/zoom/meetings")
    qq.b_2<ScheduledMeet> createZoomMeeting(@i_2("Authorization") String authorization, @sq.a_2 h0_2 body);

    /**
     * Deleting sends no body, while updating the same meeting_id path sends one.
     */
    @sq.b_2("integration/zoom/meetings/{meeting_id}")
    qq.b_2<RespCode> deleteMeeting(@i_2("Authorization") String authorization, @s_2("meeting_id") String meetingId);

    @p_2("integration/zoom/meetings/{meeting_id}")
    qq.b_2<RespCode> updateMeeting(@i_2("Authorization") String authorization, @s_2("meeting_id") String meetingId, @sq.a_2 h0_2 body);
}
