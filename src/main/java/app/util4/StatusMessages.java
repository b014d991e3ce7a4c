/*
 * Turns Feed activity records into display strings and small classification values, switching on
 * numeric feed, page, transaction and status codes. getMessage is the main entry and branches on
 * the feed type. Transaction cases go through getParticipantSummary, which picks formatSingle,
 * formatPair or formatMultiple by assignee count, or through formatAction, which matches the
 * action the actor clicked on a step. The MODE_FULL, MODE_SHORT and MODE_BRIEF values pass through
 * those helpers and choose between a template that includes the transaction title and shorter ones
 * without it. Names come from ActorNameUtils, text from string resources through
 * ApplicationDelegate, and isRecent and isWithin read the last sync time and editable interval
 * from session singletons; every member is static, so there is no instance state and no required
 * call order.
 */
package app.util4;

import static app.kit.ApplicationDelegate.getFormattedString;
import static app.kit.ApplicationDelegate.getStringResource;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.feed.message.ActionFactories;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.media2.MediaUtils;
import app.model.Base;
import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.SignDocument;
import app.model.Feed;
import app.model.FeedTarget;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.Resource;
import app.model.SignatureRequest;
import app.model.Task;
import app.model.WorkflowTask;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.WorkflowStep;
import app.sync.SessionManager;
import util.StringUtils;
import app.util6.CollectionUtils;
import app.res.MepClientInternal;
import app.res.StringRes;

public class StatusMessages {

    /**
     * Callers pick one of these mode values, and formatSingle, formatPair, formatMultiple and
     * formatAction compare it with ==. MODE_FULL selects templates that also take the transaction
     * title; MODE_SHORT and MODE_BRIEF select templates with only a name, or a name and a count.
     * Any other value gets an empty string from formatSingle, formatPair and formatMultiple.
     */
    public static int MODE_FULL = 202;
    public static int MODE_SHORT = 203;
    public static int MODE_BRIEF = 204;
    /**
     * These aliases copy the values at class initialisation. Timeline callers get the
     * title-bearing MODE_FULL form and detail-activity callers get the MODE_BRIEF form. Because
     * the int is copied, reassigning a MODE_ field later leaves these aliases unchanged.
     */
    public static int TYPE_TIMELINE = MODE_FULL;
    public static int TYPE_DETAIL_ACTIVITY = MODE_BRIEF;

    /**
     * Returns the first page's URL only when the feed, or its pinned content, has type 200 or 260
     * and that page has page type 60. Otherwise it returns an empty string. getLinkLabel uses the
     * same gate, so both methods agree on which feeds carry such a page.
     */
    public static String getReason(Feed feed) {
        if (feed.getType() == 200 || feed.getPinnedContentType() == 200 ||
                feed.getType() == 260 || feed.getPinnedContentType() == 260) {
            Page page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60)
                return page.getUrl();
        }
        return "";
    }

    /**
     * True only when the feed has a board comment and that comment reports media. A null feed or a
     * missing comment gives false.
     */
    public static boolean isFlagged(Feed feed) {
        if (feed == null) return false;
        MessageEntity comment = feed.getBoardComment();
        return comment != null && comment.isHasMedia();
    }

    /**
     * True only when topic has type 1200, feed equals topic under Feed's own equals, and the
     * topic's signature document has status2 of 20. A null topic, a different feed or a missing
     * document each give false.
     */
    public static boolean isAcceptedBy(Feed feed, Feed topic) {
        boolean isTopicConfirm = topic != null && topic.getType() == 1200;
        if (isTopicConfirm && topic.equals(feed)) {
            SignDocument document = topic.getFeedSignatureFile();
            if (document != null) return document.getStatus2() == 20;
        }
        return false;
    }

    /**
     * Tests whether a timestamp lies within the organisation's editable interval, measured from
     * the last sync time and not from the device clock. An interval of -1 means no limit, so the
     * method returns true before the sync time is read.
     */
    public static boolean isRecent(long time) {
        long retentionMillis = SessionManager.getInstance().getMessageCache().getOrgConfig().getEffectiveEditableInterval();
        if (retentionMillis == -1) return true;
        long lastSyncTime = MyProfileInteractorImpl.getInstance().getConfig().getLastSyncTime();
        // A sync time of zero or less means none is recorded, so the current clock is used in its
        // place. Example: an interval of 60000 and a time 30 seconds back gives |now - time| =
        // 30000, which is within the interval.
        if (lastSyncTime <= 0) lastSyncTime = System.currentTimeMillis();
        // Math.abs makes the window symmetric, so a time up to one interval after the sync point
        // also counts as recent.
        return Math.abs(lastSyncTime - time) <= retentionMillis;
    }

    /**
     * Same window test as isRecent, but the caller supplies the interval and the feed's creation
     * time is measured. -1 is checked first and means unlimited. The last sync time is used
     * exactly as read, with no replacement by the current clock.
     */
    public static boolean isWithin(Feed feed, long retentionMillis) {
        if (feed == null) return false;
        long lastSyncTime = MyProfileInteractorImpl.getInstance().getConfig().getLastSyncTime();
        return retentionMillis == -1 || Math.abs(lastSyncTime - feed.getCreatedTime()) <= retentionMillis;
    }

    /**
     * Lists the feed types that count as notifiable. Each listed type returns true, type 1222 is
     * decided by its transaction, and any other type or a null feed returns false.
     */
    public static boolean isNotifiable(Feed feed) {
        if (feed == null) return false;
        switch (feed.getType()) {
            case 1222:
                BinderTransaction transaction = feed.getTransaction();
                // For type 1222, a transaction of type 75 whose activity transaction has status 10
                // is excluded. Both transactions are dereferenced without null checks, so such
                // feeds must carry them.
                if (transaction.getType() == 75 &&
                        feed.getActivityTransaction().getStatus() == 10) {
                    return false;
                }
                // Otherwise the feed qualifies when it has a non-empty display status or its
                // transaction has any non-zero type.
                return !feed.isDisplayStatusEmpty() || transaction.getType() != 0;
            case 230:
            case 604:
            case 608:
            case 609:
            case 602:
            case 605:
            case 606:
            case 607:
            case 610:
            case 611:
            case 802:
            case 803:
            case 806:
            case 805:
            case 801:
            case 804:
            case 1200:
            case 1202:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1225:
            case 1229:
            case 1230:
            case 1227:
            case 1231:
            case 260:
            case 262:
            case 270:
            case 240:
            case 102:
            case 104:
            case 1302:
            case 1331:
            case 1208:
            case 1232:
            case 1400:
            case 1220:
            case 1234:
                return true;
        }
        return false;
    }

    public static boolean isPlaceholder(Feed feed) {
        // Delegates to ChatFileUtils with the feed's resource. The feed itself must be non-null.
        return ChatFileUtils.isPlaceholderFile(feed.getResource());
    }

    /**
     * The result is true only when the actor is available. If, in addition, the first page has
     * page type 20 and the profile config is not offline, the page's prompt state must also be 0.
     * So an unavailable actor always gets false, and an available actor without such a page gets
     * true.
     */
    public static boolean shouldShowPrompt(Feed feed) {
        boolean targetAvailable = feed.isActorAvailable();
        Page page = feed.getFirstPage();
        boolean acceptedInvite = page != null &&
                page.getPageType() == 20 &&
                !MyProfileInteractorImpl.getInstance().getConfig().isOffline();
        return acceptedInvite && targetAvailable ?
                page.getPromptState() == 0 :
                targetAvailable;
    }

    public static boolean canRetry(Feed feed) {
        // True when the feed is locked (its actor is available) or the room owner's membership is
        // both host and owner. The room and its owner are read without null checks.
        GroupMembership actor = feed.getRoom().getOwner();
        return isLocked(feed) || (actor.isHost() && actor.isOwner());
    }

    public static String getActorLabel(Feed feed) {
        WorkflowStep step = feed.getWorkflowStep();
        if (step != null) {
            return BinderActionUtil.getStepTypeName(step, false);
        }
        BinderTransaction transaction = feed.getTransaction();
        if (transaction != null) {
            return BinderActionUtil.getTransactionDisplayName(transaction, false);
        }
        if (feed.getTodo() != null) {
            return getStringResource(StringRes.cq);
        }
        if (feed.getFeedSignatureFile() != null) {
            return getStringResource(StringRes.G7);
        }
        return "";
    }

    public static String getDisplayName(Feed feed) {
        if (feed == null) return "";
        String name;
        // Type 501 looks at the first affected user and types 502 to 506 look at the actor. In
        // both cases a pending or self member is shown by team name, and anyone else falls back to
        // the actor's room name through getFallbackName.
        switch (feed.getType()) {
            case 500:
                name = getFallbackName(feed);
                break;
            case 501:
                GroupMembership user = feed.getFirstEffectedUser();
                if (user != null && (user.isPending() || user.isSelf())) {
                    name = user.getTeamName();
                } else {
                    name = getFallbackName(feed);
                }
                break;
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
                user = feed.getActor();
                if (user != null && (user.isPending() || user.isSelf())) {
                    name = user.getTeamName();
                } else {
                    name = getFallbackName(feed);
                }
                break;
            case 610:
                Base todo = feed.getTodo();
                if (todo != null) name = String.format("\"%s\"", todo.getName());
                else name = "\"\"";
                break;
            default:
                name = getFallbackName(feed);
                break;
        }
        // TextUtils.isEmpty covers both null and "", so either one becomes the lower-cased
        // StringRes.Pf string. A non-null feed therefore never gets an empty result here.
        return TextUtils.isEmpty(name) ?
                ApplicationDelegate.getContext().getString(StringRes.Pf)
                        .toLowerCase() : name;
    }

    public static String getParticipantSummary(Feed feed, int mode) {
        // Builds a one-line summary of who a transaction's steps are assigned to. Assignees come
        // from the feed's activity transaction, while the template is chosen from the feed's own
        // transaction through formatSingle, formatPair or formatMultiple. No activity transaction,
        // or one with no steps, gives an empty string.
        BinderTransaction transaction = feed.getActivityTransaction();
        if (transaction != null) {
            BinderTransaction activity = feed.getTransaction();
            List<BinderTransaction.Step> steps = transaction.fetchSteps();
            boolean multipleSteps = false;
            ArrayList<UserProfile> arrayList = new ArrayList<>();
            boolean isAssigned = false;
            // oids holds the order number of the previous step. Starting at -1 lets the first step
            // set it without being counted as a change.
            int oids = -1;
            for (BinderTransaction.Step step : steps) {
                if (oids == -1) {
                    oids = step.getOrderNumber();
                } else if (oids != step.getOrderNumber()) {
                    multipleSteps = true;
                }
                oids = step.getOrderNumber();
                UserProfile user = step.getAssignee();
                arrayList.add(user);
                // If any assignee is the host, isAssigned is set. formatPair and formatMultiple
                // then use StringRes.YF in place of the first assignee's full name.
                if (user.isHost()) {
                    isAssigned = true;
                }
            }
            // With sequential steps only the first assignee is named, as for a single step.
            // Otherwise the number of collected assignees picks the template: one, two, or more.
            // Assignees are not de-duplicated, so the same user on two parallel steps counts as
            // two.
            if (multipleSteps) {
                return formatSingle(activity, arrayList.get(0), mode);
            } else if (arrayList.size() == 1) {
                return formatSingle(activity, arrayList.get(0), mode);
            } else if (arrayList.size() == 2) {
                return formatPair(activity, isAssigned, arrayList.get(0), mode);
            } else if (!arrayList.isEmpty()) {
                return formatMultiple(activity, isAssigned, arrayList, mode);
            }
        }
        return "";
    }

    public static MessageEntity getDetail(Feed feed) {
        switch (feed.getType()) {
            case 102:
                return feed.getBoardComment();
            case 260:
                return feed.getPageComment();
            case 605:
                return feed.getTodoComment();
        }
        return null;
    }

    public static String getPrimaryName(Feed feed) {
        if (feed == null) return "";
        String name;
        // Names the first affected user: team name if pending, otherwise the user's name in the
        // room. With no affected user it falls back to the actor. Unlike getDisplayName, a self
        // user gets the room name here, not the team name.
        GroupMembership user = feed.getFirstEffectedUser();
        if (user != null) {
            if (user.isPending()) {
                name = user.getTeamName();
            } else {
                name = ActorNameUtils.getUserNameForMode(user, feed.getRoom());
            }
        } else {
            name = getFallbackName(feed);
        }
        // Null and empty names both become the lower-cased StringRes.Pf string.
        return name == null || TextUtils.isEmpty(name) ?
                ApplicationDelegate.getContext().getString(StringRes.Pf)
                        .toLowerCase() : name;
    }

    /**
     * Collects display names of all affected users in list order. Null entries and empty names are
     * skipped, so the result can be shorter than the user list. Pending members contribute their
     * team name. A null feed or a null user list gives an empty list. getMessage joins this for
     * type 1100.
     */
    public static List<String> getNames(Feed feed) {
        if (feed == null) return new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<GroupMembership> users = feed.getEffectedUsers();
        if (users != null) {
            for (GroupMembership user : users) {
                if (user == null) continue;
                String name;
                if (user.isPending()) name = user.getTeamName();
                else name = ActorNameUtils.getUserDisplayNameForMode(user, feed.getRoom());
                if (!TextUtils.isEmpty(name)) names.add(name);
            }
        }
        return names;
    }

    /**
     * Works like getNames with two differences: self members also use their team name, and other
     * members are named with getUserNameForMode instead of getUserDisplayNameForMode. getMessage
     * joins this list for types 500 and 502.
     */
    public static List<String> getNameList(Feed feed) {
        if (feed == null) return new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<GroupMembership> users = feed.getEffectedUsers();
        if (users != null) {
            for (GroupMembership user : users) {
                if (user == null) continue;
                String name;
                if (!user.isPending() && !user.isSelf()) {
                    name = ActorNameUtils.getUserNameForMode(user, feed.getRoom());
                } else {
                    name = user.getTeamName();
                }
                if (!TextUtils.isEmpty(name)) names.add(name);
            }
        }
        return names;
    }

    /**
     * Only type-200 feeds get a category other than 0; any other type or a null feed gives 0. A
     * type-200 feed with neither resource nor first page gives 1, and one with a page but no
     * resource gives 0.
     */
    public static int getCategory(Feed feed) {
        if (feed == null) return 0;
        if (feed.getType() == 200) {
            if (feed.getResource() != null || feed.getFirstPage() != null) {
                if (feed.getResource() == null) return 0;
                Resource resource = feed.getResource();
                int resourceStatus = resource.getStatus();
                // A resource whose extension is not previewable and whose name is not a document
                // name gives 4 while its sequence is still 0, and 5 once it has a sequence.
                if (!Flags.isPreviewable(Flags.getExtension(resource.getDisplayName()))) {
                    if (!Flags.isDocumentName(resource.getDisplayName())) {
                        if (resource.getSequence() == 0L) return 4;
                        return 5;
                    }
                    // For document names, status 40 gives 6, and any status other than 30 or 20
                    // gives 4.
                    if (resourceStatus == 40) return 6;
                    if (resourceStatus != 30 && resourceStatus != 20) return 4;
                    int docSize = feed.getPagesCount();
                    // At status 20 or 30 the document gives 5 only when the expected page count is
                    // positive and equals the number of pages fetched. Example: 3 expected and 2
                    // fetched gives 4.
                    if (docSize <= 0 || docSize != feed.fetchPages().size()) return 4;
                    return 5;
                }
                // A previewable resource that expects pages but has no first page gives 2, or 6
                // when its status is 40. With a first page, or with zero expected pages, it falls
                // through to 1.
                if (feed.getFirstPage() == null && feed.getPagesCount() != 0) {
                    if (feed.getFirstPage() == null && resourceStatus != 40) return 2;
                    return 6;
                }
            }
            return 1;
        }
        return 0;
    }

    public static String getSourceName(Feed feed) {
        String name;
        if (feed != null) {
            // Names the source of the feed's content. A type-60 first page gets the link label;
            // otherwise the first file found is used, checking the feed's file, then the
            // resource's file, then the first page's file.
            Page page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                return getLinkLabel(feed);
            } else {
                BinderItem binder = feed.getFile();
                Resource resource = feed.getResource();
                if (binder == null && resource != null) {
                    binder = resource.getResourceFile();
                }
                if (binder == null && page != null) binder = page.getFile();
                if (binder == null) return "";
                name = binder.getName();
                // A file with an empty name on a type-0 first page gets the StringRes.pt string.
                // Any other unnamed file, no file at all, or a null feed gives an empty string.
                if (!TextUtils.isEmpty(name)) return name;
                page = feed.getFirstPage();
                if (page != null && page.getPageType() == 0)
                    return ApplicationDelegate.getContext().getString(StringRes.pt);
            }
        }
        return "";
    }

    public static String getFirstName(Feed feed) {
        // Names only the first affected user: team name if pending, otherwise
        // ActorNameUtils.getFallbackName. A null feed or an empty list gives "". getMessage uses
        // it for types 504 to 506 and 1110.
        if (feed == null) return "";
        String name = "";
        List<GroupMembership> memberships = feed.getEffectedUsers();
        if (memberships != null && !memberships.isEmpty()) {
            GroupMembership user = memberships.get(0);
            name = user.isPending() ? user.getTeamName() : ActorNameUtils.getFallbackName(user);
        }
        return name;
    }

    /**
     * Returns a displayable message for the feed.
     */
    public static String getMessage(Feed feed, boolean sameBinder) {
        // Builds the text by switching on the feed type; each case picks a template and its
        // arguments. actor is the acting user's name, and displayActor swaps it for StringRes.Nt
        // when the actor is available. Cases differ in which of the two they pass. Unknown types
        // get the StringRes.is string.
        Context context = ApplicationDelegate.getContext();
        // The room and its user binder are read before the type-0 check, so every call needs a
        // feed with a room. The binder is used only by the meet cases 1100 and 1110.
        UserBinder room = feed.getRoom().getUserBinder();
        int type = feed.getType();
        if (type == 0) return "";
        String actor;
        // When sameBinder is true and the actor is the current user, the cached current user's
        // display name replaces the room name. getFeedbackMessage passes the board's inbox flag as
        // sameBinder.
        if (sameBinder && feed.getActor().isSelf()) {
            actor = SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName();
        } else {
            actor = getFallbackName(feed);
        }
        String displayActor = feed.isActorAvailable() ? getStringResource(StringRes.Nt) : actor;
        switch (type) {
            case 200:
            case 201: {
                feed.getResourceName();
                // Page types 0 to 90 each pick their own template with the actor name. An unknown
                // page type, or no first page, uses StringRes.Gv.
                Page page = feed.getFirstPage();
                if (page != null) {
                    switch (page.getPageType()) {
                        case 0:
                            return context.getString(StringRes.Lv, actor);
                        case 10:
                            return context.getString(StringRes.Jv, actor);
                        case 20:
                            return context.getString(StringRes.Iv, actor);
                        case 30:
                            return context.getString(StringRes.Kv, actor);
                        case 40:
                            return context.getString(StringRes.Nv, actor);
                        case 60:
                            return context.getString(StringRes.Hv, actor);
                        case 70:
                            return context.getString(StringRes.bA, actor);
                        case 90:
                            return context.getString(StringRes.FA, actor);
                        default:
                            return context.getString(StringRes.Gv, actor);
                    }
                }
                return context.getString(StringRes.Gv, actor);
            }
            case 1121:
            case 1122: {
                // These types describe the requesting user. Status 30 passes the actor, the
                // requester's display name and the email, using "" when the email is null. Status
                // 10 passes only the requester's name. Any other status, or no requester, gives
                // the StringRes.is text.
                GroupMembership user = feed.getRequestingUser();
                if (user == null) return context.getString(StringRes.is);
                String who = ActorNameUtils.getUserDisplayName(user);
                String email = user.getEmail();
                String name = email != null ? email : "";
                int reason = feed.getRequestingUserStatus();
                if (reason == 30) {
                    return getFormattedString(StringRes.vs, actor, who, name);
                } else if (reason == 10) {
                    return context.getString(StringRes.ys, who);
                } else return context.getString(StringRes.is);
            }
            case 100:
                return context.getString(StringRes.WD, actor);
            case 101:
                return getFormattedString(StringRes.QF, actor, feed.getBoardName());
            case 102: {
                MessageEntity comment = feed.getBoardComment();
                if (comment != null) {
                    // A text comment (no media and no positive media duration) is named in the
                    // message through BinderUtil.getName. Any media comment gets StringRes.C2
                    // without content, and a missing comment gives "".
                    if (!comment.isHasMedia() && comment.getMediaDuration() <= 0) {
                        String detail = BinderUtil.getName(comment);
                        return context.getString(StringRes.XF, actor, detail);
                    }
                    return context.getString(StringRes.C2, actor);
                }
                return "";
            }
            case 104:
                return getFormattedString(StringRes.Kw, actor);
            case 230:
                return getFormattedString(StringRes.wg, actor);
            case 240:
                return context.getString(StringRes.KB, actor);
            case 250: {
                // More than one file uses the plural template with the count as its second
                // argument. A count of 0 or 1 uses the singular one.
                int count = feed.getFilesCount();
                if (count > 1) {
                    return context.getString(StringRes.Lw, actor, count);
                }
                return context.getString(StringRes.Iw, actor);
            }
            case 260:
            case 605: {
                // Types 260 and 605 read their comment through getDetail. A deleted comment reuses
                // type 104's StringRes.Kw template. Text comments are named, and media comments
                // put the StringRes.Ex string in the text slot.
                MessageEntity comment = getDetail(feed);
                if (comment != null) {
                    if (comment.isDeleted()) {
                        return getFormattedString(StringRes.Kw, actor);
                    } else if (!comment.isHasMedia() && comment.getMediaDuration() <= 0) {
                        String detail = BinderUtil.getName(comment);
                        return getFormattedString(StringRes.jw, actor, detail);
                    } else {
                        return getFormattedString(StringRes.jw, actor,
                                getStringResource(StringRes.Ex));
                    }
                }
                return "";
            }
            case 300:
                return getFormattedString(StringRes.TF, actor);
            case 600:
                return getFormattedString(StringRes.XB, displayActor, feed.getTodo().getName());
            case 602:
                return getFormattedString(StringRes.LB, actor);
            case 603:
                return getFormattedString(StringRes.cF, displayActor);
            case 604: {
                Base todo = feed.getTodo();
                GroupMembership user = feed.getFirstEffectedUser();
                if (user != null && !TextUtils.isEmpty(user.getName())) {
                    String name = todo.getName();
                    if (user.isHost()) {
                        return getFormattedString(StringRes.Bq, name);
                    }
                    return getFormattedString(StringRes.yq, ActorNameUtils.getFallbackName(user), name);
                }
                return getFormattedString(StringRes.gA, displayActor);
            }
            case 606:
            case 1206:
            case 1231: {
                // Each of the three types reads its own reference, and the first page text of that
                // reference fills the detail slot. With no reference, detail stays null.
                ReferenceEntry reference;
                if (feed.getType() == 606) {
                    reference = feed.getTodoReference();
                } else if (feed.getType() == 1206) {
                    reference = feed.getSignatureReference();
                } else if (feed.getType() == 1231) {
                    reference = feed.getTransactionReference();
                } else {
                    reference = null;
                }
                String detail = reference != null ? PageListUtils.getFirstPageText(reference) : null;
                // The intact-attachment template is used only while all four attachment-deleted
                // flags are false. If any one of them is set, StringRes.LF is used with
                // displayActor.
                if (!feed.isFlowAttachmentDeleted() &&
                        !feed.isTodoAttachmentDeleted() &&
                        !feed.isSignatureAttachmentDeleted() &&
                        !feed.isTransactionAttachmentDeleted()) {
                    if (feed.getType() == 606) {
                        return getFormattedString(StringRes.JE, displayActor, detail);
                    }
                    if (feed.getType() == 1206) {
                        return getFormattedString(StringRes.JE, displayActor, detail);
                    }
                    if (feed.getType() == 1231) {
                        return getFormattedString(StringRes.JE, displayActor, detail);
                    }
                    return getFormattedString(StringRes.vg, actor, detail);
                }
                return getFormattedString(StringRes.LF, displayActor, detail);
            }
            case 607:
                return getFormattedString(StringRes.CA, actor);
            case 608:
                return getFormattedString(StringRes.KC, displayActor, feed.getTodo().getName());
            case 609:
                return getFormattedString(StringRes.KD, displayActor, feed.getTodo().getName());
            case 610: {
                WorkflowTask todo = feed.getTodo();
                if (todo != null) {
                    long dueDate = todo.getDueDate();
                    if (DateFormatter.isToday(dueDate)) {
                        return getFormattedString(StringRes.lq, todo.getName());
                    }
                    String when = DateTimeUtils.formatDateOrTime(dueDate, false);
                    return getFormattedString(StringRes.kq, when, todo.getName());
                }
                return "";
            }
            case 1000:
            case 1010:
                return "";
            case 1100: {
                // Affected users' names are joined with commas. The delegate's display name, or ""
                // when there is none, is added only for statuses 20 and 30. Status 10 omits it,
                // and any other status gives "". The meet title is built from the room's user
                // binder.
                String detail = StringUtils.join(getNames(feed), ", ");
                GroupMembership user = feed.getDelegate();
                String delegate = user != null ?
                        ActorNameUtils.getDisplayName(user) : null;
                delegate = TextUtils.isEmpty(delegate) ? "" : delegate;
                switch (feed.getStatus()) {
                    case 10:
                        return getFormattedString(StringRes.r9, actor, detail,
                                BoardMeetUtil.buildMeetTitle(room));
                    case 20:
                        return getFormattedString(StringRes.p9, actor, detail,
                                BoardMeetUtil.buildMeetTitle(room),
                                delegate);
                    case 30:
                        return getFormattedString(StringRes.q9, actor, detail,
                                BoardMeetUtil.buildMeetTitle(room),
                                delegate);
                }
                return "";
            }
            case 1110:
                return getFormattedString(StringRes.m9, actor, getFirstName(feed),
                        BoardMeetUtil.buildMeetTitle(room));
            case 1208: {
                // In signing order only the first signee is named, shown as StringRes.YF when that
                // user is the host. The signature document and, in this mode, its first signee are
                // read without checks.
                SignDocument signature = feed.getFeedSignatureFile();
                String name = MediaUtils.getMediaTitle(feed);
                String who;
                if (signature.isSignByOrder()) {
                    UserProfile user = signature.getSignees().get(0).getActor();
                    who = user.isHost() ?
                            getStringResource(StringRes.YF) :
                            ActorNameUtils.getFullName(user);
                    return getFormattedString(StringRes.P7, who, name);
                }
                List<SignatureRequest> list = signature.getSignees();
                List<UserProfile> users = new ArrayList<>();
                boolean isHost = false;
                // Signees are de-duplicated with List.contains, so UserProfile's own equals
                // decides what counts as a duplicate. If any signee is the host, StringRes.YF
                // names the group; otherwise the first distinct signee's full name does. Example:
                // signees A, B, A, C give three users and an "others" count of 2.
                for (SignatureRequest request : list) {
                    UserProfile user = request.getActor();
                    if (!users.contains(user)) users.add(user);
                    if (user.isHost()) isHost = true;
                }
                who = isHost ?
                        getStringResource(StringRes.YF) :
                        ActorNameUtils.getFullName(users.get(0));
                if (users.size() == 1) {
                    return getFormattedString(StringRes.P7, who, name);
                } else if (users.size() == 2) {
                    return getFormattedString(StringRes.O7, who, name);
                } else {
                    return getFormattedString(StringRes.L7, who, users.size() - 1, name);
                }
            }
            case 1220:
            case 1232: {
                // The first step of the activity transaction supplies the assignee. A host is
                // shown as StringRes.YF and makes assigned true, which selects the templates that
                // take only the title.
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null) {
                    List<BinderTransaction.Step> steps = feed.getActivityTransaction()
                            .fetchSteps();
                    GroupMembership user = steps != null && !steps.isEmpty() ?
                            steps.get(0).getAssignee() : null;
                    String title = transaction.getTitle();
                    String name = "";
                    boolean assigned;

                    if (user != null) {
                        name = user.isHost() ?
                                getStringResource(StringRes.YF) :
                                ActorNameUtils.getFallbackName(user);
                        assigned = user.isHost();
                    } else {
                        assigned = false;
                    }

                    int transactionType = transaction.getType();
                    // Types 10, 20 and 75 hand over to getParticipantSummary with MODE_FULL, which
                    // considers every step instead of just the first. Types 30, 50 and 77 choose
                    // between assigned and named templates. Any other type asks the
                    // ActionFactories entry for that type for its summary text.
                    if (transactionType == 10 || transactionType == 20 || transactionType == 75) {
                        return getParticipantSummary(feed, MODE_FULL);
                    } else if (transactionType == 30) {
                        return assigned ?
                                getFormattedString(StringRes.fa, title) :
                                getFormattedString(StringRes.ca, name, title);
                    } else if (transactionType == 50) {
                        return assigned ?
                                getFormattedString(StringRes.Pa, title) :
                                getFormattedString(StringRes.Ma, name, title);
                    } else if (transactionType == 77) {
                        return assigned ?
                                getFormattedString(StringRes.Ud, title) :
                                getFormattedString(StringRes.Rd, name, title);
                    } else {
                        return ActionFactories.INSTANCE.forType(transactionType)
                                .forFeedSummary(MepClientInternal.getContext(), feed)
                                .getText();
                    }
                }
                return "";
            }
            case 1221: {
                // The transaction type is read from the feed itself, so no transaction object is
                // needed. Each known type maps to a template that takes only displayActor.
                int transactionType = feed.getTransactionType();
                if (transactionType == 10) {
                    return getFormattedString(StringRes.Z5, displayActor);
                } else if (transactionType == 20) {
                    return getFormattedString(StringRes.Y5, displayActor);
                } else if (transactionType == 30) {
                    return getFormattedString(StringRes.b6, displayActor);
                } else if (transactionType == 50) {
                    return getFormattedString(StringRes.c6, displayActor);
                } else if (transactionType == 75) {
                    return getFormattedString(StringRes.a6, displayActor);
                } else if (transactionType == 77) {
                    return getFormattedString(StringRes.e6, displayActor);
                } else {
                    return ActionFactories.INSTANCE.forType(transactionType)
                            .forFeedSummary(MepClientInternal.getContext(), feed)
                            .getText();
                }
            }
            case 1222: {
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null) {
                    String title = transaction.getTitle();
                    // A new transaction is reported by its type with displayActor only, before any
                    // step details are looked at.
                    if (feed.isNewTransaction()) {
                        int transactionType = transaction.getType();
                        if (transactionType == 10) {
                            return getFormattedString(StringRes.cD, displayActor);
                        } else if (transactionType == 20) {
                            return getFormattedString(StringRes.bD, displayActor);
                        } else if (transactionType == 30) {
                            return getFormattedString(StringRes.fD, displayActor);
                        } else if (transactionType == 50) {
                            return getFormattedString(StringRes.gD, displayActor);
                        } else if (transactionType == 75) {
                            return getFormattedString(StringRes.dD, displayActor);
                        } else if (transactionType == 77) {
                            return getFormattedString(StringRes.hD, displayActor);
                        } else {
                            return ActionFactories.INSTANCE.forType(transactionType)
                                    .forFeedSummary(MepClientInternal.getContext(), feed)
                                    .getText();
                        }
                    }
                    // For existing transactions of types 10, 20 and 75, the first transaction
                    // step's assignee is named, with a host shown as StringRes.YF. Without steps,
                    // types 10 and 75 fall back on the step status; a status other than 30 or 40
                    // drops out of the chain, and the case returns "".
                    if (transaction.getType() == 10) {
                        if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                            UserProfile user = feed.getTransactionSteps().get(0).getAssignee();
                            String name = user.isHost() ?
                                    getStringResource(StringRes.YF) :
                                    ActorNameUtils.getFullName(user);
                            return getFormattedString(StringRes.o1, name, title);
                        } else if (feed.getStepStatus() == 30) {
                            return getFormattedString(StringRes.v1, title);
                        } else if (feed.getStepStatus() == 40) {
                            return getFormattedString(StringRes.s1, title);
                        }
                    } else if (transaction.getType() == 20) {
                        if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                            UserProfile user = feed.getTransactionSteps().get(0).getAssignee();
                            String name = user.isHost() ?
                                    getStringResource(StringRes.YF) :
                                    ActorNameUtils.getFullName(user);
                            return getFormattedString(StringRes.w, name, title);
                        } else {
                            return getFormattedString(StringRes.A, title);
                        }
                    } else if (transaction.getType() == 30) {
                        // Types 30 and 77 only test whether any transaction steps exist, and pass
                        // the title alone to either template.
                        if (!CollectionUtils.isEmpty(feed.getTransactionSteps())) {
                            return getFormattedString(StringRes.V9, title);
                        } else {
                            return getFormattedString(StringRes.K9, title);
                        }
                    } else if (transaction.getType() == 50) {
                        return getFormattedString(StringRes.Sa, title);
                    } else if (transaction.getType() == 75) {
                        if (feed.getTransactionSteps() != null && !feed.getTransactionSteps().isEmpty()) {
                            UserProfile user = feed.getTransactionSteps().get(0).getAssignee();
                            String name = user.isHost() ?
                                    getStringResource(StringRes.YF) :
                                    ActorNameUtils.getFullName(user);
                            return getFormattedString(StringRes.W6, name, title);
                        } else if (feed.getStepStatus() == 30) {
                            return getFormattedString(StringRes.c7, title);
                        } else if (feed.getStepStatus() == 40) {
                            return getFormattedString(StringRes.Z6, title);
                        }
                    } else if (transaction.getType() == 77) {
                        if (!CollectionUtils.isEmpty(feed.getTransactionSteps())) {
                            return getFormattedString(StringRes.je, title);
                        } else {
                            return getFormattedString(StringRes.Xd, title);
                        }
                    } else {
                        return ActionFactories.INSTANCE.forType(transaction.getType())
                                .forFeedSummary(MepClientInternal.getContext(), feed)
                                .getText();
                    }
                }
                return "";
            }
            case 1225: {
                // A non-zero transaction type is described by formatAction in MODE_FULL, based on
                // the clicked action. Type 0 joins the actor, getComment's text and the title with
                // single spaces. The transaction must be non-null.
                if (feed.getTransaction().getType() != 0) {
                    return formatAction(feed, MODE_FULL);
                }
                return String.format("%1$s %2$s %3$s", actor, getComment(feed),
                        feed.getTransaction().getTitle());
            }
            case 1227: {
                BinderTransaction transaction = feed.getTransaction();
                int status;
                // status holds the transaction type, or 0 when there is no transaction. The
                // factory call at the end of the case covers 0, so a missing transaction still
                // produces text from ActionFactories.
                if (transaction != null) {
                    status = transaction.getType();
                } else {
                    status = 0;
                }
                if (status != 0) {
                    String title = transaction.getTitle();
                    long expiryDate = feed.getTransactionExpirationDate();
                    int action = transaction.getType();
                    // Each known type has a template for today and a dated one. For today, when
                    // stays "" and is not passed; otherwise the formatted expiry date comes before
                    // the title.
                    boolean today = DateFormatter.isToday(expiryDate);
                    String when = today ?
                            "" : DateTimeUtils.formatDateOrTime(expiryDate, false);
                    if (action == 10) {
                        if (today) return getFormattedString(StringRes.F1, title);
                        else return getFormattedString(StringRes.B1, when, title);
                    } else if (action == 20) {
                        if (today) return getFormattedString(StringRes.I, title);
                        else return getFormattedString(StringRes.E, when, title);
                    } else if (action == 30) {
                        if (today) return getFormattedString(StringRes.R9, title);
                        else return getFormattedString(StringRes.N9, when, title);
                    } else if (action == 50) {
                        if (today) return getFormattedString(StringRes.ab, title);
                        else return getFormattedString(StringRes.Wa, when, title);
                    } else if (action == 75) {
                        if (today) return getFormattedString(StringRes.k7, title);
                        else return getFormattedString(StringRes.g7, when, title);
                    } else if (action == 77) {
                        if (today) return getFormattedString(StringRes.fe, title);
                        else return getFormattedString(StringRes.be, when, title);
                    } else {
                        return ActionFactories.INSTANCE.forType(status)
                                .forFeedSummary(MepClientInternal.getContext(), feed)
                                .getText();
                    }
                }
                return ActionFactories.INSTANCE.forType(status)
                        .forFeedSummary(MepClientInternal.getContext(), feed)
                        .getText();
            }
            case 1229:
                // The transaction is read without a null check, so type 1229 feeds must carry one.
                return getFormattedString(StringRes.ID, displayActor, feed.getTransaction().getTitle());
            case 1310:
                return context.getString(StringRes.Ba);
            case 1320:
                return context.getString(StringRes.ya);
            case 1321:
                return context.getString(StringRes.xa);
            case 270:
            case 1202: {
                // Types 270 and 1202 name the board when its name is non-empty, and otherwise use
                // a template with only the actor.
                String name = feed.getBoardName();
                if (!TextUtils.isEmpty(name)) return getFormattedString(StringRes.OF, actor, name);
                return getFormattedString(StringRes.NF, actor);
            }
            case 271:
                return "";
            case 272: {
                String name = feed.getResourceName();
                if (!TextUtils.isEmpty(name)) return getFormattedString(StringRes.GF, actor, name);
                return getFormattedString(StringRes.FF, actor);
            }
            case 500: {
                // Type 500 has three outcomes. If the change is not a role change and every
                // affected user is a team, the joined names use a singular or plural template
                // chosen by how many names survived. An empty user list counts as all teams.
                List<GroupMembership> users = feed.getEffectedUsers();
                List<String> names = getNameList(feed);
                boolean allTeams = true;
                for (GroupMembership user : users) {
                    if (!user.isTeam()) {
                        allTeams = false;
                        break;
                    }
                }
                if (!feed.isRoleChange() && allTeams) {
                    String detail = StringUtils.join(names, ", ");
                    if (names.size() == 1) {
                        return context.getString(StringRes.gE, detail);
                    }
                    return context.getString(StringRes.iE, detail);
                }
                UserProfile actorUser = feed.getActor();
                UserProfile target = feed.getFirstEffectedUser();
                // When the actor and the first affected user have different user IDs, a target of
                // user type 100 is named by getPrimaryName, and any other type by all names from
                // getNameList. When the IDs are equal, both are null, or either user is missing,
                // only the actor is named.
                if (actorUser != null && target != null
                        && !Objects.equals(actorUser.getUserId(), target.getUserId())) {
                    if (target.getUserType() == 100) {
                        return context.getString(StringRes.ug,
                                actor, getPrimaryName(feed));
                    } else {
                        String detail = StringUtils.join(getNameList(feed), ", ");
                        return context.getString(StringRes.zg,
                                actor, detail);
                    }
                } else {
                    return context.getString(StringRes.wF,
                            actor);
                }
            }
            case 501:
                return getFormattedString(StringRes.xF, actor);
            case 502: {
                List<String> names = getNameList(feed);
                return context.getString(StringRes.tF,
                        actor, String.join(", ", names));
            }
            case 503:
                return getFormattedString(StringRes.bF, actor);
            case 504:
                return getFormattedString(StringRes.Og, actor, getFirstName(feed));
            case 505:
                return getFormattedString(StringRes.KF, actor, getFirstName(feed));
            case 506: {
                // Checks the first affected user in order: a deleted board user first, then a
                // pending one, with the template split on whether the invite was accepted.
                // Otherwise StringRes.OE is used, which is also the result when there is no such
                // user.
                GroupMembership user = feed.getFirstEffectedUser();
                if (user != null) {
                    if (user.isBoardUserDeleted()) {
                        return getFormattedString(StringRes.RE, actor, getFirstName(feed));
                    }
                    if (user.isPending()) {
                        return getFormattedString(user.isAcceptedInvite() ? StringRes.PE : StringRes.QE, actor,
                                getFirstName(feed));
                    }
                    return getFormattedString(StringRes.OE, actor, getFirstName(feed));
                }
                return getFormattedString(StringRes.OE, actor, getFirstName(feed));
            }
            case 700:
                return getFormattedString(StringRes.UE, actor, feed.getLinkTitle());
            case 701:
                return getFormattedString(StringRes.PF, actor, feed.getLinkTitle());
            case 702:
            case 703:
                return getFormattedString(StringRes.dF, actor, feed.getLinkTitle());
            case 800:
                return getFormattedString(StringRes.Ig, actor, feed.getMeetTopic());
            case 801:
                return getFormattedString(StringRes.Gg, actor, feed.getMeetTopic());
            case 802:
                return getFormattedString(StringRes.Cg, actor, feed.getMeetTopic());
            case 803:
                return getFormattedString(StringRes.Bg, actor, feed.getMeetTopic());
            case 804:
                return getFormattedString(StringRes.Dg, feed.getMeetTopic());
            case 805:
                return context.getString(StringRes.cw, actor, feed.getMeetTopic());
            case 806:
                return getFormattedString(StringRes.JB, actor, feed.getMeetTopic());
            case 1200: {
                // Switches on the signature's status2. Status 0 produces text only once the signee
                // has submitted. Status 20 names signees as type 1208 does. Status 30 depends on
                // self-signing, status 40 on whether any signees exist, and any other status gives
                // "".
                SignDocument signature = feed.getFeedSignatureFile();
                String name = MediaUtils.getMediaTitle(feed);
                int status = signature.getStatus2();
                switch (status) {
                    case 0:
                        if (feed.getFeedSignatureSignee().hasBeenSubmitted()) {
                            return getFormattedString(StringRes.TD, displayActor, name);
                        }
                        return "";
                    case 20: {
                        String who;
                        if (signature.isSignByOrder()) {
                            UserProfile user = signature.getSignees().get(0).getActor();
                            who = user.isHost() ?
                                    getStringResource(StringRes.YF) :
                                    ActorNameUtils.getFullName(user);
                            return getFormattedString(StringRes.P7, who, name);
                        }
                        List<SignatureRequest> list = signature.getSignees();
                        List<UserProfile> users = new ArrayList<>();
                        boolean isHost = false;
                        for (SignatureRequest request : list) {
                            UserProfile user = request.getActor();
                            if (!users.contains(user)) users.add(user);
                            if (user.isHost()) isHost = true;
                        }
                        who = isHost ?
                                getStringResource(StringRes.YF) :
                                ActorNameUtils.getFullName(users.get(0));
                        if (users.size() == 1) {
                            return getFormattedString(StringRes.P7, who, name);
                        } else if (users.size() == 2) {
                            return getFormattedString(StringRes.O7, who, name);
                        } else {
                            return getFormattedString(StringRes.L7, who, users.size() - 1, name);
                        }
                    }
                    case 30:
                        return feed.isFeedSelfSign() ?
                                getFormattedString(StringRes.TD, displayActor, name) :
                                getFormattedString(StringRes.V7, name);
                    case 40:
                        if (signature.getSignees() != null && !signature.getSignees().isEmpty()) {
                            return getFormattedString(StringRes.ZE, displayActor, name);
                        }
                        return getFormattedString(StringRes.S7, name);
                }
                return "";
            }
            case 1201:
                return getFormattedString(StringRes.eF, displayActor);
            case 1204: {
                SignDocument signature = feed.getFeedSignatureFile();
                // A missing signature or a zero due date uses the template without a date.
                // Otherwise today becomes the StringRes.nB string and any other date is formatted.
                // An available actor gets the template that omits the name.
                long date = signature != null ? signature.getDueDate() : 0L;
                if (date == 0L) {
                    return getFormattedString(StringRes.hA, displayActor);
                }
                String when;
                if (DateFormatter.isToday(date)) {
                    when = getStringResource(StringRes.nB);
                } else {
                    when = DateTimeUtils.formatDateOrTime(date, false);
                }
                if (feed.isActorAvailable()) {
                    return getFormattedString(StringRes.Au, when);
                } else {
                    return getFormattedString(StringRes.oF, actor, when);
                }
            }
            case 1205: {
                SignDocument signature = feed.getFeedSignatureFile();
                if (signature != null) {
                    long date = signature.getDueDate();
                    // Names the signature document with either a today template or the formatted
                    // due date. A missing document gives "".
                    if (DateFormatter.isToday(date)) {
                        return getFormattedString(StringRes.c8, signature.getName());
                    }
                    String when = DateTimeUtils.formatDateOrTime(date, false);
                    return getFormattedString(StringRes.Z7, when, signature.getName());
                }
                return "";
            }
            default:
                return context.getString(StringRes.is);
        }
    }

    public static String getComment(Feed feed) {
        // Returns the message of the action clicked in the first step-log entry, matched by button
        // ID among the first transaction step's actions. A non-empty feedMsg wins. Otherwise the
        // actor's display name and the action text ("" when null) fill StringRes.L5. getMessage
        // uses this for type 1225.
        if (feed != null) {
            List<BinderTransaction.Step> list = feed.getTransactionSteps();
            if (!CollectionUtils.isEmpty(list)) {
                List<BinderTransaction.ActionLog> log = feed.getTransactionStepLogs();
                if (!CollectionUtils.isEmpty(log)) {
                    List<BinderTransaction.StepAction> actions = list.get(0)
                            .getActions();
                    if (!CollectionUtils.isEmpty(actions)) {
                        BinderTransaction.ActionLog event = log.get(0);
                        for (BinderTransaction.StepAction action : actions) {
                            // Actions with a null ID never match, and the first match ends the
                            // search. A null feed, any empty list, or no matching ID gives "".
                            if (action.id != null && action.id.equals(event.getClickButtonId())) {
                                if (!TextUtils.isEmpty(action.feedMsg))
                                    return action.feedMsg;
                                return ApplicationDelegate.getContext().getString(StringRes.L5,
                                        ActorNameUtils.getDisplayName(feed.getActor()),
                                        action.text != null ? action.text : "");
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    public static String getFeedbackMessage(UserBinder binder) {
        // Describes the last feed of the binder's board through getMessage. The board's inbox flag
        // is passed as sameBinder, so in an inbox a self actor shows the current user's display
        // name. A missing board or last feed gives "".
        String feedback;
        Board feedbackBoard = binder.getBoard();
        if (feedbackBoard == null) return "";
        Feed message = feedbackBoard.getLastFeed();
        if (message == null) return "";
        boolean feedback0 = feedbackBoard.isInbox();
        feedback = getMessage(message, feedback0);
        return feedback;
    }

    private static String formatSingle(BinderTransaction transaction, UserProfile user, int mode) {
        // Names a single assignee, with the host shown as StringRes.YF. The mode decides the
        // arguments: MODE_FULL passes name and title, while MODE_SHORT and MODE_BRIEF pass the
        // name only.
        String name = user.isHost() ? getStringResource(StringRes.YF) : ActorNameUtils.getFullName(user);
        int transactionType = transaction.getType();
        String runnable = transaction.getSubType();
        String title = transaction.getTitle();
        ActionFactories factory = ActionFactories.INSTANCE;

        // Type 78, with any sub-type other than this literal (compared ignoring case), takes both
        // its template and an action name from the factory's type info for that sub-type. A
        // resource ID of 0 there gives "". The second factory call attaches the transaction before
        // reading the name.
        if (transactionType == 78 && !"Ixrerex".equalsIgnoreCase(runnable)) {
            int resId = factory.forType(transactionType).createTypeInfo(MepClientInternal.getContext(),
                    runnable, mode).getIconResId();
            if (resId != 0) {
                String actionName = factory.forType(transactionType)
                        .createTypeInfo(MepClientInternal.getContext(), runnable, mode)
                        .withTransaction(transaction)
                        .getTypeName();
                if (mode == MODE_FULL) {
                    return getFormattedString(resId, actionName, name, title);
                } else if (mode == MODE_SHORT) {
                    return getFormattedString(resId, actionName, name);
                } else if (mode == MODE_BRIEF) {
                    return getFormattedString(resId, actionName, name);
                }
            }
        } else {
            // Types 10, 20 and 75 use fixed templates for each mode. Any other type asks the
            // factory's type info for a resource ID, and 0 means no text.
            if (mode == MODE_FULL) {
                int resId = 0;
                if (transactionType == 10) {
                    resId = StringRes.o1;
                } else if (transactionType == 20) {
                    resId = StringRes.w;
                } else if (transactionType == 75) {
                    resId = StringRes.W6;
                } else {
                    resId = factory.forType(transactionType).createTypeInfo(MepClientInternal.getContext(),
                            runnable, mode).getIconResId();
                }
                if (resId != 0) {
                    return getFormattedString(resId, name, title);
                }
            } else if (mode == MODE_SHORT) {
                // MODE_SHORT and MODE_BRIEF run the same lookup with their own fixed templates and
                // format only the name.
                int resId = 0;
                if (transactionType == 10) {
                    resId = StringRes.m1;
                } else if (transactionType == 20) {
                    resId = StringRes.u;
                } else if (transactionType == 75) {
                    resId = StringRes.O6;
                } else {
                    resId = factory.forType(transactionType).createTypeInfo(MepClientInternal.getContext(),
                            runnable, mode).getIconResId();
                }
                if (resId != 0) {
                    return getFormattedString(resId, name);
                }
            } else if (mode == MODE_BRIEF) {
                int resId = 0;
                if (transactionType == 10) {
                    resId = StringRes.n1;
                } else if (transactionType == 20) {
                    resId = StringRes.v;
                } else if (transactionType == 75) {
                    resId = StringRes.P6;
                } else {
                    resId = factory.forType(transactionType).createTypeInfo(MepClientInternal.getContext(),
                            runnable, mode).getIconResId();
                }
                if (resId != 0) {
                    return getFormattedString(resId, name);
                }
            }
        }
        return "";
    }

    public static String getActorName(Context context, Feed feed) {
        // StringRes.s0 is returned when the actor is not among the room's members or pending
        // members. StringRes.Nt is returned when the actor is available. Otherwise the actor's
        // name is used, and null becomes "".
        Board board = feed.getRoom();
        List<GroupMembership> members = board.getMembers();
        // Pending members are added to the list so that a pending actor also passes the membership
        // test below.
        members.addAll(board.getPendingMembers());
        String name;
        if (!members.contains(feed.getActor())) {
            name = context.getString(StringRes.s0);
        } else if (feed.isActorAvailable()) {
            name = context.getString(StringRes.Nt);
        } else {
            name = ActorNameUtils.getActorName(feed);
        }
        return name == null ? "" : name;
    }

    public static String getEffectedUserName(Context context, Feed feed) {
        String name;
        // A host as the first affected user gets StringRes.YF; anyone else gets ActorNameUtils'
        // name, with null turned into "". The first affected user is read without a null check.
        if (feed.getFirstEffectedUser().isHost()) {
            name = context.getString(StringRes.YF);
        } else {
            name = ActorNameUtils.getEffectedUserName(feed);
        }
        return name == null ? "" : name;
    }

    public static int getTargetSequence(Feed feed) {
        int sequence = 0;
        if (feed == null) return 0;
        FeedTarget target = feed.getFeedTarget();
        WorkflowTask todo = feed.getTodo();
        if (target != null) {
            if (target.getObject() instanceof Page) {
                Page page = feed.getFirstPage();
                if (page != null) {
                    sequence = (int) page.getSequence();
                }
            } else {
                sequence = target.getSequence();
            }
        } else if (todo != null) {
            sequence = (int) todo.getSequence();
        }
        return sequence;
    }

    public static String formatAction(Feed feed, int mode) {
        // Describes the action the actor clicked on the first transaction step, matched against
        // the first step log's button ID. Only that first step and first log are read; a null feed
        // or any empty list gives "". The actor is StringRes.Nt when available, otherwise the room
        // name.
        if (feed != null) {
            List<BinderTransaction.Step> steps = feed.getTransactionSteps();
            if (!CollectionUtils.isEmpty(steps)) {
                List<BinderTransaction.ActionLog> logs = feed.getTransactionStepLogs();
                if (!CollectionUtils.isEmpty(logs)) {
                    BinderTransaction.Step step = steps.get(0);
                    List<BinderTransaction.StepAction> actions = step.getActions();
                    if (!CollectionUtils.isEmpty(actions)) {
                        String actor = getFallbackName(feed);
                        if (feed.isActorAvailable()) {
                            actor = getStringResource(StringRes.Nt);
                        }
                        BinderTransaction transaction = feed.getTransaction();
                        int transactionType = transaction.getType();
                        String title = transaction.getTitle();
                        BinderTransaction.ActionLog event = logs.get(0);
                        Context context = ApplicationDelegate.getContext();
                        // index counts every action scanned, matching or not, so it equals the
                        // matched action's position in the step's list. Type 10 uses position 0
                        // and any later position to pick different templates.
                        int index = -1;
                        for (BinderTransaction.StepAction action : actions) {
                            index++;
                            String id = action.id;
                            if (id == null || !id.equals(event.getClickButtonId())) {
                                continue;
                            }
                            if (transactionType == 10) {
                                int resId;
                                if (index == 0) {
                                    if (mode == MODE_FULL) {
                                        return context.getString(StringRes.XC, actor, title);
                                    }
                                    if (mode == MODE_SHORT) {
                                        resId = StringRes.WC;
                                    } else if (mode == MODE_BRIEF) {
                                        resId = StringRes.YC;
                                    } else {
                                        resId = 0;
                                    }
                                } else {
                                    if (mode == MODE_FULL) {
                                        return context.getString(StringRes.rC, actor, title);
                                    }
                                    if (mode == MODE_SHORT) {
                                        resId = StringRes.qC;
                                    } else if (mode == MODE_BRIEF) {
                                        resId = StringRes.sC;
                                    } else {
                                        resId = 0;
                                    }
                                }
                                return context.getString(resId, actor);
                            }
                            if (transactionType == 20) {
                                if (mode == MODE_FULL) {
                                    return context.getString(StringRes.QB, actor, title);
                                }
                                int resId = mode == MODE_SHORT ? StringRes.PB : mode == MODE_BRIEF ? StringRes.RB : 0;
                                return context.getString(resId, actor);
                            }
                            // For type 30, when this step is the transaction's first,
                            // countOverlaps decides between singular and counted templates.
                            // Example: a count of 3 is passed to StringRes.fE, and a count of 0
                            // also takes the counted path. An unknown mode continues with the next
                            // action.
                            if (transactionType == 30) {
                                if (transaction.fetchSteps().indexOf(step) == 0) {
                                    int count = countOverlaps(feed, transaction);
                                    if (count == 1) {
                                        if (mode == MODE_FULL) {
                                            return context.getResources().getString(StringRes.ZD, actor, title);
                                        }
                                        if (mode == MODE_SHORT) {
                                            return context.getResources().getString(StringRes.XD, actor);
                                        }
                                        if (mode == MODE_BRIEF) {
                                            return context.getResources().getString(StringRes.YD, actor);
                                        }
                                        continue;
                                    }
                                    if (mode == MODE_FULL) {
                                        return context.getResources().getString(StringRes.fE, actor, count, title);
                                    }
                                    if (mode == MODE_SHORT) {
                                        return context.getResources().getString(StringRes.dE, actor, count);
                                    }
                                    if (mode == MODE_BRIEF) {
                                        return context.getResources().getString(StringRes.eE, actor, count);
                                    }
                                    continue;
                                }
                                if (mode == MODE_FULL) {
                                    return context.getString(StringRes.OD, actor, title);
                                }
                                int resId;
                                if (mode == MODE_SHORT) {
                                    resId = StringRes.ND;
                                } else {
                                    if (mode != MODE_BRIEF) {
                                        return "";
                                    }
                                    resId = StringRes.PD;
                                }
                                return context.getString(resId, actor);
                            }
                            if (transactionType == 50) {
                                if (mode == MODE_FULL) {
                                    return context.getString(StringRes.bE, actor, title);
                                }
                                int resId;
                                if (mode == MODE_SHORT) {
                                    resId = StringRes.aE;
                                } else {
                                    if (mode != MODE_BRIEF) {
                                        return "";
                                    }
                                    resId = StringRes.cE;
                                }
                                return context.getString(resId, actor);
                            }
                            if (transactionType == 75) {
                                // Type 75 reads the first activity step's step type. Types 20 and
                                // 30 pick their templates; any other value, including 0 when there
                                // are no steps, gives "".
                                List<BinderTransaction.Step> activitySteps = feed.getActivityTransaction().fetchSteps();
                                BinderTransaction.Step firstStep;
                                int stepType;
                                if (!activitySteps.isEmpty() && (firstStep = activitySteps.get(0)) != null) {
                                    stepType = firstStep.getStepType();
                                } else {
                                    stepType = 0;
                                }
                                int resId;
                                if (stepType == 20) {
                                    if (mode == MODE_FULL) {
                                        return context.getString(StringRes.RD, actor, title);
                                    }
                                    if (mode == MODE_SHORT) {
                                        resId = StringRes.QD;
                                    } else if (mode == MODE_BRIEF) {
                                        resId = StringRes.UD;
                                    } else {
                                        resId = 0;
                                    }
                                } else {
                                    if (stepType != 30) {
                                        return "";
                                    }
                                    if (mode == MODE_FULL) {
                                        return context.getString(StringRes.UC, actor, title);
                                    }
                                    if (mode == MODE_SHORT) {
                                        resId = StringRes.TC;
                                    } else if (mode == MODE_BRIEF) {
                                        resId = StringRes.ZC;
                                    } else {
                                        resId = 0;
                                    }
                                }
                                return context.getString(resId, actor);
                            }
                            if (transactionType == 77) {
                                int resId;
                                // Type 77 separates launch actions from the rest by comparing the
                                // action's type string.
                                if ("ACTION_TYPE_LAUNCH".equals(action.type)) {
                                    if (mode == MODE_FULL) {
                                        return context.getString(StringRes.nD, actor, title);
                                    }
                                    if (mode == MODE_SHORT) {
                                        resId = StringRes.mD;
                                    } else if (mode == MODE_BRIEF) {
                                        resId = StringRes.qD;
                                    } else {
                                        resId = 0;
                                    }
                                } else {
                                    if (mode == MODE_FULL) {
                                        return context.getString(StringRes.IC, actor, title);
                                    }
                                    if (mode == MODE_SHORT) {
                                        resId = StringRes.HC;
                                    } else if (mode == MODE_BRIEF) {
                                        resId = StringRes.PC;
                                    } else {
                                        resId = 0;
                                    }
                                }
                                return context.getString(resId, actor);
                            }
                            // Other types ask the factory for the action text. An empty result
                            // moves on to the next action instead of returning.
                            String message = ActionFactories.INSTANCE.forType(transactionType)
                                    .forFeedAction(MepClientInternal.getContext(), feed, action, mode)
                                    .getText();
                            if (!TextUtils.isEmpty(message)) {
                                return message;
                            }
                        }
                        // Reached when no action produced text. Type 77 handles only
                        // manual-complete log events in MODE_SHORT and MODE_BRIEF, and compares
                        // the step's assignee with the actor to choose the wording. Every other
                        // type asks the factory for placeholder text.
                        if (transactionType == 77) {
                            if ("MANUAL_COMPLETE_ACTION".equals(event.getType())) {
                                GroupMembership assignee = step.getAssignee();
                                String name;
                                if (assignee.isHost()) {
                                    name = getStringResource(StringRes.Nt);
                                } else {
                                    name = ActorNameUtils.getUserNameForMode(assignee, feed.getRoom());
                                }
                                GroupMembership actorUser = feed.getActor();
                                if (mode == MODE_SHORT) {
                                    if (assignee.equals(actorUser)) {
                                        return getFormattedString(StringRes.sD, actor);
                                    }
                                    return getFormattedString(StringRes.tD, actor, name);
                                }
                                if (mode == MODE_BRIEF) {
                                    if (assignee.equals(actorUser)) {
                                        return getFormattedString(StringRes.CD, actor);
                                    }
                                    return getFormattedString(StringRes.DD, actor, name);
                                }
                            }
                        } else {
                            String message = ActionFactories.INSTANCE.forType(transactionType)
                                    .forFeedPlaceholder(MepClientInternal.getContext(), feed, mode)
                                    .getText();
                            if (!TextUtils.isEmpty(message)) {
                                return message;
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    public static int countOverlaps(Feed feed, BinderTransaction transaction) {
        // Counts references that existed when the feed was created: live ones created before it,
        // plus deleted ones created before it and updated at or after it. Example: feed time 100,
        // live refs at 50 and 150, and a deleted ref created at 80 and updated at 120 give 2.
        long timestamp = feed.getCreatedTime();
        int size = 0;
        for (ReferenceEntry ref : transaction.getTransactionReferences()) {
            if (ref.getCreatedTime() < timestamp) size++;
        }
        for (ReferenceEntry ref : transaction.getDeletedReferences()) {
            if (ref.getCreatedTime() < timestamp && timestamp <= ref.getUpdatedTime()) size++;
        }
        return size;
    }

    private static String formatMultiple(BinderTransaction transaction, boolean isAssigned, List<UserProfile> arrayList, int mode) {
        // Names the first assignee, or StringRes.YF when any assignee is the host, and passes the
        // number of others as list size minus one. Example: four assignees pass 3. MODE_FULL also
        // adds the title. An unlisted type or mode gives "".
        UserProfile firstUser = arrayList.get(0);
        String name = isAssigned ? getStringResource(StringRes.YF) : ActorNameUtils.getFullName(firstUser);
        int transactionType = transaction.getType();
        String title = transaction.getTitle();
        if (mode == MODE_FULL) {
            int resId = 0;
            if (transactionType == 10) {
                resId = StringRes.i1;
            } else if (transactionType == 20) {
                resId = StringRes.q;
            } else if (transactionType == 75) {
                resId = StringRes.S6;
            } else if (transactionType == 79) {
                resId = StringRes.sq;
            }
            if (resId != 0) {
                return getFormattedString(resId, name, arrayList.size() - 1, title);
            }
        } else if (mode == MODE_SHORT) {
            int resId = 0;
            if (transactionType == 10) {
                resId = StringRes.g1;
            } else if (transactionType == 20) {
                resId = StringRes.o;
            } else if (transactionType == 75) {
                resId = StringRes.Q6;
            } else if (transactionType == 79) {
                resId = StringRes.qq;
            }
            if (resId != 0) {
                return getFormattedString(resId, name, arrayList.size() - 1);
            }
        } else if (mode == MODE_BRIEF) {
            int resId = 0;
            if (transactionType == 10) {
                resId = StringRes.h1;
            } else if (transactionType == 20) {
                resId = StringRes.p;
            } else if (transactionType == 75) {
                resId = StringRes.R6;
            } else if (transactionType == 79) {
                resId = StringRes.rq;
            }
            if (resId != 0) {
                return getFormattedString(resId, name, arrayList.size() - 1);
            }
        }
        return "";
    }

    private static String formatPair(BinderTransaction transaction, boolean isHost, UserProfile userProfile, int mode) {
        // Handles exactly two assignees but passes only the first user's name, or StringRes.YF
        // when either one is the host. The template for each type carries the pairing, and
        // MODE_FULL adds the title.
        String name = isHost ? getStringResource(StringRes.YF) : ActorNameUtils.getFullName(userProfile);
        int transactionType = transaction.getType();
        String title = transaction.getTitle();
        if (mode == MODE_FULL) {
            int resId = 0;
            if (transactionType == 10) {
                resId = StringRes.l1;
            } else if (transactionType == 20) {
                resId = StringRes.t;
            } else if (transactionType == 75) {
                resId = StringRes.V6;
            } else if (transactionType == 79) {
                resId = StringRes.vq;
            }
            if (resId != 0) {
                return getFormattedString(resId, name, title);
            }
        } else if (mode == MODE_SHORT) {
            int resId = 0;
            if (transactionType == 10) {
                resId = StringRes.j1;
            } else if (transactionType == 20) {
                resId = StringRes.r;
            } else if (transactionType == 75) {
                resId = StringRes.T6;
            } else if (transactionType == 79) {
                resId = StringRes.tq;
            }
            if (resId != 0) {
                return getFormattedString(resId, name);
            }
        } else if (mode == MODE_BRIEF) {
            int resId = 0;
            if (transactionType == 10) {
                resId = StringRes.k1;
            } else if (transactionType == 20) {
                resId = StringRes.s;
            } else if (transactionType == 75) {
                resId = StringRes.U6;
            } else if (transactionType == 79) {
                resId = StringRes.uq;
            }
            if (resId != 0) {
                return getFormattedString(resId, name);
            }
        }
        return "";
    }

    private static String getLinkLabel(Feed feed) {
        // Uses the same gate as getReason. For a type-60 page it returns the item title, or the
        // page's type label when the title is empty.
        if (feed.getType() == 200 || feed.getPinnedContentType() == 200 ||
                feed.getType() == 260 || feed.getPinnedContentType() == 260) {
            Page page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                String subject = PageDrawUtils.getItemTitle(page);
                return TextUtils.isEmpty(subject) ? PageDrawUtils.getTypeLabel(page) : subject;
            }
        }
        return "";
    }

    public static boolean isExpired(Feed feed) {
        // True only for a non-null feed whose isFlowReply reports true.
        return feed != null && feed.isFlowReply();
    }

    public static boolean isLocked(Feed feed) {
        // Equivalent to isActorAvailable, and canRetry depends on it. The feed must be non-null.
        return feed.isActorAvailable();
    }

    public static String getFallbackName(Feed feed) {
        // The actor's name as shown in the feed's room; it is the default actor name throughout
        // getMessage, getDisplayName and formatAction.
        return ActorNameUtils.getUserNameForMode(feed.getActor(), feed.getRoom());
    }

    public static String formatStatusAction(Feed feed, int mode) {
        // Public alias for formatAction with the same mode handling; getAssignedActionFeedMsg is
        // another alias for it.
        return formatAction(feed, mode);
    }

    public static String formatStatusSummary(Feed feed, int mode) {
        // Public alias for getParticipantSummary.
        return getParticipantSummary(feed, mode);
    }

    public static int getStatus(Feed feed) {
        // Returns getCategory's value, so only type-200 feeds get anything other than 0.
        return getCategory(feed);
    }

    public static int getCount(Feed feed) {
        // Returns getTargetSequence's value, not a count of items.
        return getTargetSequence(feed);
    }

    public static String getAssignedActionFeedMsg(Feed feed, int mode) {
        return formatAction(feed, mode);
    }

    public static String getActorFullName(Feed feed) {
        // Delegates entirely to ActorNameUtils for the actor's full name.
        return ActorNameUtils.getFeedActorName(feed);
    }

    public static String getWorkflowActorText(Context context, Feed feed) {
        // Alias for getActorName, so membership, availability and null handling match that method.
        return getActorName(context, feed);
    }
}
