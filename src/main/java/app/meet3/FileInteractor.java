/*
 * Declares the time slot operations tied to a calendar: retrieving one by calendar id, then
 * creating, scheduling, sharing, sending and updating it. Results come back through
 * ResultListener, and init supplies the BinderSdkApi client and a FileListener.
 */
package app.meet3;

import java.util.Map;

import app.sdk.BinderSdkApi;
import app.model.UserRelation;

public interface FileInteractor {
    void cleanup();

    void retrieveTimeSlot(String calendarId, ResultListener<Map.Entry<UserRelation, String>> callback);

    void init(BinderSdkApi apiClient, FileListener listener);

    void shareTimeSlot(UserRelation timeSlot, boolean isReminder, ResultListener<String> callback);

    void createTimeSlot(String productId, String fileId, String calendarId, String content, String address, String personalNote, String email, String endTime, boolean requestSms, ResultListener<UserRelation> callback);

    void scheduleTimeSlot(String productId, String fileId, String calendarId, String content, String address, String personalNote, String email, ResultListener<UserRelation> callback);

    void sendTimeSlot(UserRelation timeSlot, String emailMessage, boolean timeOnly, ResultListener<String> callback);

    void updateTimeSlot(String CalendarId, String address, String dateFormat, String personalNote, String email, String emailMessage, boolean timeOnly, ResultListener<Void> callback);

    /**
     * Declares no methods; it serves only as the listener type passed to init.
     */
    interface FileListener {
    }
}
