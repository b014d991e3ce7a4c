/*
 * UI contract for the scheduler: it shows the default meeting, presence refreshes, errors,
 * completion and contact list updates from the presenter.
 */
package app.calendar;

import app.chat.item.ContactInfo;
import app.chat.item.MeetingInfo;
import app.ui.base.BaseView;

import java.util.List;

/**
 * the UI interface of Scheduler
 */
public interface ScheduleView extends BaseView {
    void showScheduleData(MeetingInfo data, String name);

    void refreshPresence(List<ContactInfo> contactInfoList);

    void showError(int errorCode, String errorMessage);

    void dismissProgress();

    void onScheduleCompleted();

    void updateContacts(List<ContactInfo> contacts);
}
