/*
 * Contract for a service that fetches, creates, updates and removes vendor meet pages, represented
 * as UserBoard, with asynchronous results delivered through a ResultListener and page changes
 * pushed to VendorMeetListener instances registered by addListener. In every method that takes a
 * ResultListener it is the last parameter, so in the long update signatures go by position and
 * type rather than parameter names. VendorMeetServiceData bundles the external meet's service
 * type, start and join links, meet id and service owner for both create calls.
 */
package app.meet3;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model.UserBoard;

import query.BinderQuery;

/**
 * Members of an interface are implicitly public, and nested types here are implicitly static, so
 * VendorMeetServiceData can be constructed without any implementation of this interface.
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

    /**
     * Takes no parameters and returns nothing, so unlike the ResultListener calls it gives the
     * caller no completion signal.
     */
    void disconnect();

    /**
     * Get all chats & vendor meet pages
     */
    void fetchPages(final long fromTimeMills, final long toTimeMills, String serviceOwnerUserId, ResultListener<Collection<UserBoard>> callback);

    /**
     * Get chats & vendor meet pages by service-owner-userId
     */
    void fetchPagesByOwner(String serviceOwnerUserId, ResultListener<Collection<UserBoard>> callback);

    /**
     * Get all chats & vendor meet pages
     */
    void fetchAllPages(ResultListener<Collection<UserBoard>> callback);

    /**
     * Get all chats & vendor meet pages between time ranges.
     */
    void fetchPagesBetween(long fromTimeMills, long toTimeMills, ResultListener<Collection<UserBoard>> callback);

    /**
     * Refresh page
     */
    void refreshPage(UserBoard page, ResultListener<UserBoard> callback);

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
                           ResultListener<UserBoard> callback);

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
                    ResultListener<UserBoard> callback);

    /**
     * update page-content
     */
    void updatePageContent(UserBoard page, String title, BinderQuery contentItems, boolean requiredRole, boolean hasContent, String externalContent, ResultListener<Void> callback);

    /**
     * update page-details
     */
    void updatePageDetails(UserBoard page,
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
                                 ResultListener<UserBoard> meetWithDetails);

    /**
     * delete-page
     */
    void deletePage(UserBoard page, ResultListener<Void> callback);

    /**
     * Update page with title, schedule-time
     */
    void updatePageSchedule(UserBoard page,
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
                            Boolean originalServiceInfo, ResultListener<UserBoard> meetWithDetails);

    /**
     * Update page
     */
    void updatePage(UserBoard page, String title, BinderQuery contentItems, ResultListener<Void> callback);

    /**
     * Publish page
     */
    void publishPage(UserBoard page, ResultListener<Void> callback);

    /**
     * Lock page
     */
    void lockPage(UserBoard page, ResultListener<Void> callback);
    /**
     * Archive page
     */
    void archivePage(UserBoard page, ResultListener<Void> callback);

    /**
     * unpublish page
     */
    void unpublishPage(UserBoard page, ResultListener<Void> callback);
    /**
     * move page
     */
    void movePage(UserBoard page, long newPosition, ResultListener<Void> callback);
    /**
     * reorder pages
     */
    void reorderPages(String userId, int noOfDays, ResultListener<Void> callback);

    /**
     * Push-side counterpart to the fetch calls: each callback receives a list of UserBoard pages,
     * split into loaded, changed and removed; no separate callback exists for additions.
     */
    interface VendorMeetListener {
        void onPagesLoaded(List<UserBoard> page);
        void onPagesChanged(List<UserBoard> page);
        void onPagesRemoved(List<UserBoard> page);
    }

    /**
     * Plain value holder: the five fields are private, set only by the constructor and read
     * through getters, so an instance never changes after construction. equals and hashCode are
     * not overridden, so two instances with equal values still compare unequal and behave as
     * distinct keys.
     */
    class VendorMeetServiceData {

        /**
         * Prints serviceType bare and the other fields in single quotes; a null field prints as
         * null. For example, values video, s, j, 42 and null give
         * VendorMeetServiceData{serviceType=video, startMeetUrl='s', joinMeetUrl='j', meetId='42',
         * serviceOwner='null'}.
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

        /**
         * Stored exactly as passed in; nothing in this class validates links or ids.
         */
        private String serviceType;
        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceOwner;

        /**
         * Accepts any values, including null, in the order type, start link, join link, meet id,
         * owner; both links are strings, so swapping them still compiles.
         */
        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl, String meetId, String serviceOwner) {
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
        }

        /**
         * Each getter returns its stored field directly, including null when null was passed in.
         */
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
