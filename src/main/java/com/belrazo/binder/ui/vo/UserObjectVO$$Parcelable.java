/*
 * Converts a UserObjectVO to and from an Android Parcel. The wrapper keeps one instance. write
 * records it in an IdentityCollection and writes its key, adding itemId and objectId only when the
 * instance was not yet keyed. read reverses this: it reads the key, returns a stored object for a
 * known key, or otherwise builds a new UserObjectVO and fills it from the next two strings.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserObjectVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<UserObjectVO> {

  /**
   * Source for writeToParcel and result of getParcel.
   */
  private UserObjectVO userObjectVO$$0;

  public UserObjectVO$$Parcelable(UserObjectVO userObjectVO$$2) {
    userObjectVO$$0 = userObjectVO$$2;
  }

  @Override
  public int describeContents() {
    // Zero means no special contents such as file descriptors; the record holds only an int and
    // strings.
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(userObjectVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  /**
   * A key other than -1 means the instance was already written with this collection, so only the
   * key is repeated.
   */
  public static void write(UserObjectVO userObjectVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(userObjectVO$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identities$$0.put(userObjectVO$$1);
      parcel$$1.writeInt(identity$$0);
      parcel$$1.writeString(userObjectVO$$1.getItemId());
      parcel$$1.writeString(userObjectVO$$1.getObjectId());
    }
  }

  @Override
  public UserObjectVO getParcel() {
    return userObjectVO$$0;
  }

  public static final Parcelable.Creator<UserObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<UserObjectVO$$Parcelable>() {
    @Override
    public UserObjectVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new UserObjectVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserObjectVO$$Parcelable[] newArray(int size) {
      return new UserObjectVO$$Parcelable[size];
    }
  };

  public static UserObjectVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (UserObjectVO) identities$$1.get(identity$$1);
    }
    // The reserved slot is filled with the object right away, and the stream key is mapped only
    // after both strings are set.
    int key$$0 = identities$$1.reserve();
    UserObjectVO userObjectVO$$3 = new UserObjectVO();
    identities$$1.put(key$$0, userObjectVO$$3);
    String string$$0 = parcel$$3.readString();
    userObjectVO$$3.setItemId(string$$0);
    userObjectVO$$3.setObjectId(parcel$$3.readString());
    identities$$1.put(identity$$1, userObjectVO$$3);
    return userObjectVO$$3;
  }
}
