/*
 * Manages the feeds of one bound binder and sends its comment, to-do, file and feed requests
 * through the binder SDK client. Two subscriptions, one for all feeds and one for delegate feeds,
 * are each opened under a fresh request id. Their first response fills a cache keyed by feed id,
 * and later pushes become added, changed and removed batches on the bound document listener. Text,
 * voice and edit calls made without a message first go through the chat dispatcher, if one is set,
 * and then call back into the same method with a built message that carries custom info. Response
 * listeners handed to the client are wrapped to run on the executor from setExecutor. bindSession
 * must run before any method that reads the session's binder id.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.concurrent.Executor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.chatconfig.ChatDispatcher;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.Comment;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Folder;
import app.model.MessageEntity;
import app.model.UserBinder;
import app.model.WorkflowTask;
import app.sdk.BinderSdkApi;
import message.ContentItemImpl;
import message.OutgoingMessage;
import session.ServiceLocator;
import util.StringUtils;

/**
 * Implements DocumentService for one binder at a time. The Board given to bindSession supplies the
 * binder id that most requests target, and the two feed maps below are the cache shared by the
 * subscription handlers, paging, deletion and local feed creation.
 */
public class BinderFeedsInteractor implements DocumentService {
    private final static String TAG = "BinderFeedsInteractor";

    /**
     * Taken from ServiceLocator once, when the instance is built. Every request, subscription and
     * leaveBinder call that this class sends itself goes through it.
     */
    private final BinderSdkApi client = ServiceLocator.getBinderSdkApi();
    /** The executor the callbacks are run through; null runs them where the responses arrive. */
    private Executor executor;

    @Override
    public void setExecutor(Executor executor) {
        // Later onExecutor calls pick up the new value. Listeners wrapped before this call keep
        // the executor that was current when they were wrapped, because wrap receives the field's
        // value at that moment and not the field itself.
        this.executor = executor;
    }

    /** The response listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ErrorListener onExecutor(final BinderSdkApi.ErrorListener listener) {
        return CallbackExecutors.wrap(executor, listener);
    }

    /** The progress listener, run through the executor set for the callbacks; as given without one. */
    private BinderSdkApi.ProgressListener onExecutor(final BinderSdkApi.ProgressListener listener) {
        return CallbackExecutors.wrap(executor, listener);
    }
    /**
     * Cache of main-feed Feed objects keyed by feed id. Parsing, the first subscription response,
     * ADD pushes and findDocumentById all put into it, so a feed seen twice is the same object.
     * DELETE pushes and the offline branch of setDocumentLocked remove from it.
     */
    private Map<String, Feed> feedsById = new HashMap<String, Feed>();
    /**
     * Separate cache for delegate feeds, filled only by the two RETRIEVE_LIST handlers. Its ids
     * are never looked up in feedsById, and the hidden-type filter is not applied to these feeds.
     */
    private Map<String, Feed> delegateFeedsById = new HashMap<String, Feed>();

    /**
     * Receives the added, changed and removed batches from both subscription handlers, and
     * onComplete when the board reports too many feeds. bindSession sets it and close nulls it, so
     * each handler checks it for null before use.
     */
    private DocumentService.DocumentListener feedsListener;
    /**
     * Request id of the live RETRIEVE_BOARD_FEEDS_V1 subscription. listDocuments replaces it, and
     * cancelSubscribeAll passes it to leaveBinder and clears it.
     */
    private String allFeedsRequestId;
    /**
     * Released through leaveBinder by cancelPendingRequest when it holds a value; close runs that
     * step along with the other two release steps.
     */
    private String pendingRequestId;
    /**
     * Bound binder. Its getBinderId is the object id of most requests and the binder id of every
     * Feed created here. Methods that read it throw NullPointerException until bindSession has
     * run.
     */
    private Board session;

    private ChatDispatcher messageInterceptor; // intercepts outgoing messages to attach custom info
    /**
     * Holds the id that listRecentDocuments registered, released by cancelSubscribePending.
     */
    private String pendingInvitesRequestId; // subscribe delegate feeds

    /**
     * Stored by bindSession; addDocumentListener passes null for it.
     */
    private Marker eventListener;

    /**
     * A hidden feed still goes into feedsById; only the returned or reported main-feed lists skip
     * it. Delegate feeds are never checked.
     */
    private static boolean isHiddenFeed(Feed feed) {
        return feed.getType() == 810;
    }

    /**
     * Builds a page result from data.feeds, which is a list of JSON strings. Each string is parsed
     * only to read its id, and that id is mapped to the cached Feed or to a new one stored under
     * it. An entry that fails to parse, or has no id, is printed and skipped, so one bad entry
     * does not drop the page. With no data or no feeds list, the result is an empty list and never
     * null.
     */
    private List<Feed> parseFeedsResponse(JsonResponse response, String feedId) {
        List<Feed> feeds = new ArrayList<Feed>(0);

        JsonData out = response.getData();
        if (out != null) {
            List<String> jsonFeeds = out.getStringList("feeds");
            if (jsonFeeds != null) {
                feeds = new ArrayList<Feed>(jsonFeeds.size());

                for (String json : jsonFeeds) {
                    try {
                        JSONObject object = new JSONObject(json);
                        // getString throws when the object has no id key, and that exception lands
                        // in the catch below.
                        String id = object.getString("id");

                        // Reusing the cached object keeps any state that update pushes or
                        // findDocumentById set on it.
                        Feed feed = feedsById.get(id);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setId(id);
                            feed.setBinderId(session.getBinderId());
                            feedsById.put(id, feed);
                        }

                        // skip hidden feeds here
                        if (isHiddenFeed(feed)) {
                            continue;
                        }

                        feeds.add(feed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return feeds;
    }

    /**
     * Handles the first response of the all-feeds subscription, whose data is an array of feed ids
     * rather than feed objects. Each id resolves against feedsById as in parseFeedsResponse, and
     * hidden feeds are filtered out. For example, data [a, b] with b cached as a type-810 feed
     * creates and stores a, and reports [a]. A missing array still reports success, with an empty
     * list. A non-success status reports the error code and description.
     */
    private void handleSubscribeAllResponse(final JsonResponse response, final ResultListener<Collection<Feed>> listener) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> feeds = new ArrayList<Feed>();

            String[] array = response.getStringArray("data");
            if (array != null) {
                for (String id : array) {
                    Feed feed = feedsById.get(id);
                    if (feed == null) {
                        feed = new Feed();
                        feed.setId(id);
                        feed.setBinderId(session.getBinderId());
                        feedsById.put(id, feed);
                    }

                    // skip hidden feeds here
                    if (isHiddenFeed(feed)) {
                        continue;
                    }
                    feeds.add(feed);
                }
            }

            if (listener != null) {
                listener.onSuccess(feeds);
            }
        } else {
            if (listener != null) {
                listener.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }


    /**
     * Handles update pushes of the all-feeds subscription, which listDocuments routes here through
     * the listener's onError callback. Non-success pushes are ignored. Each entry in data.feeds
     * carries an id and an operation. ADD entries go to onDocumentsAdded, UPDATE entries to
     * onDocumentsChanged and DELETE entries to onDocumentsRemoved. Each kind goes out as one batch
     * per push, and only when that batch is non-empty.
     */
    private void handleFeedsUpdated(JsonResponse response) {
        Log.d(TAG, "handleRetrieveFeedsUpdated(),  response = {}", response);

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) { // UPDATE message
            JsonData out = response.getData();
            if (out == null) {
                return;
            }

            // The event list is scanned before any feed entry. A BOARD_TOO_MANY_FEEDS event
            // therefore ends handling of the whole push: the listener gets onComplete, and none of
            // the feed operations in that same push are applied to the cache or reported.
            List<JsonData> eventList = out.getObjectList("event");
            if (eventList != null) {
                for (JsonData event: eventList) {
                    String eventName = event.getString("name");
                    if (TextUtils.equals(eventName, "BOARD_TOO_MANY_FEEDS")) {
                        // reached the maximum feed number
                        if (feedsListener != null) {
                            feedsListener.onComplete();
                        }
                        return;
                    }
                }
            }


            List<JsonData> feeds = out.getObjectList("feeds");

            List<Feed> changed = null;
            List<Feed> removed = null;
            List<Feed> updated = null;

            if (feeds != null) {
                for (JsonData data : feeds) {
                    String id = data.getString("id");
                    JsonData data1 = data.getObject("event");
                    String operation = data.getString("operation");
                    // A known id reuses its Feed and has its comment's modified flag and its
                    // offline flag cleared. This is the case for a feed first created locally by
                    // findDocumentById under the same id.
                    if ("ADD".equals(operation)) {
                        Feed feed = feedsById.get(id);
                        if (feed == null) {
                            feed = Feed.create(id, session.getBinderId());
                            feedsById.put(id, feed);
                        } else {
                            MessageEntity comment = feed.getBoardComment();
                            if (comment != null) {
                                comment.setModified(false); // reset modified flag
                            }
                            feed.setOffline(false); // set offline false
                        }

                        // The list is created before the hidden check, and the cache insert above
                        // also happens first. A hidden ADD therefore still updates feedsById but
                        // is not reported.
                        if (changed == null) {
                            changed = new ArrayList<Feed>();
                        }

                        // skip hidden feeds here
                        if (isHiddenFeed(feed)) {
                            continue;
                        }
                        changed.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an unknown id builds a Feed that is reported in this batch
                        // but not put into feedsById. A later ADD for that id creates a separate
                        // object.
                        Feed feed = feedsById.get(id);
                        if (feed == null) {
                            feed = Feed.create(id, session.getBinderId());
                        }

                        if (updated == null) {
                            updated = new ArrayList<Feed>();
                        }
                        updated.add(feed);

                        // Upload progress is copied onto the Feed. UPLOADING sets progress type 10
                        // plus the progress value, cast from double to float. DONE sets 30 and
                        // ERROR sets 40. Any other status or event name leaves the feed's progress
                        // untouched. For example, UPLOADING with progress 0.5 gives type 10 and
                        // progress 0.5f.
                        if (data1 != null && "FILE_UPLOAD".equals(data1.getString("name"))) {
                            String uploadStatus = data1.getString("upload_status");
                            if ("UPLOADING".equals(uploadStatus)) {
                                final float progress = (float) data1.getDouble("progress");
                                feed.setProgressType(10);
                                feed.setProgress(progress);
                            } else if ("DONE".equals(uploadStatus)) {
                                feed.setProgressType(30);
                            } else if ("ERROR".equals(uploadStatus)) {
                                feed.setProgressType(40);
                            }
                        }
                    } else if ("DELETE".equals(operation)) {
                        // Removing from the cache first means a DELETE for an id that was never
                        // cached, or was already removed, reports nothing. A duplicate DELETE
                        // within one push therefore appears only once in removed.
                        Feed feed = feedsById.remove(id);
                        if (feed != null) {
                            if (removed == null) {
                                removed = new ArrayList<Feed>();
                            }
                            removed.add(feed);
                        }
                    }
                }
            }

            // Batches go out in the order changed, added, removed. Worked case: a push with ADD a
            // (unknown), UPDATE b and DELETE c (cached) calls onDocumentsChanged([b]), then
            // onDocumentsAdded([a]), then onDocumentsRemoved([c]). With no listener bound, the
            // cache changes above still happen.
            if (feedsListener != null) {
                if (updated != null && !updated.isEmpty()) {
                    feedsListener.onDocumentsChanged(updated);
                }

                if (changed != null && !changed.isEmpty()) {
                    feedsListener.onDocumentsAdded(changed);
                }

                if (removed != null && !removed.isEmpty()) {
                    feedsListener.onDocumentsRemoved(removed);
                }
            }
        }
    }


    /**
     * Handles the first response of the delegate-feeds subscription. Each object in
     * data.delegate_feeds resolves through delegateFeedsById, which creates and stores missing
     * ids, and the full list is reported without a hidden-type filter. A success without data goes
     * to onError2 with the response's error code and description, the same as a failed status. A
     * success whose data has no delegate_feeds list reports an empty list.
     */
    private void handleDelegateFeedsResponse(JsonResponse response, ResultListener<Collection<Feed>> listener) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> feeds = new ArrayList<Feed>();

            JsonData out = response.getData();
            if (out != null) {
                List<JsonData> jsonFeeds = out.getObjectList("delegate_feeds");
                if (jsonFeeds != null) {
                    for (JsonData data : jsonFeeds) {
                        String id = data.getString("id");

                        Feed feed = delegateFeedsById.get(id);
                        if (feed == null) {
                            feed = Feed.create(id, session.getBinderId());
                            delegateFeedsById.put(id, feed);
                        }

                        feeds.add(feed);
                    }
                }

                if (listener != null) {
                    listener.onSuccess(feeds);
                }
            } else {
                if (listener != null) {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        } else {
            if (listener != null) {
                listener.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Handles delegate-feed update pushes, which listRecentDocuments routes here through onError.
     * It follows handleFeedsUpdated with three differences: there is no event scan, no hidden-type
     * filter, and an UPDATE for an id not in delegateFeedsById is dropped instead of reported. The
     * same document listener receives these batches, in the same changed, added, removed order.
     */
    private void handleDelegateFeedsUpdated(JsonResponse response) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) { // UPDATE
            JsonData out = response.getData();
            if (out == null) {
                return;
            }

            List<JsonData> jsonFeeds = out.getObjectList("delegate_feeds");

            List<Feed> changed = null;
            List<Feed> removed = null;
            List<Feed> updated = null;

            if (jsonFeeds != null) {
                for (JsonData data : jsonFeeds) {
                    String id = data.getString("id");
                    String operation = data.getString("operation");
                    if ("ADD".equals(operation)) {
                        Feed feed = delegateFeedsById.get(id);
                        if (feed == null) {
                            feed = Feed.create(id, session.getBinderId());
                            delegateFeedsById.put(id, feed);
                        }

                        if (changed == null) {
                            changed = new ArrayList<Feed>();
                        }

                        changed.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        Feed feed = delegateFeedsById.get(id);
                        if (feed != null) {
                            if (updated == null) {
                                updated = new ArrayList<Feed>();
                            }

                            updated.add(feed);
                        }
                    } else if ("DELETE".equals(operation)) {
                        Feed feed = delegateFeedsById.remove(id);
                        if (feed != null) {
                            if (removed == null) {
                                removed = new ArrayList<Feed>();
                            }

                            removed.add(feed);
                        }
                    }
                }
            }

            if (feedsListener != null) {
                if (updated != null && !updated.isEmpty()) {
                    feedsListener.onDocumentsChanged(updated);
                }

                if (changed != null && !changed.isEmpty()) {
                    feedsListener.onDocumentsAdded(changed);
                }

                if (removed != null && !removed.isEmpty()) {
                    feedsListener.onDocumentsRemoved(removed);
                }
            }
        }
    }

    /**
     * Second leg of the interceptor path for createFolder. The dispatcher's result becomes the
     * message's custom info and the message is marked customized, then createFolder runs again
     * with it. Because the message is now non-null, createFolder skips its interceptor branch and
     * sends the request, attaching custom_info when the result is not empty.
     */
    private void forwardTextMessageWithInfo(final OutgoingMessage oldMessage, final String text,
                                            final String richText,
                                            final String urlPreview,
                                            final String customInfo,
                                            final ResultListener callback,
                                            final String newCustomInfo) {
        Log.i("Geotagging", "forwardTextMessage(), customInfo={}", newCustomInfo);
        ContentItemImpl item = (ContentItemImpl) oldMessage;
        item.setCustomInfo(newCustomInfo);
        item.setCustomized(true);
        createFolder(text, richText, urlPreview, customInfo, oldMessage, callback);
    }

    /**
     * Second leg for createDocumentFromTemplate. It stores the dispatcher's result on the built
     * message and calls back in with that message, so the interceptor branch is skipped and
     * CREATE_COMMENT carries custom_info when the result is not empty.
     */
    private void sendTextMessageWithInfo(final OutgoingMessage oldMessage,
                                         final String text,
                                         final String richText,
                                         final List<String> mentionedUserIds,
                                         final String urlPreview,
                                         final BinderEntity original,
                                         final ResultListener callback,
                                         final String result) {
        Log.i("Geotagging", "sendTextMessage(), result={}, customInfo={}", result);

        ContentItemImpl item = (ContentItemImpl) oldMessage;
        item.setCustomInfo(result);
        item.setCustomized(true);
        createDocumentFromTemplate(text, richText, mentionedUserIds, urlPreview, original, oldMessage, callback);
    }

    /**
     * Second leg for addDocumentComment, following the same pattern for voice messages. The result
     * is stored on the message, which goes back into addDocumentComment together with the original
     * feed, path, duration, text and original entity.
     */
    private void sendVoiceMessageWithInfo(final OutgoingMessage oldMessage,
                                          final Feed feed,
                                          final String filePath,
                                          final long duration,
                                          final String text,
                                          final BinderEntity original,
                                          final ResultListener callback,
                                          final String result) {
        Log.i("Geotagging", "sendVoiceMessage(), customInfo={}", result);
        ContentItemImpl item = (ContentItemImpl) oldMessage;
        item.setCustomInfo(result);
        item.setCustomized(true);
        addDocumentComment(feed, filePath, duration, text, original, oldMessage, callback);
    }

    /**
     * Second leg for sendDocumentEmail. The result replaces the custom info that the first leg
     * copied from the feed's board comment, and the edit is resent with that message.
     */
    private void updateTextMessageWithInfo(final OutgoingMessage oldMessage,
                                           final Feed feed,
                                           final String text,
                                           final String richText,
                                           final List<String> mentionedUserIds,
                                           final boolean replaceUrlPreview,
                                           final String newUrlPreview,
                                           final ResultListener callback,
                                           final String result) {
        Log.i("Geotagging", "updateTextMessage(), result={}, customInfo={}", result);

        ContentItemImpl item = (ContentItemImpl) oldMessage;
        item.setCustomInfo(result);
        item.setCustomized(true);
        sendDocumentEmail(feed, text, richText, mentionedUserIds, replaceUrlPreview, newUrlPreview, oldMessage, callback);
    }

    /**
     * Second leg for renameDocument. The result becomes the message's custom info, and
     * renameDocument runs again with it to send the URL preview update.
     */
    private void updateURLPreviewWithInfo(final OutgoingMessage oldMessage,
                                          final Feed feed,
                                          final String text,
                                          final ResultListener callback,
                                          final String result) {
        Log.i("Geotagging", "updateTextMessage(), customInfo={}", result);

        ContentItemImpl item = (ContentItemImpl) oldMessage;
        item.setCustomInfo(result);
        item.setCustomized(true);
        renameDocument(feed, text, oldMessage, callback);
    }

    /**
     * Clearing the id after leaveBinder makes repeat calls a no-op. listDocuments calls this
     * first, so the instance holds at most one all-feeds subscription.
     */
    private void cancelSubscribeAll() {
        if (!TextUtils.isEmpty(allFeedsRequestId)) {
            client.leaveBinder(allFeedsRequestId);
            allFeedsRequestId = null;
        }
    }

    /**
     * The same release step for the delegate-feeds subscription, so listRecentDocuments also keeps
     * at most one open.
     */
    private void cancelSubscribePending() {
        if (StringUtils.isNotEmpty(pendingInvitesRequestId)) {
            client.leaveBinder(pendingInvitesRequestId);
            pendingInvitesRequestId = null;
        }
    }

    /**
     * The same release step for pendingRequestId.
     */
    private void cancelPendingRequest() {
        if (!TextUtils.isEmpty(pendingRequestId)) {
            client.leaveBinder(pendingRequestId);
            pendingRequestId = null;
        }
    }

    /**
     * Binds without an event listener. The session and listener replace any earlier binding, and
     * subscriptions that are already open are left as they are.
     */
    @Override
    public void addDocumentListener(Board binder, DocumentService.DocumentListener listener) {
        this.bindSession(binder, listener, null);
    }

    /**
     * Only stores the three references; no request is sent. It must run before any method that
     * reads session. The listener set here is the one both subscription handlers report to.
     */
    public void bindSession(Board binder, DocumentService.DocumentListener listener, Marker eventListener) {
        this.session = binder;
        this.feedsListener = listener;
        this.eventListener = eventListener;
    }

    /**
     * Opens the all-feeds subscription under a fresh random request id, after releasing any
     * earlier one. The listener registered through loadBinder sends onProgress to
     * handleSubscribeAllResponse, which answers the caller's listener. It sends onError to
     * handleFeedsUpdated, which reports to the bound document listener instead.
     */
    @Override
    public void listDocuments(final ResultListener<Collection<Feed>> listener) {
        cancelSubscribeAll();

        String requestId = UUID.randomUUID().toString();
        allFeedsRequestId = requestId;
        client.loadBinder(requestId, onExecutor(new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse progress, String requestId) {
                handleSubscribeAllResponse(progress, listener);
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                handleFeedsUpdated(response);
            }
        }));

        // The request carries the same id as the listener registered above, sets subscribe, and
        // targets the bound binder.
        ApiRequest request = new ApiRequest("RETRIEVE_BOARD_FEEDS_V1");
        request.setRequestId(allFeedsRequestId);
        request.setSubscribe(true);
        request.setObjectId(session.getBinderId());

        Log.d(TAG, "subscribeAllFeeds(), request={}", request);

        // The built request is handed to client.cancelRequest; the listener registered under the
        // same id is the one wired to the handlers above.
        client.cancelRequest(request);
    }

    /**
     * Follows the same flow as listDocuments, but for delegate feeds. A fresh id replaces the
     * previous subscription, and the first response goes to the caller through
     * handleDelegateFeedsResponse. Later pushes go through handleDelegateFeedsUpdated to the bound
     * document listener.
     */
    @Override
    public void listRecentDocuments(final ResultListener<Collection<Feed>> listener) {
        cancelSubscribePending();

        String requestId = UUID.randomUUID().toString();
        pendingInvitesRequestId = requestId;
        client.loadBinder(requestId, onExecutor(new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse progress, String requestId) {
                handleDelegateFeedsResponse(progress, listener);
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                handleDelegateFeedsUpdated(response);
            }
        }));

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(pendingInvitesRequestId);
        request.setSubscribe(true);
        request.setObjectId(session.getBinderId());
        // RETRIEVE_LIST is narrowed to the delegate_feeds property, which is also the key that
        // both delegate handlers read.
        request.putData("property", "delegate_feeds");

        Log.d(TAG, "subscribePendingInvites(), request={}", request);

        client.cancelRequest(request);
    }

    /**
     * Sends CREATE_COMMENT for the bound binder. When text and richText are both empty, it throws
     * IllegalArgumentException before either branch. With an interceptor set and no message,
     * nothing is sent now: a text item is built and dispatched, and the dispatcher's callback
     * resends through sendTextMessageWithInfo. On success, the listener gets a new Feed holding
     * the returned feed_id, or null when the response has no data. That Feed is not added to
     * feedsById.
     */
    @Override
    public void createDocumentFromTemplate(
        String text,
        String richText,
        List<String> mentionedUserIds,
        String urlPreview,
        BinderEntity original,
        OutgoingMessage message,
        ResultListener<Feed> listener
    ) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        if (messageInterceptor != null && message == null) {
            ContentItemImpl item = new ContentItemImpl();
            item.setType(OutgoingMessage.MessageType.TextMessage);
            // If building or dispatching throws, the exception is printed and the method returns,
            // so the listener gets no callback in that case.
            try {
                final OutgoingMessage oldMessage = item.build();
                messageInterceptor.dispatch(session, item, customInfo -> sendTextMessageWithInfo(oldMessage, text, richText, mentionedUserIds, urlPreview, original, listener, customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ApiRequest request = new ApiRequest("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());

        if (client.isJoined(session.getBinderId())) {
            request.setSilent(true);
        }

        //data
        if (StringUtils.isNotEmpty(text)) {
            // Text and rich text are both sent when present, each trimmed of outer whitespace.
            request.putData("text", text.trim());
        }
        if (StringUtils.isNotEmpty(richText)) {
            request.putData("rich_text", richText.trim());
        }
        if  (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.putData("mentioned_user_ids", mentionedUserIds);
        }
        if (!StringUtils.isEmpty(urlPreview)) {
            request.putData("url_preview", urlPreview);
        }

        // The original entity picks one key by its runtime type, checked in this order: comment,
        // signature, file, session, transaction. A UserBinder sends its board id rather than
        // getId. Any other type, or null, adds no original key. For example, a SignDocument with
        // id s1 adds original_signature=s1.
        if (original instanceof MessageEntity) {
            request.putData("original_comment", original.getId());
        } else if (original instanceof SignDocument) {
            request.putData("original_signature", original.getId());
        } else if (original instanceof BinderItem) {
            request.putData("original_file", original.getId());
        } else if (original instanceof UserBinder) {
            request.putData("original_session", ((UserBinder) original).getBoardId());
        } else if (original instanceof BinderTransaction) {
            request.putData("original_transaction", original.getId());
        }

        // custom_info is attached only for a message that is marked customized and has non-empty
        // info, which is the state the WithInfo helpers set up on the interceptor path.
        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            request.putData("custom_info", message.getCustomInfo());
        }

        Log.d(TAG, "sendTextMessage(), req={}", request);

        client.postRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.d(TAG, "sendTextMessage(), response={}", response);

                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    Feed feed = null;

                    JsonData out = response.getData();
                    if (out != null) {
                        String id = out.getString("feed_id");
                        feed = new Feed();
                        feed.setId(id);
                        feed.setBinderId(session.getBinderId());
                    }

                    if (listener != null) {
                        listener.onSuccess(feed);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Passes -1 for both editor types, so neither editor field is sent.
     */
    @Override
    public void createTodoItem(final String name, final String desc,
                               final List<String> assignees, final ResultListener<WorkflowTask> listener) {
        createTodoRequest(name, desc, assignees, -1, -1, listener);
    }


    /**
     * Passes no original and no message. With an interceptor set, the null message sends the call
     * through the dispatcher first.
     */
    @Override
    public void createDocument(String text, String richText, List<String> mentionedUserIds, String urlPreview, final ResultListener<Feed> listener) {
        createDocumentFromTemplate(text, richText, mentionedUserIds, urlPreview, null, null, listener);
    }

    public void createTodoRequest(final String name, final String desc,
                                  final List<String> assignees,
                                  final int editableEditorType,
                                  final int completableEditorType,
                                  final ResultListener<WorkflowTask> listener) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        ApiRequest request = new ApiRequest("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());

        //data
        request.putData("name", name);
        if (!TextUtils.isEmpty(desc)) {
            request.putData("note", desc);
        }
        if (assignees != null && !assignees.isEmpty()) {
            request.putData("mentioned_user_ids", assignees);
        }

        // -1 leaves the editor type unset
        if (editableEditorType != -1) {
            request.putData("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            request.putData("completable_editor_type", completableEditorType);
        }

        Log.d(TAG, "createTodo(), req={}", request);

        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    WorkflowTask todo = null;
                    JsonData out = response.getData();
                    if (out != null) {
                        String id = out.getString("todo_id");
                        todo = new WorkflowTask();
                        todo.setId(id);
                        todo.setBinderId(session.getBinderId());
                    }
                    if (listener != null) {
                        listener.onSuccess(todo);
                    }
                } else  {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Sends CREATE_INSTANT_COMMENT. Unlike createDocumentFromTemplate, it sends only one of text
     * and rich text, and text wins when both are present: text "hi" with rich text "<b>hi</b>"
     * sends only text=hi. The customInfo parameter is set on the interceptor item before dispatch.
     * When a message is passed in, custom_info comes from that message instead. The success value
     * is always null.
     */
    @Override
    public void createFolder(String text, String richText, String urlPreview, String customInfo, OutgoingMessage message, ResultListener<Void> listener) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        if (messageInterceptor != null && message == null) {
            ContentItemImpl item = new ContentItemImpl();
            item.setType(OutgoingMessage.MessageType.TextMessage);
            item.setCustomInfo(customInfo);
            try {
                final OutgoingMessage oldMessage = item.build();
                messageInterceptor.dispatch(session, item, result -> forwardTextMessageWithInfo(oldMessage, text, richText, urlPreview, customInfo, listener, result));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ApiRequest request = new ApiRequest("CREATE_INSTANT_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        // The target board goes in the data as to_board_id; no object id is set on this request.
        request.putData("to_board_id", session.getBinderId());

        if (client.isJoined(session.getBinderId())) {
            request.setSilent(true);
        }

        //data
        if (StringUtils.isNotEmpty(text)) {
            request.putData("text", text.trim());
        } else if (StringUtils.isNotEmpty(richText)) {
            request.putData("rich_text", richText.trim());
        }
        if (!StringUtils.isEmpty(urlPreview)) {
            request.putData("url_preview", urlPreview);
        }
        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            request.putData("custom_info", message.getCustomInfo());
        }

        client.postRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }  else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Edits the feed's board comment through UPDATE_COMMENT with is_modified set to true. The feed
     * must be non-null, because its board comment is read first. A feed without a board comment
     * sends no comment_id. When text and richText are both empty, it throws
     * IllegalArgumentException.
     */
    @Override
    public void sendDocumentEmail(Feed feed, String text, String richText, List<String> mentionedUserIds, boolean replaceUrlPreview, String newUrlPreview, OutgoingMessage message, ResultListener<Void> listener) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // Read before the branch so that the interceptor item can start from the comment's current
        // custom info, which updateTextMessageWithInfo then replaces with the dispatcher's result.
        MessageEntity comment = feed.getBoardComment();
        if (messageInterceptor != null && message == null) {
            ContentItemImpl item = new ContentItemImpl();
            item.setType(OutgoingMessage.MessageType.TextMessage);
            if (comment != null) {
                item.setCustomInfo(comment.getCustomInfo());
            }
            item.setCustomized(true);
            try {
                final OutgoingMessage oldMessage = item.build();
                messageInterceptor.dispatch(session, item, result -> updateTextMessageWithInfo(oldMessage, feed, text, richText, mentionedUserIds, replaceUrlPreview, newUrlPreview, listener, result));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ApiRequest request = new ApiRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());

        if (client.isJoined(session.getBinderId())) {
            request.setSilent(true);
        }

        //data
        if (comment != null) {
            request.putData("comment_id", comment.getId());
        }
        if (StringUtils.isNotEmpty(text)) {
            request.putData("text", text.trim());
        }
        if (StringUtils.isNotEmpty(richText)) {
            request.putData("rich_text", richText.trim());
        }
        // is_update_url_preview is always sent. When true, it goes with the new preview, which may
        // be null; when false, it goes alone and the current preview is kept.
        if  (replaceUrlPreview) {
            request.putData("is_update_url_preview", true);
            request.putData("url_preview", newUrlPreview);
        } else {
            request.putData("is_update_url_preview", false);
        }

        request.putData("is_modified", true);
        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            request.putData("custom_info", message.getCustomInfo());
        }

        Log.d(TAG, "updateTextMessage(), req={}", request);
        client.postRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }


    /**
     * Sends UPDATE_COMMENT with is_delete_url_preview set to true for the given comment, and does
     * not use the interceptor. A null comment sends the request without a comment_id.
     */
    @Override
    public void saveTemplate(MessageEntity comment, ResultListener<Void> listener) {
        ApiRequest request = new ApiRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());

        if (client.isJoined(session.getBinderId())) {
            request.setSilent(true);
        }

        if (comment != null) {
            request.putData("comment_id", comment.getId());
        }

        request.putData("is_delete_url_preview", true);

        Log.d(TAG, "deleteURLPreview(), req={}", request);
        client.postRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Sends UPDATE_COMMENT with the given name as the new url_preview. It requires a non-null
     * feed. Like sendDocumentEmail, the interceptor path copies the board comment's custom info
     * onto the item before dispatch.
     */
    @Override
    public void renameDocument(Feed feed, String name, OutgoingMessage message, ResultListener<Void> listener) {
        MessageEntity comment = feed.getBoardComment();
        if (messageInterceptor != null && message == null) {
            ContentItemImpl item = new ContentItemImpl();
            item.setType(OutgoingMessage.MessageType.TextMessage);
            if (comment != null) {
                item.setCustomInfo(comment.getCustomInfo());
            }
            item.setCustomized(true);
            try {
                final OutgoingMessage oldMessage = item.build();
                messageInterceptor.dispatch(session, item, customInfo -> updateURLPreviewWithInfo(oldMessage, feed, name, listener, customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ApiRequest request = new ApiRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());

        if (client.isJoined(session.getBinderId())) {
            request.setSilent(true);
        }

        if (comment != null) {
            request.putData("comment_id", comment.getId());
        }

        request.putData("is_update_url_preview", true);
        request.putData("url_preview", name);
        // is_modified is false here, whereas sendDocumentEmail sends true for a text edit.
        request.putData("is_modified", false);
        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            request.putData("custom_info", message.getCustomInfo());
        }

        Log.d(TAG, "updateURLPreview(), req={}", request);
        client.postRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }


    /**
     * Sends UPLOAD_COMMENT with the file path and duration. An empty path throws
     * IllegalArgumentException first. On the direct path the feed must be non-null, because its id
     * is read as upload_id. The optional text and the original entity are added as in
     * createDocumentFromTemplate. The interceptor path builds a voice item instead of a text item.
     */
    @Override
    public void addDocumentComment(Feed feed, String filePath, long duration, String text, BinderEntity original, OutgoingMessage message, ResultListener<Void> listener) {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        if (messageInterceptor != null && message == null) {
            ContentItemImpl item = new ContentItemImpl();
            item.setType(OutgoingMessage.MessageType.VoiceMessage);
            try {
                final OutgoingMessage oldMessage = item.build();
                messageInterceptor.dispatch(session, item, customInfo -> sendVoiceMessageWithInfo(oldMessage, feed, filePath, duration, text, original, listener, customInfo));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ApiRequest request = new ApiRequest("UPLOAD_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());

        //data
        if (!TextUtils.isEmpty(text)) {
            request.putData("text", text);
        }
        request.putData("path", filePath);
        request.putData("duration", duration);

        // The feed's id, such as the one findDocumentById stores in feedsById, is sent as
        // upload_id.
        request.putData("upload_id", feed.getId());

        if (original instanceof MessageEntity) {
            request.putData("original_comment", original.getId());
        } else if (original instanceof SignDocument) {
            request.putData("original_signature", original.getId());
        } else if (original instanceof BinderItem) {
            request.putData("original_file", original.getId());
        } else if (original instanceof UserBinder) {
            request.putData("original_session", ((UserBinder) original).getBoardId());
        } else if (original instanceof BinderTransaction) {
            request.putData("original_transaction", original.getId());
        }

        if (message != null && message.isCustomized() && !TextUtils.isEmpty(message.getCustomInfo())) {
            request.putData("custom_info", message.getCustomInfo());
        }

        Log.d(TAG, "sendVoiceMessage(), req={}", request);
        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Sends BOARD_CREATE_WEBAPP_TOKEN for the feed's own binder and item rather than the bound
     * session, and passes the response's account_link_token string to the listener. A null feed
     * throws IllegalArgumentException.
     */
    @Override
    public void exportDocument(Feed feed, final ResultListener<String> listener) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        ApiRequest request = new ApiRequest("BOARD_CREATE_WEBAPP_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getBinderId());
        request.setItemId(feed.getId());

        Log.d(TAG, "createWebappToken(), req={}", request);
        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonData out = response.getData();
                    String accountLinkToken = out.getString("account_link_token");

                    if (listener != null) {
                        listener.onSuccess(accountLinkToken);
                    }
                }  else  {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Sends FEED_SET_STATUS with the status number as given, for the feed's own binder. A null
     * feed is only logged and the method returns, so the listener is not called.
     */
    @Override
    public void setDocumentStatus(Feed feed, int status, final ResultListener<Void> listener) {
        if (feed == null) {
            Log.w(TAG, "setFeedStatus(), <feed> must not be null!");
            return;
        }

        ApiRequest request = new ApiRequest("FEED_SET_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getBinderId());
        request.setItemId(feed.getId());
        request.putData("status", status);

        Log.d(TAG, "setFeedStatus(), req={}", request);
        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }  else  {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Cancels the upload of the feed's file through a FileManager bound to the current session.
     * The listener goes to FileManager directly rather than through the executor wrapper. A null
     * feed is logged and the method returns, and a feed without a file does nothing; in both cases
     * the listener is not called.
     */
    @Override
    public void archiveDocument(Feed feed, final ResultListener<Void> listener) {
        if (feed == null) {
            Log.w(TAG, "cancelUploadingFeed(), <feed> must not be null!");
            return;
        }

        BinderItem binder = feed.getFile();
        if (binder != null) {
            FileManager interactor = new FileManager();
            interactor.initWithListeners(session, null, null);
            interactor.cancelUploadFile(binder, listener);
        }
    }

    @Override
    public void setDocumentLocked(Feed feed, boolean watching, final ResultListener<Void> listener) {
        if (feed == null) {
            Log.w(TAG, "deleteFeed(), <feed> cannot be null!");
            return;
        }

        if (feed.isOffline()) {
            // this is unsent message, do not sent a delete request
            Feed removed = feedsById.remove(feed.getId());
            if (removed != null && feedsListener != null) {
                feedsListener.onDocumentsRemoved(Arrays.asList(removed));
                return;
            }
        }

        // Worked case: an offline, cached type-102 feed from findDocumentById with a bound
        // listener never reaches this switch. The same feed with no listener bound reaches case
        // 102 and sends DELETE_COMMENT for its local comment id.
        int type = feed.getType();
        switch (type) {
            case 200:
            case 201:
            case 230:
            case 240:
            case 260:
            case 300: {
                BinderItem binder = feed.getFile();
                if (binder != null) {
                    FileManager interactor = new FileManager();
                    interactor.initWithListeners(session, null, null);
                    interactor.deleteFiles(Arrays.asList(binder), listener);
                }
                break;
            }
            case 102: {
                MessageEntity comment = feed.getBoardComment();
                if (comment != null) {
                    saveDocument(comment, listener);
                }
                break;
            }
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610: {
                WorkflowTask task = feed.getTodo();
                if (task != null) {
                    TodoDetailInteractor interactor = new TodoProfileInteractor();
                    interactor.bindSessionListener(task, null);
                    interactor.clearSessionCache(listener);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends DELETE_COMMENT for the comment in the bound binder. The comment must be non-null,
     * because its id is read. setDocumentLocked uses this method for type-102 feeds.
     */
    @Override
    public void saveDocument(final MessageEntity comment, final ResultListener<Void> listener) {
        ApiRequest request = new ApiRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());
        request.putData("comment_id", comment.getId());

        Log.d(TAG, "deleteComment(), req={}", request);
        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }  else  {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Only the comment's plain text is resent; rich text, mentions, preview and custom info are
     * not. The Feed returned for the new comment is dropped, and the caller gets null on success.
     * An empty text makes createDocumentFromTemplate throw IllegalArgumentException, and with an
     * interceptor set the resend goes through the dispatcher.
     */
    @Override
    public void retryComment(final Comment comment, final ResultListener<Void> listener) {
        // Sent again as it was created: the CREATE_COMMENT request of createDocumentFromTemplate
        // with the comment's text.
        createDocumentFromTemplate(comment.getText(), null, null, null, null, null, new ResultListener<Feed>() {
            @Override
            public void onSuccess(Feed feed) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (listener != null) {
                    listener.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * Takes a Comment rather than a MessageEntity but builds the identical request.
     */
    @Override
    public void deleteComment(final Comment comment, final ResultListener<Void> listener) {
        // Sent as saveDocument sends it: the binder's DELETE_COMMENT request with the comment id.
        ApiRequest request = new ApiRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());
        request.putData("comment_id", comment.getId());

        Log.d(TAG, "deleteComment(), req={}", request);
        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }  else  {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Copies the feed's resource from the bound binder into the target binder, addressed by the
     * target's board id. A folder id and a new file name are added only when given. A null feed or
     * target is logged and the method returns without calling the listener.
     */
    @Override
    public void shareDocument(Feed feed, final UserBinder userBinder, Folder folder, String name, final ResultListener<Void> listener) {
        if (feed == null || userBinder == null) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(session.getBinderId()); // from board id (self)
        req.putData("feed_id", feed.getId());
        req.putData("to_board_id", userBinder.getBoardId());

        if (folder != null) {
            req.putData("to_folder_id", folder.getId());
        }
        if (!TextUtils.isEmpty(name)) {
            req.putData("new_file_name", name);
        }

        Log.d(TAG, "copyFeedResource(), req={}", req);

        client.sendRequest(req, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }  else  {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * The listener and interceptor are nulled before the subscriptions are released, so any later
     * push handled here reports nothing. Both feed caches are kept.
     */
    @Override
    public void close() {
        feedsListener = null;
        messageInterceptor = null;
        cancelSubscribeAll();
        cancelSubscribePending();
        cancelPendingRequest();
    }

    /**
     * Builds and caches a new local feed of type 102 for a recorded file; it does not search for
     * an existing feed. The feed and its comment share one timestamp, and the comment keeps the
     * file path as its URL preview. Storing the feed in feedsById lets a later ADD push for the
     * same id reuse it and clear its offline flag, and lets setDocumentLocked drop it locally.
     */
    @Override
    public Feed findDocumentById(String filePath) {
        // create a local voice message feed
        long timestamp = System.currentTimeMillis();

        FileUploadManager manager = new FileUploadManager();
        manager.setBinder(session);
        FileUploadManager.StringPair ids = new FileUploadManager.StringPair();
        // ids.title becomes the feed id and ids.url becomes the comment id; both are read only
        // after this call.
        manager.addWorkspaceListener(ids);

        Log.d(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", filePath, ids.title, ids.url);
        Feed feed = new Feed(true);
        feed.setId(ids.title);
        feed.setBinderId(session.getBinderId());
        feed.setType(102);
        feed.setActor(session.getSelfMember());
        feed.setCreatedTime(timestamp);
        feed.setUpdatedTime(timestamp);

        MessageEntity comment = new MessageEntity(true);
        comment.setHasMedia(true);
        comment.setId(ids.url);
        comment.setBinderId(session.getBinderId());
        comment.setCreatedTime(timestamp);
        comment.setUpdatedTime(timestamp);
        comment.setUrlPreview(filePath);

        feed.setBoardComment(comment);

        feedsById.put(feed.getId(), feed);

        return feed;
    }

    /**
     * Fetches one page around a start point. The date goes out as start_feed, and each count is
     * sent only when it is non-null. Results pass through parseFeedsResponse, so pages share Feed
     * objects with the subscriptions and drop hidden feeds. The listener is called without a null
     * check, so it must be non-null.
     */
    @Override
    public void listDocumentsPaged(Long date, Integer prevCount, Integer nextCount, final ResultListener<Collection<Feed>> listener) {
        ApiRequest request = new ApiRequest("GET_FEEDS_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(session.getBinderId());

        if (date != null) {
            request.putData("start_feed", date);
        }

        if (prevCount != null) {
            request.putData("prev_count", prevCount);
        }

        if (nextCount != null) {
            request.putData("next_count", nextCount);
        }

        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    listener.onSuccess(parseFeedsResponse(response, session.getBinderId()));
                }   else  {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        }));
    }

    /**
     * Covers both directions: star true sends FEED_SET_FAVORITE and false sends
     * FEED_REMOVE_FAVORITE, each for the feed's own binder and id. A null feed throws
     * IllegalArgumentException.
     */
    @Override
    public void setDocumentStarred(final Feed feed, final boolean star, final ResultListener<Void> listener) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        ApiRequest request = new ApiRequest(star ? "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getBinderId());
        request.setItemId(feed.getId());

        Log.d(TAG, "setFavorite(), req={}", request);
        client.sendRequest(request, onExecutor(new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {

                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }   else  {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        }));
    }

    /**
     * Setting a dispatcher routes later text, voice and edit calls made without a message through
     * it first. Passing null turns that path off, as close does.
     */
    @Override
    public void setListener(final ChatDispatcher listener) {
        messageInterceptor = listener;
    }

    /**
     * Passes a null original and a null message, so with a dispatcher set this call also takes the
     * voice interceptor path.
     */
    @Override
    public void updateDocumentMeta(Feed feed, String path, long duration, String text, ResultListener<Void> listener) {
        addDocumentComment(feed, path, duration, text, null, null, listener);
    }

}
