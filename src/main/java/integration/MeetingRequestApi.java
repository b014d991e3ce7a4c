package integration;

import ap.h0_2;

import api.oauth.ClientTokenApi;

import app.model.docs.MrMeetData;
import app.model.docs.MrTimeSlotData;

import sq.i_2;
import sq.o_2;

public interface MeetingRequestApi extends ClientTokenApi {

    /**
     * Timeslot queries send their criteria in a body rather than in the path or query.
     */
    @o_2("integration/meeting-request/query-timeslots")
    qq.b_2<MrTimeSlotData> queryTimeslots(@i_2("Authorization") String authorization, @sq.a_2 h0_2 body);

    @o_2("integration/meeting-request/meetings")
    qq.b_2<MrMeetData> createMeeting(@i_2("Authorization") String authorization, @sq.a_2 h0_2 body);
}
