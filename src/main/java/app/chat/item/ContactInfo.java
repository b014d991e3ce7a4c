/*
 * Wraps one contact source object (a user profile, team, business group unit or member, Google
 * contact or local device contact) so a contact list can show it, index it and pass it between
 * Android components. Static factories pick the kind code, compute the alphabetic section letter
 * and copy a sort weight or order from the source. Getters then branch on the runtime type of the
 * wrapped value to give its name, email, phone or id. Parceling writes the value as a
 * Parceler-wrapped view object, and CREATOR rebuilds it through the same factories, so the two
 * must stay in step.
 */
package app.chat.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.BizGroupUnitVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.util4.ActorNameUtils;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Group;
import app.model.GroupMembership;
import app.model.AttachmentRemover;
import app.model.SessionRoster;
import app.model.UserProfile;

import org.parceler.Parcels;

/**
 * The constructor only stores the value; kind, section letter, weight and order come from the
 * static factories or from CREATOR.
 */
public class ContactInfo<T> implements Parcelable {
    private int kind;
    /**
     * Types:
     * {@link #FROM_LOCAL}
     * {@link #FROM_GOOGLE}
     * {@link #FROM_USER}
     * {@link #FROM_BIZ_GROUP_MEMBER}
     * {@link #FROM_BIZ_GROUP_UNIT}
     * {@link #FROM_TEAM}
     */
    // indicates the source of this ContactInfo comes from
    public static final int FROM_LOCAL = 1;
    public static final int FROM_GOOGLE = 2;
    public static final int FROM_USER = 3;
    public static final int FROM_BIZ_GROUP_MEMBER = 4;
    public static final int FROM_BIZ_GROUP_UNIT = 5;
    public static final int FROM_TEAM = 7;

    private boolean visible = true;
    private T value;
    public int index = -1;

    /**
     * Stays Float.MAX_VALUE unless the business group unit or member factory sets it from the
     * order number.
     */
    private float weight = Float.MAX_VALUE;

    /**
     * Stays -1 until set; ofUser copies the display order, and CREATOR then overwrites it with the
     * parcelled order for users and business group members.
     */
    private int order = -1;

    /**
     * Holds an uppercase letter A to Z, "#" for empty or non-letter names, or "" for business
     * group units.
     */
    private String sectionLetter;

    /**
     * Filled by the first getDisplayName call; a null result is not kept, so the name is looked up
     * again on the next call.
     */
    private String cachedName;

    private boolean selected;

    private boolean checked = false;

    public ContactInfo(T value) {
        setValue(value);
    }

    /**
     * Picks a factory by runtime type; null and any BinderEntity other than these three give null.
     */
    public static ContactInfo of(BinderEntity object) {
        if (object == null) {
            return null;
        }

        if (object instanceof UserProfile) {
            final UserProfile userProfile = (UserProfile) object;
            return ofUser(userProfile);
        }

        if (object instanceof AttachmentRemover) {
            final AttachmentRemover bizGroupUnit = (AttachmentRemover)object;
            return ofBizGroupUnit(bizGroupUnit);
        }

        if (object instanceof Group) {
            final Group team = (Group)object;
            return ofUserTeam(team);
        }

        return null;
    }

    public static ContactInfo<Group> ofUserTeam(Group team) {
        ContactInfo<Group> info = new ContactInfo<>(team);
        String name = team.getGroupName();
        // Section letter rule shared by the name-based factories: an empty name gives "#";
        // otherwise the first character is uppercased and kept only if it is A to Z, so "alice"
        // gives "A" while "3M" or "émile" give "#".
        if (TextUtils.isEmpty(name))
            info.setSectionLetter("#");
        else {
            String firstLetter = name.substring(0, 1).toUpperCase();
            if (firstLetter.matches("[A-Z]"))
                info.setSectionLetter(firstLetter.toUpperCase());
            else
                info.setSectionLetter("#");
        }
        info.setKind(FROM_TEAM);
        return info;
    }

    public static ContactInfo<AttachmentRemover> ofBizGroupUnit(AttachmentRemover bizGroupUnit) {
        ContactInfo<AttachmentRemover> info = new ContactInfo<>(bizGroupUnit);
        // Units get an empty section letter and sort by a weight taken from their order number.
        info.setSectionLetter("");
        info.setKind(ContactInfo.FROM_BIZ_GROUP_UNIT);
        info.setWeight(bizGroupUnit.getOrderNumber());
        return info;
    }

    public static ContactInfo<UserProfile> ofUser(UserProfile userProfile) {
        ContactInfo<UserProfile> info = new ContactInfo<>(userProfile);
        String name = userProfile.getFullName();
        // Falls back to the email when the full name is empty, so the section letter can come from
        // an address.
        if (TextUtils.isEmpty(name)) {
            name = userProfile.getEmail();
        }

        if (TextUtils.isEmpty(name))
            info.setSectionLetter("#");
        else {
            String firstLetter = name.substring(0, 1).toUpperCase();
            if (firstLetter.matches("[A-Z]"))
                info.setSectionLetter(firstLetter.toUpperCase());
            else
                info.setSectionLetter("#");
        }

        info.setKind(FROM_USER);
        info.setOrder(userProfile.getDisplayOrder());
        return info;
    }

    /**
     * Returns null for a null roster. If first and last name are both empty, the full name is
     * passed as the only argument to formatName, or the email when the full name is empty too;
     * otherwise first and last name go in together.
     */
    public static String nameOf(SessionRoster roster) {
        if (roster == null)
            return null;

        String firstName = roster.getFirstName();
        String lastName = roster.getLastName();
        String fullName = roster.getFullName();

        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return TextUtils.isEmpty(fullName) ? formatName(roster.getEmail(), null) : formatName(fullName, null);
        }

        return formatName(firstName, lastName);
    }

    public static ContactInfo<GoogleContact> ofGoogleContact(GoogleContact googleContact) {
        ContactInfo<GoogleContact> info = new ContactInfo<>(googleContact);
        String name = googleContact.getName();
        if (TextUtils.isEmpty(name))
            info.setSectionLetter("#");
        else {
            String firstLetter = name.substring(0, 1).toUpperCase();
            if (firstLetter.matches("[A-Z]"))
                info.setSectionLetter(firstLetter.toUpperCase());
            else
                info.setSectionLetter("#");
        }
        info.setKind(FROM_GOOGLE);
        return info;
    }

    public static ContactInfo<LocalContact> ofLocalContact(LocalContact localContact) {
        ContactInfo<LocalContact> info = new ContactInfo<>(localContact);
        String name = localContact.getName();
        if (TextUtils.isEmpty(name))
            info.setSectionLetter("#");
        else {
            String firstLetter = name.substring(0, 1).toUpperCase();
            if (firstLetter.matches("[A-Z]"))
                info.setSectionLetter(firstLetter.toUpperCase());
            else
                info.setSectionLetter("#");
        }
        info.setKind(FROM_LOCAL);
        return info;
    }

    public static ContactInfo<BizGroupMember> ofBizGroupMember(BizGroupMember bizGroupMember) {
        ContactInfo<BizGroupMember> info = new ContactInfo<>(bizGroupMember);
        String name = bizGroupMember.getFullName();
        if (TextUtils.isEmpty(name))
            info.setSectionLetter("#");
        else {
            String firstLetter = name.substring(0, 1).toUpperCase();
            if (firstLetter.matches("[A-Z]"))
                info.setSectionLetter(firstLetter.toUpperCase());
            else
                info.setSectionLetter("#");
        }
        info.setKind(FROM_BIZ_GROUP_MEMBER);
        info.setWeight(bizGroupMember.getOrderNumber());
        return info;
    }

    /**
     * Branches on the value's runtime type: a null value gives "" and any type not listed here
     * falls back to toString().
     */
    public String getDisplayName() {
        if (cachedName != null) {
            return cachedName;
        }

        if (value instanceof UserProfile) {
            UserProfile userProfile = (UserProfile) value;
            cachedName = ActorNameUtils.getNameOrEmpty(userProfile);
        } else if (value instanceof Group) {
            cachedName = ((Group) value).getGroupName();
        } else if (value instanceof AttachmentRemover) {
            cachedName = ((AttachmentRemover) value).getName();
        } else if (value instanceof LocalContact) {
            cachedName = ((LocalContact) value).getName();
        } else if (value instanceof GoogleContact) {
            cachedName = ((GoogleContact) value).getName();
        } else if (value == null) {
            cachedName = "";
        } else {
            cachedName = value.toString();
        }
        return cachedName;
    }

    /**
     * A team reports its member count; every other value counts as one.
     */
    public int getMemberCount() {
        if (value instanceof Group) {
            return ((Group) value).getMemberCount();
        } else {
            return 1;
        }
    }

    /**
     * Defaults to "" for values that have no phone number; for the two listed types, whatever
     * their getter returns is passed through.
     */
    public String getPhoneNumber() {
        String phoneNum = "";
        if (value instanceof UserProfile) {
            UserProfile userProfile = (UserProfile) value;
            phoneNum = userProfile.getPhoneNumber();
        } else if (value instanceof LocalContact) {
            LocalContact localContact = (LocalContact) value;
            phoneNum = localContact.getPhoneNum();
        }
        return phoneNum;
    }

    /**
     * Works like getPhoneNumber, but Google contacts also provide an email.
     */
    public String getEmail2() {
        String email = "";
        if (value instanceof UserProfile) {
            UserProfile userProfile = (UserProfile) value;
            email = userProfile.getEmail();
        } else if (value instanceof LocalContact) {
            LocalContact localContact = (LocalContact) value;
            email = localContact.getEmail();
        } else if (value instanceof GoogleContact) {
            GoogleContact googleContact = (GoogleContact) value;
            email = googleContact.getEmail();
        }
        return email;
    }

    /**
     * A GroupMembership for which isSelf() is true is checked first and answers with its tally's
     * user id; teams answer with their group id, so the result is not always a user id.
     */
    public String getUserId2() {
        if (value == null)
            return null;

        if (value instanceof GroupMembership && ((GroupMembership) value).isSelf()) {
            return ((GroupMembership) value).getTally().getUserId();
        }

        if (value instanceof UserProfile) {
            return ((UserProfile) value).getUserId();
        }
        if (value instanceof Group) {
            return ((Group) value).getGroupId();
        }
        if (value instanceof LocalContact){
            return ((LocalContact)value).getUserId();
        }
        return null;
    }

    /**
     * Only users have an alias, taken from their unique id; every other value gives null.
     */
    public String getAlias() {
        if (value instanceof UserProfile) {
            return ((UserProfile) value).getUniqueId();
        }
        return null;
    }

    /**
     * Reports isHost() of a wrapped user; false for every other value.
     */
    public boolean isVerified() {
        if (value instanceof UserProfile) {
            return ((UserProfile) value).isHost();
        }
        return false;
    }

    @Override
    public String toString() {
        // Calls getDisplayName, so printing also fills the name cache.
        return "ContactInfo{" +
                "displayName=" + getDisplayName() +
                '}';
    }

    public UserProfile getUser() {
        if (value instanceof UserProfile) {
            return (UserProfile) value;
        } else {
            return null;
        }
    }

    /**
     * Reads back what writeToParcel wrote: one Parceler-wrapped object, plus an int order for
     * users and business group members. Each case is rebuilt through its factory, so kind, section
     * letter and weight are recomputed, while selection flags and index come back at their
     * defaults.
     */
    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            Object rawObj = Parcels.unwrap(in.readParcelable((getClass().getClassLoader())));
            if (rawObj instanceof UserObjectVO) {
                ContactInfo<UserProfile> info = ContactInfo.ofUser(((UserObjectVO) rawObj).toUserObject());
                // The order int follows the parcelable, so it must be read after it; it replaces
                // the display order that ofUser set.
                info.setOrder(in.readInt());
                return info;
            }

            if (rawObj instanceof BizGroupUnitVO) {
                return ContactInfo.ofBizGroupUnit(((BizGroupUnitVO) rawObj).toBizGroupUnit());
            }

            if (rawObj instanceof BizGroupMemberVO) {
                ContactInfo<BizGroupMember> info = ContactInfo.ofBizGroupMember(((BizGroupMemberVO) rawObj).toBizGroupMember());
                info.setOrder(in.readInt());
                return info;
            }

            if (rawObj instanceof GoogleContact) {
                return ContactInfo.ofGoogleContact((GoogleContact) rawObj);
            }

            if (rawObj instanceof LocalContact) {
                return ContactInfo.ofLocalContact((LocalContact) rawObj);
            }

            if (rawObj instanceof UserTeamVO) {
                return ContactInfo.ofUserTeam(((UserTeamVO)rawObj).toUserTeam());
            }

            // Unrecognised content gives null, not an empty ContactInfo.
            return null;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The AttachmentRemover test comes before BizGroupMember and UserProfile; if one type is
        // also another, the first matching branch decides what is written.
        if (value instanceof AttachmentRemover) {
            BizGroupUnitVO bizGroupUnitVO = new BizGroupUnitVO();
            bizGroupUnitVO.copyFrom((AttachmentRemover) value);
            out.writeParcelable(Parcels.wrap(bizGroupUnitVO), flags);
        } else
        if (value instanceof BizGroupMember) {
            BizGroupMemberVO bizGroupMemberVO = new BizGroupMemberVO();
            bizGroupMemberVO.copyFrom((BizGroupMember) value);
            out.writeParcelable(Parcels.wrap(bizGroupMemberVO), flags);
            // Only business group members and users append the order; CREATOR reads this int for
            // exactly those two cases.
            out.writeInt(this.order);
        } else
        if (value instanceof UserProfile) {
            UserObjectVO userVO = new UserObjectVO();
            userVO.copyFrom((UserProfile) value);

            out.writeParcelable(Parcels.wrap(userVO), flags);
            out.writeInt(this.order);
        } else
        if (value instanceof GoogleContact) {
            // Google and local contacts are wrapped as they are and unwrapped as the same types.
            out.writeParcelable(Parcels.wrap(value), flags);
        } else
        if (value instanceof LocalContact) {
            out.writeParcelable(Parcels.wrap(value), flags);
        } else
        if (value instanceof Group) {
            UserTeamVO userTeamVO = new UserTeamVO();
            userTeamVO.copyFrom((Group)value);
            out.writeParcelable(Parcels.wrap(userTeamVO), flags);
        } else {
            // Any other value, including null, writes a null parcelable.
            out.writeParcelable(null, flags);
        }
    }

    /**
     * Delegates to ActorNameUtils.buildInitials with both parts as given.
     */
    public static String formatName(String firstName, String lastName) {
        return ActorNameUtils.buildInitials(firstName, lastName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExisting() {
        return checked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSectionLetter(String sectionLetter) {
        this.sectionLetter = sectionLetter;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
