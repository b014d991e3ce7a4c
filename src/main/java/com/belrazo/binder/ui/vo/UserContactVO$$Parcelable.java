/*
 * Parcels a UserContactVO as an int identity key followed by itemId and objectId. The strings are
 * written only the first time a given IdentityCollection meets the instance. writeToParcel and
 * CREATOR each start a new collection, then hand off to the static write and read. Those two
 * methods keep the same field order and key rules, so either side can be reused when the object
 * sits inside a larger parcelled graph.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserContactVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<UserContactVO> {

  /**
   * Held for the lifetime of the wrapper and returned by getParcel.
   */
  private UserContactVO userContactVO$$0;

  public UserContactVO$$Parcelable(UserContactVO userContactVO$$2) {
    userContactVO$$0 = userContactVO$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    // The flags value is passed through to write.
    write(userContactVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(UserContactVO userContactVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(userContactVO$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identities$$0.put(userContactVO$$1);
      parcel$$1.writeInt(identity$$0);
      // The field order here is the order read consumes: itemId, then objectId.
      parcel$$1.writeString(userContactVO$$1.getItemId());
      parcel$$1.writeString(userContactVO$$1.getObjectId());
    }
  }

  @Override
  public UserContactVO getParcel() {
    return userContactVO$$0;
  }

  public static final Parcelable.Creator<UserContactVO$$Parcelable> CREATOR = new Parcelable.Creator<UserContactVO$$Parcelable>() {
    @Override
    public UserContactVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new UserContactVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserContactVO$$Parcelable[] newArray(int size) {
      return new UserContactVO$$Parcelable[size];
    }
  };

  public static UserContactVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    // Keys already in the collection resolve to the stored object, so shared references come back
    // as one instance rather than copies.
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (UserContactVO) identities$$1.get(identity$$1);
    }
    // Example: reading key 5 for the first time reserves a separate slot, puts the new object
    // there, sets both strings, then stores it under 5 as well.
    int key$$0 = identities$$1.reserve();
    UserContactVO userContactVO$$3 = new UserContactVO();
    identities$$1.put(key$$0, userContactVO$$3);
    String string$$0 = parcel$$3.readString();
    userContactVO$$3.setItemId(string$$0);
    userContactVO$$3.setObjectId(parcel$$3.readString());
    identities$$1.put(identity$$1, userContactVO$$3);
    return userContactVO$$3;
  }
}
