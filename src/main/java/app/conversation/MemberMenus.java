/*
 * Fills a menu with actions for one target member, based on the current user's membership, the
 * target's flags, the board type and permission checks. Items 1 to 3 are decided independently. A
 * series of early returns then gates item 4, which is added at most once through a chain where the
 * first matching board type decides. A hidden-menu or suspended channel board leaves the menu
 * untouched. All items use group 0 and order 0, and differ only by item id and title.
 */
package app.conversation;

import android.view.Menu;

import java.util.Collection;
import java.util.List;

import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.model.Board;
import app.model.GroupMembership;
import app.model.KeyValueEntry;
import app.res.FeatureConfig;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;
import app.util4.BinderActionUtil;

final class MemberMenus {

    /**
     * 根据当前成员身份 + 目标成员状态，动态填充成员菜单项。
     *
     * @param menu           目标菜单（会被修改）
     * @param target         目标成员
     * @param currentMember  当前用户在 board 中的成员身份
     * @param board          所在 board
     * @param hasOwnerRights 是否拥有 Owner 权限
     */
    static void populateMenu(
            final Menu menu,
            final GroupMembership target,
            final GroupMembership currentMember,
            final Board board,
            final boolean hasOwnerRights) {

        // Both checks run before any item is added, so a hidden or suspended board returns an
        // unchanged menu.
        if (BoardMeetUtil.isMemberMenuHidden(board)) {
            return;
        }
        // 社交功能被暂停 → 无任何菜单
        if (isSocialSuspended(board)) {
            return;
        }

        // ===== 基础条件 =====
        final boolean isConversation = BoardMeetUtil.isPlainConversation(board);
        // isRelationChannel reads isUserType, the same test that later selects the alternate title
        // for item 4.
        final boolean isRelationChannel = board.isUserType();
        final boolean isCurrentManager = currentMember.isManager();
        final boolean isCurrentExpired = currentMember.isExpired();
        final boolean isFromTeam = currentMember.isFromTeam();

        final boolean roleMenuEnabled = FeatureConfig.isDefaultOnFlag();
        // Item 1 also needs the default-on flag and a current user who is both expired and
        // manager. The target must be a non-self, non-host manager who is neither deleted nor
        // declined.
        if (roleMenuEnabled
                && (isConversation || isRelationChannel)
                && isCurrentExpired
                && isCurrentManager
                && !target.isHost()
                && target.isManager()
                && !target.isBoardUserDeleted()   // 目标未被删除
                && !target.isDeclined()           // 目标未拒绝邀请
                && !target.isSelf()               // 目标不是自己
        ) {
            menu.add(0, 1, 0, StringRes.menuTitleFirst);
        }

        // Item 2 needs no manager rights, only an expired current user and a non-host,
        // non-declined target with status 10.
        if ((isRelationChannel || isConversation)
                && isCurrentExpired
                && !target.isHost()
                && !target.isDeclined()
                && target.getStatus() == 10) {
            menu.add(0, 2, 0, StringRes.menuTitleSecond);
        }

        // && binds tighter than ||, so this reads: (expired and manager), or target is host, or
        // workflow management is allowed. The target must also be involved in the board.
        if (BoardMeetUtil.isEditableChat(board)
                && (isCurrentExpired && isCurrentManager || target.isHost() || BinderActionUtil.canManageWorkflow())
                && BinderActionUtil.isUserInvolved(board, target.getUserId())) {
            menu.add(0, 3, 0, StringRes.menuTitleThird);
        }

        // From here each failed gate returns, so item 4 needs meet rights and a current user who
        // is expired, manager or owner delegate. The target also must not be expired, deleted or
        // host.
        boolean meetable = SessionManager.getInstance().getMessageManager().canManageMeet();
        if (!meetable) {
            return;
        }
        if (!isCurrentExpired && !isCurrentManager && !currentMember.isOwnerDelegate()) {
            return;
        }
        if (target.isExpired()) {
            return;
        }
        if (target.isBoardUserDeleted()) {
            return;
        }
        if (target.isHost()) {
            return;
        }

        // Only the first matching board type counts. A board passing isConversation stops at the
        // empty branch even if it is also user type or a plain conversation.
        if (board.isInbox()) {
            // This equals !(isFromTeam && isRestrictedSelf(target)), the exclusion the later
            // branches write out.
            if (!isFromTeam || !isRestrictedSelf(target)) {
                if (target.isManager()) {
                    menu.add(0, 4, 0, StringRes.menuTitleFourth);
                }
            }
        } else if (BoardMeetUtil.isPendingCall(board)
                || board.isRelation()) {
            // Pending-call and relation boards need owner rights plus an expired current user;
            // manager status alone is not enough.
            if (isCurrentExpired && hasOwnerRights) {
                menu.add(0, 4, 0, StringRes.menuTitleFourth);
            }
        } else if (board.isConversation()) {
            // no op.
        } else if (board.isUserType()) {
            if (isCurrentManager && !(isFromTeam && isRestrictedSelf(target)) && hasOwnerRights) {
                menu.add(0, 4, 0, StringRes.menuTitleFourthAlt);
            }
        } else if (isConversation) {
            if (isCurrentExpired || (isCurrentManager && !(isFromTeam && isRestrictedSelf(target)))) {
                menu.add(0, 4, 0, StringRes.menuTitleFourth);
            }
        } else if (isCurrentManager && !(isFromTeam && isRestrictedSelf(target)) && target.isManager()) {
            menu.add(0, 4, 0, StringRes.menuTitleFourth);
        }
    }

    /** 频道带有 API_BELRAZO_SOCIAL_SUSPENDED=1 标签时返回 true */
    private static boolean isSocialSuspended(Board board) {
        if (!BoardMeetUtil.isChannelType(board)) {
            return false;
        }
        BinderActionsFactory mService = new BinderActionsFactory(board);
        List<KeyValueEntry> tags = mService.retrieveTags();
        for (KeyValueEntry tag : tags) {
            if ("API_BELRAZO_SOCIAL_SUSPENDED".equals(tag.getKey())
                    && "1".equals(tag.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** 成员的 tally 在受限列表中时返回 true */
    private static boolean isRestrictedSelf(GroupMembership member) {
        if (!member.isSelf()) {
            return false;
        }
        Collection<?> blockTagList = MyProfileInteractorImpl.getInstance().getConfig().getBlockedIds();
        return blockTagList.contains(member.getTally());
    }
}
