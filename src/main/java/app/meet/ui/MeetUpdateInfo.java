/*
 * Carries the changes that callBuildUpdateInfo collects and callUpdateMeetInfo sends, as plain
 * fields with one getter and one setter each. Every field starts as null, so a new instance
 * describes no change, and callTagThisDate fills only recurringTag to change one thing.
 */
package app.meet.ui;

import java.util.Date;

/**
 * The changes of one meet update; a null field means unchanged.
 */
public class MeetUpdateInfo {
    private String title;
    private String description;
    /**
     * callUpdateMeetInfo sends a null start or end time as 0.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Set from the form's hostId only when it differs from the serialized current rule.
     */
    private String rRule;
    private String timeZone;
    /**
     * When set by callTagThisDate, holds the comma-separated old exclusions plus the new date.
     */
    private String recurringTag;
    /**
     * Booleans are boxed so null can stand for unchanged beside true and false; unboxing a null
     * one throws, so readers must check for null first.
     */
    private Boolean videoEnabled;
    private Boolean hostVideoOn;
    private Boolean participantVideoOn;
    /**
     * Boxed for the same reason; callBuildUpdateInfo sets it from the form's duration.
     */
    private Long remindInterval;
    private Boolean muteParticipants;
    private Boolean allowJoinEarly;
    private Boolean autoRecord;
    private Boolean recordEnabled;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public Date getStartTime() { return startTime; }

    public void setStartTime(Date startTime) { this.startTime = startTime; }

    public Date getEndTime() { return endTime; }

    public void setEndTime(Date endTime) { this.endTime = endTime; }

    public String getrRule() { return rRule; }

    public void setrRule(String rRule) { this.rRule = rRule; }

    public String getTimeZone() { return timeZone; }

    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

    public String getRecurringTag() { return recurringTag; }

    public void setRecurringTag(String recurringTag) { this.recurringTag = recurringTag; }

    public Boolean getVideoEnabled() { return videoEnabled; }

    public void setVideoEnabled(Boolean videoEnabled) { this.videoEnabled = videoEnabled; }

    public Boolean getHostVideoOn() { return hostVideoOn; }

    public void setHostVideoOn(Boolean hostVideoOn) { this.hostVideoOn = hostVideoOn; }

    public Boolean getParticipantVideoOn() { return participantVideoOn; }

    public void setParticipantVideoOn(Boolean participantVideoOn) { this.participantVideoOn = participantVideoOn; }

    public Long getRemindInterval() { return remindInterval; }

    public void setRemindInterval(Long remindInterval) { this.remindInterval = remindInterval; }

    public Boolean getMuteParticipants() { return muteParticipants; }

    public void setMuteParticipants(Boolean muteParticipants) { this.muteParticipants = muteParticipants; }

    public Boolean getAllowJoinEarly() { return allowJoinEarly; }

    public void setAllowJoinEarly(Boolean allowJoinEarly) { this.allowJoinEarly = allowJoinEarly; }

    public Boolean getAutoRecord() { return autoRecord; }

    public void setAutoRecord(Boolean autoRecord) { this.autoRecord = autoRecord; }

    public Boolean getRecordEnabled() { return recordEnabled; }

    public void setRecordEnabled(Boolean recordEnabled) { this.recordEnabled = recordEnabled; }
}
