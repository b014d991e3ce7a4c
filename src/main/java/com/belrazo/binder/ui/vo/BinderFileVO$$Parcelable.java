/*
 * Parcels a BinderFileVO as an identity key, its sign-file flag, its item id and its object id,
 * and rebuilds it from that same sequence. write and read share an IdentityCollection. An instance
 * already handled in the current pass is therefore written, or resolved, as its key alone.
 * writeToParcel and the CREATOR open a fresh collection on each call, which limits that sharing to
 * one top-level operation.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFileVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFileVO>
{

    public BinderFileVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFileVO binderfilevo)
    {
        binderFileVO = binderfilevo;
    }

    public static com.belrazo.binder.ui.vo.BinderFileVO read(Parcel parcel, IdentityCollection parcelidentitymap)
    {
        int i = parcel.readInt();
        if(!parcelidentitymap.containsKey(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.reserve();
            com.belrazo.binder.ui.vo.BinderFileVO binderfilevo = new com.belrazo.binder.ui.vo.BinderFileVO();
            parcelidentitymap.put(j, binderfilevo);
            // The flag travels as an int: 1 reads back as true and any other value as false, so a
            // written 0 comes back false.
            binderfilevo.setSignFile(parcel.readInt() == 1);
            binderfilevo.setItemId(parcel.readString());
            binderfilevo.setObjectId(parcel.readString());
            parcelidentitymap.put(i, binderfilevo);
            return binderfilevo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.isReserved(i))
        {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            // Reached when the key is known and not reserved. The earlier instance is returned and
            // nothing more is read for it.
            return (com.belrazo.binder.ui.vo.BinderFileVO)parcelidentitymap.get(i);
        }
    }

    public static void write(com.belrazo.binder.ui.vo.BinderFileVO binderfilevo, Parcel parcel, int i, IdentityCollection parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.getKey(binderfilevo);
        if(j != -1)
        {
            parcel.writeInt(j);
            return;
        } else
        {
            parcel.writeInt(parcelidentitymap.put(binderfilevo));
            // The order here fixes the wire layout: key, flag, item id, object id. read consumes
            // exactly this sequence, so changing one side alone shifts every later value.
            parcel.writeInt(binderfilevo.isSignFile() ? 1 : 0);
            parcel.writeString(binderfilevo.getItemId());
            parcel.writeString(binderfilevo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.BinderFileVO getParcel()
    {
        return binderFileVO;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(binderFileVO, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable[] newArray(int i)
        {
            // Returns an array of i empty slots, as the Creator contract requires for typed
            // arrays.
            return new com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.BinderFileVO binderFileVO;

}
