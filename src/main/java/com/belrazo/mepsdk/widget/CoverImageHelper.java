/*
 * Chooses and binds the image shown in an MXCoverView for users, binders, chats, groups, URLs,
 * colors and letters. Public static entry points test the entity's state in a fixed order, build
 * one loading task and call its load(). Each task constructor first sets the view's tag to the
 * task key. load() then binds a local file at once, or marks the key pending, starts a fetch with
 * the task as listener and binds a placeholder. When a fetch reports back, the task reloads only
 * if the view's tag still equals its key, so a view rebound to another item is not overwritten by
 * an older result.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.MXCoverView.CoverItem;
import com.belrazo.mepsdk.widget.MXCoverView.CoverItemBuilder;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import branding.BrandingConfig;
import androidx.collection.ArraySet;
import theme.ThemeUtils;

import app.kit.ApplicationDelegate;
import app.meet3.BrandingProvider;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.SettingsStore;
import app.meet3.TeamsInteractor;
import app.meet3.UserTeamsInteractor;
import app.model.UserBoard;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Group;
import app.model.GroupMembership;
import app.model.Member;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.Workflow;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.sync.SessionManager;
import app.sync.UserRelationManager;
import app.util4.AvatarUtil;
import app.util4.BoardMeetUtil;
import app.util4.ItemLookup;
import app.util6.NameUtils;

/**
 * Loads avatars and covers into {@link MXCoverView}.
 */
public final class CoverImageHelper
{
    /**
     * Log tag passed to the download-failure message in onIntProperty.
     */
    private static final String TAG = "h";
    /**
     * Orders memberships by ascending sequence. Board user lists are sorted with it before members
     * are picked for a group cover, so their elements are compared as GroupMembership.
     */
    private static final Comparator<GroupMembership> BY_TIME
        = (o1, o2) -> compareByTime(o1, o2);

    /**
     * Base of every loading task. It holds the target view and the keys whose downloads are
     * outstanding, and it acts as the download listener, so a finished fetch can call load()
     * again.
     */
    private static abstract class CoverTask
        implements BinderEntity.AssigneeListener
    {
        final MXCoverView view;
        /**
         * Keys for which a fetch was started but no local file has been bound yet. GroupCoverTask
         * can hold several at once, one per member id.
         */
        final Set<String> pendingKeys = new ArraySet<>(3);

        CoverTask(MXCoverView view) {
            this.view = view;
        }

        abstract void load();

        abstract String getKey();

        /**
         * Progress callbacks are ignored; only completion and failure matter here.
         */
        @Override
        public void onLongProperty(String key, long current, long total)
        {
        }

        @Override
        public void onStringProperty(String key, String secret)
        {
            // The constructor set the view's tag to this key. If another bind has since retagged
            // the view, the result belongs to an older item and is dropped. Objects.equals lets a
            // null key match a null tag.
            if (Objects.equals(getKey(), view.getTag())) {
                load();
            }
        }

        @Override
        public void onIntProperty(String key, int errorCode, String errorMessage)
        {
            // Failure only logs. Whatever placeholder load() bound stays on screen, and nothing
            // here retries.
            Log.d(TAG, "Download(tag={}) failed(code={}, msg={})!", getKey(), errorCode, errorMessage);
        }

        void markPending(String key) {
            pendingKeys.add(key);
        }

        void clearPending(String key) {
            pendingKeys.remove(key);
        }

        /**
         * True once a reentrant load() has cleared the key. That tells the outer load() the real
         * image is already bound.
         */
        boolean isNotPending(String key) {
            return !pendingKeys.contains(key);
        }
    }

    /**
     * Builds a CoverRequest for binders and chats: the local cover file if there is one, otherwise
     * an optional fetch and a request with the default binder cover. A styling hook runs before
     * binding.
     */
    private abstract static class BaseCoverTask extends CoverTask {

        BaseCoverTask(MXCoverView view)
        {
            super(view);
        }

        abstract String getLocalPath();

        abstract boolean needsFetch();

        abstract void fetch();

        @Override
        void load() {
            final String key = getKey();
            String localPath = getLocalPath();
            final MXCoverView.CoverRequest request;
            // A local path means the file is already on disk, so any earlier pending mark for this
            // key is dropped and the file is bound.
            if (!TextUtils.isEmpty(localPath)) {
                clearPending(key);
                request = new MXCoverView.CoverRequest(new File(localPath), DrawableResources.defaultBinderCover);
            } else {
                // Only entities that report a cover are fetched. Without one, the default request
                // is bound straight away and nothing is marked pending.
                if (needsFetch()) {
                    markPending(key);
                    fetch();
                    // If fetch() delivered the path synchronously, the listener's load() already
                    // bound the file and cleared the key, so returning keeps the placeholder from
                    // replacing it. Otherwise the key stays pending and the placeholder request is
                    // bound until the callback arrives.
                    if (isNotPending(key)) {
                        return;
                    }
                }
                request = new MXCoverView.CoverRequest(null, DrawableResources.defaultBinderCover);
            }
            // Styling runs after the file-or-placeholder choice, so subclasses can decorate either
            // kind of request.
            styleCover(request);
            view.bindRequest(request);
        }

        /**
         * Does nothing by default; BinderCoverTask overrides it to add workflow decorations.
         */
        void styleCover(MXCoverView.CoverRequest request) {
        }

    }

    /**
     * Shows one CoverItem through showSingleItem, with a role badge taken from the optional user's
     * display order. There is no needsFetch check: each load with no local path starts a fetch and
     * shows the subclass placeholder.
     */
    private abstract static class BaseBitmapCoverTask extends CoverTask
    {
        /**
         * Forwarded to showSingleItem. Only DefaultCoverTask sets it; the other subclasses leave
         * it false.
         */
        boolean fromCache;
        final UserProfile user;

        BaseBitmapCoverTask(MXCoverView view, UserProfile user)
        {
            super(view);
            this.user = user;
        }

        @Override
        void load() {
            final String key = getKey();
            String localPath = getLocalPath();
            CoverItem cover;
            if (!TextUtils.isEmpty(localPath)) {
                clearPending(key);
                CoverItemBuilder item = new CoverItemBuilder();
                item.file(new File(localPath));
                cover = item.build();
            } else {
                // Same pending and reentrancy pattern as BaseCoverTask; buildCover() supplies the
                // subclass-specific placeholder.
                markPending(key);
                fetch();
                if (isNotPending(key)) {
                    return;
                }
                cover = buildCover();
            }
            // No user means badge 0. Otherwise getTypeIconRes maps the display order, e.g. 100
            // gives roleBadge100 and 300 gives roleBadgeDefault.
            int badgeRes = user != null ? getTypeIconRes(user.getDisplayOrder()) : 0;
            view.showSingleItem(cover, badgeRes, 0, fromCache);
        }

        abstract void fetch();

        abstract String getLocalPath();

        abstract CoverItem buildCover();
    }

    /**
     * Binder cover task that can add workflow progress, counter or icon decorations to the request
     * when styled is set.
     */
    private static final class BinderCoverTask extends BaseCoverTask
    {
        private final UserBinder binder;
        /**
         * The workflow is read once at construction. Styling therefore reflects the workflow as it
         * was when the task was created, including on reloads triggered by callbacks.
         */
        private final Workflow status;
        private final boolean styled;

        BinderCoverTask(MXCoverView view, UserBinder binder)
        {
            this(view, binder, false);
        }

        BinderCoverTask(MXCoverView view, UserBinder binder, boolean styled)
        {
            super(view);
            this.binder = binder;
            this.status = binder.getWorkflow();
            this.styled = styled;
            // Tagging here, before load(), is what lets later callbacks find out whether the view
            // was rebound.
            view.setTag(getKey());
        }

        @Override
        String getLocalPath() {
            return binder.getCoverPath();
        }

        @Override
        boolean needsFetch() {
            return binder.hasCover();
        }

        @Override
        void fetch() {
            binder.createCoverPath(this);
        }

        @Override
        String getKey()
        {
            return binder.getBoardId();
        }

        @Override
        void styleCover(MXCoverView.CoverRequest request) {
            if (!styled) {
                return;
            }
            Context ctx = ApplicationDelegate.getContext();
            boolean isDarkMode = AndroidUtils.isDarkMode(ctx);
            // 10 stays in effect when the binder has no workflow. That selects the counter style,
            // showing 0 processed of 0 steps.
            int template = 10;
            int progress = 0, steps = 0;
            if (status != null) {
                progress = status.getProcessedSteps();
                steps = status.getTotalSteps();
                // A workflow with zero total steps maps to -1, which gets the neutral background
                // and neither counter nor icon. Otherwise the workflow's own status becomes the
                // template; status 20, for example, picks the completed icon and its own
                // background color.
                template = steps == 0 ? -1 : status.getStatus();
            }
            int bgColor = getCoverBackgroundColor(template, isDarkMode);
            int strokeSize = UiUtils.dpToPx(ctx, 2.0f);
            // The progress background and 2dp stroke are applied for every template. The branches
            // below add either a counter or an icon on top.
            request.withProgress(bgColor, strokeSize);
            // Template 10 shows processed over total steps on a themed rounded background with 4dp
            // corners and a 2dp themed stroke. A workflow with 3 of 5 steps processed and status
            // 10 gives a counter of 3 and 5.
            if (template == 10) {
                int idleBgColor = ThemeUtils.getThemeColor(view, ColorRes.coverBackground);
                GradientDrawable idleRounded = new GradientDrawable();
                idleRounded.setColor(idleBgColor);
                idleRounded.setCornerRadius(UiUtils.dpToPx(ctx, 4.0f));
                idleRounded.setStroke(UiUtils.dpToPx(ctx, 2.0f), ThemeUtils.getThemeColor(view, ColorRes.coverStroke));
                request.withCounter(idleBgColor, progress, steps, idleRounded);
            } else if (template != -1) {
                int coverIcon = getCoverIconRes(template, isDarkMode);
                request.withIcon(coverIcon);
            }
        }
    }

    /**
     * Same cover-request flow as BinderCoverTask but with no styling. It is keyed by the chat's
     * key and fetched through ensureCoverPath.
     */
    private static final class ChatCoverTask extends BaseCoverTask
    {
        private final Board chat;

        ChatCoverTask(MXCoverView view, Board chat)
        {
            super(view);
            this.chat = chat;
            view.setTag(getKey());
        }

        @Override
        String getKey()
        {
            return chat.getKey();
        }

        @Override
        String getLocalPath() {
            return chat.getCoverPath();
        }

        @Override
        boolean needsFetch() {
            return chat.hasCover();
        }

        @Override
        void fetch() {
            chat.ensureCoverPath(this);
        }

    }

    /**
     * Shows a preview path looked up for the binder's routing channel. Until a result arrives, the
     * routing binder cover resource is the placeholder.
     */
    private static final class BinderPreviewCoverTask extends BaseBitmapCoverTask
    {
        final UserBinder binder;
        /**
         * Starts null, so the first load() always fetches. Only the lookup callback sets it, after
         * which load() binds it as a file and clears the pending key.
         */
        private String previewPath;

        BinderPreviewCoverTask(UserBinder binder, MXCoverView view, UserProfile user)
        {
            super(view, user);
            this.binder = binder;
            view.setTag(getKey());
        }

        @Override
        String getKey()
        {
            return binder.getBoardId();
        }

        @Override
        String getLocalPath() {
            return previewPath;
        }

        @Override
        void fetch() {
            // If no item matches the routing channel, nothing is requested and the key stays
            // pending, so the placeholder remains.
            UserBoard routingBinderItem = ItemLookup.findItemById(binder.getRoutingChannel());
            if (routingBinderItem != null) {
                // The lookup argument is the routing item's binder id, turned into a string by
                // concatenating it with an empty string.
                MyProfileInteractorImpl.getInstance()
                    .lookupName("" + routingBinderItem.getBinderId(), new ResultListener<String>()
                    {
                        @Override
                        public void onSuccess(String b)
                        {
                            // Stale-result check: the result is dropped if the view was retagged
                            // in the meantime.
                            if (getKey().equals(view.getTag())) {
                                previewPath = b;
                                load();
                            }
                        }

                        // Errors are ignored, which leaves the routing placeholder in place.
                        @Override
                        public void onError2(int i, String s)
                        {

                        }
                    });
            }
        }

        @Override
        CoverItem buildCover()
        {
            CoverItemBuilder item = new CoverItemBuilder();
            item.resId(DrawableResources.routingBinderCover);
            return item.build();
        }
    }

    /**
     * Binder with a cover file. While the file is being created, the branding logo file is shown
     * instead.
     */
    private static final class BinderFileCoverTask extends BaseBitmapCoverTask
    {
        final UserBinder binder;

        BinderFileCoverTask(UserBinder binder, MXCoverView view, UserProfile user)
        {
            super(view, user);
            this.binder = binder;
            view.setTag(getKey());
        }

        @Override
        String getKey()
        {
            return binder.getBoardId();
        }

        @Override
        String getLocalPath() {
            return binder.getCoverPath();
        }

        @Override
        void fetch() {
            binder.createCoverPath(this);
        }

        @Override
        CoverItem buildCover()
        {
            CoverItemBuilder item = new CoverItemBuilder();
            // The placeholder is built from the branding logo path, not from a drawable resource.
            item.file(new File(BrandingConfig.getInstance().getLogoPath()));
            return item.build();
        }
    }

    /**
     * Chat counterpart of BinderFileCoverTask. It fetches through ensureCoverPath and uses the
     * same branding-logo placeholder.
     */
    private static final class ChatFileCoverTask extends BaseBitmapCoverTask
    {
        final Board chat;

        ChatFileCoverTask(Board chat, MXCoverView view, UserProfile user)
        {
            super(view, user);
            this.chat = chat;
            view.setTag(getKey());
        }

        @Override
        String getKey()
        {
            return chat.getKey();
        }

        @Override
        String getLocalPath() {
            return chat.getCoverPath();
        }

        @Override
        void fetch() {
            chat.ensureCoverPath(this);
        }

        @Override
        CoverItem buildCover()
        {
            CoverItemBuilder item = new CoverItemBuilder();
            item.file(new File(BrandingConfig.getInstance().getLogoPath()));
            return item.build();
        }
    }

    /**
     * Cover for the current user. The path from a BrandingProvider is shown as the image; while
     * that path is empty, the task registers for updates and shows the user's initial on a rounded
     * themed background.
     */
    private static final class DefaultCoverTask extends BaseBitmapCoverTask
    {
        /**
         * A new provider is created per task. getRegion() supplies the local path, and
         * registerListener(this) serves as the fetch, so a later onStringProperty reloads through
         * the tag check.
         */
        private SettingsStore avatarSource = new BrandingProvider();

        DefaultCoverTask(MXCoverView view, boolean fromCache)
        {
            super(view, null);
            // fromCache is set only here; the base load() forwards it to showSingleItem.
            this.fromCache = fromCache;
            view.setTag(getKey());
        }

        @Override
        String getKey()
        {
            // The key can be null when no profile config exists. In that case the view tag is
            // null, and CoverTask.onStringProperty compares the two null values as equal.
            Member member = MyProfileInteractorImpl.getInstance().getConfig();
            return member != null ? member.getUserGroupId() : null;
        }

        @Override
        String getLocalPath() {
            return avatarSource.getRegion();
        }

        @Override
        void fetch() {
            avatarSource.registerListener(this);
        }

        @Override
        CoverItem buildCover()
        {
            CoverItemBuilder item = new CoverItemBuilder();
            // The placeholder text is an initial from the cached user name via
            // NameUtils.getSecondaryInitial, drawn over the shared createCoverBackground shape.
            item.text(NameUtils.getSecondaryInitial(SessionManager.getInstance().getMessageCache().getUserName()));
            item.placeholder(createCoverBackground(view));
            return item.build();
        }

    }

    /**
     * Single avatar for one user. It uses an initials image, a stored picture at a resolution
     * picked by resolveAvatarType, or the default avatar, with an optional role badge taken from
     * the owner.
     */
    private static final class MemberCoverTask extends CoverTask
    {
        final UserProfile member;
        final UserProfile owner;
        /**
         * Forwarded as the third argument of showSingleItem. The inbox and relation branches pass
         * badge resource ids through the int constructor, so those values land here.
         */
        final int sizeHint;
        /**
         * Null selects the 4x picture; see resolveAvatarType for the other values.
         */
        final Integer role;
        private Float borderWidth;
        private Integer borderColor;

        private MemberCoverTask(UserProfile member, MXCoverView view, Integer role, UserProfile owner, int sizeHint)
        {
            super(view);
            this.member = member;
            this.role = role;
            this.owner = owner;
            this.sizeHint = sizeHint;
            view.setTag(getKey());
        }

        @Override
        String getKey()
        {
            return member != null ? member.getUserId() : null;
        }

        @Override
        void load() {
            final String key = getKey();
            CoverItemBuilder item = new CoverItemBuilder();
            // A null member, an external member and a member with an empty user id all get the
            // default avatar without any fetch.
            if (member != null && !member.isExternal() && !TextUtils.isEmpty(member.getUserId())) {
                // Without a picture, an initials URI from AvatarUtil is used when one can be
                // built, else the default avatar. Nothing is marked pending in this branch.
                if (!member.hasPicture()) {
                    Uri initialsUrl = AvatarUtil.getInitialsAvatarUri(member);
                    if (initialsUrl == null) {
                        item.resId(DrawableResources.defaultAvatar);
                    } else {
                        item.uri(initialsUrl);
                    }
                } else {
                    // The accessor and the request method below must stay paired: type 4 uses the
                    // 4x pair, 2 the 2x pair, and any other value the base picture.
                    int avatarType = resolveAvatarType(member, role);
                    String picture;
                    if (avatarType == 4) {
                        picture = member.getPicture4x();
                    } else if (avatarType == 2) {
                        picture = member.getPicture2x();
                    } else {
                        picture = member.getPicture();
                    }
                    // No local picture yet, so the key is marked pending and the same resolution
                    // is requested with this task as listener. The callback reloads through
                    // onStringProperty.
                    if (TextUtils.isEmpty(picture)) {
                        markPending(key);
                        if (avatarType == 4) {
                            member.requestPicture4x(this);
                        } else if (avatarType == 2) {
                            member.requestPicture2x(this);
                        } else {
                            member.requestPicture(this);
                        }

                        // Same reentrancy guard as the other tasks: a synchronous callback has
                        // already bound the real picture.
                        if (isNotPending(key)) {
                            return;
                        }
                        item.resId(DrawableResources.defaultAvatar); // Placeholder
                    } else {
                        clearPending(key);
                        item.file(new File(picture));
                    }
                }
            } else {
                item.resId(DrawableResources.defaultAvatar);
            }

            // A null owner means no badge. setMemberCover passes the member itself as owner when
            // showRole is set, so the badge then reflects that member's display order.
            int badgeRes = owner != null ? getTypeIconRes(owner.getDisplayOrder()) : 0;
            // The border variant ignores both the badge and the sizeHint.
            if (borderWidth != null && borderColor != null) {
                view.showSingleWithBorder(item.build(), borderWidth, borderColor);
            } else {
                view.showSingleItem(item.build(), badgeRes, sizeHint, false);
            }
        }

        MemberCoverTask(UserProfile member, MXCoverView view, UserProfile owner)
        {
            this(member, view, null, owner, 0);
        }

        /**
         * Used with a plain size value and also with badge resource ids from the binder and chat
         * entry points; either way the value is stored as sizeHint.
         */
        MemberCoverTask(UserProfile member, MXCoverView view, int sizeHint)
        {
            this(member, view, null, null, sizeHint);
        }

        /**
         * The role form is used by setMemberCoverSmall with 4. That gives other users the base
         * picture and the current user the 4x picture.
         */
        MemberCoverTask(MXCoverView view, UserProfile member, Integer role)
        {
            this(member, view, role, null, 0);
        }
    }

    /**
     * Single group or URL thumbnail downloaded through a TeamsInteractor, with the default group
     * avatar as placeholder.
     */
    private static final class ThumbnailCoverTask extends CoverTask
    {
        private final String key; // A group id, or a URL
        private final boolean hasAvatar;
        private TeamsInteractor downloader = new UserTeamsInteractor();
        private String localPath;

        private ThumbnailCoverTask(Group team, MXCoverView view)
        {
            super(view);
            key = team.getGroupId();
            hasAvatar = team.hasGroupAvatar();
            localPath = team.getGroupAvatar();
            view.setTag(getKey());
        }

        private ThumbnailCoverTask(String url, MXCoverView view)
        {
            super(view);
            key = url;
            // The URL form treats the thumbnail as present and starts with no local path, so its
            // first load downloads it.
            hasAvatar = true;
            localPath = null;
            view.setTag(getKey());
        }

        @Override
        String getKey()
        {
            return key;
        }

        @Override
        void load() {
            final String key = getKey();
            CoverItemBuilder item = new CoverItemBuilder();
            if (hasAvatar) {
                if (TextUtils.isEmpty(localPath)) {
                    markPending(key);
                    // The interactor is keyed with the stored key (group id or URL) and reports
                    // back through onStringProperty.
                    downloader.downloadCover(this.key, this);
                    if (isNotPending(key)) {
                        return;
                    }
                    item.resId(DrawableResources.defaultGroupAvatar); // Placeholder
                } else {
                    clearPending(key);
                    item.file(new File(localPath));
                }
            } else {
                // No avatar means nothing to fetch, so the pending mark is cleared and the default
                // group avatar is bound.
                clearPending(key);
                item.resId(DrawableResources.defaultGroupAvatar);
            }
            // Thumbnails pass true for the last showSingleItem argument, which the other
            // member-style covers set to false.
            view.showSingleItem(item.build(), 0, 0, true);
        }

        /**
         * Keeps the delivered path, because this task has no entity to read the path from again.
         * An empty path is stored but does not trigger a reload, so the placeholder stays.
         */
        @Override
        public void onStringProperty(String key, String secret)
        {
            if (getKey().equals(view.getTag())) {
                this.localPath = secret;
                if (!TextUtils.isEmpty(secret)) {
                    load();
                }
            }
        }
    }

    /**
     * Multi-avatar cover for up to four members, optionally followed by a text tile that counts
     * the members not passed in.
     */
    private static final class GroupCoverTask extends CoverTask
    {
        /**
         * May be a subList view of the caller's list. It is read again on every load and by
         * getKey.
         */
        final List<? extends UserProfile> members;
        final boolean membersMode;
        final int totalCount;
        final boolean showExtra;
        /**
         * Limit for the overflow text: a hidden count above it is shown as the limit followed by a
         * plus sign.
         */
        final int maxShown;
        final int badgeIcon;

        private GroupCoverTask(MXCoverView view, List<? extends UserProfile> members, boolean membersMode, int totalCount, boolean showExtra, int maxShown, int badgeIcon)
        {
            super(view);
            this.members = members;
            this.membersMode = membersMode;
            this.totalCount = totalCount;
            this.showExtra = showExtra;
            this.maxShown = maxShown;
            this.badgeIcon = badgeIcon;
            view.setTag(getKey());
        }


        /**
         * Members mode with the overflow options the caller chooses; the badge is fixed at 0.
         */
        static GroupCoverTask ofMembers(MXCoverView view, List<? extends UserProfile> members, int totalCount, boolean showExtra, int maxShown)
        {
            return new GroupCoverTask(view, members, true, totalCount, showExtra, maxShown, 0);
        }

        /**
         * Plain mode: the badge icon passes through and showExtra is false, so the overflow tile
         * is never added and maxShown has no effect.
         */
        static GroupCoverTask of(MXCoverView view, List<UserProfile> members, int badgeIcon)
        {
            return new GroupCoverTask(view, members, false, members.size(), false, 9, badgeIcon);
        }

        @Override
        String getKey()
        {
            // The key joins all member ids in order, e.g. ids a, b and c give abc. Any change in
            // membership or order gives a new key, so callbacks for an older list are ignored.
            StringBuilder builder = new StringBuilder();
            for (UserProfile member : members) {
                builder.append(member.getUserId());
            }
            return builder.toString();
        }

        @Override
        void load() {
            // At most four tiles come from members; the loop stops as soon as the fourth is added.
            List<CoverItem> covers = new ArrayList<>(4);
            for (UserProfile item : members) {
                String key = item.getUserId();
                CoverItemBuilder cover = new CoverItemBuilder();
                if (item.isExternal()) {
                    cover.resId(DrawableResources.defaultAvatar);
                } else {
                    if (item.hasPicture()) {
                        String file = item.getPicture4x();
                        // The pending key is this member's id, so several members can be pending
                        // at once. If a synchronous callback has already run a full reload that
                        // bound this member's file, the outer call stops before binding
                        // placeholders.
                        if (TextUtils.isEmpty(file)) {
                            markPending(key);
                            item.requestPicture4x(this);
                            if (isNotPending(key)) {
                                return;
                            }
                            cover.resId(DrawableResources.defaultAvatar); // Placeholder
                        } else {
                            clearPending(key);
                            cover.file(new File(file));
                        }
                    } else {
                        Uri initialsUrl = AvatarUtil.getInitialsAvatarUri(item);
                        if (initialsUrl == null) {
                            cover.resId(DrawableResources.defaultAvatar);
                        } else {
                            cover.uri(initialsUrl);
                        }
                    }
                }
                covers.add(cover.build());
                if (covers.size() == 4) {
                    break;
                }
            }

            if (membersMode) {
                if (showExtra) {
                    // The overflow is counted against the members list passed in, not against the
                    // tiles drawn. With totalCount 15 and 3 members, more is 12: shown as 9+ when
                    // maxShown is 9 and as +12 when maxShown is 99.
                    int more = totalCount - members.size();
                    if (more > 0) {
                        String text = more > maxShown ? maxShown + "+" : "+" + more;
                        CoverItemBuilder builder = new CoverItemBuilder();
                        builder.text(text);
                        covers.add(builder.build());
                    }
                }
                // Both modes bind the same way. They differ only in whether the overflow tile may
                // be appended above.
                view.showItems(covers, badgeIcon);
            } else {
                view.showItems(covers, badgeIcon);
            }
        }

    }


    public static void setCurrentUserCover(MXCoverView coverImageView, boolean fromCache) {
        new DefaultCoverTask(coverImageView, fromCache).load();
    }

    public static void setUrlCover(MXCoverView coverImageView, String url) {
        new ThumbnailCoverTask(url, coverImageView).load();
    }

    public static void setRoomCover(MXCoverView coverImageView, Group team) {
        new ThumbnailCoverTask(team, coverImageView).load();
    }

    public static void setMemberCover(MXCoverView coverImageView, UserProfile member, boolean showRole)
    {
        // When showRole is set, the member is also the badge owner; otherwise no badge is shown.
        new MemberCoverTask(member, coverImageView, showRole ? member : null).load();
    }

    public static void setGroupMemberCover(MXCoverView coverImageView, UserProfile member, boolean showRole) {
        setMemberCover(coverImageView, member, showRole);
    }

    public static void bindUser(MXCoverView coverImageView, UserProfile member, boolean showRole) {
        setMemberCover(coverImageView, member, showRole);
    }

    public static void bindUsers(MXCoverView coverImageView, List<? extends UserProfile> members) {
        setThreeMemberCover(coverImageView, members);
    }

    public static void setBinderCoverBadged(MXCoverView coverImageView, UserBinder binder) {
        setBinderCoverWithProgress(coverImageView, binder);
    }

    public static void setMemberCoverSmall(MXCoverView coverImageView, UserProfile member)
    {
        new MemberCoverTask(coverImageView, member, Integer.valueOf(4)).load();
    }

    public static void setGroupCover(MXCoverView coverImageView, List<UserProfile> members) {
        // Only the first three members are drawn, and no overflow tile is added.
        GroupCoverTask.of(coverImageView, members.size() > 3 ? members.subList(0, 3) : members, 0).load();
    }

    public static void setBinderCoverDefault(MXCoverView coverImageView, UserBinder binder)
    {
        setBinderCoverWithMember(coverImageView, binder, null);
    }

    public static void setBinderCoverWithProgress(MXCoverView coverImageView, UserBinder binder)
    {
        new BinderCoverTask(coverImageView, binder, true).load();
    }

    /**
     * Checks the binder's cases in order, and the first case that matches binds the view and
     * returns. Reordering the checks changes which image wins for binders that match several
     * cases.
     */
    public static void setBinderCoverWithMember(MXCoverView coverImageView, UserBinder binder, UserProfile member)
    {
        // Meet binders return at once, leaving both the view and its tag untouched.
        if (binder.isMeet()) {
            return;
        }
        // Board types 100 and 200 take the workflow-progress cover only when they have a workflow.
        // Without one they fall through to the later checks.
        if (binder.isBoardType100() || binder.isBoardType200()) {
            if (binder.getWorkflow() != null) {
                new BinderCoverTask(coverImageView, binder, true).load();
                return;
            }
        }

        if (binder.isAcd()) {
            new BinderPreviewCoverTask(binder, coverImageView, member).load();
            return;
        }

        if (binder.hasCover()) {
            new BinderFileCoverTask(binder, coverImageView, member).load();
            return;
        }
        // Local or owned meet channels show the meeting's peer, or the current profile if there is
        // no peer; member becomes the badge owner.
        if (binder.isLocal() || BoardMeetUtil.isOwnedMeetChannel(binder)) {
            UserProfile user = BoardMeetUtil.getPeerMemberOfMeet(binder);
            if (user == null) {
                user = MyProfileInteractorImpl.getInstance().getConfig();
            }
            new MemberCoverTask(user, coverImageView, member).load();
            return;
        }
        if (binder.isInbox()) {
            UserProfile current = MyProfileInteractorImpl.getInstance().getConfig();
            // A null current profile is handled like a non-owner.
            if (current == null || !current.isOwner()) {
                // Not binder owner, use default avatar
                setCurrentUserCover(coverImageView, true);
                return;
            }
            // Get the first active member as binder avatar
            GroupMembership member3 = BoardMeetUtil.findActiveMemberOfMeet(binder);
            if (member3 != null) {
                // The inbox badge resource goes through the int constructor. If no active member
                // is found, control falls through to the relation and group cases.
                new MemberCoverTask(member3, coverImageView, DrawableResources.inboxMemberBadge).load();
                return;
            }
        }
        // One-to-one relation: show the peer's avatar
        int badgeRes = getBadgeIconRes(binder.getSocialType());
        if (UserRelationManager.isRelationSupported(binder)) {
            UserProfile member2 = BoardMeetUtil.getPeerRelationOfMeet(binder);
            if (member2 != null) {
                // With no badge owner and a nonzero social badge, the badge id goes through the
                // int constructor. Otherwise the caller's member, which may be null, becomes the
                // badge owner.
                if (member == null && badgeRes != 0) {
                    new MemberCoverTask(member2, coverImageView, badgeRes).load();
                } else {
                    new MemberCoverTask(member2, coverImageView, member).load();
                }
                return;
            }
        }
        // Otherwise, show up to four members as a group cover
        List users = binder.getBoard().getUsers(true);
        // Sorts the returned list in place by ascending sequence, so earlier members are picked
        // first; the social badge then goes to the group cover.
        Collections.sort(users, BY_TIME);
        GroupCoverTask.of(coverImageView, selectMembersUpTo4(users), badgeRes).load();
    }

    /**
     * Picks the first three non-host members in list order and appends the host only if fewer than
     * three were found. With several hosts, the last one seen before the loop stops is kept. For
     * example, H, A, B gives A, B, H, and H, A, B, C gives A, B, C.
     */
    private static List<UserProfile> selectMembersUpTo3(List<? extends UserProfile> members) {
        UserProfile host = null;
        List<UserProfile> selected = new ArrayList<>(3);
        for (UserProfile item : members) {
            if (item.isHost()) {
                host = item;
                continue;
            }
            selected.add(item);
            if (selected.size() == 3) {
                break;
            }
        }
        if (selected.size() < 3 && host != null) {
            selected.add(host);
        }
        return selected;
    }

    public static void setBinderCover(MXCoverView coverImageView, UserBinder binder)
    {
        if (binder != null) {
            new BinderCoverTask(coverImageView, binder).load();
        } else {
            // A null binder binds a request with no file and the default binder cover directly,
            // without a task, so the view's tag is left unchanged.
            coverImageView.bindRequest(new MXCoverView.CoverRequest(null, DrawableResources.defaultBinderCover));
        }
    }


    public static void setUriCover(MXCoverView coverImageView, Uri uri) {
        setUriCoverWithBadge(coverImageView, uri, null);
    }

    /**
     * badgeRes, when given, becomes the item's placeholder resource id, and showSingleItem gets 0
     * for its badge argument. No task is created, so the tag is not changed.
     */
    public static void setUriCoverWithBadge(MXCoverView coverImageView, Uri uri, Integer badgeRes) {
        CoverItemBuilder item = new CoverItemBuilder();
        if (uri == null) {
            item.resId(DrawableResources.defaultAvatar);
        } else {
            item.uri(uri);
        }
        if (badgeRes != null) {
            item.placeholderResId(badgeRes);
        }
        coverImageView.showSingleItem(item.build(), 0, 0, false);
    }

    /**
     * Follows the setBinderCoverWithMember order without the workflow, routing and inbox cases and
     * with no badge owner. The fallback group cover shows up to three members, plus an overflow
     * tile when idontknow is true.
     */
    public static void setBinderCoverStyled(MXCoverView coverImageView, UserBinder binder, boolean idontknow)
    {
        if (binder.isMeet()) {
            return;
        }

        if (binder.hasCover()) {
            new BinderFileCoverTask(binder, coverImageView, null).load();
            return;
        }

        if (binder.isLocal() || BoardMeetUtil.isOwnedMeetChannel(binder)) {
            UserProfile user = BoardMeetUtil.getPeerMemberOfMeet(binder);
            if (user == null) {
                user = MyProfileInteractorImpl.getInstance().getConfig();
            }
            new MemberCoverTask(user, coverImageView, null).load();
            return;
        }

        if (UserRelationManager.isRelationSupported(binder)) {
            UserProfile member2 = BoardMeetUtil.getPeerRelationOfMeet(binder);
            if (member2 != null) {
                int socialBadge = getBadgeIconRes(binder.getSocialType());
                if (socialBadge != 0) {
                    new MemberCoverTask(member2, coverImageView, socialBadge).load();
                } else {
                    new MemberCoverTask(member2, coverImageView, null).load();
                }
                return;
            }
        }
        List users = binder.getBoard().getUsers(true);
        Collections.sort(users, BY_TIME);
        // Total is the full user count. With idontknow true, 15 users and 3 selected give 9+, and
        // 5 users with 3 selected give +2.
        GroupCoverTask.ofMembers(coverImageView, selectMembersUpTo3(users), users.size(), idontknow, 9).load();

    }

    /**
     * Shows the first three members plus an overflow tile capped at 99: 5 members give three
     * avatars and +2, and 150 give 99+.
     */
    public static void setThreeMemberCover(MXCoverView mxCoverView, List<? extends UserProfile> userBinderMembers)
    {
        int totalCount = userBinderMembers.size();
        GroupCoverTask.ofMembers(mxCoverView, totalCount > 3 ? userBinderMembers.subList(0, 3) : userBinderMembers, totalCount, true, 99).load();
    }

    /**
     * Same as setThreeMemberCover but with only the first two members drawn; 5 members give +3.
     */
    public static void setTwoMemberCover(MXCoverView mxCoverView, List<? extends UserProfile> userBinderMembers)
    {
        int totalCount = userBinderMembers.size();
        GroupCoverTask.ofMembers(mxCoverView, totalCount > 2 ? userBinderMembers.subList(0, 2) : userBinderMembers, totalCount, true, 99).load();
    }

    /**
     * Each color value is set as the item's resource id. An empty array returns without changing
     * the view, and only the first three colors are used.
     */
    public static void setColorCover(MXCoverView mxCoverView, int[] colors)
    {
        if (colors.length == 0) {
            return;
        }
        int count = Math.min(3, colors.length);
        List<CoverItem> array = new ArrayList<>(count);
        for (int i=0; i<count; ++i) {
            CoverItemBuilder builder = new CoverItemBuilder();
            builder.resId(colors[i]);
            array.add(builder.build());
        }
        // A single color uses the single-item layout; two or three go to showItems with no badge.
        if (count == 1) {
            mxCoverView.showSingleItem(array.get(0), 0, 0, false);
        } else {
            mxCoverView.showItems(array,  0);
        }
    }

    public static void setLetterCover(MXCoverView mxCoverView, String groupId)
    {
        // A null or empty id leaves ch at 0, which selects letterCover0.
        int ch = 0;
        if (!TextUtils.isEmpty(groupId)) {
            int len = groupId.length();
            // Use the last character of the group id.
            char last = groupId.charAt(len - 1);
            ch = last;
        }
        CoverItemBuilder builder = new CoverItemBuilder();
        // The character code modulo 10 picks one of ten drawables. A char is never negative, so
        // exactly one branch matches. An id ending in the letter a (code 97) gives 7 and
        // letterCover7.
        long suffix = ch % 10;
        if (suffix == 0) {
            builder.resId(DrawableResources.letterCover0);
        } else if (suffix == 1) {
            builder.resId(DrawableResources.letterCover1);
        } else if (suffix == 2) {
            builder.resId(DrawableResources.letterCover2);
        } else if (suffix == 3) {
            builder.resId(DrawableResources.letterCover3);
        } else if (suffix == 4) {
            builder.resId(DrawableResources.letterCover4);
        } else if (suffix == 5) {
            builder.resId(DrawableResources.letterCover5);
        } else if (suffix == 6) {
            builder.resId(DrawableResources.letterCover6);
        } else if (suffix == 7) {
            builder.resId(DrawableResources.letterCover7);
        } else if (suffix == 8) {
            builder.resId(DrawableResources.letterCover8);
        } else if (suffix == 9) {
            builder.resId(DrawableResources.letterCover9);
        }
        // Retagging with the group id makes any pending task for the previous key ignore its
        // callback.
        mxCoverView.setTag(groupId);
        mxCoverView.showSingleItem(builder.build(), 0, 0, false);
    }

    public static void setTargetCover(final MXCoverView coverImageView, final Group target)
    {
        // Group type 20 uses the group's avatar thumbnail; every other type gets a letter cover
        // from its id.
        if (target.getGroupType() == 20) {
            CoverImageHelper.setRoomCover(coverImageView, target);
        } else {
            CoverImageHelper.setLetterCover(coverImageView, target.getGroupId());
        }
    }

    public static void setChatCover(final MXCoverView coverImageView, GroupMembership membership)
    {
        // A null tally group falls back to a letter cover from the membership's own group id.
        Group target = membership.getTally();
        if (target != null && target.getGroupType() == 20) {
            CoverImageHelper.setRoomCover(coverImageView, target);
        } else {
            CoverImageHelper.setLetterCover(coverImageView, membership.getGroupId());
        }

    }

    /**
     * Chat counterpart of setBinderCoverWithMember: cases are checked in order and the first match
     * wins. There is no badge owner, so every member cover here shows no owner badge.
     */
    public static void setChatCoverAuto(final MXCoverView coverImageView, final Board chat)
    {
        // User-type chats with at least one workflow take the plain cover-request path, with no
        // progress styling.
        if (chat.isUserType() && !chat.getWorkflows().isEmpty()) {
            new ChatCoverTask(coverImageView, chat).load();
            return;
        }

        if (chat.hasCover()) {
            new ChatFileCoverTask(chat, coverImageView, null).load();
            return;
        }

        if (chat.isLocal() || BoardMeetUtil.isOwnedChannel(chat)) {
            UserProfile user = BoardMeetUtil.getPeerMember(chat);
            if (user == null) {
                user = MyProfileInteractorImpl.getInstance().getConfig();
            }
            new MemberCoverTask(user, coverImageView, null).load();
            return;
        }

        if (chat.isInbox()) {
            UserProfile current = MyProfileInteractorImpl.getInstance().getConfig();
            if (current == null || !current.isOwner()) {
                // Not binder owner, use default avatar
                new DefaultCoverTask(coverImageView, true).load();
                return;
            }
            // Get the first active member as binder avatar
            GroupMembership member = BoardMeetUtil.findFirstActiveMember(chat);
            if (member != null) {
                new MemberCoverTask(member, coverImageView, DrawableResources.inboxMemberBadge).load();
                return;
            }
        }

        // One-to-one relation: show the peer's avatar
        int badgeRes = getBadgeIconRes(chat.getSocialType());
        // The relation case is gated by isInOwnConversation here, not by isRelationSupported as in
        // the binder paths.
        if (UserRelationManager.isInOwnConversation(chat)) {
            UserProfile member2 = BoardMeetUtil.getPeerRelation(chat);
            if (member2 != null) {
                if (badgeRes != 0) {
                    new MemberCoverTask(member2, coverImageView, badgeRes).load();
                } else {
                    new MemberCoverTask(member2, coverImageView, null).load();
                }
                return;
            }
        }
        // Otherwise, show up to four members as a group cover
        List users = chat.getUsers(true);
        // Same in-place sort by sequence as the binder fallback, before up to four members are
        // picked.
        Collections.sort(users, BY_TIME);

        GroupCoverTask.of(coverImageView, selectMembersUpTo4(users), badgeRes).load();
    }

    /**
     * Same as selectMembersUpTo3 but with four: A, B, C, D, H gives A, B, C, D, and H, A gives A,
     * H. The list starts with capacity 3 and grows as needed.
     */
    private static List<UserProfile> selectMembersUpTo4(List<? extends UserProfile> members) {
        UserProfile host = null;
        List<UserProfile> selected = new ArrayList<>(3);
        for (UserProfile item : members) {
            if (item.isHost()) {
                host = item;
                continue;
            }
            selected.add(item);
            if (selected.size() == 4) {
                break;
            }
        }
        if (selected.size() < 4 && host != null) {
            selected.add(host);
        }
        return selected;
    }

    /**
     * Social types 10, 20 and 30 have their own badges. Any other type gives 0, which callers
     * treat as no badge.
     */
    private static int getBadgeIconRes(int socialType)
    {
        int iconId;
        switch (socialType) {
            case 10:
                iconId = DrawableResources.typeBadge10;
                break;
            case 20:
                iconId = DrawableResources.typeBadge20;
                break;
            case 30:
                iconId = DrawableResources.typeBadge30;
                break;
            default:
                iconId = 0;
                break;
        }
        return iconId;
    }

    /**
     * Display orders -1, 300 and 400 share the default role badge, and 100 and 200 have their own.
     * Any other order gives 0, meaning no badge.
     */
    private static int getTypeIconRes(int displayOrder)
    {
        switch (displayOrder) {
            case -1:
                return DrawableResources.roleBadgeDefault;
            case 100:
                return DrawableResources.roleBadge100;
            case 200:
                return DrawableResources.roleBadge200;
            case 300:
            case 400:
                return DrawableResources.roleBadgeDefault;
            default:
                return 0;
        }
    }

    /**
     * Only template 20 has a distinct icon; every other template gets the general workflow icon,
     * chosen by dark mode.
     */
    private static int getCoverIconRes(int template, boolean dark)
    {
        switch (template) {
            case 20:
                return dark ? DrawableResources.workflowCompletedIconDark : DrawableResources.workflowCompletedIconLight;
            default:
                return dark ? DrawableResources.workflowIconDark : DrawableResources.workflowIconLight;
        }
    }

    /**
     * Template 20 has its own color pair, -1 and 30 share a second pair, and all others use a
     * third. In dark mode the second and third pairs use the same string.
     */
    private static int getCoverBackgroundColor(int template, boolean dark)
    {
        switch (template) {
            case 20:
                return Color.parseColor(dark ? "#2EB881" : "#2F7959");
            case -1:
            case 30:
                return Color.parseColor(dark ? "#52787880" : "#1F767680");
            default:
                return Color.parseColor(dark ? "#52787880" : "#29787880");
        }
    }

    /**
     * Builds a new rounded rectangle with 6dp corners in the themed cover background color. The dp
     * value is converted with the application context, and the color is resolved from the given
     * view.
     */
    public static Drawable createCoverBackground(View view)
    {
        Context ctx = ApplicationDelegate.getContext();
        GradientDrawable grad = new GradientDrawable();
        grad.setShape(GradientDrawable.RECTANGLE);
        grad.setColor(ThemeUtils.getThemeColor(view, ColorRes.coverBackground));
        grad.setCornerRadius(UiUtils.dpToPx(ctx, 6.0f));
        return grad;
    }

    /**
     * A null role gives 4. For the current user the role itself is returned, so a role other than
     * 2 or 4 makes the caller use the base picture. For anyone else, role 4 maps to 1, which is
     * the base picture, and any other role maps to 2.
     */
    private static int resolveAvatarType(UserProfile member, Integer role)
    {
        if (role == null) {
            return 4;
        }
        // When no profile is loaded, the member is not treated as the current user.
        UserProfile current = MyProfileInteractorImpl.getInstance().getConfig();
        // Both the user id and the id must match for the member to count as the current user.
        boolean myself = current != null && Objects.equals(current.getUserId(), member.getUserId())
            && Objects.equals(current.getId(), member.getId());
        if (myself) {
            return role;
        }
        return role.intValue() == 4 ? 1 : 2;
    }

    private static int compareByTime(GroupMembership o1, GroupMembership o2)
    {
        // Long.compare avoids the overflow that subtracting two large sequence values could cause.
        return Long.compare(o1.getSequence(), o2.getSequence());
    }
}
