/*
 * Answers what the current user may do in one board's chat, using a snapshot taken at
 * construction. The snapshot holds the board, a preview flag, the session's message manager, the
 * chat's config and several board flags from BoardMeetUtil. Each can* method is a boolean
 * combination of these cached values with feature toggles and the profile config, and those two
 * are read fresh on every call. Many checks build on others: canInvite sits under the task and
 * member checks, and canComment or canDelete sit under the file actions, so changing a base check
 * moves all of its dependents. A new instance is needed to see later board changes.
 */
package app.util4;

import app.chat3.Chat;
import app.chat3.ChatController;
import app.chatconfig.ChatConfig;
import app.core.KeyValueCache;
import app.meet3.MyProfileInteractorImpl;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.WorkflowTask;
import app.res.FeatureFlags;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.util2.StringUtil;

import feature.FeatureToggles;

public final class ChatPermissions {
    private final Board binder;
    private final boolean forPreview;
    /**
     * The message manager, used as the source of session-level capabilities such as canSeeHistory,
     * canShareScreen and canRecord.
     */
    private final MeetFeatures chatSession;
    private final ChatStateChecker stateChecker;
    private final boolean canManage;
    private final boolean isArchived;
    private final boolean isLocked;
    private final boolean isMuted;
    /**
     * In preview mode this is true only when the self membership is an owner delegate or expired;
     * outside preview it is always true. Checks read it as (!forPreview || isLoaded).
     */
    private final boolean isLoaded;

    /**
     * Wraps the chat's ChatConfig; a null config allows every feature it is asked about.
     */
    private static class ChatStateChecker {
        private final ChatConfig permissions;

        ChatStateChecker(ChatConfig chatConfig) {
            this.permissions = chatConfig;
        }

        boolean isFileSharingAllowed() {
            ChatConfig chatConfig = this.permissions;
            return chatConfig == null || chatConfig.isFileSharingEnabled();
        }

        boolean isSomeFeatureAllowed() {
            ChatConfig chatConfig = this.permissions;
            return chatConfig == null || chatConfig.isEnabled();
        }

        boolean isFavoriteAllowed() {
            ChatConfig chatConfig = this.permissions;
            return chatConfig == null || chatConfig.isFavoriteEnabledValue();
        }

        boolean isForwardMessageAllowed() {
            ChatConfig chatConfig = this.permissions;
            return chatConfig == null || chatConfig.isForwardMessageEnabled();
        }

        boolean isShareFileAllowed() {
            ChatConfig chatConfig = this.permissions;
            return chatConfig == null || chatConfig.isShareFileEnabled();
        }
    }

    public ChatPermissions(Board board, boolean forPreview) {
        this.binder = board;
        this.forPreview = forPreview;
        this.chatSession = SessionManager.getInstance().getMessageManager();
        // The controller is looked up in the shared cache by the board's object id. When none is
        // cached, a fresh one with a default ChatConfig is built only to read its settings and is
        // not stored back.
        ChatController chatController = (ChatController) KeyValueCache.getInstance().get(board.getObjectId(), "ChatController");
        if (chatController == null) {
            chatController = new ChatController(new Chat(board));
            chatController.setHandler(new ChatConfig());
        }
        // Only the controller's config is kept; the controller itself is dropped after this line.
        this.stateChecker = new ChatStateChecker(chatController.getHandler());
        // These board flags are computed once, so later changes to the board are not seen by this
        // instance.
        this.canManage = BoardMeetUtil.isEnabledChat(board);
        this.isArchived = BoardMeetUtil.isNotRestricted(board);
        this.isLocked = BoardMeetUtil.isConversationBlocked(board);
        this.isMuted = board.isAnonymousBoard();
        boolean loaded = true;
        if (forPreview) {
            // The board user entry takes precedence, and the member entry is consulted only when
            // it is null. Example: previewing a board where the self user is neither an owner
            // delegate nor expired gives isLoaded false, which turns off canAttach,
            // canManageSettings, canLeave and canComment.
            GroupMembership selfUser = board.getSelfBoardUser();
            if (selfUser != null) {
                this.isLoaded = !selfUser.isOwnerDelegate() && !selfUser.isExpired() ? false : loaded;
                return;
            }
            GroupMembership selfMember = board.getSelfMember();
            if (!selfMember.isOwnerDelegate() && !selfMember.isExpired()) {
                loaded = false;
            }
            this.isLoaded = loaded;
            return;
        }
        this.isLoaded = true;
    }

    private boolean isCompleted() {
        // True for an SR board whose ACD SR status is 40 or 30; canAttach refuses attachments in
        // that state.
        return this.binder.isSr() && (this.binder.getAcdSrStatus() == 40 || this.binder.getAcdSrStatus() == 30);
    }

    public boolean canDeleteMessage(BinderTransaction transaction) {
        // Requires all of the following: transaction type 79, deletion enabled in the profile
        // config, a status other than 30, and a non-null board that is not user type. On top of
        // that, either WorkflowUtil must report the content as not editable, or the user must lack
        // the chat management right.
        return transaction.getType() == 79 && MyProfileInteractorImpl.getInstance().getConfig().isTransactionDeleteEnabled() && transaction.getStatus() != 30 && this.binder != null && !this.binder.isUserType() && (!WorkflowUtil.canEditContent(transaction) || !this.canManage);
    }

    public boolean canShareBinder() {
        // canShareBinder and canSendFile share the management, lock, history and share-file
        // conditions. Sharing also needs the config's general enabled flag, while sending needs
        // isMeetTranscribed instead.
        return this.canManage && !this.isLocked && this.chatSession.canSeeHistory() && this.stateChecker.isShareFileAllowed() && this.stateChecker.isSomeFeatureAllowed();
    }

    public boolean canSendFile() {
        return this.canManage && !this.isLocked && this.chatSession.canSeeHistory() && this.chatSession.isMeetTranscribed() && this.stateChecker.isShareFileAllowed();
    }

    public boolean canEditBinder() {
        // Same as canShareBinder without the canManage requirement.
        return !this.isLocked && this.chatSession.canSeeHistory() && this.stateChecker.isShareFileAllowed() && this.stateChecker.isSomeFeatureAllowed();
    }

    public boolean canViewMembers(WorkflowTask workflowTask) {
        // Owners may always view members; others may only when a task is given whose editable
        // editor type is 0.
        return MyProfileInteractorImpl.getInstance().getConfig().isOwner() || (workflowTask != null && workflowTask.getEditableEditorType() == 0);
    }

    public boolean canCreateTask() {
        // Task creation, adding members and removing members each put one session capability or
        // toggle on top of canInvite, so anything that blocks invitations blocks these too.
        return this.chatSession.isSecureMeet() && FeatureToggles.getInstance().isEnabled(FeatureFlags.task_enabled) && canInvite();
    }

    public boolean isFeatureEnabled() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.feature_enabled);
    }

    public boolean canEdit() {
        return !this.isLocked && !this.binder.isSr();
    }

    public boolean canAccessHistory() {
        return this.stateChecker.isFileSharingAllowed();
    }

    public boolean canSearch() {
        return !this.isLocked && this.chatSession.canRecord();
    }

    public boolean canAddMember() {
        return this.chatSession.isMeetRecordingOn() && canInvite();
    }

    public boolean canInvite() {
        // Invitations are refused if any listed condition holds: all members active, an admin
        // member present, no chat management right, a locked conversation, or an ACD, SR or
        // user-type board. True is returned only when none applies.
        return (BoardMeetUtil.allMembersActive(this.binder) || BoardMeetUtil.hasAdminMember(this.binder) || !this.canManage || this.isLocked || this.binder.isAcd() || this.binder.isSr() || this.binder.isUserType()) ? false : true;
    }

    public boolean canRemoveMember() {
        return this.chatSession.canSummarize() && canInvite();
    }

    public boolean canPost() {
        return this.canManage && !this.isLocked && FeatureToggles.getInstance().isEnabled(FeatureFlags.post_enabled);
    }

    public boolean canAttach() {
        // Adds two conditions to canManageSettings: the post toggle must be on, and attaching is
        // refused once the SR board has reached a completed status.
        return this.canManage && !this.isLocked && ((!this.forPreview || this.isLoaded) && FeatureToggles.getInstance().isEnabled(FeatureFlags.post_enabled) && !isCompleted());
    }

    public boolean canManageSettings() {
        return this.canManage && !this.isLocked && (!this.forPreview || this.isLoaded);
    }

    public boolean canLeave() {
        return !this.binder.isUserType() && !this.isLocked && (!this.forPreview || this.isLoaded);
    }

    public boolean canDownload() {
        // canDownload and canUpload are identical: history must be visible and the config's
        // general enabled flag set, and neither depends on the lock.
        return this.chatSession.canSeeHistory() && this.stateChecker.isSomeFeatureAllowed();
    }

    public boolean canUpload() {
        return this.chatSession.canSeeHistory() && this.stateChecker.isSomeFeatureAllowed();
    }

    public boolean canOpen() {
        return this.canManage && !this.isLocked;
    }

    public boolean canReact() {
        return !this.isLocked && this.stateChecker.isFavoriteAllowed() && FeatureToggles.getInstance().isEnabled(FeatureFlags.reaction_enabled);
    }

    public boolean canPrint() {
        return !this.isLocked && this.chatSession.canShareScreen() && this.stateChecker.isForwardMessageAllowed();
    }

    public boolean canComment() {
        return this.canManage && !this.isLocked && (!this.forPreview || this.isLoaded) && !this.binder.isSr();
    }

    public boolean canRecord() {
        // Same rule as BinderUtil.canPinBinder with two more refusals, SR boards and boards with
        // an access setting. After those, pin editor type 0 allows everyone; otherwise only an
        // owner may proceed.
        if (this.isLocked || this.binder.isAcd() || this.binder.isSr() || this.binder.isUserType() || this.binder.isAccessSetting()) {
            return false;
        }
        if (this.binder.getPinEditorType() == 0) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getConfig().isOwner();
    }

    public boolean canDelete() {
        return this.canManage && !this.isLocked && !this.binder.isSr();
    }

    public boolean canReply(MessageEntity messageEntity) {
        // Follows the same order as BinderUtil.canReplyTo, with StringUtil.isEmpty as the text
        // test.
        if (messageEntity == null || StringUtil.isEmpty(messageEntity.getText())) {
            return false;
        }
        if (messageEntity.getActor().isMyself()) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getConfig().isOwner();
    }

    public boolean canPin() {
        return this.canManage && !this.isLocked;
    }

    public boolean canFollow() {
        // Follow, call and video call all need an unlocked board, isArchived false and screen
        // sharing in the session; the two call checks add their own feature toggle.
        return !this.isLocked && !this.isArchived && this.chatSession.canShareScreen();
    }

    public boolean canCall() {
        return !this.isLocked && !this.isArchived && this.chatSession.canShareScreen() && FeatureToggles.getInstance().isEnabled(FeatureFlags.call_enabled);
    }

    public boolean canVideoCall() {
        return !this.isLocked && !this.isArchived && this.chatSession.canShareScreen() && FeatureToggles.getInstance().isEnabled(FeatureFlags.video_call_enabled);
    }

    public boolean canFavorite() {
        return this.canManage && !this.isLocked;
    }

    // File and folder actions of the files screen, read from the same board, session and config
    // flags as the checks above: managing a file follows canDelete, sharing follows the share-file
    // setting, and creating from a file follows canComment.
    public boolean canRename() {
        return canDelete();
    }

    public boolean canMove() {
        return canDelete();
    }

    public boolean canDeleteFolder() {
        return canDelete();
    }

    public boolean canDeleteFile() {
        return canDelete();
    }

    /** Choosing who sees a file's comments is managing the file, like deleting it. */
    public boolean canManageComments() {
        return canDelete();
    }

    public boolean canCopy() {
        // canCopy and canShare are identical, and each equals canEditBinder without its general
        // enabled check.
        return !this.isLocked && this.chatSession.canSeeHistory() && this.stateChecker.isShareFileAllowed();
    }

    public boolean canShare() {
        return !this.isLocked && this.chatSession.canSeeHistory() && this.stateChecker.isShareFileAllowed();
    }

    public boolean canShareSignFile() {
        // Sign-file sharing and editing reuse canShare and canEditBinder unchanged.
        return canShare();
    }

    public boolean canEditSignFile() {
        return canEditBinder();
    }

    public boolean canDiscuss() {
        // Discussions, to-dos, actions and requests are all gated exactly by canComment.
        return canComment();
    }

    public boolean canAddTodo() {
        return canComment();
    }

    public boolean canCreateAction() {
        return canComment();
    }

    public boolean canCreateRequest() {
        return canComment();
    }

    public boolean canRequestSignature() {
        // Signature requests are additionally blocked while the DISABLE_ESIGN toggle is on.
        return canComment() && !FeatureToggles.getInstance().isEnabled(FeatureFlags.DISABLE_ESIGN);
    }
}
