package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.meetsdk.Callback;

import app.ui.base.BaseFragmentHostActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.KeyValueCache;
import app.chat3.Chat;
import app.chat3.ChatController;
import app.chat3.GlobalSearchController;
import app.chat3.Todo;
import app.chat.AsyncHandler;
import app.ui.listener.ContextAction;
import app.chat.model.ChatItem;
import app.chat.model.TodoItem;
import app.chat.model.Navigator;
import app.util5.MeetUtil;
import app.model.BinderItem;
import app.model.Board;
import app.model.SignDocument;
import app.model.UserBinder;
import org.parceler.Parcels;
import app.res.IdRes;
import app.res.LayoutRes;
import searchmodel.SearchResult;

public class OpenGlobalSearch extends AsyncHandler<UserBinder, Callback<Void>> {

    private Context context;

    public OpenGlobalSearch(Context context, Callback<Void> callback) {
        super(callback);
        this.context = context;
    }

    /**
     * A non-null binder gives a search scoped by its board id; null gives a global search. The
     * callback fires right after startActivity, not when the search screen closes.
     */
    @Override
    public void execute(UserBinder binder) {
        Intent intent;
        if (binder != null) {
            Board binderObject = new Board();
            binderObject.setBoardId(binder.getBoardId());
            intent = GlobalSearchActivity.createBinderIntent(context, binderObject);
        } else {
            intent = GlobalSearchActivity.createIntent(context);
        }
        context.startActivity(intent);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public static class GlobalSearchActivity extends BaseFragmentHostActivity {

        /**
         * This field is static and is set by the intent factories, so it holds the last intent
         * built; each instance takes its mode from its own intent. A null value means a global search.
         */
        private static Board pendingBinder;
        /**
         * Created in onCreate and completed in onDestroy; stays null when onCreate takes the
         * relaunch path.
         */
        private GlobalSearchController searchController;

        private TodoItem selectedObject;

        private BinderItem selectedFragmentItem;

        private SearchResult selectedResult;

        /**
         * Waits 500 ms on a Handler bound to the current thread's looper before trying the pending
         * item.
         */
        BroadcastReceiver binderFileReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction()
                                .equals("action_open_binder_file")) {
                            new Handler()
                                    .postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    tryOpenPendingItem();
                                                }
                                            },
                                            500);
                        }
                    }
                };

        /**
         * Tries the pending item at once, with no delay.
         */
        BroadcastReceiver feedNotFoundReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction()
                                .equals("action_feed_not_found")) {
                            tryOpenPendingItem();
                        }
                    }
                };

        /**
         * Connects controller events to this activity. Each handler either stores a selection for
         * tryOpenPendingItem or navigates at once.
         */
        private void setupCallbacks() {
            this.searchController.onTimeUpdated(
                    new ContextAction<Long>() {
                        public void onAction(Long contextObject) {
                        }
                    });
            /*
             * Callback when a search item is clicked
             */
            this.searchController.onChatsLoaded(
                    new app.ui.listener.Callback<TodoItem>() {
                        public void onEvent(View view, TodoItem searchItem) {
                            selectedObject = searchItem;
                        }
                    });
            /*
             * Callback that opens a meet for the clicked chat.
             */
            this.searchController.onBindersLoaded(
                    new app.ui.listener.Callback<UserBinder>() {
                        // Opens meet details directly, without storing any selection.
                        public void onEvent(View view, UserBinder chat) {
                            MeetUtil.openMeetDetails(
                                    GlobalSearchActivity.this,
                                    chat);
                        }
                    });
            /*
             * Callback when a SearchEntry item is clicked.
             */
            this.searchController.onMembersLoaded(
                    new app.ui.listener.Callback<Navigator>() {
                        // The entry must be a Chat; any other Navigator makes the cast throw.
                        public void onEvent(View view, Navigator entry) {
                            new OpenChat(GlobalSearchActivity.this, null)
                                    .execute(((Chat) entry).getUserBinder());
                        }
                    });
            /*
             * Callback when a SearchResult item is clicked.
             */
            this.searchController.onMessagesLoaded(
                    new app.ui.listener.Callback<ChatItem>() {
                        public void onEvent(View view, ChatItem item) {
                            SearchResult result = (SearchResult) item;
                            selectedFragmentItem = null;
                            selectedObject = null;
                            selectedResult = result; // cache the selected item
                            UserBinder chat;
                            Intent intent;

                            // Only intents from createBinderIntent carry the entity extra, so its
                            // presence marks a scoped search.
                            if (getIntent().hasExtra("entity")) {
                                // don't open chat, ask the open chat to scroll to the feed
                                Intent fIntent =
                                        new Intent(
                                                "com.belrazo.action.SCROLL_TO_FEED");
                                fIntent.putExtra("feed_id", result.getFeedId());
                                LocalBroadcastManager.getInstance(
                                                GlobalSearchActivity.this)
                                        .sendBroadcast(fIntent);
                                finish();
                            } else {
                                // Global mode opens the chat at the result's feed id, and this
                                // activity stays open underneath.
                                chat = ((Chat) result.getEntry()).getUserBinder();

                                intent =
                                        OpenChat.ChatActivity.getStartIntent(
                                                GlobalSearchActivity.this,
                                                chat,
                                                result.getFeedId(),
                                                null);
                                GlobalSearchActivity.this.startActivity(intent);
                            }
                        }
                    });
            /*
            * Callback when a Binder item is clicked.
            */
            searchController.onFilesLoaded(new app.ui.listener.Callback<BinderItem>(){

                @Override
                public void onEvent(View view, BinderItem item) {
                    selectedFragmentItem = item;
                }
            });

        }

        public static Intent createIntent(Context context) {
            // Clears the static chat mode. This intent carries no chat, so a result click opens the
            // chat instead of broadcasting.
            pendingBinder = null;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        /**
         * Stores the board in the static field and puts its id and object id into an entity extra.
         * That extra switches result clicks to broadcast mode, and onCreate copies it into the
         * fragment's arguments.
         */
        public static Intent createBinderIntent(Context context, Board binderObject) {
            pendingBinder = binderObject;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.setItemId(binderObject.getId());
            binderObjectVO.setObjectId(binderObject.getObjectId());

            intent.putExtra("entity", Parcels.wrap(binderObjectVO));
            return intent;
        }

        private boolean tryOpenPendingItem() {
            if (selectedResult == null) {
                return false;
            }
            UserBinder chat = ((Chat) selectedResult.getEntry()).getUserBinder();
            ChatController controller =
                    (ChatController)
                            KeyValueCache.getInstance().get(chat.getBoardId(), "ChatController");
            if (controller != null && selectedFragmentItem != null) {
                if (selectedFragmentItem instanceof SignDocument){
                    controller.openSignature(
                            "" + selectedFragmentItem.getSequence());
                }else{
                    controller.openFile(
                            "" + selectedFragmentItem.getSequence());
                }

                selectedFragmentItem = null;
                return true;
            }
            if (controller != null && selectedObject != null) {
                controller.openTodo(
                        "" + ((Todo) selectedObject).getTodoData().getSequence());
                selectedObject = null;
                return true;
            }
            return false;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Lets the content draw behind the system bars.
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);

            // On recreation, the activity relaunches itself in the same mode, using the entity
            // saved by onSaveInstanceState, and finishes. Receivers and the controller are not set
            // up on this path.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("entity")) {
                    BinderObjectVO binderObjectVO = (BinderObjectVO) Parcels.unwrap(savedInstanceState.getParcelable("entity"));
                    Intent intent = GlobalSearchActivity.createBinderIntent(GlobalSearchActivity.this, binderObjectVO.toBinderObject());
                    startActivity(intent);
                } else {
                    Intent intent = GlobalSearchActivity.createIntent(GlobalSearchActivity.this);
                    startActivity(intent);
                }

                finish();
                return;
            }

            super.setContentView(LayoutRes.activityGlobalSearch);

            IntentFilter binderIntentFilter = new IntentFilter();
            binderIntentFilter.addAction("action_open_binder_file");
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(binderFileReceiver, binderIntentFilter);

            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("action_feed_not_found");
            LocalBroadcastManager.getInstance(this).registerReceiver(feedNotFoundReceiver, intentFilter2);

            this.searchController = new GlobalSearchController();
            this.setupCallbacks();

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(IdRes.globalSearchContainer);
            // A fragment already in the container is kept as it is.
            if (fragment != null) {
                return;
            }
            Bundle arguments = new Bundle();
            Intent intent = this.getIntent();
            if (intent != null && intent.getExtras() != null) {
                // All intent extras, including entity, reach the search fragment as arguments.
                arguments.putAll(intent.getExtras());
            }
            fragment = this.searchController.createFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(IdRes.globalSearchContainer, fragment)
                    .commit();
        }

        @Override
        protected void onDestroy() {
            // searchController is null when onCreate took the relaunch path.
            if (searchController != null) {
                searchController.onComplete();
                searchController = null;
            }

            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(binderFileReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(feedNotFoundReceiver);
            super.onDestroy();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Only the entity extra is saved, which is all onCreate needs to rebuild a scoped
            // search.
            if (getIntent().hasExtra("entity")) {
                outState.putParcelable("entity", getIntent().getParcelableExtra("entity"));
            }
        }
    }
}
