/*
 * Decides which numbered "add file" entry types are offered, and with what icon and label, from a
 * board-type string, the board, org settings, session features and saved preferences. Independent
 * checks answer yes or no for one type each: per-board-type visibility, board category, feature
 * state, SDK level, feature toggles and listed legacy types, session permissions, and an org
 * option bitmask. EntryTypeResources turns a type into icon and label ids, and toAddFileEntry uses
 * it to build entries. EntryIdMapping saves a per-type on/off set in SharedPreferences.
 * customResources is read once at class load and shared by the resource lookups and AclVisibility.
 */
package addfile;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;

import com.belrazo.util.Log;

import app.chat.item.FeedKey;
import app.chat3.ChatController;
import app.chatconfig.ChatConfig;
import app.core.KeyValueCache;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.kit.ServiceProvider;
import app.meet.api.MeetSource;
import app.meet.config.MeetFeatureConfig;
import app.meet3.MyProfileInteractorImpl;
import app.model.Board;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.MepClient;
import app.res.StringRes;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;

import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddFileUtils {
    /**
     * Sorts entries by ascending code. A null first argument returns -1 before the second is
     * checked, so nulls sort ahead of real entries.
     */
    public static final Comparator<FeedKey> entryComparator = (entry1, entry2) -> compareEntries(entry1, entry2);

    /**
     * Exact, case-sensitive match against the five NEW_* board types. A null or any other string
     * gives false, because TextUtils.equals accepts null.
     */
    public static boolean isNewItemType(String boardType) {
        if (TextUtils.equals(boardType, "NEW_APPROVAL")) {
            return true;
        } else if (TextUtils.equals(boardType, "NEW_ACKNOWLEDGEMENT")) {
            return true;
        } else if (TextUtils.equals(boardType, "NEW_FILE_REQUEST")) {
            return true;
        } else if (TextUtils.equals(boardType, "NEW_TODO")) {
            return true;
        } else {
            return TextUtils.equals(boardType, "NEW_INTEGRATION");
        }
    }

    /**
     * Example: codes 20 and 30 give -1, and 30 against 20 gives 1. Equal codes give 0.
     */
    private static int compareEntries(final FeedKey entry1, final FeedKey entry2) {
        if (entry1 == null) {
            return -1;
        }
        if (entry2 == null) {
            return 1;
        }
        if (entry1.getCode() > entry2.getCode()) {
            return 1;
        }
        if (entry1.getCode() < entry2.getCode()) {
            return -1;
        }
        entry1.getCode();
        entry2.getCode();
        return 0;
    }

    /**
     * Returns false for a null list or one with more than two entries. Otherwise it hides in two
     * cases: a single entry with id 500, or entries with both ids 500 and 10 while the message
     * manager cannot record. Example: [10, 500] with canRecord false gives true, and [10] alone
     * gives false.
     */
    public static boolean shouldHideFolderEntry(final List<AddFileEntry> entries) {
        boolean shouldHide = false;
        if (entries == null || entries.size() > 2) {
            return false;
        }
        boolean hasMore = false;
        boolean hasFolder = false;
        for (AddFileEntry entry : entries) {
            if (entry.getId() == 500) {
                hasMore = true;
            } else if (entry.getId() == 10) {
                hasFolder = true;
            }
        }
        Log.d("AddFileManager", "shouldHideFolderEntry: hasMore={}, hasFolder={}", Boolean.valueOf(hasMore), Boolean.valueOf(hasFolder));
        // canRecord is only consulted when both ids are present, because && stops early.
        if ((entries.size() == 1 && hasMore) || (hasMore && hasFolder && !SessionManager.getInstance().getMessageManager().canRecord())) {
            shouldHide = true;
        }
        return shouldHide;
    }

    /**
     * importEntry must be non-null, since getCode is called on it directly. The label id is turned
     * into a string here, while the icon stays a resource id. The fourth constructor argument is
     * passed as null.
     */
    public static AddFileEntry toAddFileEntry(FeedKey importEntry, View.OnClickListener itemClickListener) {
        Log.d("AddFileManager", "toAddFileEntry: importEntry={}", importEntry);
        // The entry's id is the feed code itself, so ids like 10 and 500 checked in
        // shouldHideFolderEntry are these codes.
        int entryId = importEntry.getCode();
        int iconRes = EntryTypeResources.getIconRes(entryId);
        return new AddFileEntry(entryId, ApplicationDelegate.getStringResource(EntryTypeResources.getLabelRes(entryId)), iconRes, null, itemClickListener);
    }

    public static boolean isVisibleType(int type) {
        // Example: 20 gives true, 36 gives false, and the legacy type 150 gives false.
        return !(type == 8 || type == 36 || type == 37) && !isLegacyEntryType(type);
    }

    public static boolean isLegacyEntryType(int type) {
        // These are the types whose resources come first from customResources and whose permission
        // in AclVisibility depends on the participant list.
        return type == 24 || type == 140 || type == 150 || type == 160 || type == 170;
    }

    /**
     * Resolves icon and label resource ids for an entry type. A result of 0 means no resource was
     * found.
     */
    public static final class EntryTypeResources {
        /**
         * Maps each entry type to a two-element array: index 0 holds the icon and index 1 holds
         * the label.
         */
        private static final SparseArray<int[]> ICON_LABEL_MAP;
        /**
         * Set once in the static block and null when no service provider exists. AclVisibility
         * also reads it.
         */
        private static MeetSource customResources;

        /**
         * Legacy types ask customResources first. A 0 from it, or any non-legacy type, falls back
         * to the map. Example: 150 with customResources returning 0 gives icOneDrive. 24 without
         * customResources gives 0, because 24 is not in the map.
         */
        public static int getIconRes(int entryType) {
            int resId = 0;
            if (isLegacyEntryType(entryType) && customResources != null) {
                resId = customResources.getViewId(entryType);
            }
            if (resId == 0) {
                int index = ICON_LABEL_MAP.indexOfKey(entryType);
                if (index >= 0) {
                    resId = ICON_LABEL_MAP.valueAt(index)[0];
                }
            }
            return resId;
        }

        /**
         * Same two-step lookup as getIconRes, but it reads index 1 of the map array and getLabelId
         * from customResources.
         */
        public static int getLabelRes(int entryType) {
            int resId = 0;
            if (isLegacyEntryType(entryType) && customResources != null) {
                resId = customResources.getLabelId(entryType);
            }
            if (resId == 0) {
                int index = ICON_LABEL_MAP.indexOfKey(entryType);
                if (index >= 0) {
                    resId = ICON_LABEL_MAP.valueAt(index)[1];
                }
            }
            return resId;
        }

        static {
            ICON_LABEL_MAP = new SparseArray<>(20);
            // This runs on the first use of the class, so a service provider set up later is never
            // picked up.
            ServiceProvider service = ApplicationDelegate.getInstance().getServiceProvider();
            if (service != null) {
                customResources = service.getService();
            } else {
                customResources = null;
            }
            // entry type -> {icon, label}
            ICON_LABEL_MAP.put(10, new int[]{DrawableResources.icFolder, StringRes.labelFolder});
            ICON_LABEL_MAP.put(70, new int[]{DrawableResources.icClip, StringRes.labelClip});
            ICON_LABEL_MAP.put(20, new int[]{DrawableResources.icGallery, StringRes.labelGallery});
            ICON_LABEL_MAP.put(30, new int[]{DrawableResources.icCamera, StringRes.labelCamera});
            ICON_LABEL_MAP.put(11, new int[]{DrawableResources.icScanDocument, StringRes.labelScanDocument});
            ICON_LABEL_MAP.put(8, new int[]{DrawableResources.icType8, StringRes.labelType8});
            ICON_LABEL_MAP.put(100, new int[]{DrawableResources.icLocalContact, StringRes.labelLocalContact});
            ICON_LABEL_MAP.put(40, new int[]{DrawableResources.icLocalSd, StringRes.labelLocalSd});
            ICON_LABEL_MAP.put(60, new int[]{DrawableResources.icNewPage, StringRes.labelNewPage});
            ICON_LABEL_MAP.put(50, new int[]{DrawableResources.icWebDoc, StringRes.labelWebDoc});
            ICON_LABEL_MAP.put(35, new int[]{DrawableResources.icType35, StringRes.labelType35});
            ICON_LABEL_MAP.put(110, new int[]{DrawableResources.icLocation, StringRes.labelLocation});
            ICON_LABEL_MAP.put(80, new int[]{DrawableResources.icWebClip, StringRes.labelWebClip});
            ICON_LABEL_MAP.put(9, new int[]{DrawableResources.icBinderPage, StringRes.labelBinderPage});
            ICON_LABEL_MAP.put(170, new int[]{DrawableResources.icDropbox, StringRes.labelDropbox});
            ICON_LABEL_MAP.put(150, new int[]{DrawableResources.icOneDrive, StringRes.labelOneDrive});
            ICON_LABEL_MAP.put(31, new int[]{DrawableResources.icType31, StringRes.labelType31});
            ICON_LABEL_MAP.put(32, new int[]{DrawableResources.icType32, StringRes.labelType32});
            ICON_LABEL_MAP.put(33, new int[]{DrawableResources.icType33, StringRes.labelType33});
            ICON_LABEL_MAP.put(34, new int[]{DrawableResources.icType34, StringRes.labelType34});
            ICON_LABEL_MAP.put(36, new int[]{DrawableResources.icType36, StringRes.labelType36});
            ICON_LABEL_MAP.put(37, new int[]{DrawableResources.icType37, StringRes.labelType37});
            ICON_LABEL_MAP.put(370, new int[]{DrawableResources.icType370, StringRes.labelType370});
            ICON_LABEL_MAP.put(500, new int[]{DrawableResources.icMore, StringRes.labelMore});
        }
    }

    /**
     * Gates a few types on global app state. Every type not listed here is enabled.
     */
    static final class EntryFeatureCheck {
        static boolean isTypeEnabled(final int type) {
            if (type == 8) {
                return MyProfileInteractorImpl.getInstance().getConfig().getUnreadCount();
            }
            if (type == 9) {
                return MepClient.isLinked();
            }
            if (type == 34) {
                return BoardMeetUtil.isMeetingFeatureEnabled();
            }
            if (type == 36 || type == 37) {
                return MyProfileInteractorImpl.getInstance().getConfig().getUnreadCount();
            }
            return true;
        }
    }

    /**
     * A null board allows every type. Type-specific config checks run first, then a per-category
     * allow list for channel and ACD boards, or a deny list for user-type boards.
     */
    static final class ChatEntryFilter {
        static boolean isEntryAllowed(final Board board, final int type) {
            if (board == null) {
                return true;
            }
            // The controller is looked up in the cache by board id. When it or its handler is
            // missing, config is null, and the config checks for types 35 and 110 are skipped
            // rather than failing.
            ChatController chat = (ChatController) KeyValueCache.getInstance().get(board.getId(), "ChatController");
            ChatConfig config = chat == null ? null : chat.getHandler();
            if (type == 35) {
                if (config != null && !config.isAnnotationEnabled()) {
                    return false;
                }
                UserBinder userBinder = board.getUserBoard();
                if (userBinder != null && userBinder.isOrgPublicBoard()) {
                    return false;
                }
            } else if (type == 110 && config != null && !config.isLocationEnabled()) {
                return false;
            }

            // Categories are tested in this order, so a board that counts as a channel uses the
            // channel list even if isAcd would also be true.
            if (BoardMeetUtil.isChannelType(board)) {
                // Example: on a channel board, type 11 is refused and type 70 is allowed.
                if (type != 8 && type != 20 && type != 30 && type != 40 && type != 70 && type != 500) {
                    return false;
                }
            } else if (board.isAcd()) {
                // Example: on an ACD board, type 70 is refused and type 11 is allowed.
                if (type != 11 && type != 20 && type != 30 && type != 40 && type != 500) {
                    return false;
                }
            } else if (board.isUserType()) {
                // User-type boards refuse only 31–37. Every other type passes through to return
                // true.
                switch (type) {
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        return false;
                }
            }
            return true;
        }
    }

    /**
     * Holds per-board-type visibility built in the constructor. Types that were never put count as
     * enabled.
     */
    static final class EntryVisibilityMap {
        private final SparseBooleanArray visibility;

        boolean isEnabled(final int type) {
            int index = visibility.indexOfKey(type);
            // Example: 24 was never put, so it gives true. -20 gives false.
            return index < 0 || visibility.valueAt(index);
        }

        /**
         * Each flag is an exact, case-sensitive match, and "actions" is lowercase. A board type
         * matching none of them, including null, leaves only 100, 60, 50, 110, 500, 80, 30, 40 and
         * 20 visible.
         */
        EntryVisibilityMap(final String boardType) {
            visibility = new SparseBooleanArray(16);
            boolean isChat = TextUtils.equals(boardType, "CHAT");
            boolean isFiles = TextUtils.equals(boardType, "FILES");
            boolean isFlow = TextUtils.equals(boardType, "FLOW");
            boolean isMeet = TextUtils.equals(boardType, "MEET");
            boolean isSr = TextUtils.equals(boardType, "SR");
            boolean isNewItem = isNewItemType(boardType);
            boolean isLeaveMsg = TextUtils.equals(boardType, "LEAVE_MESSAGE");
            boolean isMeetChat = TextUtils.equals(boardType, "MEET_CHAT");
            boolean isFileRequestAddFile = TextUtils.equals(boardType, "FILE_REQUEST_ADD_FILE");
            boolean isAods = TextUtils.equals(boardType, "actions");

            // -20 and -10 are always hidden. -10 is also what EntryIdMapping.fromPrefId returns
            // for an unknown saved id.
            visibility.put(-20, false);
            visibility.put(-10, false);
            visibility.put(10, isFiles);

            visibility.put(70, isChat || isFiles);
            visibility.put(100, !isMeet && !isSr && !isMeetChat && !isLeaveMsg
                    && !isNewItem && !isFileRequestAddFile && !isAods);
            visibility.put(60, !isFlow && !isSr && !isMeetChat && !isLeaveMsg
                    && !isNewItem && !isFileRequestAddFile && !isAods);
            visibility.put(50, !isFlow && !isSr && !isMeetChat && !isLeaveMsg
                    && !isNewItem && !isFileRequestAddFile && !isAods);
            visibility.put(35, isChat || isAods);
            visibility.put(11, isChat || isFiles || isFlow || isLeaveMsg
                    || isNewItem || isFileRequestAddFile);
            visibility.put(9, isFlow || isMeet || isNewItem || isFileRequestAddFile);
            visibility.put(110, !isSr && !isMeetChat && !isLeaveMsg
                    && !isNewItem && !isFileRequestAddFile && !isAods);
            visibility.put(500, !isSr && !isAods);
            visibility.put(80, !isSr && !isMeetChat && !isLeaveMsg
                    && !isNewItem && !isFileRequestAddFile && !isAods);
            visibility.put(30, !isMeetChat && !isAods);
            visibility.put(8, isChat || isFiles || isMeet || isNewItem
                    || isFileRequestAddFile || isAods);
            visibility.put(31, isChat || isAods);
            visibility.put(32, isChat || isAods);
            visibility.put(33, isChat || isAods);
            visibility.put(34, isChat || isAods);
            visibility.put(36, isChat || isAods);
            visibility.put(37, isChat || isAods);
            // For "actions", only 8 and 31–37 end up visible. 370 needs a NEW_* type, and
            // "actions" can never be one of those.
            visibility.put(370, isNewItem && !isAods);
            visibility.put(40, !isAods);
            visibility.put(20, !isAods);
        }
    }

    static final class SdkVersionCheck {
        /**
         * Types 11 and 70 require API level 21 or higher. All other types have no SDK requirement.
         */
        static boolean isSdkSupported(final int type) {
            if (type == 11 || type == 70) {
                return Build.VERSION.SDK_INT >= 21;
            }
            return true;
        }
    }

    /**
     * Checks feature permission per type. Non-legacy types are tested against feature toggles, and
     * legacy types against the participant list from customResources.
     */
    static final class AclVisibility {
        /**
         * Maps a type to the feature flag that must be on. Types not in this array need no flag.
         */
        private static final SparseIntArray permissionIds;

        private static SparseBooleanArray enabledIds;

        /**
         * Example: 20 has no flag, so it gives true. 110 follows the location toggle. 150 gives
         * true only if the participant list held code 150.
         */
        static boolean isPermitted(final int type) {
            if (isLegacyEntryType(type)) {
                int index = enabledIds.indexOfKey(type);
                return index >= 0 && enabledIds.valueAt(index);
            } else {
                int index = permissionIds.indexOfKey(type);
                return index < 0 || FeatureToggles.getInstance().isEnabled(permissionIds.valueAt(index));
            }
        }

        static {
            permissionIds = new SparseIntArray(8);
            enabledIds = new SparseBooleanArray(0);
            permissionIds.put(35, FeatureFlags.type35);
            permissionIds.put(110, FeatureFlags.location);
            permissionIds.put(500, FeatureFlags.more);
            permissionIds.put(11, FeatureFlags.scanDocument);
            permissionIds.put(80, FeatureFlags.webClip);
            // Reading customResources here loads EntryTypeResources first if needed, so the
            // service lookup has already run. When it is null, enabledIds stays empty and every
            // legacy type is refused.
            if (EntryTypeResources.customResources != null) {
                List<FeedKey> entries = EntryTypeResources.customResources.getParticipants();
                if (entries != null) {
                    enabledIds = new SparseBooleanArray(entries.size());
                    for (FeedKey entry : entries) {
                        enabledIds.put(entry.getCode(), true);
                    }
                }
            }
        }
    }

    /**
     * Checks one type against the session's message-manager features and MeetFeatureConfig, with
     * behaviour depending on the board type given to the constructor.
     */
    static final class AclConfig {
        private final boolean isMeetChat;
        private boolean isActions;
        private boolean isAclIgnored = false;

        boolean isAllowed(final int type) {
            // features may be null. Most cases then allow the type, but 10 and 35 require non-null
            // features, and 30, 11, 20, 40 and 130 do not read it.
            MeetFeatures features = SessionManager.getInstance().getMessageManager();
            switch (type) {
                case 9:
                    return features == null || features.canRecord();
                case 10:
                    return features != null && features.canShareMeet();
                case 30:
                    // isAclIgnored skips the checks only for 30, 11, 20 and 40. Other types are
                    // still checked for "FILE_REQUEST_ADD_FILE".
                    if (isAclIgnored) {
                        return true;
                    }
                    return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getStateHolder().isAnnotationEnabled();
                case 11:
                    if (isAclIgnored) {
                        return true;
                    }
                    return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getStateHolder().isMeetUnmuteAllowed();
                case 20:
                    if (isAclIgnored) {
                        return true;
                    }
                    return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getStateHolder().isCallRecordingDisabled();
                case 40:
                    if (isAclIgnored) {
                        return true;
                    }
                    return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getStateHolder().isLiveStreamDisabled();
                case 8:
                    if (features == null) {
                        return true;
                    }
                    // For the "actions" board type, 8 needs canAddActions plus at least one listed
                    // feature, where the secure-meet branch also needs the type35 toggle. Any
                    // other board type only needs canAddActions.
                    if (isActions) {
                        return features.canAddActions() && (features.isMeetRecordingOn() ||
                                (features.isSecureMeet() && FeatureToggles.getInstance().isEnabled(FeatureFlags.type35))
                                || features.canSummarize() || features.isMeetPublic() ||
                                features.canRemoveUsers() || features.hasPendingRecording() ||
                                features.isTranscriptReady() || features.isMeetLocked());
                    }
                    return features.canAddActions();
                case 31:
                    return features == null || features.canSummarize();
                case 32:
                    return features == null || features.isMeetRecordingOn();
                case 33:
                    return features == null || features.isMeetPublic();
                case 35:
                    return features != null && features.isSecureMeet();
                case 36:
                    // Type 36 is refused whenever the board type was "MEET", whatever the features
                    // say.
                    return (features == null || features.canExportMeet()) && !isMeetChat;
                case 37:
                    return features == null || features.hasPendingRecording();
                case 50:
                    return features == null || features.canChangeSettings();
                case 60:
                    return (features == null || features.canRename()) && MeetFeatureConfig.getStateHolder().isOooSharingEnabled();
                case 70:
                    return features == null || features.canCopyLink();
                case 80:
                // 80 and 370 share one rule: the meet must be running, or features must be null,
                // and invites must be allowed.
                case 370:
                    return (features == null || features.isMeetRunning()) && MeetFeatureConfig.getStateHolder().isMeetInviteAllowed();
                case 110:
                    return (features == null || features.canShareLocation()) && MeetFeatureConfig.getStateHolder().isLocationSharingAllowed();
                case 100:
                    return (features == null || features.canReceiveFiles()) && MeetFeatureConfig.getStateHolder().isMeetVideoAllowed();
                case 130:
                    return MeetFeatureConfig.canAddFile();
                // Types with no rule, such as the legacy types, are allowed.
                default:
                    return true;
            }
        }

        AclConfig(String boardType) {
            // Each flag is an exact match on the board-type string, so only one of them can be
            // true.
            isMeetChat = TextUtils.equals(boardType, "MEET");
            isActions = TextUtils.equals(boardType, "actions");
            isAclIgnored = TextUtils.equals(boardType, "FILE_REQUEST_ADD_FILE");
            Log.d("ACLConfig", "ACLConfig: isACLIgnored={}", Boolean.valueOf(isAclIgnored));
        }
    }

    /**
     * Holds a 20-bit option mask from org settings. optionFlags maps an entry type to its bit, and
     * optionNames maps a bit to its JSON key.
     */
    public static final class AddFileOptions {
        private static final SparseIntArray optionFlags;
        private static final SparseArray<String> optionNames;
        /**
         * A bit set here enables every type mapped to that bit. It starts all-on, 0xFFFFF, for
         * bits 0–19.
         */
        private int options;

        // Starts with all 20 option bits set and clears each option configured as 0
        public static int parseOptionMask(final String json) {
            int mask = 0xFFFFF;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject optionJson = new JSONObject(json);
                    for (int i = 0, size = optionNames.size(); i < size; i++) {
                        String option = optionNames.valueAt(i);
                        // A key with a non-numeric value leaves that option set and the loop
                        // continues with the remaining options.
                        if (optionJson.has(option) && !TextUtils.isEmpty(optionJson.getString(option)) && optionJson.optInt(option, 1) == 0) {
                            // Example: {"plusCamera":0} clears bit 2, turning 0xFFFFF into
                            // 0xFFFFB. optInt also accepts the string "0", while a value such as 1
                            // leaves the bit set.
                            mask &= ~optionNames.keyAt(i);
                        }
                    }
                } catch (JSONException e) {
                    // On invalid JSON, the mask comes back as whatever had been cleared before the
                    // exception, which is all-on when parsing the object fails.
                    e.printStackTrace();
                }
            }
            return mask;
        }

        /**
         * Types with no bit, such as 8 or 35, are always enabled. Example: with bit 1 cleared,
         * type 20 is disabled. Bits 4, 10 and 12 have names but no type, so they never affect this
         * check.
         */
        boolean isOptionEnabled(final int entryType) {
            int index = optionFlags.indexOfKey(entryType);
            return index < 0 || (optionFlags.valueAt(index) & options) != 0;
        }

        /**
         * All options stay enabled for a null orgConfig, empty group tags or invalid tags JSON. A
         * missing option key gives an empty string from optString, and parseOptionMask then
         * returns 0xFFFFF.
         */
        AddFileOptions(OrgConfig orgConfig) {
            options = 0xFFFFF;
            if (orgConfig != null) {
                String groupTags = orgConfig.getGroupTags();
                if (!TextUtils.isEmpty(groupTags)) {
                    try {
                        JSONObject tagsJson = new JSONObject(groupTags);
                        String json = tagsJson.optString("JSON_Android_Add_File_Options");
                        options = parseOptionMask(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        static {
            optionFlags = new SparseIntArray(16);
            optionNames = new SparseArray<>(20);
            optionFlags.put(20, 1 << 1);
            optionFlags.put(30, 1 << 2);
            optionFlags.put(60, 1 << 0);
            optionFlags.put(50, 1 << 3);
            optionFlags.put(110, 1 << 14);
            optionFlags.put(80, 1 << 13);
            optionFlags.put(9, 1 << 5);
            optionFlags.put(140, 1 << 11);
            optionFlags.put(170, 1 << 9);
            optionFlags.put(160, 1 << 8);
            optionFlags.put(150, 1 << 15);
            optionFlags.put(500, 1 << 7);
            optionFlags.put(100, 1 << 17);
            optionFlags.put(70, 1 << 16);
            optionFlags.put(40, 1 << 18);
            optionFlags.put(11, 1 << 19);
            optionNames.put(1, "plusNewPage");
            optionNames.put(1 << 1, "plusGallery");
            optionNames.put(1 << 2, "plusCamera");
            optionNames.put(1 << 3, "plusWebDoc");
            optionNames.put(1 << 13, "plusWebClip");
            optionNames.put(1 << 4, "plusDesktopRemote");
            optionNames.put(1 << 5, "plusBinderPage");
            optionNames.put(1 << 8, "plusBox");
            optionNames.put(1 << 9, "plusDropbox");
            optionNames.put(1 << 10, "plusEvernote");
            optionNames.put(1 << 11, "plusGoogleDrive");
            optionNames.put(1 << 12, "plusWebDAV");
            optionNames.put(1 << 14, "plusLocation");
            optionNames.put(1 << 15, "plusOneDrive");
            optionNames.put(1 << 17, "plusLocalContact");
            optionNames.put(1 << 16, "plusClip");
            optionNames.put(1 << 18, "plusLocalSD");
            optionNames.put(1 << 19, "plusScanDocument");
        }
    }

    /**
     * Stores a per-type on/off set in SharedPreferences using fixed saved ids instead of entry
     * types. "ids-v2" holds "savedId=1|0" pairs joined by ";", while the older "ids" held bare
     * saved ids.
     */
    public static final class EntryIdMapping {
        // entry type -> id stored in preferences
        public static final SparseIntArray idMapping = new SparseIntArray(24);

        /**
         * Example: "3;4" gives {20: true, 30: true}. A non-numeric item throws
         * NumberFormatException from Integer.parseInt.
         */
        private static SparseBooleanArray parseIdSet(String ids) {
            String[] idItems = ids.split(";");
            SparseBooleanArray idSet = new SparseBooleanArray(idItems.length);
            for (String id : idItems) {
                // Empty items are skipped, so an empty "ids" string yields an empty set.
                if (!TextUtils.isEmpty(id)) {
                    idSet.put(fromPrefId(Integer.parseInt(id)), true);
                }
            }
            return idSet;
        }

        /**
         * Example: "3=1;4=0" gives {20: true, 30: false}. Items that do not split into exactly two
         * parts are skipped, so an empty string yields an empty map. Non-numeric parts throw
         * NumberFormatException.
         */
        private static SparseBooleanArray parseIdOptionMap(String prefValue) {
            String[] idItems = prefValue.split(";");
            SparseBooleanArray idMap = new SparseBooleanArray(idItems.length);
            for (String idItem : idItems) {
                String[] pair = idItem.split("=");
                if (pair.length == 2) {
                    idMap.put(fromPrefId(Integer.parseInt(pair[0])), Integer.parseInt(pair[1]) != 0);
                }
            }
            return idMap;
        }

        /**
         * An unmapped type gives -1. Since -1 is the saved id of -10, that type comes back as -10
         * when the set is read.
         */
        private static int toPrefId(final int entryType) {
            int prefId = -1;
            int index = idMapping.indexOfKey(entryType);
            if (index >= 0) {
                prefId = idMapping.valueAt(index);
            }
            return prefId;
        }

        /**
         * Ids that were never saved count as enabled, so new types start on.
         */
        public static boolean isIdEnabled(final int id, final SparseBooleanArray idOptionMap) {
            int index = idOptionMap.indexOfKey(id);
            return index < 0 || idOptionMap.valueAt(index);
        }

        /**
         * "ids-v2" takes priority. An old "ids" value is migrated once: it is rewritten as v2 with
         * every value 1, and the old key is removed through an asynchronous apply. With neither
         * key present, the result is an empty set.
         */
        public static SparseBooleanArray loadIdSet(SharedPreferences sharedPreferences) {
            boolean containsV2 = sharedPreferences.contains("ids-v2");
            if (containsV2) {
                String idOptionMapStr = sharedPreferences.getString("ids-v2", "");
                return parseIdOptionMap(idOptionMapStr);
            }
            if (sharedPreferences.contains("ids")) {
                String idSetStr = sharedPreferences.getString("ids", "");
                SparseBooleanArray idSet = parseIdSet(idSetStr);
                String idOptionMapStr = serializeIdSet(idSet);
                sharedPreferences
                        .edit()
                        .putString("ids-v2", idOptionMapStr)
                        .remove("ids")
                        .apply();
                return idSet;
            }
            return new SparseBooleanArray(0);
        }

        /**
         * An unknown saved id maps to -10. All values in idMapping are distinct, so indexOfValue
         * finds exactly one type.
         */
        private static int fromPrefId(final int prefId) {
            int entryType = -10;
            int index = idMapping.indexOfValue(prefId);
            if (index >= 0) {
                entryType = idMapping.keyAt(index);
            }
            return entryType;
        }

        /**
         * Example: {20: true, 30: false} gives "3=1;4=0". An empty set gives "".
         */
        private static String serializeIdSet(final SparseBooleanArray idSet) {
            int size = idSet.size();
            StringBuilder sb = new StringBuilder(size * 4);
            for (int i = 0; i < size; ++i) {
                sb.append(toPrefId(idSet.keyAt(i))).append("=").append(idSet.valueAt(i) ? 1 : 0);
                if (i != size - 1) {
                    sb.append(";");
                }
            }
            return sb.toString();
        }

        /**
         * Replaces the whole "ids-v2" value and writes asynchronously through apply.
         */
        public static void saveIdSet(final SharedPreferences sharedPreferences, SparseBooleanArray idSet) {
            String idOptionMapStr = serializeIdSet(idSet);
            sharedPreferences
                    .edit()
                    .putString("ids-v2", idOptionMapStr)
                    .apply();
        }

        static {
            // The saved ids on the right are the values kept in preferences, so each must stay
            // paired with the same type for stored data to read back correctly.
            idMapping.put(-20, -2);
            idMapping.put(-10, -1);
            idMapping.put(70, 14);
            idMapping.put(20, 3);
            idMapping.put(30, 4);
            idMapping.put(100, 16);
            idMapping.put(40, 2);
            idMapping.put(60, 1);
            idMapping.put(50, 0);
            idMapping.put(35, 12);
            idMapping.put(110, 7);
            idMapping.put(80, 5);
            idMapping.put(9, 8);
            idMapping.put(140, 11);
            idMapping.put(170, 9);
            idMapping.put(160, 13);
            idMapping.put(150, 15);
            idMapping.put(11, 17);
            idMapping.put(8, 18);
            idMapping.put(31, 19);
            idMapping.put(32, 20);
            idMapping.put(33, 21);
            idMapping.put(34, 26);
            idMapping.put(370, 22);
            idMapping.put(36, 24);
            idMapping.put(37, 25);
        }
    }
}
