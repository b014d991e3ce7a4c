/*
 * Wraps one binder entity (a file, folder, page or signature document) or a bare name as a list
 * row, and derives its id, name, type, times, path and state by checking the runtime type of the
 * target. The static factories are the only way to build an instance: fromFile and fromFolder
 * store a target, while forName keeps only a name. Equality and hashing follow the target when
 * there is one, so two wrappers of equal entities count as the same item in sets and maps.
 */
package app.binder.file;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.SignDocument;
import app.model.Folder;
import app.model.Page;
import app.util4.ChatFileUtils;

public class BinderFileItem<T extends BinderEntity> {
    private boolean selected;
    private boolean folder;
    private boolean shared;
    private boolean flagged;
    private boolean locked;
    private boolean named;
    private T target;
    private boolean fromFile;
    // -1 means no cached id; getId() then reads it from the target
    private long cachedId = -1L;
    private String name;
    private Map<String, BinderFileItem> children = new HashMap();
    private boolean hidden;

    private BinderFileItem() {
    }

    /**
     * A null file gives null rather than an empty wrapper; the item is marked as coming from a
     * file but is not a folder.
     */
    public static BinderFileItem fromFile(BinderItem file) {
        if (file == null) {
            return null;
        } else {
            BinderFileItem item = new BinderFileItem();
            item.target = file;
            item.fromFile = true;
            return item;
        }
    }

    /**
     * A null folder gives null; otherwise the folder flag is set before the target is stored.
     */
    public static BinderFileItem fromFolder(Folder folder) {
        if (folder == null) {
            return null;
        } else {
            BinderFileItem item = new BinderFileItem();
            item.setFolder(true);
            item.target = folder;
            return item;
        }
    }

    /**
     * The target stays null, so getType returns 0, getPath returns "UNKNOWN" and equals and
     * hashCode fall back to identity.
     */
    public static BinderFileItem forName(String name) {
        BinderFileItem item = new BinderFileItem(name);
        item.named = true;
        item.setFolder(false);
        return item;
    }

    private BinderFileItem(String name) {
        this.name = name;
    }

    public T getTarget() {
        return this.target;
    }

    /**
     * Without a cached id, the value is the target's updated time; any other target, including
     * null, gives 0.
     */
    public long getId() {
        if (this.cachedId != -1L) {
            return this.cachedId;
        } else {
            long id = 0L;
            if (this.target instanceof Folder) {
                id = ((Folder) this.target).getUpdatedTime();
            } else if (this.target instanceof BinderItem) {
                id = ((BinderItem) this.target).getUpdatedTime();
            }

            return id;
        }
    }

    /**
     * A local BinderItem is editable only at status 30. A server file is editable unless its
     * convert status is 10 or 20, so 20 gives false and 0 gives true. Any target that is not a
     * BinderItem, including null, counts as editable.
     */
    public boolean isEditable() {
        if (this.target instanceof BinderItem) {
            BinderItem binder = (BinderItem) this.target;
            if (!binder.isServerFile()) {
                return binder.getStatus() == 30;
            } else {
                int flag = binder.getFileConvertStatus();
                return flag != 10 && flag != 20;
            }
        }

        return true;
    }

    /**
     * A BinderItem yields its first page, a Page target yields itself, and anything else yields
     * null.
     */
    public Page getFileObject() {
        return this.target instanceof BinderItem ? ((BinderItem) this.target).getFirstPage() : (this.target instanceof Page ? (Page) this.target : null);
    }

    /**
     * Only a SignDocument target can report a signature; every other target gives false.
     */
    public boolean hasSignature() {
        return this.isSignatureItem() ? ((SignDocument) this.target).isSigned() : false;
    }

    /**
     * getType returns 0 for any target that is not a Folder, so this check and the next two can
     * only be true for folders.
     */
    public boolean isTypeText() {
        return this.getType() == 10;
    }

    public boolean isTypeOther() {
        return this.getType() == 30;
    }

    public boolean isTypeFolder() {
        return this.getType() == 20;
    }

    public long getModifiedTime() {
        long modifiedTime = 0L;
        if (this.target instanceof BinderItem) {
            modifiedTime = ((BinderItem) this.target).getSequence();
        } else if (this.target instanceof Folder) {
            modifiedTime = ((Folder) this.target).getSequence();
        } else if (this.target instanceof Page) {
            modifiedTime = ((Page) this.target).getSequence();
        }

        return modifiedTime;
    }

    public long getSize() {
        long size = 0L;
        if (this.target instanceof BinderItem) {
            size = ((BinderItem) this.target).getCreatedTime();
        } else if (this.target instanceof Page) {
            size = ((Page) this.target).getCreatedTime();
        } else if (this.target instanceof Folder) {
            size = ((Folder) this.target).getCreatedTime();
        }

        return size;
    }

    /**
     * A non-empty name set through forName takes priority; a null or empty name falls back to the
     * display name built from the target.
     */
    public String getName() {
        if (!TextUtils.isEmpty(this.name)) {
            return this.name;
        } else {
            return ChatFileUtils.getDisplayName(this.target);
        }
    }

    public int getType() {
        return this.target instanceof Folder ? ((Folder) this.target).getFolderType() : 0;
    }

    public boolean isNamed() {
        return this.named;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isFolder() {
        return this.folder;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean isShared() {
        return this.shared;
    }

    public boolean isTarget(T target) {
        // Always false without a target; otherwise the target's own equals decides.
        return this.target != null ? this.target.equals(target) : false;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * The row offering to create a new folder.
     */
    public boolean isCreateFolderItem() {
        return this.flagged;
    }

    /**
     * A local file that is neither being processed nor active did not get uploaded.
     */
    public boolean isFailed() {
        // Server files, and targets that are not a BinderItem, never count as failed here.
        if (this.target instanceof BinderItem) {
            BinderItem file = (BinderItem) this.target;
            return !file.isServerFile() && file.getStatus() != BinderItem.BinderItemStatus.PROCESSING
                    && file.getStatus() != BinderItem.BinderItemStatus.ACTIVE;
        }
        return false;
    }

    public boolean isSignatureItem() {
        return this.target instanceof SignDocument;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            BinderFileItem that = (BinderFileItem) o;
            // With no target, super.equals is identity, which already failed above, so an item
            // without a target only equals itself. Items with equal targets are equal even when
            // their flags differ.
            return this.target == null ? super.equals(o) : this.target.equals(that.target);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the target alone so that the hash agrees with equals.
        return this.target == null ? super.hashCode() : Objects.hash(this.target);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getPath() {
        // A Page is resolved through the file that owns it; a page without a file, or any other
        // target, returns "UNKNOWN".
        if (this.target instanceof Page) {
            BinderItem file = ((Page) this.target).getFile();
            if (file != null) {
                return ChatFileUtils.getFilePath(file);
            }
        } else if (this.target instanceof BinderItem) {
            return ChatFileUtils.getFilePath((BinderItem) this.target);
        }

        return "UNKNOWN";
    }
}
