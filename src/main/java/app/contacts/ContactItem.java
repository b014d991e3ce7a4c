/*
 * Wraps a user profile or group as a list row and holds its checked and enabled state. It also
 * keeps a display name that can be cached while a list is sorted. Equality compares the wrapped
 * user id or group id.
 */
package app.contacts;

import app.model.BinderEntity;
import app.model.Group;
import app.model.UserProfile;
import app.util2.StringUtil;

import java.util.Objects;

public class ContactItem<T extends BinderEntity> {

    private T item;
    private boolean checked = false;
    private boolean enabled = true;
    private boolean useCachedName = false;
    private String displayNameCache = "";

    /**
     * Only UserProfile and Group are wrapped. Null or any other entity type yields null, so
     * callers must handle a null result.
     */
    public static ContactItem wrap(BinderEntity item) {
        if (item == null) {
            return null;
        } else if (item instanceof UserProfile) {
            return new ContactItem((UserProfile) item);
        } else if (item instanceof Group) {
            return new ContactItem((Group) item);
        }
        return null;
    }

    public ContactItem() {

    }

    /**
     * When the cache flag is set and a name is already stored, returns that name. Otherwise it
     * rebuilds the name from the entity and stores it. With no entity, or an entity of another
     * type, the last stored name is returned, which starts out empty.
     */
    public String getName() {
        if (useCachedName && !StringUtil.isEmpty(displayNameCache))
            return displayNameCache;
        if (item instanceof UserProfile) {
            displayNameCache = ContactListPresenter.SortableContact.buildSortName((UserProfile) item);
        } else if (item instanceof Group) {
            displayNameCache = ((Group) item).getGroupName();
        }

        return displayNameCache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Two items match only when both wrap users with equal ids or both wrap groups with equal
        // ids; a user and a group never match.
        if (o instanceof ContactItem) {
            BinderEntity object1 = getItem();
            BinderEntity object2 = ((ContactItem) o).item;

            if (object1 instanceof UserProfile && object2 instanceof UserProfile) {
                return Objects.equals(((UserProfile) object1).getUserId(),
                        ((UserProfile) object2).getUserId());
            } else if (object1 instanceof Group && object2 instanceof Group) {
                return Objects.equals(((Group) object1).getGroupId(),
                        ((Group) object2).getGroupId());
            }
        }

        return false;
    }

    private void setItem(T item) {
        this.item = item;
    }

    private ContactItem(T item) {
        setItem(item);
    }

    public T getItem() {
        return item;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUseCachedName(boolean bool) {
        useCachedName = bool;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
