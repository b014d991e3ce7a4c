/*
 * Backs a mentions screen: it loads pages of feeds from the mention repository and keeps only
 * feeds whose message title mentions the user or one of their teams. Each operation reports its
 * progress through LiveData holding LoadResult states. Mention patterns are built in the
 * constructor from the profile name, and team names are appended when the team request returns.
 * MentionsListCallback and MentionsFilterTask write the paging state and the accumulated mentions
 * list, and the remove methods read and shrink the same list. The repository listener is attached
 * in the constructor and released in onCleared.
 */
package app.mention;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.CopyOnWriteArrayList;

import app.model.Feed;
import app.model.MessageEntity;
import app.model.Group;
import app.model.UserBinder;
import app.model.UserProfile;

import app.meet3.EntryStore;
import app.meet3.MentionFeedApi;
import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.UserTeamsInteractor;

import app.resource.LoadResult;

import app.sync.UnreadBinderIndex;

import app.util4.BinderUtil;
import app.util4.BoardMeetUtil;
import app.util4.StatusMessages;

import annotation.AnnotationElement;

import session.ServiceLocator;

public class MentionsViewModel extends AndroidViewModel {
    static final String TAG = "MentionsViewModel";
    static final int PAGE_SIZE = 200;
    private final MentionFeedApi mentionRepo;
    private final EntryStore userRepo;
    private final UnreadBinderIndex chatRepo;
    /**
     * Paging cursor sent to loadMentions. It is -1 until a page arrives, then the key of the last
     * page's map entry as set by MentionsListCallback.
     */
    long cursor = -1;
    /**
     * Package-private so MentionsListCallback and MentionsFilterTask can publish filtered pages.
     * Each fetch goes to REQUESTING or LOAD_MORE_REQUESTING, then to a completed or FAILED state.
     */
    final MutableLiveData<LoadResult<List<BinderFeedWrapper>>> mentionsResult = new MutableLiveData<>();
    private final MutableLiveData<LoadResult<List<Feed>>> feedsResult = new MutableLiveData<>();
    private final MutableLiveData<LoadResult<Long>> latestUpdatedTimeResult = new MutableLiveData<>();
    private final MutableLiveData<LoadResult<BinderFeedWrapper>> removeMentionResult = new MutableLiveData<>();
    private final MutableLiveData<LoadResult<Boolean>> removeAllResult = new MutableLiveData<>();
    /**
     * True when the last page returned at least PAGE_SIZE feeds before filtering.
     */
    final ObservableBoolean hasMore = new ObservableBoolean();
    /**
     * Wrappers shown so far. A fresh load replaces them, a load more appends to them, and the
     * remove calls shrink them; removeAllMentions3 copies the list before working off the main
     * thread.
     */
    final List<BinderFeedWrapper> mentions = new ArrayList<>();
    /**
     * Copy-on-write because team patterns are appended from the team callback while isMentioned
     * may be iterating on a CPU thread. Iteration sees a snapshot and does not throw
     * ConcurrentModificationException.
     */
    private List<String> mentionPatterns = new CopyOnWriteArrayList<>();
    private final Comparator<BinderFeedWrapper> byUpdatedTime = new Comparator<BinderFeedWrapper>() {
        @Override
        public int compare(BinderFeedWrapper lhs, BinderFeedWrapper rhs) {
            long lt = lhs.getCreatedTime();
            long rt = rhs.getCreatedTime();

            if (lt < rt) {
                return 1;
            } else if (lt > rt) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Sorts by rank in descending order, so after sorting, index 0 holds the largest rank.
     */
    private final Comparator<BinderFeedWrapper> byCreatedTime = new Comparator<BinderFeedWrapper>() {
        @Override
        public int compare(BinderFeedWrapper lhs, BinderFeedWrapper rhs) {
            long lt = lhs.getRank();
            long rt = rhs.getRank();

            if (lt < rt) {
                return 1;
            } else if (lt > rt) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    private final Comparator<Feed> byFeedTime = new Comparator<Feed>() {
        @Override
        public int compare(Feed lhs, Feed rhs) {
            long lt = lhs.getUpdatedTime();
            long rt = rhs.getUpdatedTime();

            if (lt < rt) {
                return 1;
            } else if (lt > rt) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    public MentionsViewModel(@NonNull Application app, @NonNull MentionFeedApi repo, @NonNull EntryStore userRepo, @NonNull UnreadBinderIndex chatRepo) {
        super(app);
        this.mentionRepo = repo;
        this.userRepo = userRepo;
        this.chatRepo = chatRepo;

        // The user's own pattern is ready at once, so until retrieveTeams2 succeeds only mentions
        // of the full name are recognised. Pattern.quote stops characters in the name from acting
        // as regex syntax.
        UserProfile profile = userRepo.getConfig();
        String mention = Pattern.quote("@" + profile.getFullName());
        // "@name" either at the start of the text or after whitespace
        mentionPatterns.add(String.format("(?:^%s|\\s%s)", mention, mention));

        // Each team adds a pattern of the same form. For example, a team named Ops lets "ping
        // @ops" match, since the search is case-insensitive, but not "mail@Ops", which has no
        // whitespace before the @. On error the list keeps only the personal pattern.
        new UserTeamsInteractor().retrieveTeams2(new ResultListener<Collection<Group>>() {
            @Override
            public void onSuccess(Collection<Group> teams) {
                if (teams != null && teams.size() > 0) {
                    for (Group t : teams) {
                        String mention = Pattern.quote("@" + t.getGroupName());
                        mentionPatterns.add(String.format("(?:^%s|\\s%s)", mention, mention));
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {

            }
        });

        // All three change kinds publish the raw, unfiltered feed list as COMPLETED in
        // feedsResult, so the state alone does not tell additions from removals.
        MentionFeedApi.MentionListener listener = new MentionFeedApi.MentionListener() {
            @Override
            public void onMentionsAdded(List<Feed> mentionList) {
                feedsResult.setValue(new LoadResult<List<Feed>>(mentionList, LoadResult.LoadState.COMPLETED));
            }

            @Override
            public void onMentionsUpdated(List<Feed> mentionList) {
                feedsResult.setValue(new LoadResult<List<Feed>>(mentionList, LoadResult.LoadState.COMPLETED));
            }

            @Override
            public void onMentionsRemoved(List<Feed> mentionList) {
                feedsResult.setValue(new LoadResult<List<Feed>>(mentionList, LoadResult.LoadState.COMPLETED));
            }
        };
        repo.attach(profile, listener);
    }

    /**
     * A feed counts as a mention only when its chat is known, is neither isAcd nor isSr, and has a
     * message detail whose title matches a pattern. Matching uses find, so the mention may sit
     * anywhere in the title as long as it is at the start or after whitespace.
     */
    private boolean isMentioned(Feed feed) {
        if (feed == null) return false;
        UserBinder chat = chatRepo.getBinder(feed.getBoardId());
        if (chat == null || chat.isAcd() || chat.isSr()) return false;
        MessageEntity message = StatusMessages.getDetail(feed);
        if (message != null) {
            String title = BinderUtil.getTitle(message);

            for (String pattern : mentionPatterns) {
                final Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                final Matcher m = p.matcher(title);
                if (m.find()) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Returns the timestamp of the first mentioned feed in list order, or 0 when the list is null,
     * empty or holds no mention. Before the check, a feed with an empty id gets one from the
     * ServiceLocator value stored under its binder id; this changes the feed in place.
     */
    private long lastMentionTime(List<Feed> feeds) {
        if (feeds != null && feeds.size() > 0) {
            for (Feed feed : feeds) {
                if (TextUtils.isEmpty(feed.getId())) {
                    String id = ServiceLocator.getInstance().getStringValue(feed.getBinderId(), "", "last_feed");
                    feed.setId(id);
                }
                if (isMentioned(feed)) {
                    return feed.getTimestamp();
                }
            }
        }

        return 0;
    }

    /**
     * Builds wrappers for mentioned feeds only, keeping input order. It returns null when the
     * input is null or empty, but an empty list when feeds exist and none is a mention. Each
     * wrapper's rank comes from the room's created time, and removeAllMentions3 later uses that
     * rank as its clearing bound.
     */
    final List<BinderFeedWrapper> toWrappers(List<Feed> feeds) {
        if (feeds != null && feeds.size() > 0) {
            List<BinderFeedWrapper> wrappers = new ArrayList<>();

            for (Feed feed : feeds) {
                if (isMentioned(feed)) {
                    MessageEntity message = StatusMessages.getDetail(feed);
                    BinderFeedWrapper wrapper = new BinderFeedWrapper();
                    wrapper.setId(feed.getBinderId());
                    wrapper.setTimestamp(feed.getFeedSequence());
                    wrapper.setReadTime(feed.getCreatedTime());
                    wrapper.setCreatedTime(feed.getUpdatedTime());
                    wrapper.setRank(feed.getRoom().getCreatedTime());
                    wrapper.setUser(feed.getActor());
                    wrapper.setName(BoardMeetUtil.getConversationTitle(feed));
                    wrapper.setText(feed.getBoardId());
                    wrapper.setMediaObject(message);
                    wrappers.add(wrapper);
                }
            }

            return wrappers;
        }

        return null;
    }

    public void removeAllMentions3() {
        removeAllResult.setValue(new LoadResult<>(LoadResult.LoadState.REQUESTING));
        // Copied on the calling thread so the background sort works on its own list and leaves
        // mentions untouched.
        final List<BinderFeedWrapper> snapshot = new ArrayList<>(mentions);
        ThreadUtils.executeByCpu(new ThreadUtils.Task<Long>() {
            @Override
            public Long doInBackground() throws Throwable {
                if (snapshot.size() > 0) {
                    // For example, ranks 5, 9, 7 sort to 9, 7, 5, so 9 is passed to clearMention.
                    Collections.sort(snapshot, byCreatedTime);
                    return snapshot.get(0).getRank();
                }
                return -1L;
            }

            @Override
            public void onSuccess(Long result) {
                Log.d(TAG, "removeAllMentions(), beforeTime={}", result);
                // -1 means the list was empty; it is reported as FAILED without an error code, and
                // no request is sent.
                if (result != -1L) {
                    mentionRepo.clearMention(result, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.d(TAG, "removeAllMentions() omCompleted");
                            removeAllResult.setValue(new LoadResult<>(LoadResult.LoadState.COMPLETED));
                            // mentions is cleared only after the repository confirms, so a failed
                            // request leaves the list intact.
                            mentions.clear();
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "removeAllMentions() onError, errorCode={}, message={}", errorCode, message);
                            removeAllResult.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, errorCode, message));
                        }
                    });
                } else {
                    removeAllResult.setValue(new LoadResult<>(LoadResult.LoadState.FAILED));
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(Throwable error) {
                removeAllResult.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, error));
            }
        });

    }

    public void removeMention3(BinderFeedWrapper feedWrapper) {
        Log.d(TAG, "removeMention(), feedWrapper={}", feedWrapper);
        removeMentionResult.setValue(new LoadResult<>(LoadResult.LoadState.REQUESTING));
        // The repository receives the wrapper's id, which toWrappers took from the feed's binder
        // id.
        mentionRepo.removeMention(feedWrapper.getId(), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "removeMention() omCompleted");
                removeMentionResult.setValue(new LoadResult<>(feedWrapper, LoadResult.LoadState.COMPLETED));
                mentions.remove(feedWrapper);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "removeMention() onError, errorCode={}, message={}", errorCode, message);
                if (errorCode == 404 || errorCode == 406) { // these codes are reported as a completed removal
                    removeMentionResult.setValue(new LoadResult<>(feedWrapper, LoadResult.LoadState.COMPLETED));
                } else {
                    removeMentionResult.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, errorCode, message));
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Detaches the listener registered with attach in the constructor.
        mentionRepo.release();
    }

    public void fetchLatestUpdatedTime2() {
        Log.d(TAG, "fetchLatestUpdatedTime()");
        latestUpdatedTimeResult.setValue(new LoadResult<>(LoadResult.LoadState.REQUESTING));
        // Reads from cursor -1 with PAGE_SIZE and leaves cursor unchanged, so it does not move the
        // paging of the mention list.
        mentionRepo.loadMentions(new ResultListener<HashMap<Long, List<Feed>>>() {
            @Override
            public void onSuccess(final HashMap<Long, List<Feed>> result) {
                Log.d(TAG, "fetchLatestUpdatedTime() onCompleted");
                ThreadUtils.executeByCpu(new ThreadUtils.Task<Long>() {
                    @Override
                    public Long doInBackground() throws Throwable {
                        // As in MentionsListCallback, only the first map entry is read. The result
                        // is the first mentioned feed's timestamp, or 0 when there is none.
                        List<Feed> list = new ArrayList<>();
                        Iterator<Map.Entry<Long, List<Feed>>> iterator = result.entrySet().iterator();
                        if (iterator.hasNext()) {
                            Map.Entry<Long, List<Feed>> entry = iterator.next();
                            list.addAll(entry.getValue());
                        }
                        return lastMentionTime(list);
                    }

                    @Override
                    public void onSuccess(final Long result) {
                        latestUpdatedTimeResult.setValue(new LoadResult<>(result, LoadResult.LoadState.COMPLETED));
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(Throwable error) {
                        latestUpdatedTimeResult.setValue(new LoadResult<Long>(LoadResult.LoadState.FAILED, error));
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String message) {
                latestUpdatedTimeResult.setValue(new LoadResult<Long>(LoadResult.LoadState.FAILED, errorCode, message));
            }
        }, -1, PAGE_SIZE);
    }

    public void fetchMentionsList2(final boolean loadMore) {
        Log.d(TAG, "fetchMentionsList()");
        // The requesting state tells observers which kind of load is running. The same flag later
        // decides, in MentionsFilterTask, whether mentions is replaced or extended.
        if (!loadMore) {
            mentionsResult.setValue(new LoadResult<List<BinderFeedWrapper>>(LoadResult.LoadState.REQUESTING));
        } else {
            mentionsResult.setValue(new LoadResult<List<BinderFeedWrapper>>(LoadResult.LoadState.LOAD_MORE_REQUESTING));
        }
        // Passes the current cursor in both modes. It starts at -1 and is replaced by
        // MentionsListCallback on each successful page.
        mentionRepo.loadMentions(new MentionsListCallback(this, loadMore), cursor, PAGE_SIZE);
    }

    public MutableLiveData<LoadResult<List<BinderFeedWrapper>>> getMentionsResult() {
        return mentionsResult;
    }

    public MutableLiveData<LoadResult<List<Feed>>> getFeedsResult() {
        return feedsResult;
    }

    public ObservableBoolean getHasMore() {
        return hasMore;
    }

    public MutableLiveData<LoadResult<Long>> getLatestUpdatedTimeResult() {
        return latestUpdatedTimeResult;
    }

    public MutableLiveData<LoadResult<Boolean>> getRemoveAllResult() {
        return removeAllResult;
    }

    public MutableLiveData<LoadResult<BinderFeedWrapper>> getRemoveMentionResult() {
        return removeMentionResult;
    }

    public void refreshCache() {
        mentionRepo.loadMentionFeed(null, false);
    }

    public void saveLastTimestamp() {
        // The time is taken inside the load callback, so it is the time the callback runs, not the
        // time of this call. An existing tag under the key is updated; otherwise a new preference
        // is created.
        AnnotationElement.getInstance().load(new AnnotationElement.ElementCallback(null) {
            @Override
            public void onResult(Map<String, String> stringMap) {
                long time = System.currentTimeMillis();
                MxTag mxTag = MyProfileInteractorImpl.getInstance().findEntryByKey("Mention_List_Last_Timestamp");
                if (mxTag == null) {
                    MyProfileInteractorImpl.getInstance().setPreference("Mention_List_Last_Timestamp", String.valueOf(time), null);
                } else {
                    MyProfileInteractorImpl.getInstance().updateUserTag2(mxTag, String.valueOf(time), null);
                }
            }
        });
    }
}
