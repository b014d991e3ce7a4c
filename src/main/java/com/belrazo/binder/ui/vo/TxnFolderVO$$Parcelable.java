/*
 * Lets a TxnFolderVO travel through an Android Parcel: writeToParcel flattens the held instance
 * through the static write, and CREATOR rebuilds a new one through read. Both directions use an
 * IdentityCollection of int keys. Each record starts with a key. A first-seen instance is followed
 * by itemId and then objectId. A repeat within the same collection is written as the key alone.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class TxnFolderVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<TxnFolderVO> {

  /**
   * Instance given at construction or rebuilt by CREATOR; getParcel returns this same reference.
   */
  private TxnFolderVO txnFolderVO$$0;

  public TxnFolderVO$$Parcelable(TxnFolderVO txnFolderVO$$2) {
    txnFolderVO$$0 = txnFolderVO$$2;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(txnFolderVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  /**
   * Example: writing one instance twice with the same collection emits key k, itemId, objectId,
   * then k alone the second time.
   */
  public static void write(TxnFolderVO txnFolderVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(txnFolderVO$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identities$$0.put(txnFolderVO$$1);
      parcel$$1.writeInt(identity$$0);
      // itemId goes before objectId because read calls setItemId first; the two orders must stay
      // in step. Null ids are written and read back as null.
      parcel$$1.writeString(txnFolderVO$$1.getItemId());
      parcel$$1.writeString(txnFolderVO$$1.getObjectId());
    }
  }

  @Override
  public TxnFolderVO getParcel() {
    return txnFolderVO$$0;
  }

  public static final Parcelable.Creator<TxnFolderVO$$Parcelable> CREATOR = new Parcelable.Creator<TxnFolderVO$$Parcelable>() {
    @Override
    public TxnFolderVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new TxnFolderVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public TxnFolderVO$$Parcelable[] newArray(int size) {
      return new TxnFolderVO$$Parcelable[size];
    }
  };

  public static TxnFolderVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (TxnFolderVO) identities$$1.get(identity$$1);
    }
    // The new object is registered under a freshly reserved key before its strings are read.
    int key$$0 = identities$$1.reserve();
    TxnFolderVO txnFolderVO$$3 = new TxnFolderVO();
    identities$$1.put(key$$0, txnFolderVO$$3);
    String string$$0 = parcel$$3.readString();
    txnFolderVO$$3.setItemId(string$$0);
    txnFolderVO$$3.setObjectId(parcel$$3.readString());
    // Registering under the stream's key makes later records with this key in the same collection
    // return this instance instead of reading strings again.
    identities$$1.put(identity$$1, txnFolderVO$$3);
    return txnFolderVO$$3;
  }
}
