/*
 * Supports parcelling a UserRelationVO by wrapping it. writeToParcel starts a new
 * IdentityCollection and calls write. write emits the instance's key and, the first time only, its
 * itemId and objectId. CREATOR.createFromParcel mirrors this through read, so a parcel written by
 * write must be read by read with strings in the same itemId-then-objectId order.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserRelationVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<UserRelationVO> {

  /**
   * The relation value carried by this wrapper.
   */
  private UserRelationVO userRelationVO$$0;

  public UserRelationVO$$Parcelable(UserRelationVO userRelationVO$$2) {
    userRelationVO$$0 = userRelationVO$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    // A fresh collection per parcel means the wrapped instance always gets a full record here.
    write(userRelationVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(UserRelationVO userRelationVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(userRelationVO$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identities$$0.put(userRelationVO$$1);
      parcel$$1.writeInt(identity$$0);
      // Swapping these two writes without changing read would load each id into the other field.
      parcel$$1.writeString(userRelationVO$$1.getItemId());
      parcel$$1.writeString(userRelationVO$$1.getObjectId());
    }
  }

  @Override
  public UserRelationVO getParcel() {
    return userRelationVO$$0;
  }

  public static final Parcelable.Creator<UserRelationVO$$Parcelable> CREATOR = new Parcelable.Creator<UserRelationVO$$Parcelable>() {
    @Override
    public UserRelationVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new UserRelationVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserRelationVO$$Parcelable[] newArray(int size) {
      // Required by Parcelable.Creator for typed arrays; the elements start as null.
      return new UserRelationVO$$Parcelable[size];
    }
  };

  public static UserRelationVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    // Reaching a reserved key means the instance is still being built higher in the same read, so
    // deserialization stops with the exception below instead of returning it.
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (UserRelationVO) identities$$1.get(identity$$1);
    }
    int key$$0 = identities$$1.reserve();
    // Uses the no-argument constructor, then fills fields through setters.
    UserRelationVO userRelationVO$$3 = new UserRelationVO();
    identities$$1.put(key$$0, userRelationVO$$3);
    String string$$0 = parcel$$3.readString();
    userRelationVO$$3.setItemId(string$$0);
    userRelationVO$$3.setObjectId(parcel$$3.readString());
    identities$$1.put(identity$$1, userRelationVO$$3);
    return userRelationVO$$3;
  }
}
