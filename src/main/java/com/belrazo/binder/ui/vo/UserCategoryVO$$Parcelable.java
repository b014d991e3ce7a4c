/*
 * Wraps a UserCategoryVO so Android can parcel it. writeToParcel delegates to write, which emits
 * an int identity key and then, for a first-seen instance, itemId followed by objectId. CREATOR
 * calls read, which consumes the same key and strings in the same order and sets them on a new
 * UserCategoryVO. A shared IdentityCollection lets a repeated instance appear as a key only and
 * resolve back to one object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserCategoryVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<UserCategoryVO> {

  private UserCategoryVO userCategoryVO$$0;

  /**
   * Wraps an existing instance for sending; CREATOR uses the same constructor to wrap the instance
   * read back.
   */
  public UserCategoryVO$$Parcelable(UserCategoryVO userCategoryVO$$2) {
    userCategoryVO$$0 = userCategoryVO$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    // A new IdentityCollection per call means identity sharing spans only this one write.
    write(userCategoryVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(UserCategoryVO userCategoryVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(userCategoryVO$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identities$$0.put(userCategoryVO$$1);
      parcel$$1.writeInt(identity$$0);
      parcel$$1.writeString(userCategoryVO$$1.getItemId());
      parcel$$1.writeString(userCategoryVO$$1.getObjectId());
    }
  }

  @Override
  public UserCategoryVO getParcel() {
    return userCategoryVO$$0;
  }

  public static final Parcelable.Creator<UserCategoryVO$$Parcelable> CREATOR = new Parcelable.Creator<UserCategoryVO$$Parcelable>() {
    @Override
    public UserCategoryVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new UserCategoryVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserCategoryVO$$Parcelable[] newArray(int size) {
      return new UserCategoryVO$$Parcelable[size];
    }
  };

  public static UserCategoryVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    // A known key means this instance was already read with this collection and is returned as is,
    // unless its slot is still reserved, in which case the exception is thrown.
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (UserCategoryVO) identities$$1.get(identity$$1);
    }
    int key$$0 = identities$$1.reserve();
    // Built with the implicit no-argument constructor, since UserCategoryVO declares no
    // constructor of its own.
    UserCategoryVO userCategoryVO$$3 = new UserCategoryVO();
    identities$$1.put(key$$0, userCategoryVO$$3);
    String string$$0 = parcel$$3.readString();
    userCategoryVO$$3.setItemId(string$$0);
    userCategoryVO$$3.setObjectId(parcel$$3.readString());
    identities$$1.put(identity$$1, userCategoryVO$$3);
    return userCategoryVO$$3;
  }
}
