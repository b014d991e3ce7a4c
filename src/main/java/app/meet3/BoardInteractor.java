/*
 * Declares the board, member, message and session operations and a BoardListener for list results.
 * Every method returns void, and results come back through a ResultListener argument. That
 * argument is typed Void where only completion is reported, and otherwise carries a MessageEntity,
 * Element, SignatureRequest, PositionComment or a list. Only bindListener, release, clearBoards
 * and registerListener take no ResultListener.
 */
package app.meet3;

import java.util.List;

import app.chatconfig.ChatDispatcher;
import message.OutgoingMessage;
import app.model.Element;
import app.model.MessageEntity;
import app.model.Page;
import app.model.PositionComment;
import app.model.SignatureElement;
import app.model.SignatureRequest;
import app.model.UserProfile;

public interface BoardInteractor {
    /**
     * PositionComment lists arrive in onBoardListLoaded, onUpdated and onListLoaded, Element lists
     * in onItemsChanged, onBoardsLoaded and onUsersLoaded, and onCancelled, onSynced and onClosed
     * carry no data.
     */
    interface BoardListener {
        void onBoardListLoaded(List<PositionComment> memberList);

        void onItemsChanged(List<Element> boardList);

        void onUpdated(List<PositionComment> memberList);

        void onListLoaded(List<PositionComment> sessionMemberList);

        void onBoardsLoaded(List<Element> boards);

        void onUsersLoaded(List<Element> userList);

        void onCancelled();

        void onSynced();

        void onClosed();
    }

    /**
     * bindListener takes a Page and a BoardListener, while registerListener takes a
     * ChatDispatcher, so they are separate methods with different listener types. The final
     * modifier on interface parameters does not bind implementing classes.
     */
    void bindListener(final Page socialBoard, final BoardListener listener);

    void release();

    void clearBoards();

    void createBoard(String boardName, String message, List<String> emails,
                     String boardId, long size, final ResultListener<MessageEntity> callback);

    /**
     * updateBoard, inviteUsers and sendBoardMessage take an existing MessageEntity, the type that
     * createBoard and createSession hand back.
     */
    void updateBoard(final MessageEntity socialBoard, final ResultListener<Void> callback);

    void deleteBoard(final Element board, final ResultListener<Void> callback);

    void inviteUsers(final MessageEntity socialBoard, String subject, String message,
                     List<String> emailAddresses, final ResultListener<Void> callback);

    /**
     * Member operations use two types: removeMember, addMember and updateMemberRole take a
     * SignatureElement, while updateMember and removeBoardUser take a SignatureRequest, the type
     * fetchUserProfile returns.
     */
    void removeMember(final SignatureElement member, String currentEmail, String handleName,
                      String sortName, final ResultListener<Void> callback);

    void updateMember(final SignatureRequest member, String firstName, String lastName,
                      String sortName, int callerLevel, final ResultListener<Void> callback);

    void fetchAllBoards(final ResultListener<Void> callback);

    void refreshBoards(final ResultListener<Void> callback);

    void registerListener(final ChatDispatcher listener);

    void setBoardPinned(Page board, boolean pinned, final ResultListener<Void> callback);

    void leaveBoard(Element message, ResultListener<Void> callback);

    void deleteBoardMessage(long mid, ResultListener<Void> callback);

    /**
     * Has two message parameters, a String message and an OutgoingMessage message2, and msgType
     * and entityType are plain ints.
     */
    void sendBoardMessage(MessageEntity socialBoard, int msgType, int entityType, String entityId, String message, List<String> tags, OutgoingMessage message2, final ResultListener<Void> callback);

    void fetchBoardsByType(final int designGroup, final ResultListener<Void> callback);

    void fetchBoardPages(String itemId, int pageType, final ResultListener<Element> callback);

    void syncUsers(final List<Element> list, final ResultListener<Void> callback);

    void fetchAllUsers(final ResultListener<List<Element>> callback);

    /**
     * Here and in fetchBoardByCode the boolean isSync follows the listener; in every other method
     * the ResultListener is the last parameter.
     */
    void fetchBoardsByFilter(final String filter, final int pageSize, final List<String> pageIds,
                             List<String> sortBy, final ResultListener<Element> callback, boolean isSync);

    void fetchBoardUsers(Element rolePayload, String binderId, List<String> fields,
                         List<String> sortBy, final ResultListener<Element> callback);

    void updateBoardUsers(Element rolePayload, String binderId, List<String> fields,
                          List<String> sortBy, final ResultListener<Void> callback);

    void deleteBoardById(String itemId, final ResultListener<Void> callback);

    void fetchBoardByCode(String code, int pageSize, final ResultListener<Element> callback, boolean isSync);

    /**
     * Delivers its list with the same element type that BoardListener.onBoardListLoaded receives.
     */
    void fetchBoardList(final ResultListener<List<PositionComment>> callback);

    void removeBoardUser(SignatureRequest boardMember, final ResultListener<Void> callback);


    void createSession(String sessionName, String sessionDesc, List<String> userIds,
                       String sessionType, long sessionTypeId, MessageEntity workflow,
                       OutgoingMessage beContainer, final ResultListener<MessageEntity> callback);

    /**
     * Unlike fetchBoardList, this reports a single PositionComment rather than a list.
     */
    void searchBoards(int limit, int offset, String status, String key,
                      String pageCode, long page, List<String> totalPages,
                      OutgoingMessage beMember, final ResultListener<PositionComment> callback);

    void addMember(final SignatureElement messageBeId, String phoneNumber, String userId, String memberContext, final ResultListener<Void> callback);

    void fetchUserProfile(UserProfile userProfile, final ResultListener<SignatureRequest> callback);

    void updateMemberRole(SignatureElement boardMember, String firstName, String lastName, String userContext, boolean boardNotifications, final ResultListener<Void> callback);

    void setSessionLocked(String messageId, boolean changelockStatus, final ResultListener<Void> callback);

    void updateSessionOptions(Element bePayload, SignatureRequest beUserReceipt, final ResultListener<Void> callback);
}
