/*
 * A singleton Google calendar client that builds the calendar service from retrofit and keeps
 * credentials under its own profile key.
 */
package app.calendar2

import api.calendar.CalendarService

object GoogleAccount : CalendarClient<CalendarService>() {

    override fun createService(): CalendarService {
        return retrofit.create(CalendarService::class.java)
    }

    override val tagKey: String
        get() = "moxo_google_calendar"
}
