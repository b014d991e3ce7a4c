package app.chat.item;

import android.text.TextUtils;

import ezvcard.VCard;

import java.util.List;

import app.ui.base.ProgressHolder;

import app.util4.Flags;
import app.util4.StatusMessages;

import app.model.BinderEntity;
import app.model.Board;
import app.model.BoardFile;
import app.model.SignatureFile;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.Page;
import app.model.Resource;
import app.model.UserBinder;

import app.res.FeatureFlags;

import feature.FeatureToggles;

/**
 *This class is used as a wrapper of the Feed object
 *
 */
public class DecoratedFeed {

    /**
     * May be null; classify, getFeedType, isRemoved, isRestricted, isLocalOnly, equals and
     * hashCode allow that, but isEnabled, hasValidSource, isType10Or20 and hasInvalidName
     * dereference it directly.
     */
    private Feed feed;
    /**
     * Only classify sets this, and only to true; callers read it through isDeferred, which also
     * requires the feed to be local-only.
     */
    private boolean deferred;
    private boolean muted;
    private boolean hidden;
    private boolean selected;
    private int index = -1;
    /**
     * View type picked by classify, or -1 when the feed is null or its type matches no case and it
     * is not a meet feed; public and overwritten by create.
     */
    public int type;
    private Object payload = null;

    private VCard contact;

    /**
     * Filled lazily by getMediaInfo and dropped again when the message no longer has media.
     */
    private ProgressHolder mediaInfo;
    private boolean expanded;
    private boolean actionsShown;

    /**
     * Classification happens here, so later changes to the feed are not reflected until classify()
     * is called again.
     */
    public DecoratedFeed(Feed feed) {
        this.muted = false;
        this.deferred = false;
        this.hidden = false;
        this.selected = false;
        this.feed = feed;
        classify();
    }

    public static DecoratedFeed wrap(Feed feed) {
        return new DecoratedFeed(feed);
    }


    /**
     * The id replaces the classified type, but any deferred flag classify set stays, so isDeferred
     * still follows the feed's own classification.
     */
    public static DecoratedFeed create(Feed feed, int id) {
        DecoratedFeed decoratedFeed = wrap(feed);
        decoratedFeed.type = id;
        return decoratedFeed;
    }

    /**
     * Only feed types 200 and 240 use the first page's page type; everything else, including a
     * null feed or a missing page, gives 1. Example: a type 200 feed whose first page has type 60
     * gives 60, while a type 201 feed with the same page gives 1.
     */
    private int getLevel(Feed feed) {

        if (feed == null) return 1;

        if ((200 == feed.getType()) || (240 == feed.getType())) {
            Page pg = feed.getFirstPage();
            if (pg != null) {
                return pg.getPageType();
            }
        }

        return 1;

    }

    /**
     * A null feed counts as not local-only.
     */
    public boolean isLocalOnly() {
        if (feed != null && !feed.isServerFeed()) return true;
        return false;
    }

    private boolean isLevel20(Feed feed) {
        return getLevel(feed) == 20;
    }

    private boolean isLevel60(Feed feed) {
        return getLevel(feed) == 60;
    }

    // True for a finished meet feed whose board holds a ready, not deleted file of kind 10
    public static boolean hasPlayableFile(Feed feed) {
        if (feed.isMeetFeed() && !feed.isActorAvailable() && feed.getType() == 803) {
            UserBinder binder = feed.getUserboard();
            // A binder in status 20 disqualifies the feed. A null binder, board or file list also
            // gives false, as does a list with no matching file.
            if (binder != null && binder.getStatus() != 20) {
                Board board = binder.getBoard();
                if (board != null) {
                    List<BoardFile> files = board.getFiles();
                    if (files != null) {
                        for (BoardFile file : files) {
                            if (file.isReady() && !file.isDeleted() && file.getFileType() == 10) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private boolean isType40() {
        // Without a valid source this answers false, unlike isType30 and isArchive below.
        if (!hasValidSource()) return false;
        int type = getFeed().getResource().getFileType();
        return type == 40;
    }

    private boolean isType30() {
        // Returns true without a valid source, but isSpecialFeed, its only caller, is reached from
        // isEnabled only after hasValidSource passed.
        if (!hasValidSource()) return true;
        int type = getFeed().getResource().getFileType();
        return type == 30;
    }

    private boolean isArchive() {
        if (!hasValidSource()) return true;
        // The display name must be non-null. The test is a substring match on the lowercased name,
        // so "Report.ZIP" or "a.zip.txt" both count as archives whatever the file type.
        String url = getFeed().getResource().getDisplayName().toLowerCase();
        if (url.indexOf(".zip") != -1) return true;
        int kind = getFeed().getResource().getFileType();
        return kind == 50;
    }

    public void classify() {
        // Only type is reset here; deferred is never cleared, so a second call keeps a true value
        // from an earlier classification.
        type = -1;

        if (feed == null) {
            return;
        }

        final int feedType = feed.getType();

        switch (feedType) {

            case 200:
            case 201: {

                // Category 6 is checked first and leaves deferred untouched, even if the first
                // page would otherwise mark the feed deferred.
                if (StatusMessages.getCategory(feed) == 6) {
                    this.type = 3;
                    break;
                }

                Page pg = feed.getFirstPage();

                // Checks run in this order: special page, placeholder, level 60, level 20,
                // fallback. A type 201 feed can never reach 7 or 12, because getLevel returns 1
                // for anything but 200 and 240, so it falls through to 8 and is deferred.
                if ((pg != null) && (pg.isSpecialType())) {
                    this.type = 5;
                    deferred = true;
                } else if (StatusMessages.isPlaceholder(feed)) {
                    this.type = 28;
                    deferred = true;
                } else if (isLevel60(feed)) {
                    this.type = 7;
                } else if (isLevel20(feed)) {
                    this.type = 12;
                } else {
                    deferred = true;
                    this.type = 8;
                }
                break;
            }

            case 101:
            case 104:
            case 250:
            case 270:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 701:
            case 703:
            case 1121:
            case 1122:
            case 1202:
            case 1221: {
                // Any nonzero transaction type maps to 31, and zero maps to 3.
                if (feed.getTransactionType() != 0) {
                    type = 31;
                } else {
                    type = 3;
                }
                break;
            }

            case 100: {
                // The toggle is read only when classifying, so switching it later changes nothing
                // until classify runs again.
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.ALTERNATE_FEED_VIEW)) {
                    type = 14;
                } else {
                    type = 3;
                }
                break;
            }

            case 102: {
                // Expiry wins over the flag check: an expired, flagged feed becomes 24, not 0.
                if (StatusMessages.isExpired(feed)) {
                    this.type = 24;
                } else if (StatusMessages.isFlagged(feed)) {
                    this.type = 0;
                } else {
                    this.type = 1;
                }
                break;
            }

            case 230:
                this.type = 6;
                break;

            case 240:
                this.type = 26;
                break;

            case 260: {
                // Pending is tested before outdated, so a feed that is both gets 15.
                if (feed.isPending()) {
                    this.type = 15;
                } else if (feed.isOutdated()) {
                    this.type = 24;
                } else {
                    this.type = 2;
                }
                break;
            }

            case 300:
                this.type = 10;
                break;

            case 805:
                this.type = 3;
                break;

            case 1000:
            case 1010:
                this.type = 19;
                break;

            case 1100:
                this.type = 20;
                break;

            case 1110:
                this.type = 21;
                break;

            case 1208:
                this.type = 35;
                break;

            case 1210:
            case 1211:
                this.type = 23;
                break;

            case 1220: {
                // getTransaction() must not be null here. A nonzero state is split by whether the
                // actor is the current user.
                if (feed.getTransaction().getState() != 0) {
                    // getActor() must also be non-null here.
                    if (feed.getActor().isSelf()) {
                        type = 33;
                    } else {
                        type = 32;
                    }
                } else {
                    type = 29;
                }
                break;
            }

            case 1222:
            case 1225:
            case 1227:
            case 1229:
            case 1232:
                this.type = 31;
                break;

            case 1231:
                this.type = 24;
                break;

            case 1302:
            case 1310:
            case 1320:
            case 1321:
            case 1331:
                this.type = 33;
                break;

            case 271:
            case 272:
                this.type = 18;
                break;

            case 600:
                this.type = 11;
                break;

            case 601:
            case 602:
            case 603:
                this.type = 34;
                break;

            case 604: {
                if (feed.getTodo().getBaseObjectFeed() != null) {
                    type = 33;
                } else if (feed.getCreatedTime() == feed.getTodo().getCreatedTime()) {
                    type = 11;
                } else {
                    type = 34;
                }
                break;
            }

            case 605:
                this.type = 25;
                break;

            case 606: {
                if (feed.isClosed()) {
                    this.type = 3;
                } else {
                    this.type = 25;
                }
                break;
            }

            case 608:
            case 609:
            case 610:
                this.type = 34;
                break;

            case 700:
            case 702:
                this.type = 18;
                break;

            case 1200: {
                SignatureFile document = feed.getFeedSignatureFile();
                if (document != null) {
                    // Traced outcomes: status 20 by self gives 33; status 20 by someone else gives
                    // 22; status 30 on an assigned feed gives 22; status 30 unassigned, or any
                    // other status, gives 35. getActor() must be non-null when status is 20.
                    if (document.getStatus() == 20 && feed.getActor().isSelf()) {
                        type = 33;
                    } else if (document.getStatus() != 20
                            && (document.getStatus() != 30 || !feed.isAssigned())) {
                        type = 35;
                    } else {
                        type = 22;
                    }
                } else {
                    type = 35;
                }
                break;
            }

            case 1201:
                this.type = 35;
                break;

            case 1204:
            case 1205:
                this.type = 35;
                break;

            case 1206:
                this.type = 24;
                break;

            default: {
                // Non-meet feeds with unlisted types keep the -1 set at the top.
                if (feed.isMeetFeed()) {
                    if (hasPlayableFile(feed)) {
                        this.type = 30;
                    } else {
                        this.type = 9;
                    }
                }
                break;
            }
        }

    }

    public VCard getContact() {
        return contact;
    }

    public void setContact(VCard contact) {
        this.contact = contact;
    }

    public int getType() {
        return type;
    }

    public Feed getFeed() {
        return feed;
    }

    public Object getPayload() {
        return payload;

    }


    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setActionsShown(boolean shown) {
        actionsShown = shown;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDeferred() {
        // True only when classify marked the feed deferred and the feed is not a server feed; a
        // null feed is never deferred.
        return deferred && isLocalOnly();
    }

    public void setMuted(boolean muted) {
        // Muting is kept only for type 10; for any other type the request is turned into false.
        if (type == 10) {
            this.muted = muted;
        } else {
            this.muted = false;
        }
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isRestricted() {
        return ((feed != null) && feed.isActorAvailable());
    }


    public int getFeedType() {
        // Returns 0 for a missing feed, which no shown case maps.
        return this.feed == null ? 0 : this.feed.getType();
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        DecoratedFeed rhs = (DecoratedFeed) obj;
        // Type and flags are ignored, so two wrappers of the same feed made by create with
        // different ids compare equal; hashCode uses the same rule.
        return this.feed == null ? rhs.feed == null : this.feed.equals(rhs.feed);
    }

    @Override
    public int hashCode() {
        return this.feed == null ? 0 : this.feed.hashCode();
    }

    public boolean isChatItem() {
        return this.type == 1;
    }

    public ProgressHolder getMediaInfo() {
        // The cached holder is reused while the message still has media; once it has none the
        // cache is cleared, and a later call with media builds a new holder from the current
        // message.
        MessageEntity messageObj = StatusMessages.getDetail(getFeed());

        if ((messageObj != null) && (messageObj.isHasMedia())) {
            if (mediaInfo == null) {
                mediaInfo = ProgressHolder.of(messageObj);
            }
        } else {
            mediaInfo = null;
        }

        return mediaInfo;
    }

    public boolean isEnabled() {
        // Server feeds are always enabled. Local feeds without a valid source fall to isKnownType,
        // which then returns !isDeferred(), so a local deferred feed is disabled. Local feeds with
        // a source are enabled only for file type 40, file type 30 or an archive.
        if (getFeed().isServerFeed()) {
            return true;
        }

        if (!hasValidSource()) {
            return isKnownType();
        }

        return isSpecialFeed();
    }

    private boolean isSpecialFeed() {
        return isType40() || isType30() || isArchive();
    }

    public boolean isType10Or20() {
        Resource resEntity = getFeed().getResource();
        // A missing resource gives false rather than an error.
        if (resEntity == null) {
            return false;
        }
        int type = getFeed().getResource().getFileType();
        return type == 20 || type == 10;
    }

    private boolean isKnownType() {
        // Because the feed is local-only whenever isEnabled gets here, this answer reduces to
        // !deferred.
        if (!hasValidSource()) {
            return !isDeferred();
        }
        int type = getFeed().getResource().getFileType();
        return type == 10 ||
                type == 20 ||
                type == 30 ||
                type == 40;

    }

    public boolean hasInvalidName() {
        // A missing resource is not treated as an invalid name. An empty display name is invalid;
        // otherwise the extension Flags.getExtension returns is lowercased and checked against the
        // supported list. The feed must be non-null.
        Resource resEntity = feed.getResource();
        if (resEntity == null) return false;
        String name = resEntity.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
            name = Flags.getExtension(name).toLowerCase();
        } else {
            name = null;
        }

        return name == null || !Flags.isSupportedExtension(name);
    }

    public boolean isRemoved() {
        // A null feed counts as removed, as does feed type 603, which classify maps to 34.
        return feed == null || feed.getType() == 603;
    }

    public boolean hasValidSource() {
        // A source is valid only when the resource exists and its id is non-empty.
        BinderEntity resEntity = getFeed().getResource();
        if (resEntity == null) return false;
        return !util.StringUtils.isEmpty(resEntity.getId());
    }

    @Override
    public String toString() {
        // Only the wrapped feed and the view type are printed, not the flags.
        final StringBuffer sb = new StringBuffer("DecoratedFeed{");
        sb.append("mFeed=").append(feed);
        sb.append(", mType=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
