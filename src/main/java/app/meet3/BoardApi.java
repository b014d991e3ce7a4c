package app.meet3;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.model.Board;
import app.model.UserBinder;
import query.BinderQuery;

/**
 * Operations on binders.
 *
 */
public interface BoardApi {

    /**
     * Create folder.
     */
    void createFolder(String type, String name, String description, ResultListener<UserBinder> callback);

    /**
     * Get the meeting {@code UserBinder} by its session key.
     */
    void queryMeet(String meetKey, ResultListener<UserBinder> callback);

    /**
     * Get the meeting {@code UserBinder} by its session key for an anonymous user, who stands by
     * the device id.
     */
    void queryMeetAnonymous(String meetKey, String deviceId, String password, ResultListener<UserBinder> callback);

    /**
     * Create a board.
     */
    void createBoard(String type, String name, String description, ResultListener<UserBinder> callback);

    /**
     * Create a workflow binder with the given name and description.
     */
    void createWorkflow(String name, String description, ResultListener<UserBinder> callback);

    /**
     * Create {@code UserBinder} from a template.
     */
    void createItemFromTemplate(String type, String name, String icon, String templateId, boolean setup, ResultListener<UserBinder> callback);

    /**
     * Create item with specific type
     */
    void createItem(String type, String name, long scheduledTime, boolean isMeetNow, boolean addMe, String timezoneId,
                    String eventId, Map<String, String> attrs, ResultListener<UserBinder> callback);

    /**
     * Create a service request in the routing channel; a flow template binder and its role
     * assignments may go with it.
     */
    void createServiceRequest(String name, String description, String channelId, boolean isAcd, boolean isSr,
                              String templateBinderId, String templateName, Map<String, String> roles,
                              ResultListener<UserBinder> callback);

    /**
     * Open the {@code UserBinder} item.
     */
    void openItem(BinderQuery query, boolean archived, ResultListener<UserBinder> cb);

    /**
     * List all the {@code UserBinder}.
     */
    void listItems(boolean force, ResultListener<Collection<UserBinder>> callback);

    /**
     * List all archived {@code UserBinder}.
     */
    void listArchivedItems(boolean force, ResultListener<Collection<UserBinder>> callback);

    /**
     * List members.
     */
    void listMembers(String itemToken, String email, boolean force, boolean exclusive, boolean fetchAll, ResultListener<List<Board>> callback);

    /**
     * Get the {@code UserBinder} by specified id.
     */
    void getItemById(String itemId, ResultListener<UserBinder> callback);

    /**
     * Get the {@code UserBinder} by specified token.
     */
    void getItemByToken(String token, ResultListener<UserBinder> callback);

    /**
     * Fetch the {@code UserBinder}.
     */
    void fetchItem(String itemId, ResultListener<UserBinder> callback);

    default void queryBinder(String boardId, ResultListener<UserBinder> callback) {
        fetchItem(boardId, callback);
    }

    default void getBinder(String boardId, ResultListener<UserBinder> callback) {
        fetchItem(boardId, callback);
    }

    /**
     * Get the {@code UserBinder} with specified name.
     */
    void getItemByName(String name, String type, ResultListener<UserBinder> callback);

    /**
     * Get the default item.
     */
    void getDefaultItem(ResultListener<UserBinder> callback);

    /**
     * Get the current item.
     */
    void getCurrentItem(ResultListener<UserBinder> callback);

    /**
     * Search items with specified query.
     */
    void searchItems(BinderQuery query, ResultListener<List<UserBinder>> callback);

    /**
     * Share the {@code UserBinder}.
     */
    void shareItem(UserBinder item, BinderQuery query, int option, String email, boolean url, boolean atmentMe, ResultListener<Void> callback);

    /**
     * Perform "sync" operation on binders.
     */
    void syncItems(ResultListener<Void> callback);

    /**
     * Add binder listener.
     */
    void addListener(ItemListener listener);

    /**
     * Clear all the cache set on binders.
     */
    void clearCache();

    /**
     * Set timestamp of the specified binder.
     */
    void setItemTimestamp(UserBinder item, long timestamp, ResultListener<Void> callback);

    /**
     * Set the binder item position in binder list with specified {@code item} and  {@code newPosition}.
     */
    void setItemPosition(UserBinder item, int newPosition, ResultListener<Void> callback);

    /**
     * Pin a {@code UserBinder}.
     */
    void pinItem(UserBinder item, ResultListener<Void> callback);

    /**
     * Set binder item visibility.
     */
    void setItemVisibility(UserBinder item, boolean visibility, ResultListener<Void> callback);

    /**
     * Set binder item active or inactive (the inverse of its is_inactive flag).
     */
    void activate(UserBinder item, boolean active, ResultListener<Void> callback);

    /**
     * Rename that  {@code UserBinder}.
     */
    void renameItem(UserBinder item, String name, ResultListener<UserBinder> callback);

    /**
     * Delete a {@code UserBinder}.
     */
    void deleteItem(UserBinder item, ResultListener<Void> callback);

    /**
     * Archive the UserBinder.
     */
    void archiveItem(UserBinder item, ResultListener<Void> callback);

    /**
     * Leave a {@code UserBinder} item.
     */
    void leaveItem(UserBinder item, ResultListener<Void> callback);

    /**
     * Sets the user's notification level for that {@code UserBinder}.
     */
    void updateNotificationLevel(UserBinder item, int level, ResultListener<Void> callback);

    /**
     * Accept the invitation to a {@code UserBinder} item (status 10).
     */
    void acceptBinder(UserBinder item, ResultListener<Void> callback);

    /**
     * Join the binder with the given id, using the password it is protected by.
     */
    void joinBinder(String boardId, String password, ResultListener<Void> callback);

    /**
     * Remove a user.
     */
    void removeUser(String userEmail, ResultListener<Void> callback);

    /**
     * Filter Ids
     */
    void filterIds(List<String> tokens, boolean retrieve, ResultListener<List<String>> callback);

    /**
     * Change notifications, batched into lists of items that were added, updated or removed.
     */
    interface ItemListener {
        void onItemsAdded(List<UserBinder> items);

        void onItemsUpdated(List<UserBinder> items);

        void onItemsRemoved(List<UserBinder> items);
    }

    /**
     * Marker for interface
     */
    interface ItemMarker {}
}
