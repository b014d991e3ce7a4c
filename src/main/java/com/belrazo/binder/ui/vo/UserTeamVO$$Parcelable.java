/*
 * Sends a UserTeamVO through an Android Parcel and rebuilds it. The static write and read exchange
 * an int identity key from an IdentityCollection, followed, for a newly keyed instance, by itemId
 * and objectId. Repeated instances cost one int and are restored as the same object. The wrapper's
 * writeToParcel and CREATOR supply a fresh collection per parcel.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserTeamVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<UserTeamVO> {

  /**
   * The team value object given to the constructor, exposed by getParcel.
   */
  private UserTeamVO userTeamVO$$0;

  public UserTeamVO$$Parcelable(UserTeamVO userTeamVO$$2) {
    userTeamVO$$0 = userTeamVO$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(userTeamVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(UserTeamVO userTeamVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(userTeamVO$$1);
    if (identity$$0 != -1) {
      // Already keyed in this collection: writing the key alone is enough for read to return the
      // earlier object.
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identities$$0.put(userTeamVO$$1);
      parcel$$1.writeInt(identity$$0);
      parcel$$1.writeString(userTeamVO$$1.getItemId());
      parcel$$1.writeString(userTeamVO$$1.getObjectId());
    }
  }

  @Override
  public UserTeamVO getParcel() {
    return userTeamVO$$0;
  }

  public static final Parcelable.Creator<UserTeamVO$$Parcelable> CREATOR = new Parcelable.Creator<UserTeamVO$$Parcelable>() {
    @Override
    public UserTeamVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      // read consumes the key and, for a new instance, the two strings before the wrapper is made.
      return new UserTeamVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserTeamVO$$Parcelable[] newArray(int size) {
      return new UserTeamVO$$Parcelable[size];
    }
  };

  public static UserTeamVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (UserTeamVO) identities$$1.get(identity$$1);
    }
    // Reserving before construction lets a reentrant read of the same instance be caught as a
    // loop.
    int key$$0 = identities$$1.reserve();
    UserTeamVO userTeamVO$$3 = new UserTeamVO();
    identities$$1.put(key$$0, userTeamVO$$3);
    String string$$0 = parcel$$3.readString();
    userTeamVO$$3.setItemId(string$$0);
    userTeamVO$$3.setObjectId(parcel$$3.readString());
    // Stored under the parcel's key only after both setters ran, so lookups by this key see a
    // complete object.
    identities$$1.put(identity$$1, userTeamVO$$3);
    return userTeamVO$$3;
  }
}
