/*
 * Drives one bound page's server operations through a BinderSdkApi. Each request method builds an
 * ApiRequest naming an operation, gives it a fresh random request id plus the page's item and
 * object ids, adds operation-specific data, and hands it to requestSender with a listener that
 * maps a SUCCESS status to callback.onSuccess and any other status to callback.onError2 with the
 * reply's code and description. bindListener must run first, because most methods read page
 * without a null check. Three long-lived subscriptions (page events, the element list and the
 * position-comment list) keep their request ids in fields, fill id-keyed caches and notify the
 * BoardListener; release tears them down. When a ChatDispatcher is registered, calls that create
 * or update comments first dispatch a prepared ContentItemImpl and re-enter themselves with that
 * message once the dispatcher supplies custom info, so the final request carries custom_info.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.chatconfig.ChatDispatcher;
import app.sdk.BinderSdkApi;
import app.sdk.BinderSdkApi.ErrorListener;
import app.sdk.BinderSdkApi.ProgressListener;
import app.util2.StringUtil;
import app.util6.FileHelper;
import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.Element;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.Page;
import app.model.PositionComment;
import app.model.SignatureElement;
import app.model.SignatureRequest;
import app.model.UserProfile;
import util.StringUtils;
import message.ContentItemImpl;
import message.OutgoingMessage;
import session.ServiceLocator;

import static api.json.JsonResponse.ResponseStatus.SUCCESS;

public class PageManager implements BoardInteractor {

    private static final String TAG = "s4";

    /**
     * Receives page events and list deltas. Each notification first checks it for null, so deltas
     * arriving while it is unset still update the caches but are not reported.
     */
    private BoardListener listener;

    /**
     * The page every request targets. Most methods dereference it without a check, so it must be
     * set through bindListener beforehand.
     */
    private Page page;
    /**
     * Taken from ServiceLocator when the instance is created. Every request, subscription and
     * listener release in this class goes through it.
     */
    private BinderSdkApi requestSender = ServiceLocator.getBinderSdkApi();

    /**
     * Element objects keyed by server id. List replies reuse a cached instance for a known id, so
     * the caller and the listener see the same object across replies. It is emptied at the start
     * of fetchAllUsers, and DELETE deltas remove entries.
     */
    private Map<String, Element> elementsById = new HashMap<>();
    private Map<String, MessageEntity> commentsById = new HashMap<>();
    /**
     * Plays the same role as elementsById for position comments, but fetchBoardList never clears
     * it, so instances survive a re-fetch.
     */
    private Map<String, PositionComment> positionCommentsById = new HashMap<>();

    private Map<String, Feed> commentCache = new HashMap<>();

    /**
     * Id of the page-event subscription. clearBoards sets it once and reuses it on later calls;
     * unsubscribe4 releases it and resets it to null.
     */
    private String subscribeRequestId;
    private String commentRequestId;
    /**
     * Ids of the active list subscriptions. Each fetch first releases the previous listener
     * through leaveBinder and then stores a fresh UUID here.
     */
    private String elementsRequestId;
    private String positionCommentsRequestId;

    /**
     * Optional. When it is non-null, the methods that create or update comments detour through it
     * to obtain custom info before sending. registerListener sets it and release clears it.
     */
    private ChatDispatcher mediaProcessor;

    /**
     * Only stores the two references; no request is sent. Subscriptions start only when
     * clearBoards, fetchAllUsers or fetchBoardList is called.
     */
    @Override
    public void bindListener(Page page, BoardListener listener) {
        this.page = page;
        this.listener = listener;
    }

    /**
     * Opens the element-list subscription after releasing any previous one. Replies arriving
     * through onProgress go to handleElementsResponse2, which hands the full list to callback.
     * Replies arriving through onError go to handleElementsUpdate2, which applies deltas and
     * notifies the listener without touching callback.
     */
    @Override
    public void fetchAllUsers(ResultListener<List<Element>> callback) {
        // Emptying the cache before the reply means objects returned by an earlier fetch are no
        // longer the ones that later deltas report.
        elementsById.clear();
        cancelElementsRequest();
        ApiRequest cmd = new ApiRequest("RETRIEVE_LIST");
        // The listener is registered under this id before the request carrying the same id is
        // handed over. cancelElementsRequest later uses the id to release that listener.
        elementsRequestId = UUID.randomUUID().toString();
        requestSender.loadBinder(elementsRequestId, new ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String payload) {
                handleElementsResponse2(resp, callback);
            }

            @Override
            public void onError(JsonResponse resp, String payload) {
                handleElementsUpdate2(resp);
            }
        });
        cmd.setRequestId(elementsRequestId);
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        // property selects which page list RETRIEVE_LIST returns; fetchBoardList sends
        // page_position_comments instead.
        cmd.putData("property", "elements");
        cmd.setSubscribe(true);
        // The subscribe request goes through requestSender.cancelRequest; its replies reach the
        // listener registered above under the same id.
        requestSender.cancelRequest(cmd);
    }

    /**
     * Subscribes to page events. The listener is registered only while subscribeRequestId is
     * empty, so later calls resend the request under the same id without adding a second listener.
     * onProgress replies are ignored, and onError replies go to handlePageUpdated2.
     */
    @Override
    public void clearBoards() {
        ApiRequest cmd = new ApiRequest("SUBSCRIBE_BOARD_PAGE");
        if (StringUtils.isEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            requestSender.loadBinder(subscribeRequestId, new ProgressListener() {
                @Override
                public void onProgress(JsonResponse resp, String payload) {
                    // noop
                }

                @Override
                public void onError(JsonResponse resp, String payload) {
                    handlePageUpdated2(resp);
                }
            });
        }
        cmd.setRequestId(subscribeRequestId);
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        Log.i(TAG, "subscribe(), req={}", cmd);
        requestSender.cancelRequest(cmd);
    }

    /**
     * Sends DELETE_PAGE_COMMENT carrying the given comment's id. A null comment throws
     * IllegalArgumentException before anything is sent; callback may be null.
     */
    @Override
    public void updateBoard(MessageEntity comment, ResultListener<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
        ApiRequest cmd = new ApiRequest("DELETE_PAGE_COMMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("comment_id", comment.getId());
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                // Replies come through onError whatever the outcome, so the status decides between
                // success and failure. The same pattern repeats in every one-shot request below.
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Without both a resource name and a file, only the LOCAL_UPDATE_SIGNATURE_ELEMENT update
     * runs. With both, the resource is uploaded first through updateMemberRole with isOffline
     * true, and the local update follows on success. A null element returns after a warning, and
     * callback is never called.
     */
    @Override
    public void addMember(SignatureElement element, String svgTag, String resourceName,
                          String resourceFile, ResultListener<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}",
                element, svgTag, resourceName, resourceFile, callback);
        if (element == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }
        if (StringUtils.isEmpty(resourceName) || StringUtils.isEmpty(resourceFile)) {
            // is_signed takes the element's isSignedLocally value only when svgTag is non-null; a
            // null svgTag forces false. updateSignatureElementOffline2 still turns false into true
            // for a read-only element.
            updateSignatureElementOffline2(element, svgTag, svgTag != null ? element.isSignedLocally() : false, callback);
        } else {
            updateMemberRole(element, svgTag, resourceName, resourceFile, true, callback);
        }
    }

    /**
     * Splits the work the same way as addMember, but the follow-up is the server update
     * UPDATE_PAGE_SIGNATURE_ELEMENT. With a null svgTag and no resource, updateSignatureElement3
     * returns without calling callback.
     */
    @Override
    public void removeMember(SignatureElement element, String svgTag, String resourceName,
                             String resourceFile, ResultListener<Void> callback) {
        Log.i(TAG, "signElement() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}",
                element, svgTag, resourceName, resourceFile, callback);
        if (element == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }
        if (StringUtils.isEmpty(resourceName) || StringUtils.isEmpty(resourceFile)) {
            updateSignatureElement3(element, svgTag, element.isSignedLocally(), callback);
        } else {
            updateMemberRole(element, svgTag, resourceName, resourceFile, false, callback);
        }
    }

    /**
     * Uploads a signee's signature, using the signee's id as the item rather than the page's. The
     * parameters map onto request keys as follows: signature goes to resource_path, initials to
     * resource_name, button to initials_text and iconWidth to signature_style.
     */
    @Override
    public void updateMember(SignatureRequest signee, String signature, String initials,
                             String button, int iconWidth, ResultListener<Void> callback) {
        if (signee == null) {
            // A null signee returns without calling callback, while a missing page reports error
            // 404 with an empty description.
            return;
        }
        if (page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError2(404, "");
            return;
        }
        ApiRequest cmd = new ApiRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(signee.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("resource_path", signature);
        cmd.putData("resource_name", initials);
        cmd.putData("initials_text", button);
        cmd.putData("signature_style", iconWidth);
        Log.i(TAG, "updateSigneeSignature: req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE with executorId under new_name. A null or empty value returns after a
     * warning without calling callback.
     */
    @Override
    public void deleteBoardById(String executorId, ResultListener<Void> callback) {
        if (StringUtils.isEmpty(executorId)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("new_name", executorId);
        Log.i(TAG, "rename(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Creates a comment anchored at (x, y). With a registered mediaProcessor and no message, it
     * dispatches a text ContentItemImpl and returns. The dispatcher's callback re-enters this
     * method through createPositionCommentWithInfo with that message, so the second pass skips
     * this branch and sends CREATE_PAGE_COMMENT with custom_info. On success, the reply's
     * comment_id becomes a new PositionComment.
     */
    @Override
    public void searchBoards(int x, int y, String text, String htmlText, String recordedFile, long recordedDuration,
                             List<String> boards, OutgoingMessage message, ResultListener<PositionComment> callback) {
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}",
                x, y, text, recordedFile, recordedDuration, callback);
        // A null message marks a first pass; a non-null message means custom info is already
        // attached.
        if (mediaProcessor != null && message == null) {
            ContentItemImpl request = new ContentItemImpl();
            request.setType(OutgoingMessage.MessageType.TextMessage);
            try {
                final ContentItemImpl message2 = request.build();
                mediaProcessor.dispatch(page.getChatId(), request, customInfo -> createPositionCommentWithInfo(message2, x, y, text, htmlText, recordedFile, recordedDuration, boards, callback, customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ApiRequest cmd = new ApiRequest("CREATE_PAGE_COMMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        if (StringUtils.isNotEmpty(recordedFile)) {
            // The recording is copied into a directory keyed by the session token, and the copy's
            // absolute path is sent instead of recordedFile itself.
            File file = FileHelper.copyFileToDirectory(recordedFile, ServiceLocator.getBinderSdkApi().getSessionToken());
            cmd.putData("path", file.getAbsolutePath());
            cmd.putData("duration", recordedDuration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }
        if (StringUtils.isNotEmpty(text)) {
            // Unlike createSession, the text here is sent untrimmed; rich text is trimmed in both.
            cmd.putData("text", text);
        }
        if (StringUtils.isNotEmpty(htmlText)) {
            cmd.putData("rich_text", htmlText.trim());
        }
        cmd.putData("index_x", x);
        cmd.putData("index_y", y);

        if (boards != null && !boards.isEmpty()) {
            cmd.putData("mentioned_user_ids", boards);
        }
        // Requests are marked silent when requestSender reports the page's binder as joined. The
        // same rule applies in createSession, fetchBoardPages and fetchBoardsByFilter.
        if (requestSender.isJoined(page.getBinderId())) {
            cmd.setSilent(true);
        }
        // custom_info is attached only for a customized message with non-empty info, such as the
        // message prepared by createPositionCommentWithInfo.
        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            cmd.putData("custom_info", message.getCustomInfo());
        }

        Log.i(TAG, "createPositionComment(), req={}", cmd);
        requestSender.postRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    String id = null;
                    JsonData data = resp.getData();
                    PositionComment comment = null;
                    // A SUCCESS reply without data still calls onSuccess, with null.
                    if (data != null) {
                        id = data.getString("comment_id");
                        comment = new PositionComment();
                        comment.setId(id);
                        comment.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onSuccess(comment);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE carrying degrees under rotate; no range check is made on the value.
     */
    @Override
    public void deleteBoardMessage(long degrees, ResultListener<Void> callback) {
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("rotate", degrees);
        Log.i(TAG, "rotate(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends ASSIGN_PAGE_SIGNATURE_ELEMENT with the element as the item and the signee's id as
     * signee_id. If the element, the signee or the page is null, the method returns after a
     * warning without calling callback.
     */
    @Override
    public void updateSessionOptions(Element element, SignatureRequest signee,
                                     ResultListener<Void> callback) {
        if (element == null) {
            Log.w(TAG, "assignSignatureElementTo: no element!");
            return;
        }
        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }
        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }
        ApiRequest cmd = new ApiRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(element.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("signee_id", signee.getId());
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Delegates to createSession with no quote and no message, so a registered mediaProcessor
     * always takes the dispatch path first.
     */
    @Override
    public void createBoard(String text, String htmlText, List<String> mentions, String recordedFile,
                            long recordedDuration, ResultListener<MessageEntity> callback) {
        createSession(text, htmlText, mentions, recordedFile, recordedDuration, null, null, callback);
    }

    /**
     * Updates an existing comment through UPDATE_PAGE_COMMENT. Like searchBoards, it first detours
     * through mediaProcessor when one is set and message is null, seeding the new message with the
     * comment's current custom info marked as customized. updateCommentWithInfo then replaces that
     * info and re-enters with the message.
     */
    @Override
    public void sendBoardMessage(MessageEntity comment, int imageIndex, int entityId, String excerpt,
                                 String imageHash, List<String> boards, OutgoingMessage message, ResultListener<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
        if (mediaProcessor != null && message == null) {
            ContentItemImpl request = new ContentItemImpl();
            request.setType(OutgoingMessage.MessageType.TextMessage);
            request.setCustomInfo(comment.getCustomInfo());
            request.setCustomized(true);
            try {
                final OutgoingMessage message2 = request.build();
                mediaProcessor.dispatch(page.getChatId(), request, customInfo ->
                        updateCommentWithInfo(message2, comment, imageIndex, entityId, excerpt, imageHash, boards, callback, customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ApiRequest cmd = new ApiRequest("UPDATE_PAGE_COMMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.setItemId(comment.getId());
        // The excerpt is sent trimmed under text only when it is non-empty, but is_modified below
        // is true for any non-null excerpt, including an empty one.
        if (!StringUtils.isEmpty(excerpt)) {
            cmd.putData("text", excerpt.trim());
        }
        if (StringUtils.isNotEmpty(imageHash)) {
            cmd.putData("rich_text", imageHash.trim());
        }
        if (boards != null && !boards.isEmpty()) {
            cmd.putData("mentioned_user_ids", boards);
        }
        // Only values of 0 and up are sent. For example, imageIndex 12 adds index_x 12, while -1
        // (as passed by inviteUsers) or -5 leaves it out; entityId follows the same rule for
        // index_y.
        if (imageIndex != -1 && imageIndex >= 0) {
            cmd.putData("index_x", imageIndex);
        }
        if (entityId != -1 && entityId >= 0) {
            cmd.putData("index_y", entityId);
        }
        cmd.putData("is_modified", excerpt != null);
        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            cmd.putData("custom_info", message.getCustomInfo());
        }

        Log.i(TAG, "updateComment(), req={}", cmd);
        requestSender.postRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Creates a page comment, optionally quoting another. With a mediaProcessor and no message, it
     * dispatches a prepared message and passes a PendingRequest holding every argument; the type
     * is VoiceMessage when recordedFile is non-empty and TextMessage otherwise. In that case the
     * request is sent only when this method is called again with a message.
     */
    @Override
    public void createSession(String text, String htmlText, List<String> mentions, String recordedFile,
                              long recordedDuration, MessageEntity quote, OutgoingMessage message, ResultListener<MessageEntity> callback) {
        if (mediaProcessor != null && message == null) {
            ContentItemImpl request = new ContentItemImpl();
            request.setType(StringUtils.isEmpty(recordedFile) ? OutgoingMessage.MessageType.TextMessage : OutgoingMessage.MessageType.VoiceMessage);
            try {
                final ContentItemImpl message2 = request.build();
                mediaProcessor.dispatch(page.getChatId(), request, new PendingRequest(this, message2, text, htmlText, mentions, recordedFile, recordedDuration, quote, callback));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // For example, a null recordedFile with text "hi" gives CREATE_PAGE_COMMENT with text
        // "hi". A non-empty recordedFile gives UPLOAD_PAGE_COMMENT with path and duration, and the
        // text becomes optional.
        String requestId = StringUtils.isEmpty(recordedFile) ? "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT";
        ApiRequest cmd = new ApiRequest(requestId);
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        if (StringUtils.isNotEmpty(recordedFile)) {
            File file = FileHelper.copyFileToDirectory(recordedFile, ServiceLocator.getBinderSdkApi().getSessionToken());
            cmd.putData("path", file.getAbsolutePath());
            cmd.putData("duration", recordedDuration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }
        if (StringUtils.isNotEmpty(text)) {
            cmd.putData("text", text.trim());
        }
        if (StringUtils.isNotEmpty(htmlText)) {
            cmd.putData("rich_text", htmlText.trim());
        }
        if (mentions != null && !mentions.isEmpty()) {
            cmd.putData("mentioned_user_ids", mentions);
        }
        if (quote != null) {
            // The quote links the new comment to an existing one, by id, under original_comment.
            cmd.putData("original_comment", quote.getId());
        }
        if (requestSender.isJoined(page.getBinderId())) {
            cmd.setSilent(true);
        }
        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            cmd.putData("custom_info", message.getCustomInfo());
        }

        Log.i(TAG, "createComment(), req={}", cmd);
        requestSender.postRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    String id = null;
                    JsonData data = resp.getData();
                    MessageEntity comment = null;
                    if (data != null) {
                        // This reply carries the new id as item_id, whereas searchBoards reads
                        // comment_id.
                        id = data.getString("item_id");
                        comment = new MessageEntity();
                        comment.setId(id);
                        comment.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onSuccess(comment);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Wraps the single element in a one-item list for deleteElements2.
     */
    @Override
    public void deleteBoard(Element board, ResultListener<Void> callback) {
        deleteElements2(Arrays.asList(board), callback);
    }

    /**
     * Writes the page tag auto_save_note as "1" or "0" on the page passed in, which need not be
     * the bound page.
     */
    @Override
    public void setBoardPinned(Page page, boolean markToSkip, ResultListener<Void> callback) {
        updatePageTag2(page, "auto_save_note", markToSkip ? "1" : "0", callback);
    }

    /**
     * Changes only a comment's text, rich text and mentions. Passing -1 for both coordinates keeps
     * index_x and index_y out, and the null message lets a registered mediaProcessor run first.
     */
    @Override
    public void inviteUsers(MessageEntity comment, String text, String htmlText, List<String> boards,
                            ResultListener<Void> callback) {
        sendBoardMessage(comment, -1, -1, text, htmlText, boards, null, callback);
    }

    /**
     * Sends SUBMIT_SIGNEE_VIEW_TIME for the signee. A null signee returns silently without calling
     * callback.
     */
    @Override
    public void removeBoardUser(SignatureRequest signee, ResultListener<Void> callback) {
        if (signee == null) {
            return;
        }
        ApiRequest cmd = new ApiRequest("SUBMIT_SIGNEE_VIEW_TIME");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(signee.getId());
        cmd.setObjectId(page.getObjectId());
        Log.i(TAG, "submitSigneeViewTime: req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends REMOVE_PAGE_EDITOR_LOCK for the bound page; it is the counterpart of fetchAllBoards,
     * which sends REQUEST_PAGE_EDITOR_LOCK.
     */
    @Override
    public void refreshBoards(ResultListener<Void> callback) {
        ApiRequest cmd = new ApiRequest("REMOVE_PAGE_EDITOR_LOCK");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_VECTOR with a copy of the file made in the session-token directory, and
     * passes markToSkip as generate_feed. An empty path returns after a warning without calling
     * callback.
     */
    @Override
    public void setSessionLocked(String file, boolean markToSkip, ResultListener<Void> callback) {
        if (StringUtils.isEmpty(file)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }
        File source = FileHelper.copyFileToDirectory(file, requestSender.getSessionToken());
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE_VECTOR");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("file_path", source.getAbsolutePath());
        cmd.putData("generate_feed", markToSkip);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Creates a signature element from svgTag and signType. Only a null svgTag is rejected, so an
     * empty one is still sent. On success, the reply's element_id becomes a new SignatureElement,
     * which is not added to elementsById.
     */
    @Override
    public void fetchBoardPages(String svgTag, int signType, ResultListener<Element> callback) {
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }
        ApiRequest cmd = new ApiRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        if (requestSender.isJoined(page.getBinderId())) {
            cmd.setSilent(true);
        }
        cmd.putData("svg_tag", svgTag);
        cmd.putData("type", signType);

        Log.i(TAG, "createSignatureElement(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    Element element = null;
                    JsonData data = resp.getData();
                    if (data != null) {
                        String id = data.getString("element_id");
                        element = new SignatureElement();
                        element.setId(id);
                        element.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onSuccess(element);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends REQUEST_PAGE_EDITOR_LOCK for the bound page and reports only success or failure.
     */
    @Override
    public void fetchAllBoards(ResultListener<Void> callback) {
        ApiRequest cmd = new ApiRequest("REQUEST_PAGE_EDITOR_LOCK");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        Log.i(TAG, "requestPageEditor(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Resolves a user to a signee on the page's file: it sends a GET_SIGNEE lookup and calls
     * createSignee when no id comes back. The user is matched by user_id, or by email when the
     * user id is empty. A null user, page or file returns after a warning without calling
     * callback.
     */
    @Override
    public void fetchUserProfile(UserProfile user, ResultListener<SignatureRequest> callback) {
        if (user == null) {
            Log.w(TAG, "createSignee: no member object!");
            return;
        }
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }
        // The lookup reply decides whether the existing signee is returned or a new one is
        // created.
        ApiRequest lookup = new ApiRequest("GET_SIGNEE");
        lookup.setRequestId(UUID.randomUUID().toString());
        lookup.setItemId(page.getFile().getId());
        lookup.setObjectId(page.getObjectId());
        if (StringUtils.isEmpty(user.getUserId())) {
            lookup.putData("email", user.getEmail());
        } else {
            lookup.putData("user_id", user.getUserId());
        }
        requestSender.sendRequest(lookup, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                // A failed lookup and a SUCCESS reply without signee_id are handled alike: both
                // fall through to createSignee, so a lookup error is never reported to callback.
                JsonData data = resp.getStatus() == SUCCESS ? resp.getData() : null;
                String id = data != null ? data.getString("signee_id") : null;
                if (!StringUtil.isEmpty(id)) {
                    SignatureRequest obj = new SignatureRequest();
                    obj.setId(id);
                    obj.setObjectId(page.getObjectId());
                    Log.i(TAG, "No need to create signee as it was existed.");
                    callback.onSuccess(obj);
                    return;
                }
                createSignee(user, callback);
            }
        });
    }

    /**
     * Sends CREATE_SIGNATURE_SIGNEE, keyed the same way as the lookup. It is called only from
     * fetchUserProfile after that method has checked the user, the page and the file.
     */
    private void createSignee(UserProfile user, ResultListener<SignatureRequest> callback) {
        ApiRequest cmd = new ApiRequest("CREATE_SIGNATURE_SIGNEE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getFile().getId());
        cmd.setObjectId(page.getObjectId());
        if (StringUtils.isEmpty(user.getUserId())) {
            cmd.putData("email", user.getEmail());
        } else {
            cmd.putData("user_id", user.getUserId());
        }
        Log.i(TAG, "createSignee: req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    String id = null;
                    JsonData data = resp.getData();
                    SignatureRequest hand = null;
                    if (data != null) {
                        id = data.getString("signee_id");
                        hand = new SignatureRequest();
                        hand.setId(id);
                        hand.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onSuccess(hand);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Creates a plain element with no resources. The null name and file become null lists, so
     * resource_names is left out and resource_paths is sent empty.
     */
    @Override
    public void fetchBoardByCode(String svgTag, int signType, ResultListener<Element> callback, boolean suppressFeed) {
        createElementWithSingleResource(svgTag, signType, null, null, callback, suppressFeed);
    }

    /**
     * Turns one optional resource name and file into one-item lists for fetchBoardsByFilter; a
     * null value stays null rather than becoming a list.
     */
    public void createElementWithSingleResource(String svgTag, int signType, String resourceName,
                                                String resourceFile,
                                                ResultListener<Element> callback,
                                                boolean suppressFeed) {
        List<String> resourceNames = resourceName != null ? Arrays.asList(resourceName) : null;
        List<String> resourceFiles = resourceFile != null ? Arrays.asList(resourceFile) : null;
        fetchBoardsByFilter(svgTag, signType, resourceNames, resourceFiles, callback, suppressFeed);
    }

    /**
     * Creates a page element through CREATE_PAGE_ELEMENT. An empty or null svgTag returns after a
     * warning without calling callback. The reply's item_id is looked up in elementsById, so an
     * element already delivered by the list subscription comes back as the same instance;
     * otherwise a new Element is built but not cached.
     */
    @Override
    public void fetchBoardsByFilter(String svgTag, int signType, List<String> resourceNames,
                                    List<String> resourceFiles, ResultListener<Element> callback,
                                    boolean suppressFeed) {
        if (StringUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }
        ApiRequest cmd = new ApiRequest("CREATE_PAGE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        if (requestSender.isJoined(page.getBinderId())) {
            cmd.setSilent(true);
        }
        cmd.putData("svg_tag", svgTag);
        cmd.putData("type", signType);
        if (resourceNames != null) {
            cmd.putData("resource_names", resourceNames);
        }
        // Each non-empty file is copied into the session-token directory, and only the copies'
        // paths are sent. For example, files ["/x/a.png", null, "/x/b.png"] send two paths.
        List<String> resourcePaths = new ArrayList<>();
        if (resourceFiles != null) {
            for (String resourceFile : resourceFiles) {
                if (StringUtils.isEmpty(resourceFile)) {
                    continue;
                }
                File source = FileHelper
                        .copyFileToDirectory(resourceFile,
                                ServiceLocator.getBinderSdkApi().getSessionToken());
                resourcePaths.add(source.getAbsolutePath());
            }
        }
        // resource_paths is always present, as an empty list when no usable files were given.
        cmd.putData("resource_paths", resourcePaths);
        // suppressFeed goes in as a request option through putOption, not as data.
        cmd.putOption("supress_feed", suppressFeed);

        Log.i(TAG, "createElement(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    Element element = null;
                    JsonData data = resp.getData();
                    if (data != null) {
                        String id = data.getString("item_id");
                        element = elementsById.get(id);
                        if (element == null) {
                            element = new Element();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(element);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_SIGNATURE_ELEMENT with a new svgTag and resources. resource_names is sent
     * even when null, and files are copied as in fetchBoardsByFilter. A null element or svgTag
     * returns without calling callback.
     */
    @Override
    public void updateBoardUsers(Element element, String svgTag, List<String> resourceNames,
                                 List<String> resourceFiles, ResultListener<Void> callback) {
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(element.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("svg_tag", svgTag);
        cmd.putData("resource_names", resourceNames);
        List<String> resourcePaths = new ArrayList<>();
        if (resourceFiles != null) {
            for (String resourceFile : resourceFiles) {
                if (StringUtils.isEmpty(resourceFile)) {
                    continue;
                }
                File source = FileHelper
                        .copyFileToDirectory(resourceFile,
                                ServiceLocator.getBinderSdkApi().getSessionToken());
                resourcePaths.add(source.getAbsolutePath());
            }
        }
        cmd.putData("resource_paths", resourcePaths);

        Log.i(TAG, "updateSignatureElement(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Builds the same request as updateBoardUsers, but as UPDATE_PAGE_ELEMENT on a plain element.
     * The reply's item_id is resolved against elementsById in the same way as in
     * fetchBoardsByFilter.
     */
    @Override
    public void fetchBoardUsers(Element element, String svgTag, List<String> resourceNames,
                                List<String> resourceFiles, ResultListener<Element> callback) {
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(element.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("svg_tag", svgTag);
        cmd.putData("resource_names", resourceNames);
        List<String> resourcePaths = new ArrayList<>();
        if (resourceFiles != null) {
            for (String resourceFile : resourceFiles) {
                if (StringUtils.isEmpty(resourceFile)) {
                    continue;
                }
                File source = FileHelper
                        .copyFileToDirectory(resourceFile,
                                ServiceLocator.getBinderSdkApi().getSessionToken());
                resourcePaths.add(source.getAbsolutePath());
            }
        }
        cmd.putData("resource_paths", resourcePaths);

        Log.i(TAG, "updateElement(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    String id = null;
                    JsonData data = resp.getData();
                    Element element = null;
                    if (data != null) {
                        id = data.getString("item_id");
                        element = elementsById.get(id);
                        if (element == null) {
                            element = new Element();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(element);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Deletes page elements in one DELETE_PAGE_ELEMENT request carrying their ids in list order. A
     * null or empty list returns after a warning without calling callback. elementsById entries
     * are removed only by DELETE deltas in handleElementsUpdate2, not here.
     */
    public void deleteElements2(List<Element> elements, ResultListener<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }
        ApiRequest cmd = new ApiRequest("DELETE_PAGE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        List<String> elementIds = new ArrayList<>();
        for (Element board : elements) {
            elementIds.add(board.getId());
        }
        cmd.putData("elements", elementIds);

        Log.i(TAG, "deleteElements(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends LOCAL_UPDATE_SIGNATURE_ELEMENT; it is reached from addMember and from the offline
     * branch of updateMemberRole. svg_tag is sent only when it is non-empty.
     */
    private void updateSignatureElementOffline2(Element element,
                                                String svgTag,
                                                boolean isSigned,
                                                ResultListener<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        if (element == null) {
            Log.w(TAG, "updateSignatureElementOffline: no page element!");
            return;
        }
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        ApiRequest cmd = new ApiRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(element.getId());
        cmd.setObjectId(page.getObjectId());
        if (!StringUtils.isEmpty(svgTag)) {
            cmd.putData("svg_tag", svgTag);
        }
        // A read-only element is always reported as signed. A read-only element with isSigned
        // false sends true, while any other element sends isSigned as given.
        cmd.putData("is_signed", element.isReadonly() ? true : isSigned);
        Log.i(TAG, "updateSignatureElementOffline: req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Server-side counterpart of updateSignatureElementOffline2, sending
     * UPDATE_PAGE_SIGNATURE_ELEMENT with svg_tag and is_signed. Unlike it, a null svgTag stops the
     * request without calling callback, and the read-only override is not applied.
     */
    private void updateSignatureElement3(Element element,
                                         String svgTag,
                                         boolean isLocalSigned,
                                         ResultListener<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isLocalSigned, callback);
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(element.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("svg_tag", svgTag);
        cmd.putData("is_signed", isLocalSigned);
        Log.i(TAG, "updateSignatureElement(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends UNASSIGN_PAGE_SIGNATURE_ELEMENT for the element, reversing updateSessionOptions. A
     * null element or page returns without calling callback.
     */
    @Override
    public void leaveBoard(Element element, ResultListener<Void> callback) {
        if (element == null) {
            Log.w(TAG, "unassignSignatureElement: no element!");
            return;
        }
        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }
        ApiRequest cmd = new ApiRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(element.getId());
        cmd.setObjectId(page.getObjectId());
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Uploads one resource for a signature element through UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE
     * against the page. On success it chains to the local or server element update chosen by
     * isOffline, and that second request is what answers callback. A failed upload stops the chain
     * and reports its own error.
     */
    @Override
    public void updateMemberRole(SignatureElement element, String svgTag, String resourceName,
                                 String resourceFile, boolean isOffline, ResultListener<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}",
                element, svgTag, resourceName, resourceFile, isOffline, callback);
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        ApiRequest cmd = new ApiRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        if (!StringUtils.isEmpty(resourceName)) {
            cmd.putData("resource_name", resourceName);
        }
        if (!StringUtils.isEmpty(resourceFile)) {
            // resourceFile is sent as given, not copied into the session-token directory as
            // element resources are in fetchBoardsByFilter.
            cmd.putData("resource_path", resourceFile);
        }
        Log.i(TAG, "uploadSignatureElementResource(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (isOffline) {
                        // element.isSignedLocally is read when the upload reply arrives, so its
                        // value at that moment is what gets sent.
                        updateSignatureElementOffline2(element, svgTag, element.isSignedLocally(), callback);
                    } else {
                        updateSignatureElement3(element, svgTag, element.isSignedLocally(), callback);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Deletes signature elements in one DELETE_PAGE_SIGNATURE_ELEMENT request, built the same way
     * as deleteElements2.
     */
    @Override
    public void syncUsers(List<Element> elements, ResultListener<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        ApiRequest cmd = new ApiRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        List<String> elementIds = new ArrayList<>();
        for (Element element : elements) {
            elementIds.add(element.getId());
        }
        cmd.putData("elements", elementIds);

        Log.i(TAG, "deleteSignatureElements(), req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Opens the position-comment list subscription the same way as fetchAllUsers, but with
     * property page_position_comments. positionCommentsById is kept, so ids already known map to
     * the same instances as before.
     */
    @Override
    public void fetchBoardList(ResultListener<List<PositionComment>> callback) {
        cancelPositionCommentsRequest();
        ApiRequest cmd = new ApiRequest("RETRIEVE_LIST");
        positionCommentsRequestId = UUID.randomUUID().toString();
        requestSender.loadBinder(positionCommentsRequestId, new ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String payload) {
                handlePositionCommentsResponse2(resp, callback);
            }

            @Override
            public void onError(JsonResponse resp, String payload) {
                handlePositionCommentsUpdate2(resp);
            }
        });
        cmd.setRequestId(positionCommentsRequestId);
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("property", "page_position_comments");
        cmd.setSubscribe(true);
        requestSender.cancelRequest(cmd);
    }

    /**
     * Sends UPDATE_PAGE_EDITOR_TYPE with filterType as editor_type, and logs the raw reply before
     * answering callback.
     */
    @Override
    public void fetchBoardsByType(int filterType, ResultListener<Void> callback) {
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE_EDITOR_TYPE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        cmd.putData("editor_type", filterType);
        Log.i(TAG, "updateEditorType: req={}", cmd);
        requestSender.sendRequest(cmd, new ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String payload) {
                Log.d(TAG, "updateEditorType(), response={}", resp);
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Tears down what this instance opened: it leaves the three list subscriptions, unsubscribes
     * the page and drops the dispatcher, so later comment calls send directly. listener and page
     * are not cleared.
     */
    @Override
    public void release() {
        cancelElementsRequest();
        cancelCommentRequest();
        cancelPositionCommentsRequest();
        unsubscribe4();
        mediaProcessor = null;
    }

    /**
     * Stores the dispatcher that the comment methods consult; passing null switches the dispatch
     * detour off, as release does.
     */
    @Override
    public void registerListener(ChatDispatcher mediaProcessor) {
        this.mediaProcessor = mediaProcessor;
    }

    /**
     * Turns a full element-list reply into a list for callback, reusing cached instances by id and
     * caching new ones. A SUCCESS reply without data or without elements yields an empty list. A
     * null reply is only logged, and callback is not called.
     */
    private void handleElementsResponse2(JsonResponse resp, ResultListener<List<Element>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == SUCCESS) {
            List<Element> items = new ArrayList<>();
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> results = data.getObjectList("elements");
                if (results != null) {
                    for (JsonData result : results) {
                        String id = result.getString("id");
                        Element element = elementsById.get(id);
                        if (element == null) {
                            element = new Element();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                            elementsById.put(id, element);
                        }
                        items.add(element);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(items);
            }
        } else if (callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Applies element deltas and reports each kind at most once per reply. ADD reuses or creates
     * and caches an element, UPDATE reports only ids already cached, and DELETE removes the entry
     * and reports what was there. For example, [ADD a (new), UPDATE b (uncached), DELETE c
     * (cached)] calls onItemsChanged([a]) and onUsersLoaded([c]), but not onBoardsLoaded.
     */
    private void handleElementsUpdate2(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == SUCCESS) {
            List<Element> updated = new ArrayList<>();
            List<Element> items = new ArrayList<>();
            List<Element> removed = new ArrayList<>();
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> results = data.getObjectList("elements");
                if (results != null) {
                    for (JsonData result : results) {
                        String id = result.getString("id");
                        String op = result.getString("operation");
                        if ("ADD".equals(op)) {
                            Element element = elementsById.get(id);
                            if (element == null) {
                                element = new Element();
                                element.setId(id);
                                element.setObjectId(page.getObjectId());
                                elementsById.put(id, element);
                            }
                            items.add(element);
                        } else if ("UPDATE".equals(op)) {
                            Element element = elementsById.get(id);
                            if (element != null) {
                                updated.add(element);
                            }
                        } else if ("DELETE".equals(op)) {
                            Element element = elementsById.remove(id);
                            if (element != null) {
                                removed.add(element);
                            }
                        }
                    }
                }
            }
            // The cache has already changed by this point even when listener is null; only the
            // notifications depend on it. Non-SUCCESS replies change nothing.
            if (listener != null) {
                if (!items.isEmpty()) {
                    listener.onItemsChanged(items);
                }
                if (!updated.isEmpty()) {
                    listener.onBoardsLoaded(updated);
                }
                if (!removed.isEmpty()) {
                    listener.onUsersLoaded(removed);
                }
            }
        }
    }

    /**
     * Maps page events to listener calls: PAGE_VECTOR_UPDATED calls onCancelled, PAGE_UPDATED
     * calls onClosed and PAGE_DELETED calls onSynced. Each matching event triggers one call, in
     * reply order, and other names are ignored.
     */
    private void handlePageUpdated2(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }
        if (resp.getStatus() == SUCCESS) {
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> events = data.getObjectList("event");
                if (events != null) {
                    for (JsonData event : events) {
                        String name = event.getString("name");
                        if ("PAGE_VECTOR_UPDATED".equals(name)) {
                            if (listener != null) {
                                listener.onCancelled();
                            }
                        } else if ("PAGE_UPDATED".equals(name)) {
                            if (listener != null) {
                                listener.onClosed();
                            }
                        } else if ("PAGE_DELETED".equals(name)) {
                            if (listener != null) {
                                listener.onSynced();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Position-comment counterpart of handleElementsResponse2, reading the page_position_comments
     * list and caching in positionCommentsById.
     */
    private void handlePositionCommentsResponse2(JsonResponse resp, ResultListener<List<PositionComment>> callback) {
        if (resp == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == SUCCESS) {
            List<PositionComment> items = new ArrayList<>();
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> results = data.getObjectList("page_position_comments");
                if (results != null) {
                    for (JsonData result : results) {
                        String id = result.getString("id");
                        PositionComment comment = positionCommentsById.get(id);
                        if (comment == null) {
                            comment = new PositionComment();
                            comment.setId(id);
                            comment.setObjectId(page.getObjectId());
                            positionCommentsById.put(id, comment);
                        }
                        items.add(comment);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(items);
            }
        } else if (callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Position-comment counterpart of handleElementsUpdate2. New or reused ADDs go to onUpdated,
     * cached UPDATEs to onBoardListLoaded and removed DELETEs to onListLoaded.
     */
    private void handlePositionCommentsUpdate2(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == SUCCESS) {
            List<PositionComment> updated = new ArrayList<>();
            List<PositionComment> items = new ArrayList<>();
            List<PositionComment> removed = new ArrayList<>();
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> results = data.getObjectList("page_position_comments");
                if (results != null) {
                    for (JsonData result : results) {
                        String id = result.getString("id");
                        String op = result.getString("operation");
                        if ("ADD".equals(op)) {
                            PositionComment comment = positionCommentsById.get(id);
                            if (comment == null) {
                                comment = new PositionComment();
                                comment.setId(id);
                                comment.setObjectId(page.getObjectId());
                                positionCommentsById.put(id, comment);
                            }
                            items.add(comment);
                        } else if ("UPDATE".equals(op)) {
                            PositionComment comment = positionCommentsById.get(id);
                            if (comment != null) {
                                updated.add(comment);
                            }
                        } else if ("DELETE".equals(op)) {
                            PositionComment comment = positionCommentsById.remove(id);
                            if (comment != null) {
                                removed.add(comment);
                            }
                        }
                    }
                }
            }
            if (listener != null) {
                if (!items.isEmpty()) {
                    listener.onUpdated(items);
                }
                if (!updated.isEmpty()) {
                    listener.onBoardListLoaded(updated);
                }
                if (!removed.isEmpty()) {
                    listener.onListLoaded(removed);
                }
            }
        }
    }

    /**
     * Second half of the sendBoardMessage detour: it stores the dispatcher's json on the message,
     * marks it customized and calls sendBoardMessage again. With a non-null message the detour is
     * skipped and custom_info is sent. The message must be a ContentItemImpl, or the cast throws
     * ClassCastException.
     */
    private void updateCommentWithInfo(OutgoingMessage message, MessageEntity comment, int entityId,
                                       int entity, String text, String html, List<String> mentions,
                                       ResultListener<Void> callback, String json) {
        Log.i("Geotagging", "updateComment(), customInfo={}", json);
        final ContentItemImpl request = (ContentItemImpl) message;
        request.setCustomInfo(json);
        request.setCustomized(true);
        sendBoardMessage(comment, entityId, entity, text, html, mentions, message, callback);
    }

    /**
     * Performs the same step for createSession; code outside the instance reaches it through
     * createCommentOn.
     */
    private void createCommentWithInfo(OutgoingMessage message, String text, String htmlText,
                                              List<String> mentionedUsers, String recordedFile,
                                              long recordedDuration, MessageEntity quoted,
                                              ResultListener<MessageEntity> callback,
                                              String customInfo) {
        Log.i("Geotagging", "createComment(), customInfo={}", customInfo);
        final ContentItemImpl request = (ContentItemImpl) message;
        request.setCustomInfo(customInfo);
        request.setCustomized(true);
        createSession(text, htmlText, mentionedUsers, recordedFile, recordedDuration, quoted, message, callback);
    }

    /**
     * Performs the same step for searchBoards and is reached through createPositionCommentOn; the
     * raw ResultListener is passed on unchanged.
     */
    private void createPositionCommentWithInfo(OutgoingMessage message, int entityId, int entity, String text,
                                               String html, String file, long duration,
                                               List<String> users, ResultListener callback,
                                               String json) {
        Log.i("Geotagging", "createPositionComment(), customInfo={}", json);
        final ContentItemImpl request = (ContentItemImpl) message;
        request.setCustomInfo(json);
        request.setCustomized(true);
        searchBoards(entityId, entity, text, html, file, duration, users, message, callback);
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_PAGE with no listener, so its outcome is not observed. It then
     * releases the page-event listener and clears the id, so the next clearBoards registers a new
     * one. With no page nothing happens, not even the id reset.
     */
    private void unsubscribe4() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }
        ApiRequest cmd = new ApiRequest("UNSUBSCRIBE_BOARD_PAGE");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setItemId(page.getId());
        cmd.setObjectId(page.getObjectId());
        Log.i(TAG, "unsubscribe(), req={}", cmd);
        requestSender.sendRequest(cmd, null);
        if (StringUtils.isNotEmpty(subscribeRequestId)) {
            requestSender.leaveBinder(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Releases the listener stored under commentRequestId when one is set. Like the other cancel
     * helpers, it does nothing on an empty id, so a repeated call has no effect.
     */
    private void cancelCommentRequest() {
        if (StringUtils.isNotEmpty(commentRequestId)) {
            requestSender.leaveBinder(commentRequestId);
            commentRequestId = null;
        }
    }

    /**
     * Called before every new element fetch and from release.
     */
    private void cancelElementsRequest() {
        if (StringUtils.isNotEmpty(elementsRequestId)) {
            requestSender.leaveBinder(elementsRequestId);
            elementsRequestId = null;
        }
    }

    private void cancelPositionCommentsRequest() {
        if (StringUtils.isNotEmpty(positionCommentsRequestId)) {
            requestSender.leaveBinder(positionCommentsRequestId);
            positionCommentsRequestId = null;
        }
    }

    /**
     * Static reply handler for updatePageTag2. It logs the reply, then maps SUCCESS to
     * onSuccess(null) and anything else to onError2.
     */
    private static void onUpdatePageTag(ResultListener callback, JsonResponse resp, String payload) {
        Log.d(TAG, "updatePageTag(), response={}", resp);
        if (resp.getStatus() == SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Sets one tag on the given page through UPDATE_PAGE_TAG. With an empty key, neither key nor
     * value is added, but the request is still sent. The value is sent as given, including null.
     */
    public void updatePageTag2(Page page, String key, String value,
                               ResultListener<Void> callback) {
        ApiRequest cmd = new ApiRequest("UPDATE_PAGE_TAG");
        cmd.setRequestId(UUID.randomUUID().toString());
        cmd.setObjectId(page.getObjectId());
        cmd.setItemId(page.getId());
        if (!TextUtils.isEmpty(key)) {
            cmd.putData("key", key);
            cmd.putData("value", value);
        }
        Log.d(TAG, "updatePageTag(), req={}", cmd);
        requestSender.sendRequest(cmd, (resp, payload) -> onUpdatePageTag(callback, resp, payload));
    }

    /**
     * Static entry point that reaches the private createCommentWithInfo on a given manager,
     * letting outside code complete the createSession detour.
     */
    public static void createCommentOn(PageManager manager, OutgoingMessage message, String text,
                                       String htmlText, List<String> mentionedUsers,
                                       String recordedFile, long recordedDuration,
                                       MessageEntity quoted, ResultListener callback,
                                       String customInfo) {
        manager.createCommentWithInfo(message, text, htmlText, mentionedUsers, recordedFile, recordedDuration, quoted, callback, customInfo);
    }

    /**
     * Static entry point that reaches the private createPositionCommentWithInfo, completing the
     * searchBoards detour with the dispatcher's custom info.
     */
    public static void createPositionCommentOn(PageManager manager, OutgoingMessage message,
                                               int entityId, int entity, String text, String htmlText,
                                               String recordedFile, long recordedDuration,
                                               List<String> mentionedUsers, ResultListener callback,
                                               String customInfo) {
        manager.createPositionCommentWithInfo(message, entityId, entity, text, htmlText, recordedFile, recordedDuration, mentionedUsers, callback, customInfo);
    }
}
