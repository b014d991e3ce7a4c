package app.calendar;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One selectable time zone: its id (name, e.g. "America/Los_Angeles"), and what TimeZoneUtils
 * fills in from it: the TimeZone, its display name and its offset text (zoneId, e.g. "GMT-08:00").
 */
public class TimeZoneItem implements Serializable {
    private String name;
    private transient TimeZone timeZone;
    private String display;
    private String zoneId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    /** The daylight-time display name, or null for a zone without daylight time. */
    public String getDisplayDst() {
        return timeZone != null && timeZone.useDaylightTime()
                ? timeZone.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH) : null;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /** The id as people read it: "America/Los_Angeles" reads "America - Los Angeles". */
    public String getReadableName() {
        return name == null ? "" : name.replace("_", " ").replace("/", " - ");
    }
}
