/*
 * Packs a BinderObjectVO into an Android Parcel as an identity key followed by three strings: the
 * inner object id, the item id and the object id. The static write and read work against a shared
 * IdentityCollection that maps keys to instances. Within one pass, a repeated object is therefore
 * sent as its key and rebuilt as the same instance. writeToParcel and the CREATOR are the entry
 * points and begin a new collection each time.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderObjectVO>
{

    public BinderObjectVO$$Parcelable(com.belrazo.binder.ui.vo.BinderObjectVO binderobjectvo)
    {
        binderObjectVO = binderobjectvo;
    }

    public static com.belrazo.binder.ui.vo.BinderObjectVO read(Parcel parcel, IdentityCollection parcelidentitymap)
    {
        int i = parcel.readInt();
        if(!parcelidentitymap.containsKey(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.reserve();
            com.belrazo.binder.ui.vo.BinderObjectVO binderobjectvo = new com.belrazo.binder.ui.vo.BinderObjectVO();
            parcelidentitymap.put(j, binderobjectvo);
            // Three strings are read here to match the three that write emits, with the inner
            // object id first in both places.
            binderobjectvo.setInnerObjectId(parcel.readString());
            binderobjectvo.setItemId(parcel.readString());
            binderobjectvo.setObjectId(parcel.readString());
            parcelidentitymap.put(i, binderobjectvo);
            return binderobjectvo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.isReserved(i))
        {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            // Cached path: the instance keeps the fields it had when first read, and the stream
            // holds nothing more for it.
            return (com.belrazo.binder.ui.vo.BinderObjectVO)parcelidentitymap.get(i);
        }
    }

    public static void write(com.belrazo.binder.ui.vo.BinderObjectVO binderobjectvo, Parcel parcel, int i, IdentityCollection parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.getKey(binderobjectvo);
        if(j != -1)
        {
            parcel.writeInt(j);
            return;
        } else
        {
            // Example: an object built from a Board, whose inner id equals its object id, still
            // writes that string twice, once per field.
            parcel.writeInt(parcelidentitymap.put(binderobjectvo));
            parcel.writeString(binderobjectvo.getInnerObjectId());
            parcel.writeString(binderobjectvo.getItemId());
            parcel.writeString(binderobjectvo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.BinderObjectVO getParcel()
    {
        // Returns the reference passed to the constructor or rebuilt by the CREATOR.
        return binderObjectVO;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // A new collection here means two separate writeToParcel calls never share keys.
        write(binderObjectVO, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderObjectVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderObjectVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.BinderObjectVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new com.belrazo.binder.ui.vo.BinderObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public com.belrazo.binder.ui.vo.BinderObjectVO$$Parcelable[] newArray(int i)
        {
            return new com.belrazo.binder.ui.vo.BinderObjectVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.BinderObjectVO binderObjectVO;

}
