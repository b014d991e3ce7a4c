package com.belrazo.mepsdk.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.meetsdk.Callback;

import org.parceler.Parcels;

import java.util.List;

import app.chat.AsyncHandler;
import app.model.UserBoard;
import app.model.Board;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserRelation;
import app.sync.SessionManager;

/**
 * Opens a chat on its chat screen. The callback is handed to the base handler but this class never
 * completes it.
 */
public class OpenChat extends AsyncHandler<UserBinder, Callback<Void>> {
    private final Context context;

    public OpenChat(Context context, Callback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void execute(UserBinder chat) {
        open(chat);
    }

    public void open(UserBoard chat) {
        context.startActivity(ChatActivity.getStartIntent(context, chat, null, null));
    }

    /**
     * The chat screen: the binder's tabs (chat, files, actions, meets) over the chat in the intent,
     * with the caller's arguments and the feed to show.
     */
    public static class ChatActivity extends MXStackActivity {

        public static Intent getStartIntent(Context context, UserBoard chat, String feedId, Bundle returnArguments) {
            Bundle args = returnArguments == null ? new Bundle() : new Bundle(returnArguments);
            if (chat != null) {
                args.putParcelable("UserBinderVO", Parcels.wrap(new UserBinderVO(chat.getObjectId(), chat.getId())));
            }
            args.putString("feed_id", feedId);
            Intent intent = new Intent(context, ChatActivity.class);
            // A context that is not an activity has no task to start the screen in.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("primary_fragment_clazz", BinderFragment.class.getName());
            intent.putExtra("primary_fragment_args", args);
            // The project screens (AndroidUtils.createChatIntent) read the chat and feed from the intent itself.
            intent.putExtras(args);
            return intent;
        }

        /**
         * Opens the chat with the shared text put into its message input.
         */
        public static Intent getShareIntent(Context context, UserBinderVO chat, String shareText) {
            Bundle args = new Bundle();
            args.putString("extra_open_in_share_text", shareText);
            return getStartIntent(context, chat.toUserBinder(), null, args);
        }

        /** Opens the user's direct chat with the member, when there is one. */
        public static void startChat(Context context, GroupMembership member) {
            UserBinder chat = member == null ? null : SessionManager.getInstance().getSyncManager().findBinderByUserId(member.getUserId());
            if (chat != null) {
                context.startActivity(getStartIntent(context, chat, null, null));
            }
        }

        /** Opens the relation chat with the relation's user. */
        public static Intent getRelationStartIntent(Context context, UserRelation relation) {
            UserBinder chat = SessionManager.getInstance().getSyncManager().findBinderByUserId(relation.getUserId());
            return getStartIntent(context, chat, null, null);
        }

        /** Opens the project's chat; the members picked and the board come from the project's screen. */
        public static void startConversation(Context context, UserBinder chat, List<GroupMembership> selectedMembers, Board board) {
            if (chat != null) {
                context.startActivity(getStartIntent(context, chat, null, null));
            }
        }

        /** Opens the project's chat in edit mode, with the arguments the project screen was started with. */
        public static void startEdit(Context context, UserBinder chat, Bundle extras) {
            Bundle args = extras == null ? new Bundle() : new Bundle(extras);
            args.putBoolean("is_create_edit", true);
            context.startActivity(getStartIntent(context, chat, null, args));
        }

        public static Intent getFolderStartIntent(Context context, UserBinder chat, Folder folder) {
            Intent intent = getStartIntent(context, chat, null, null);
            if (folder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(folder);
                intent.getBundleExtra("primary_fragment_args").putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
            }
            return intent;
        }
    }
}
