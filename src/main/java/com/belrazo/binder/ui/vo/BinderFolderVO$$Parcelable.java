/*
 * Lets a BinderFolderVO travel inside an Android Parcel as three values: an integer identity key,
 * the item id and the object id. Writing and reading both go through static methods that take an
 * IdentityCollection. The collection tracks instances by key, so repeats within one pass shrink to
 * the key alone and are restored as one shared object. Top-level calls through writeToParcel or
 * the CREATOR each start a fresh collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFolderVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFolderVO>
{

    public BinderFolderVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFolderVO binderfoldervo)
    {
        binderFolderVO = binderfoldervo;
    }

    public static com.belrazo.binder.ui.vo.BinderFolderVO read(Parcel parcel, IdentityCollection parcelidentitymap)
    {
        int i = parcel.readInt();
        if(!parcelidentitymap.containsKey(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.reserve();
            com.belrazo.binder.ui.vo.BinderFolderVO binderfoldervo = new com.belrazo.binder.ui.vo.BinderFolderVO();
            parcelidentitymap.put(j, binderfoldervo);
            // The item id is read before the object id because write emits them in that order.
            // Swapping either side alone would swap the two ids on arrival.
            binderfoldervo.setItemId(parcel.readString());
            binderfoldervo.setObjectId(parcel.readString());
            parcelidentitymap.put(i, binderfoldervo);
            return binderfoldervo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.isReserved(i))
        {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            // If the key maps to an object of another type, this cast throws ClassCastException.
            return (com.belrazo.binder.ui.vo.BinderFolderVO)parcelidentitymap.get(i);
        }
    }

    public static void write(com.belrazo.binder.ui.vo.BinderFolderVO binderfoldervo, Parcel parcel, int i, IdentityCollection parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.getKey(binderfoldervo);
        if(j != -1)
        {
            // Key-only record: read resolves it from its map without reading any strings.
            parcel.writeInt(j);
            return;
        } else
        {
            parcel.writeInt(parcelidentitymap.put(binderfoldervo));
            parcel.writeString(binderfoldervo.getItemId());
            parcel.writeString(binderfoldervo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.BinderFolderVO getParcel()
    {
        return binderFolderVO;
    }

    public int describeContents()
    {
        // No file descriptors or other special objects are written, hence zero.
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // Example: parcelling one folder writes its new key, then its two ids.
        write(binderFolderVO, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable[] newArray(int i)
        {
            return new com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.BinderFolderVO binderFolderVO;

}
