/*
 * Helpers that decide from an item's status, creator, first page type and session feature flags
 * whether a chat file may be edited, previewed, shared or renamed. They also derive display names
 * and icons from names and extensions, and pick file names that do not clash by adding numbered
 * suffixes. The permission checks build on each other: isAssignedToMe and isOwnedByMe feed
 * canShare, while canDownload and checkPermissions combine in canPreview. Most public one-line
 * methods delegate to a few core helpers, so changing a core helper changes every alias that calls
 * it. State is read from the SessionManager and MyProfileInteractorImpl singletons, and nothing is
 * stored here.
 */
package app.util4;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.binder.file.BinderFileItem;
import app.binder.file.Lifecycle;
import app.meet.config.MeetFeatureConfig;
import app.meet3.MyProfileInteractorImpl;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.Resource;
import app.model.SignatureRequest;
import app.res.DrawableResources;
import app.sync.MeetFeatures;
import app.sync.SessionManager;
import app.util6.CollectionUtils;
import app.util6.FileHelper;
import app.util.FileNameUtils;
import share.ExportManager;

public class ChatFileUtils {

    /**
     * Sets the ExportManager target to this item, then opens its share dialog. Sign documents pass
     * false for linked items and mode 2. Other items pass whether any of their pages has linked
     * elements in this chat, and mode 3.
     */
    public static void openItem(Lifecycle chat, BinderItem binder3, String chatId) {
        ExportManager exportManager = ExportManager.getInstance();

        if (binder3 instanceof SignDocument) {
            exportManager.setTarget((SignDocument) binder3);
            exportManager.showShareDialog(true, false, chatId, 2);
        } else {
            exportManager.setTarget(binder3);
            exportManager.showShareDialog(true, hasLinkedItems(chat, binder3), chatId, 3);
        }
    }

    /**
     * Statuses 0, 30 and 40 are editable. Status 20 is editable only when a pending signee exists,
     * its actor is not the host, and direct signing is on. For example, status 20 with a non-host
     * signee but directSignEnabled false gives false. Every other status gives false.
     */
    public static boolean isEditable(SignDocument binder3, boolean directSignEnabled) {
        switch (binder3.getStatus2()) {
            case 0:
            case 30:
            case 40:
                return true;
            case 20:
                SignatureRequest signee = binder3.getPendingSignee();
                if (signee != null) {
                    return !signee.getActor().isHost() && directSignEnabled;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * True only if every item passes its own gate. The first failing item returns false, a null
     * list returns false, and an empty list returns true. A null feature set counts as allowing
     * each feature. An item with a supported extension needs canReceiveFiles or canAddFile.
     * Otherwise the first page type picks the flag: 0 needs canRename, 90 canEditBoard, 20
     * canChangeSettings and 70 canCopyLink. Type 60 passes, and any other type, or no first page,
     * needs canAddFile.
     */
    private static boolean checkPermissions(List<BinderItem> binderFileList) {
        if (binderFileList == null) {
            return false;
        }

        MeetFeatures features = SessionManager.getInstance().getMessageManager();
        boolean canAddFile = MeetFeatureConfig.canAddFile();
        for (BinderItem item : binderFileList) {
            if (isSupportedItem(item)) {
                if (!(features != null ? features.canReceiveFiles() : true) && !canAddFile) {
                    return false;
                }
            } else {
                Page page = item.getFirstPage();
                if (page != null) {
                    int pageType = page.getPageType();
                    if (pageType == 0) {
                        if (!(features != null ? features.canRename() : true)) {
                            return false;
                        }
                    } else if (pageType == 90) {
                        if (!(features != null ? features.canEditBoard() : true)) {
                            return false;
                        }
                    } else if (pageType == 20) {
                        if (!(features != null ? features.canChangeSettings() : true)) {
                            return false;
                        }
                    } else if (pageType == 70) {
                        if (!(features != null ? features.canCopyLink() : true)) {
                            return false;
                        }
                    } else if (pageType != 60 && !canAddFile) {
                        return false;
                    }
                } else if (!canAddFile) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null item gives false. The owner or an assigned user (creator is the host) may download.
     * The exception is a non-owner assigned user of an item whose first page has type 20, who may
     * download only when that page's order is 0; order 3 gives false.
     */
    private static boolean canDownload(BinderItem binder3) {
        if (binder3 == null) return false;
        boolean isAssignedToMe = isAssignedToMe(binder3);
        Page page = binder3.getFirstPage();
        if (page != null && page.getPageType() == 20 && !MyProfileInteractorImpl.getInstance().getConfig().isOwner() && isAssignedToMe) {
            return page.getOrder() == 0;
        }
        return isAssignedToMe || MyProfileInteractorImpl.getInstance().getConfig().isOwner();
    }

    /**
     * Get the display name of the item.
     */
    public static String getDisplayName(BinderEntity item) {
        String result = getRawName(item);
        // Only a nonempty raw name goes through FileNameUtils.getBaseName, so a null or nameless
        // item gives "" rather than null.
        if (!TextUtils.isEmpty(result)) {
            return FileNameUtils.getBaseName(result);
        }
        return "";
    }

    /**
     * Get the raw name of the item. (May include the extension)
     */
    public static String getRawName(BinderEntity item) {
        // Starts as "" so that a null item, or a type matching no branch, returns an empty string.
        String result = "";
        if (item == null) return result;

        // Order matters: SignDocument is a BinderItem, so it must be tested before the generic BinderItem
        // branch.
        if (item instanceof Page) {
            result = PageDrawUtils.getItemTitle((Page) item);
        } else if (item instanceof Folder) {
            result = ((Folder) item).getName();
        } else if (item instanceof SignDocument) {
            result = ((SignDocument) item).getDisplayFileName();
        } else if (item instanceof BinderItem) {
            BinderItem binder3 = (BinderItem) item;
            result = binder3.getName();
            // A generic item with no name falls back to the title of its first page, and stays ""
            // if it has none.
            if (TextUtils.isEmpty(result)) {
                result = "";
                Page fp = (binder3).getFirstPage();
                if (fp != null) {
                    result = PageDrawUtils.getItemTitle(fp);
                }
            }
        }

        return result;
    }

    /**
     * Tries three sources in order: the helper's display name, then the extension for a sign
     * document, then the first page's type label. A null item returns whatever the first lookup
     * gave. FileHelper here is app.util6.FileHelper from the import, which shadows the class of
     * that name in this package.
     */
    public static String getFileName(BinderItem item) {
        String displayName = FileHelper.getDisplayName(item);
        if (TextUtils.isEmpty(displayName)) {
            if (item != null) {
                if (item instanceof SignDocument) {
                    displayName = FileHelper.getExtension((SignDocument) item);
                }
                if (TextUtils.isEmpty(displayName)) {
                    // Fall back to the type label of the first page
                    Page firstPage = item.getFirstPage();
                    displayName = PageDrawUtils.getTypeLabel(firstPage);
                }
            }
        }
        return displayName;
    }

    /**
     * Compares the whole argument with each extension, ignoring case, so it needs a bare
     * extension. "MP3" gives the audio icon and "7z" the archive icon, but "song.mp3" matches
     * nothing and gets the default icon.
     */
    public static int getExtensionType(String filename) {
        if ("wav".equalsIgnoreCase(filename) || "mp3".equalsIgnoreCase(filename) || "wma".equalsIgnoreCase(filename)
                || "ra".equalsIgnoreCase(filename) || "midi".equalsIgnoreCase(filename) || "ogg".equalsIgnoreCase(filename)
                || "ape".equalsIgnoreCase(filename) || "flac".equalsIgnoreCase(filename)) {
            return DrawableResources.drawableAudioFile;
        }
        if ("rar".equalsIgnoreCase(filename) || "zip".equalsIgnoreCase(filename) || "7z".equalsIgnoreCase(filename)
                || "gz".equalsIgnoreCase(filename)) {
            return DrawableResources.drawableArchiveFile;
        }
        return DrawableResources.drawableDefaultFile;
    }

    /**
     * Make a unique name by checking through the name in target list.
     */
    public static String makeUniqueName(String name, List<String> targets) {
        // With no targets the name comes back as is, even if null or empty. With targets, a null
        // or empty name returns "".
        if (CollectionUtils.isEmpty(targets)) {
            return name;
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String exactMatch;

        // Splits at the last dot, so "a.b.txt" gives pre "a.b" and post "txt". A trailing dot, as
        // in "a.", leaves post empty. A name without a dot keeps the whole name as pre.
        String pre = name;
        String post = "";
        int i = name.lastIndexOf(".");
        if (i >= 0) {
            pre = name.substring(0, i);
            if (name.length() >= (i + 2)) {
                post = name.substring(i + 1);
            }
        }
        // Every candidate starts with pre, so only targets starting with pre can collide and only
        // those are kept. Renaming happens only when the exact name is among the targets.
        List<String> matches = new ArrayList<>();
        boolean match = false;
        for (String tmpName : targets) {
            if (name.equals(tmpName)) {
                match = true;
            } else if (tmpName.startsWith(pre)) {
                matches.add(tmpName);
            }
        }
        if (match) {
            int index = 1;
            String tmpName;
            // Counts up from 1 until a candidate is free. For "a.txt" against ["a.txt",
            // "a_1.txt"], "a_1.txt" is taken, so the result is "a_2.txt". Without a dot the suffix
            // goes at the end, so "notes" becomes "notes_1".
            do {
                if (i >= 0) {
                    tmpName = pre + "_" + index + "." + post;
                } else {
                    tmpName = name + "_" + index;
                }
                index++;
                exactMatch = tmpName;
            } while (matches.contains(exactMatch));
        } else {
            // A name that is not itself among the targets is kept, even when numbered variants of
            // it exist.
            return name;
        }
        return exactMatch;
    }

    /**
     * Collects the items' names and resolves the name against them. When CollectionUtils.isEmpty
     * reports no items, the name comes back unchanged.
     */
    public static String makeUniqueNameFromItems(String name, List<? extends BinderItem> items) {
        if (CollectionUtils.isEmpty(items)) {
            return name;
        }
        List<String> names = new ArrayList<>(items.size());
        for (BinderItem item : items) {
            names.add(item.getName());
        }
        return makeUniqueName(name, names);
    }

    /**
     * Resolves each item's name against targets on its own, and the output follows the order of
     * items. New names are not added to targets, so two items named "a.txt" both get the same
     * result, such as "a_1.txt".
     */
    public static List<String> makeUniqueNames(List<? extends BinderItem> items, List<String> targets) {
        List<String> newNames = new ArrayList<>(items.size());
        for (BinderItem binderFile : items) {
            String newBinderName = makeUniqueName(binderFile.getName(), targets);
            newNames.add(newBinderName);
        }
        return newNames;
    }

    /**
     * Starts with the same lookup as getFileName, then falls back to the first page's type name
     * rather than its type label. It has no sign document step.
     */
    public static String getItemName(BinderItem item) {
        String displayName = FileHelper.getDisplayName(item);
        if (TextUtils.isEmpty(displayName) && item != null) {
            Page firstPage = item.getFirstPage();
            displayName = PageDrawUtils.getTypeName(firstPage);
        }
        return displayName;
    }

    /**
     * True as soon as one page of the file has at least one element from chat.subscribeElements. A
     * null chat, file or page list gives false.
     */
    public static boolean hasLinkedItems(Lifecycle chat, BinderItem baseFile) {
        if (chat != null && baseFile != null) {
            List<Page> pages = baseFile.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    List<?> items = chat.subscribeElements(page);
                    if (items.size() > 0) {
                        // Has linked item in this chat.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a Board with the item's object id and asks it for its owner. The result is true only
     * when an owner exists and is the host.
     */
    private static boolean isOwnedByMe(BinderItem binder3) {
        Board board = new Board();
        board.setObjectId(binder3.getObjectId());
        GroupMembership owner = board.getOwner();
        return (owner != null && owner.isHost());
    }

    /**
     * A timeTarget of -1 skips the check. Otherwise the absolute gap between the profile's server
     * time and the item's getSize value must not exceed timeTarget.
     */
    public static boolean isWithinTime(BinderFileItem fileItem, long timeTarget) {
        if (fileItem == null) {
            return false;
        }

        long serverTime = MyProfileInteractorImpl.getInstance().getConfig().getAppproxyServerTime();
        return (timeTarget == -1) || (Math.abs(serverTime - fileItem.getSize()) <= timeTarget);
    }

    /**
     * Measures from creation time. With server time 1000 and creation time 940, a target of 60
     * passes and 59 fails; -1 passes any non-null item.
     */
    public static boolean isItemWithinTime(BinderItem binderFile, long timeTarget) {
        if (binderFile == null) return false;
        long serverTime = MyProfileInteractorImpl.getInstance().getConfig().getAppproxyServerTime();
        return (timeTarget == -1) || (Math.abs(serverTime - binderFile.getCreatedTime()) <= timeTarget);
    }

    /**
     * Assigned means the item's creator exists and is the host.
     */
    private static boolean isAssignedToMe(BinderItem item) {
        GroupMembership creator = item.getCreator();
        return creator != null && creator.isHost();
    }

    /**
     * Null or empty input is unsupported. Otherwise Flags.getExtension picks the extension, which
     * is lowercased before the support lookup.
     */
    private static boolean isSupportedExtension(String fileExtension) {
        if (fileExtension != null) {
            String extension = null;
            if (!TextUtils.isEmpty(fileExtension)) {
                extension = Flags.getExtension(fileExtension).toLowerCase();
            }
            return extension != null && Flags.isSupportedExtension(extension);
        }
        return false;
    }

    /**
     * Judged only by the name of the original resource.
     */
    public static boolean isSupportedItem(BinderItem item) {
        return isSupportedFile(item.getOriginalResource());
    }

    public static boolean isSupportedFile(Resource resource) {
        if (resource != null) {
            return isSupportedExtension(resource.getName());
        }
        return false;
    }

    /**
     * Wraps the single item in a list so that the per-item gates of checkPermissions apply to it.
     */
    private static boolean canAccessItem(BinderItem accessItem) {
        if (accessItem == null) return false;

        return ChatFileUtils.checkPermissions(Arrays.asList(accessItem));
    }

    /**
     * Preview needs both the download rule and the permission gate.
     */
    public static boolean canPreview(BinderItem binder3) {
        if (binder3 == null) return false;

        return ChatFileUtils.canDownload(binder3) && ChatFileUtils.canAccessItem(binder3);
    }


    /**
     * Needs a host creator, a host board owner or workflow rights, and in every case a document
     * that is not rejected. canRename and canChangeVisibility reuse this rule.
     */
    public static boolean canShare(SignDocument document2) {
        return (ChatFileUtils.isAssignedToMe(document2) || ChatFileUtils.isOwnedByMe(document2) || BinderActionUtil.canManageWorkflow())
                && document2.isNotRejected();
    }

    /**
     * Needs a signed document that has getConvertedPdfWithCocResource; hasPreviewImage and
     * hasPdfChoice apply the same test.
     */
    public static boolean hasThumbnail(SignDocument binderFile) {
        return binderFile.isSigned() && binderFile.getConvertedPdfWithCocResource() != null;
    }

    /**
     * A signed document needs its converted PDF, and an unsigned one its original resource;
     * hasSmallImage uses the same rule.
     */
    public static boolean hasLargeImage(SignDocument document2) {
        return (document2.isSigned() && document2.getConvertedPdf() != null)
                || (!document2.isSigned() && document2.getOriginalResource() != null);
    }

    public static boolean hasPreviewImage(SignDocument documentItem) {
        return documentItem.isSigned() && documentItem.getConvertedPdfWithCocResource() != null;
    }

    public static boolean hasSmallImage(SignDocument item) {
        return (item.isSigned() && item.getConvertedPdf() != null)
                || (!item.isSigned() && item.getOriginalResource() != null);
    }

    /**
     * Both delegate to isItemWithinTime, so -1 means no limit and a null item gives false.
     */
    public static boolean isWithinTimeLimit(BinderItem item, long timeTarget) {
        return isItemWithinTime(item, timeTarget);
    }

    public static boolean isCopyAllowed(BinderItem item, long timeTarget) {
        return isItemWithinTime(item, timeTarget);
    }

    public static boolean isFileLinkSupported(BinderItem item) {
        return isSupportedItem(item);
    }

    public static boolean isSignFileLinkSupported(SignDocument item) {
        return isSupportedItem(item);
    }

    /**
     * The inverse of isSupportedFile, so a null resource counts as a placeholder.
     */
    public static boolean isPlaceholderFile(Resource resource) {
        return !isSupportedFile(resource);
    }

    public static boolean canRename(SignDocument document) {
        return canShare(document);
    }

    public static boolean canChangeVisibility(SignDocument document) {
        return canShare(document);
    }

    /** A signed document that has a copy with its certificate of completion offers both PDFs. */
    public static boolean hasPdfChoice(SignDocument document) {
        return hasThumbnail(document);
    }

    /**
     * Both only ask whether the item has linked elements in the chat.
     */
    public static boolean hasBinderMarks(Lifecycle chat, BinderItem item) {
        return hasLinkedItems(chat, item);
    }

    public static boolean isConfirmRequired(Lifecycle chat, BinderItem item) {
        return hasLinkedItems(chat, item);
    }

    /**
     * Returns getFileName's display name or label, not a storage location.
     */
    public static String getFilePath(BinderItem item) {
        return getFileName(item);
    }

    public static String getFileLabel(BinderItem item) {
        return getItemName(item);
    }

    /**
     * Takes the extension from the raw name, so a sign document uses its display file name and a
     * page uses its title.
     */
    public static String getFileExtension(BinderItem item) {
        return FileNameUtils.getExtension(getRawName(item));
    }

    /**
     * The comparison ignores case, so "VCF" counts too.
     */
    public static boolean isVCard(BinderItem item) {
        return "vcf".equalsIgnoreCase(getFileExtension(item));
    }

    public static String getDateText(BinderItem item) {
        return DateTimeUtils.formatDateTime(item.getCreatedTime());
    }

    /**
     * The page's sequence number as decimal text.
     */
    public static String getPageId(Page page) {
        return String.valueOf(page.getSequence());
    }

    /** The icon of a file by the extension of its name. */
    public static int getFileIcon(String name) {
        // Only the extension taken from the name decides the icon; the other arguments are fixed
        // to null and false.
        return FileHelper.getFileIconResIdByExtension(null, FileNameUtils.getExtension(name), false);
    }

    /**
     * These four return exactly what getFileIcon returns.
     */
    public static int getFileIconRes(String name) {
        return getFileIcon(name);
    }

    public static int getFileIconResource(String name) {
        return getFileIcon(name);
    }

    public static int getFileTypeIcon(String name) {
        return getFileIcon(name);
    }

    public static int getIconResource(String name) {
        return getFileIcon(name);
    }

    /**
     * Aliases of makeUniqueName on plain name lists.
     */
    public static String getUniqueName(String name, List<String> targets) {
        return makeUniqueName(name, targets);
    }

    public static String buildFileList(String name, List<String> targets) {
        return makeUniqueName(name, targets);
    }

    /**
     * Copies the collection into a list because makeUniqueNameFromItems takes a List.
     */
    public static String getUniqueName(String name, Collection<? extends BinderItem> items) {
        return makeUniqueNameFromItems(name, new ArrayList<>(items));
    }

    /**
     * These four resolve the name against the names of the given items.
     */
    public static String getUniqueFileName(String name, List<? extends BinderItem> items) {
        return makeUniqueNameFromItems(name, items);
    }

    public static String findSubFilePath(String name, List<? extends BinderItem> items) {
        return makeUniqueNameFromItems(name, items);
    }

    public static String buildSubFileList(String name, List<? extends BinderItem> items) {
        return makeUniqueNameFromItems(name, items);
    }

    public static String buildName(String name, List<? extends BinderItem> items) {
        return makeUniqueNameFromItems(name, items);
    }

    /**
     * These five return makeUniqueNames results, one resolved name per item.
     */
    public static List<String> getUniqueNames(List<? extends BinderItem> items, List<String> targets) {
        return makeUniqueNames(items, targets);
    }

    public static List<String> getFileNames(List<? extends BinderItem> items, List<String> targets) {
        return makeUniqueNames(items, targets);
    }

    public static List<String> filterNames(List<? extends BinderItem> items, List<String> targets) {
        return makeUniqueNames(items, targets);
    }

    public static List<String> filterFileIds(List<? extends BinderItem> items, List<String> targets) {
        return makeUniqueNames(items, targets);
    }

    public static List<String> matchSelectedFiles(List<? extends BinderItem> items, List<String> targets) {
        return makeUniqueNames(items, targets);
    }

    /**
     * Takes a bare extension, unlike getFileIcon, which extracts it from a name.
     */
    public static int getIconByExtension(String extension) {
        return FileHelper.getFileIconResIdByExtension(null, extension, false);
    }

    /**
     * Same result as getFileName.
     */
    public static String fileTitle(BinderItem item) {
        return getFileName(item);
    }
}
