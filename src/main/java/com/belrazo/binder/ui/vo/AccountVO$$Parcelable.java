/*
 * Wraps an AccountVO so Android can pass it through a Parcel, storing only its item id and object
 * id. writeToParcel and the CREATOR each start a fresh IdentityCollection and hand it to the
 * static write and read methods. Those methods put an integer key in front of every instance, so
 * an instance seen twice in one pass is sent in full once and afterwards only by its key. read
 * must consume values in exactly the order write emits them: key, item id, object id.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AccountVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.AccountVO>
{

    /**
     * Holds the given reference as is; getParcel returns this same reference.
     */
    public AccountVO$$Parcelable(com.belrazo.binder.ui.vo.AccountVO accountvo)
    {
        accountVO = accountvo;
    }

    /**
     * Reads a key, then takes one of two paths. If the key is new, it builds an AccountVO from the
     * two strings that follow. If the key is known, it returns the instance already recorded under
     * it and reads no strings, which matches the key-only form write emits for a repeat.
     */
    public static com.belrazo.binder.ui.vo.AccountVO read(Parcel parcel, IdentityCollection parcelidentitymap)
    {
        int i = parcel.readInt();
        if(!parcelidentitymap.containsKey(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.reserve();
            com.belrazo.binder.ui.vo.AccountVO accountvo = new com.belrazo.binder.ui.vo.AccountVO();
            parcelidentitymap.put(j, accountvo);
            accountvo.setItemId(parcel.readString());
            accountvo.setObjectId(parcel.readString());
            parcelidentitymap.put(i, accountvo);
            return accountvo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.isReserved(i))
        {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            return (com.belrazo.binder.ui.vo.AccountVO)parcelidentitymap.get(i);
        }
    }

    public static void write(com.belrazo.binder.ui.vo.AccountVO accountvo, Parcel parcel, int i, IdentityCollection parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.getKey(accountvo);
        if(j != -1)
        {
            parcel.writeInt(j);
            return;
        } else
        {
            parcel.writeInt(parcelidentitymap.put(accountvo));
            parcel.writeString(accountvo.getItemId());
            parcel.writeString(accountvo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.AccountVO getParcel()
    {
        return accountVO;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // A new collection on each call means keys never carry over between separate writeToParcel
        // calls.
        write(accountVO, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.AccountVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.AccountVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.AccountVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new com.belrazo.binder.ui.vo.AccountVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public com.belrazo.binder.ui.vo.AccountVO$$Parcelable[] newArray(int i)
        {
            return new com.belrazo.binder.ui.vo.AccountVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.AccountVO accountVO;

}
