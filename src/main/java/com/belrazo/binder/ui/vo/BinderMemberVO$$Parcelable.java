/*
 * Converts a BinderMemberVO to and from an Android Parcel, recording an identity key and then the
 * member's item id and object id. The static write and read share one IdentityCollection per pass.
 * write assigns a key the first time it sees an instance. read reserves a slot while it fills the
 * new instance and then files it under the stream key. A member that appears again in the same
 * pass is written and restored through its key alone, and writeToParcel and the CREATOR each
 * create the collection for their pass.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderMemberVO>
{

    public BinderMemberVO$$Parcelable(com.belrazo.binder.ui.vo.BinderMemberVO bindermembervo)
    {
        binderMemberVO = bindermembervo;
    }

    public static com.belrazo.binder.ui.vo.BinderMemberVO read(Parcel parcel, IdentityCollection parcelidentitymap)
    {
        int i = parcel.readInt();
        if(!parcelidentitymap.containsKey(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.reserve();
            com.belrazo.binder.ui.vo.BinderMemberVO bindermembervo = new com.belrazo.binder.ui.vo.BinderMemberVO();
            parcelidentitymap.put(j, bindermembervo);
            bindermembervo.setItemId(parcel.readString());
            bindermembervo.setObjectId(parcel.readString());
            parcelidentitymap.put(i, bindermembervo);
            return bindermembervo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.isReserved(i))
        {
            // Stops reading with an unchecked exception instead of returning a member whose fields
            // are not yet filled.
            throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            return (com.belrazo.binder.ui.vo.BinderMemberVO)parcelidentitymap.get(i);
        }
    }

    public static void write(com.belrazo.binder.ui.vo.BinderMemberVO bindermembervo, Parcel parcel, int i, IdentityCollection parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.getKey(bindermembervo);
        // Either branch writes exactly one int first, so read can always begin with readInt.
        if(j != -1)
        {
            parcel.writeInt(j);
            return;
        } else
        {
            parcel.writeInt(parcelidentitymap.put(bindermembervo));
            parcel.writeString(bindermembervo.getItemId());
            parcel.writeString(bindermembervo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.BinderMemberVO getParcel()
    {
        return binderMemberVO;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // Passes through to the public static writer, which can also be called directly with a
        // collection shared across several writes.
        write(binderMemberVO, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable[] newArray(int i)
        {
            // Sized to i with every slot null, per the Creator contract.
            return new com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.BinderMemberVO binderMemberVO;

}
