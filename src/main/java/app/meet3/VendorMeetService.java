package app.meet3;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model.UserBinder;

import query.BinderQuery;

/**
 * Operations on vendor meet pages; results arrive through ResultCallback rather than return
 * values.
 */
public interface VendorMeetService {

    /**
     * Whether vendor meet service is supported or not
     */
    boolean isSupported();

    /**
     * Add listener
     */
    void addListener(VendorMeetListener listener);

    /**
     * Clear
     */
    void close();

    void disconnect();

    /**
     * Get all chats & vendor meet pages
     */
    void fetchPages(final long fromTimeMills, final long toTimeMills, String serviceOwnerUserId, ResultCallback<Collection<UserBinder>> callback);

    /**
     * Get chats & vendor meet pages by service-owner-userId
     */
    void fetchPagesByOwner(String serviceOwnerUserId, ResultCallback<Collection<UserBinder>> callback);

    /**
     * Get all chats & vendor meet pages
     */
    void fetchAllPages(ResultCallback<Collection<UserBinder>> callback);

    /**
     * Get all chats & vendor meet pages between time ranges.
     */
    void fetchPagesBetween(long fromTimeMills, long toTimeMills, ResultCallback<Collection<UserBinder>> callback);

    /**
     * Refresh page
     */
    void refreshPage(UserBinder page, ResultCallback<UserBinder> callback);

    /**
     * Create a vendor meet page.
     */
    void createPage(String page,
                           final long scheduleStartTime,
                           final long scheduleEndTime,
                           String title,
                           String members,
                           String joinMeetUrl,
                           boolean isInstantMeet,
                           String externalContent,
                           long scheduleRepeat,
                           boolean showOnScheduleList,
                           boolean acceptScheduling,
                           boolean runCallbackInCallersThread,
                           Map<String, String> customAttributes,
                           VendorMeetServiceData data,
                           ResultCallback<UserBinder> callback);

    /**
     * Create a vendor meet page.
     */
    void createPageWithOptions(String page,
                    final long scheduleStartTime,
                    final long scheduleEndTime,
                    String title,
                    String members,
                    String joinMeetUrl,
                    boolean isInstantMeet,
                    String externalContent,
                    long scheduleRepeat,
                    boolean showOnScheduleList,
                    boolean acceptScheduling,
                    boolean runCallbackInCallersThread,
                    Map<String, String> customAttributes,
                    String serviceOwnerId,
                    boolean isStartMyMeet,
                    String meetId,
                    VendorMeetServiceData data,
                    ResultCallback<UserBinder> callback);

    /**
     * update page-content
     */
    void updatePageContent(UserBinder page, String title, BinderQuery contentItems, boolean requiredRole, boolean hasContent, String externalContent, ResultCallback<Void> callback);

    /**
     * update page-details
     */
    void updatePageDetails(UserBinder page,
                                 String title,
                                 String members,
                                 long personalMeetUrl,
                                 long personalMeetId,
                                 String externalMeetId,
                                 String externalContent,
                                 Boolean joinMeetUrl,
                                 String startMeetUrl,
                                 String isMeetRecurring,
                                 boolean recurringMeetInfo,
                                 boolean isMeetClosed,
                                 Boolean customAttributes,
                                 Boolean triggerVersion,
                                 Long callback,
                                 Boolean isActive,
                                 Boolean isStartMeeting,
                                 Boolean originalServiceInfo,
                                 Boolean isAdmin,
                                 ResultCallback<UserBinder> meetWithDetails);

    /**
     * delete-page
     */
    void deletePage(UserBinder page, ResultCallback<Void> callback);

    /**
     * Update page with title, schedule-time
     */
    void updatePageSchedule(UserBinder page,
                            String title,
                            long personalMeetUrl,
                            long personalMeetId,
                            String externalMeetId,
                            String triggerVersion,
                            Boolean startMeetUrl,
                            String isMeetRecurring,
                            String recurringMeetInfo,
                            Long callback,
                            Boolean isActive,
                            Boolean isAdmin,
                            Boolean originalServiceInfo, ResultCallback<UserBinder> meetWithDetails);

    /**
     * Update page
     */
    void updatePage(UserBinder page, String title, BinderQuery contentItems, ResultCallback<Void> callback);

    /**
     * Publish page
     */
    void publishPage(UserBinder page, ResultCallback<Void> callback);

    /**
     * Lock page
     */
    void lockPage(UserBinder page, ResultCallback<Void> callback);
    /**
     * Archive page
     */
    void archivePage(UserBinder page, ResultCallback<Void> callback);

    /**
     * unpublish page
     */
    void unpublishPage(UserBinder page, ResultCallback<Void> callback);
    /**
     * move page
     */
    void movePage(UserBinder page, long newPosition, ResultCallback<Void> callback);
    /**
     * reorder pages
     */
    void reorderPages(String userId, int noOfDays, ResultCallback<Void> callback);

    /**
     * Receives page lists for load, change and removal events.
     */
    interface VendorMeetListener {
        void onPagesLoaded(List<UserBinder> page);
        void onPagesChanged(List<UserBinder> page);
        void onPagesRemoved(List<UserBinder> page);
    }

    /**
     * Immutable holder of vendor meeting details; the fields are set only in the constructor.
     */
    class VendorMeetServiceData {

        /**
         * Strings are shown quoted, so a null prints as 'null' inside quotes while serviceType
         * prints unquoted.
         */
        @Override
        public String toString() {
            return "VendorMeetServiceData{" +
                    "serviceType=" + serviceType +
                    ", startMeetUrl='" + startMeetUrl + '\'' +
                    ", joinMeetUrl='" + joinMeetUrl + '\'' +
                    ", meetId='" + meetId + '\'' +
                    ", serviceOwner='" + serviceOwner + '\'' +
                    '}';
        }

        private String serviceType;
        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceOwner;

        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl, String meetId, String serviceOwner) {
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
        }

        public String getJoinMeetUrl() {
            return joinMeetUrl;
        }

        public String getMeetId() {
            return meetId;
        }

        public String getServiceOwner() {
            return serviceOwner;
        }

        public String getServiceType() {
            return serviceType;
        }

        public String getStartMeetUrl() {
            return startMeetUrl;
        }
    }
}
