/*
 * Moves a UserBinderVO across an Android Parcel: the wrapper holds one instance, writeToParcel
 * sends it through the static write, and CREATOR calls read to make a new instance on the
 * receiving side. Both directions share an IdentityCollection that maps instances to int keys. The
 * first time an instance is seen, its record is a key followed by itemId and objectId. When that
 * instance was already written with the same collection, the record is only the key.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserBinderVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<UserBinderVO> {

  /**
   * The wrapped instance; getParcel hands back this reference unchanged.
   */
  private UserBinderVO userBinderVO$$0;

  public UserBinderVO$$Parcelable(UserBinderVO userBinderVO$$2) {
    userBinderVO$$0 = userBinderVO$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(userBinderVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  /**
   * For an unseen instance, put assigns its key before the strings go out, so the key always
   * precedes the data in the stream.
   */
  public static void write(UserBinderVO userBinderVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(userBinderVO$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identities$$0.put(userBinderVO$$1);
      parcel$$1.writeInt(identity$$0);
      parcel$$1.writeString(userBinderVO$$1.getItemId());
      parcel$$1.writeString(userBinderVO$$1.getObjectId());
    }
  }

  @Override
  public UserBinderVO getParcel() {
    return userBinderVO$$0;
  }

  public static final Parcelable.Creator<UserBinderVO$$Parcelable> CREATOR = new Parcelable.Creator<UserBinderVO$$Parcelable>() {
    @Override
    public UserBinderVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new UserBinderVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public UserBinderVO$$Parcelable[] newArray(int size) {
      return new UserBinderVO$$Parcelable[size];
    }
  };

  public static UserBinderVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (UserBinderVO) identities$$1.get(identity$$1);
    }
    // The object is registered under a reserved key before its strings are read and under the
    // stream's key afterwards; a key found still reserved triggers the loop error above.
    int key$$0 = identities$$1.reserve();
    UserBinderVO userBinderVO$$3 = new UserBinderVO();
    identities$$1.put(key$$0, userBinderVO$$3);
    String string$$0 = parcel$$3.readString();
    userBinderVO$$3.setItemId(string$$0);
    userBinderVO$$3.setObjectId(parcel$$3.readString());
    identities$$1.put(identity$$1, userBinderVO$$3);
    return userBinderVO$$3;
  }
}
