/*
 * Moves a BinderFeedVO across an Android Parcel as a key followed by its item id and object id.
 * The static write assigns the key from a shared IdentityCollection. read uses that key either to
 * rebuild the instance or to hand back one it already rebuilt, so a feed referenced twice in one
 * pass arrives as one shared object. The Parcelable methods and the CREATOR are the entry points,
 * and each begins with a new collection.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderFeedVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFeedVO>
{

    public BinderFeedVO$$Parcelable(com.belrazo.binder.ui.vo.BinderFeedVO binderfeedvo)
    {
        binderFeedVO = binderfeedvo;
    }

    public static com.belrazo.binder.ui.vo.BinderFeedVO read(Parcel parcel, IdentityCollection parcelidentitymap)
    {
        int i = parcel.readInt();
        if(!parcelidentitymap.containsKey(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.reserve();
            com.belrazo.binder.ui.vo.BinderFeedVO binderfeedvo = new com.belrazo.binder.ui.vo.BinderFeedVO();
            parcelidentitymap.put(j, binderfeedvo);
            binderfeedvo.setItemId(parcel.readString());
            binderfeedvo.setObjectId(parcel.readString());
            // Also records the instance under the key read from the stream, so later occurrences
            // of that key resolve to it.
            parcelidentitymap.put(i, binderfeedvo);
            return binderfeedvo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.isReserved(i))
        {
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            return (com.belrazo.binder.ui.vo.BinderFeedVO)parcelidentitymap.get(i);
        }
    }

    /**
     * Example: writing the same feed twice with one collection emits the key plus two strings the
     * first time. The second time it emits only that key, because getKey now finds the instance.
     */
    public static void write(com.belrazo.binder.ui.vo.BinderFeedVO binderfeedvo, Parcel parcel, int i, IdentityCollection parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.getKey(binderfeedvo);
        if(j != -1)
        {
            parcel.writeInt(j);
            return;
        } else
        {
            parcel.writeInt(parcelidentitymap.put(binderfeedvo));
            parcel.writeString(binderfeedvo.getItemId());
            parcel.writeString(binderfeedvo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.BinderFeedVO getParcel()
    {
        return binderFeedVO;
    }

    /**
     * Zero declares that the parcelled content holds no special objects such as file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(binderFeedVO, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // Reading starts at the parcel's current position, so it must line up with where
            // writeToParcel began writing.
            return new com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable[] newArray(int i)
        {
            return new com.belrazo.binder.ui.vo.BinderFeedVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.BinderFeedVO binderFeedVO;

}
