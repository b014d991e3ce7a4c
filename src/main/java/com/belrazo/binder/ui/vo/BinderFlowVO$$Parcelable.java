/*
 * Serializes a BinderFlowVO into an Android Parcel and back, carrying only an identity key, the
 * item id and the object id. The static read and write methods do the work against an
 * IdentityCollection that maps keys to instances. This lets a flow met a second time in the same
 * pass be written as its key and restored as the same object. writeToParcel and
 * CREATOR.createFromParcel are the outside entry points, and each supplies a new, empty
 * collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFlowVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFlowVO>
{

    public BinderFlowVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFlowVO binderflowvo)
    {
        // getParcel hands back this same reference.
        binderFlowVO = binderflowvo;
    }

    public static com.belrazo.binder.ui.vo.BinderFlowVO read(Parcel parcel, IdentityCollection parcelidentitymap)
    {
        int i = parcel.readInt();
        // An unseen key means the full record follows in the stream and must be read now.
        if(!parcelidentitymap.containsKey(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.reserve();
            com.belrazo.binder.ui.vo.BinderFlowVO binderflowvo = new com.belrazo.binder.ui.vo.BinderFlowVO();
            parcelidentitymap.put(j, binderflowvo);
            binderflowvo.setItemId(parcel.readString());
            binderflowvo.setObjectId(parcel.readString());
            // After this the key maps to a finished instance, so a later read of the same key
            // takes the cached path below.
            parcelidentitymap.put(i, binderflowvo);
            return binderflowvo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.isReserved(i))
        {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            return (com.belrazo.binder.ui.vo.BinderFlowVO)parcelidentitymap.get(i);
        }
    }

    public static void write(com.belrazo.binder.ui.vo.BinderFlowVO binderflowvo, Parcel parcel, int i, IdentityCollection parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.getKey(binderflowvo);
        if(j != -1)
        {
            parcel.writeInt(j);
            return;
        } else
        {
            // put registers the instance, and the key it returns is written first, ahead of the
            // strings.
            parcel.writeInt(parcelidentitymap.put(binderflowvo));
            parcel.writeString(binderflowvo.getItemId());
            parcel.writeString(binderflowvo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.BinderFlowVO getParcel()
    {
        return binderFlowVO;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(binderFlowVO, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFlowVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFlowVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.BinderFlowVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Uses the same field order as write, so the two must change together.
            return new com.belrazo.binder.ui.vo.BinderFlowVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public com.belrazo.binder.ui.vo.BinderFlowVO$$Parcelable[] newArray(int i)
        {
            return new com.belrazo.binder.ui.vo.BinderFlowVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.BinderFlowVO binderFlowVO;

}
