package api.calendar;

import api.oauth.ClientTokenApi;

/** The calendar integration service: the client-token endpoints shared by every integration. */
public interface CalendarService extends ClientTokenApi {
}
