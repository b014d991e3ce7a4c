package app.meet3;

import java.util.List;

import app.chatconfig.ChatDispatcher;
import message.Message2;
import app.model.Element2;
import app.model.MessageEntity;
import app.model.Page;
import app.model.PositionComment;
import app.model.SignatureElement;
import app.model.SignatureRequest;
import app.model.UserProfile;

/**
 * Board operations. Each asynchronous call reports through its ResultCallback, and ongoing changes
 * reach the listener given to bindListener.
 */
public interface BoardInteractor {
    /**
     * Notifications for a bound board: list loads, item and member changes, user and board loads,
     * and cancel, sync and close events.
     */
    interface BoardListener {
        void onBoardListLoaded(List<PositionComment> memberList);

        void onItemsChanged(List<Element2> boardList);

        void onUpdated(List<PositionComment> memberList);

        void onListLoaded(List<PositionComment> sessionMemberList);

        void onBoardsLoaded(List<Element2> boards);

        void onUsersLoaded(List<Element2> userList);

        void onCancelled();

        void onSynced();

        void onClosed();
    }

    /**
     * Ties one listener to the given board.
     */
    void bindListener(final Page socialBoard, final BoardListener listener);

    void release();

    void clearBoards();

    /**
     * Creates a board from a name, a message and invitee emails. The new entity comes back through
     * the callback.
     */
    void createBoard(String boardName, String message, List<String> emails,
                     String boardId, long size, final ResultCallback<MessageEntity> callback);

    void updateBoard(final MessageEntity socialBoard, final ResultCallback<Void> callback);

    void deleteBoard(final Element2 board, final ResultCallback<Void> callback);

    void inviteUsers(final MessageEntity socialBoard, String subject, String message,
                     List<String> emailAddresses, final ResultCallback<Void> callback);

    void removeMember(final SignatureElement member, String currentEmail, String handleName,
                      String sortName, final ResultCallback<Void> callback);

    void updateMember(final SignatureRequest member, String firstName, String lastName,
                      String sortName, int callerLevel, final ResultCallback<Void> callback);

    void fetchAllBoards(final ResultCallback<Void> callback);

    void refreshBoards(final ResultCallback<Void> callback);

    void registerListener(final ChatDispatcher listener);

    void setBoardPinned(Page board, boolean pinned, final ResultCallback<Void> callback);

    /**
     * A message can be deleted either by its object or by its numeric id.
     */
    void deleteBoardMessage2(Element2 message, ResultCallback<Void> callback);

    void deleteBoardMessage(long mid, ResultCallback<Void> callback);

    /**
     * Carries the message text together with its type, entity reference, tags and container.
     */
    void sendBoardMessage(MessageEntity socialBoard, int msgType, int entityType, String entityId, String message, List<String> tags, Message2 message2, final ResultCallback<Void> callback);

    void fetchPagesByType(final int designGroup, final ResultCallback<Void> callback);

    void fetchBoardPages(String itemId, int pageType, final ResultCallback<Element2> callback);

    void syncUsers(final List<Element2> list, final ResultCallback<Void> callback);

    void fetchAllUsers(final ResultCallback<List<Element2>> callback);

    /**
     * Paged fetch by filter, page size, page ids and sort order. isSync is passed along with the
     * request.
     */
    void fetchBoardsByFilter(final String filter, final int pageSize, final List<String> pageIds,
                             List<String> sortBy, final ResultCallback<Element2> callback, boolean isSync);

    void fetchBoardUsers(Element2 rolePayload, String binderId, List<String> fields,
                         List<String> sortBy, final ResultCallback<Element2> callback);

    void updateBoardUsers(Element2 rolePayload, String binderId, List<String> fields,
                          List<String> sortBy, final ResultCallback<Void> callback);

    void deleteBoardById(String itemId, final ResultCallback<Void> callback);

    /**
     * Fetch by code. Page size and isSync work as in fetchBoardsByFilter.
     */
    void fetchBoardByCode(String code, int pageSize, final ResultCallback<Element2> callback, boolean isSync);

    void fetchBoardList(final ResultCallback<List<PositionComment>> callback);

    void removeBoardUser(SignatureRequest boardMember, final ResultCallback<Void> callback);


    void createSession(String sessionName, String sessionDesc, List<String> userIds,
                       String sessionType, long sessionTypeId, MessageEntity workflow,
                       Message2 beContainer, final ResultCallback<MessageEntity> callback);

    /**
     * Search takes a limit and offset together with status, key and page filters.
     */
    void searchBoards(int limit, int offset, String status, String key,
                      String pageCode, long page, List<String> totalPages,
                      Message2 beMember, final ResultCallback<PositionComment> callback);

    void addMember(final SignatureElement messageBeId, String phoneNumber, String userId, String memberContext, final ResultCallback<Void> callback);

    void fetchUserProfile(UserProfile userProfile, final ResultCallback<SignatureRequest> callback);

    void updateMemberRole(SignatureElement boardMember, String firstName, String lastName, String userContext, boolean boardNotifications, final ResultCallback<Void> callback);

    void setSessionLocked(String messageId, boolean changelockStatus, final ResultCallback<Void> callback);

    void updateSessionOptions(Element2 bePayload, SignatureRequest beUserReceipt, final ResultCallback<Void> callback);
}
