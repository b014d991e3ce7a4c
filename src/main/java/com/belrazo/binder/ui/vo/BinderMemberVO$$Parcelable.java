package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import hq.a_2;
import hq.d_2;
import hq.e_2;

/**
 * This class wraps a BinderMemberVO for Parcel transport. The layout is an int id, the item id
 * string, then the object id string.
 */
public class BinderMemberVO$$Parcelable
    implements Parcelable, d_2<com.belrazo.binder.ui.vo.BinderMemberVO>
{

    public BinderMemberVO$$Parcelable(com.belrazo.binder.ui.vo.BinderMemberVO bindermembervo)
    {
        binderMemberVO = bindermembervo;
    }

    /**
     * The read order must match write exactly. Reordering only one side silently swaps the two
     * ids.
     */
    public static com.belrazo.binder.ui.vo.BinderMemberVO read(Parcel parcel, a_2 parcelidentitymap)
    {
        int i = parcel.readInt();
        if(!parcelidentitymap.a(i))
        {
            // reserve an id while the new instance is being filled
            int j = parcelidentitymap.g();
            com.belrazo.binder.ui.vo.BinderMemberVO bindermembervo = new com.belrazo.binder.ui.vo.BinderMemberVO();
            parcelidentitymap.f(j, bindermembervo);
            bindermembervo.setItemId(parcel.readString());
            bindermembervo.setObjectId(parcel.readString());
            parcelidentitymap.f(i, bindermembervo);
            return bindermembervo;
        }
        // a known id that is still reserved means a construction loop
        if(parcelidentitymap.d(i))
        {
            throw new e_2("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
        } else
        {
            return (com.belrazo.binder.ui.vo.BinderMemberVO)parcelidentitymap.b(i);
        }
    }

    /**
     * The flags argument is unused. A repeated instance writes just its id, with no strings.
     */
    public static void write(com.belrazo.binder.ui.vo.BinderMemberVO bindermembervo, Parcel parcel, int i, a_2 parcelidentitymap)
    {
        // -1 means the instance has not been written yet
        int j = parcelidentitymap.c(bindermembervo);
        if(j != -1)
        {
            parcel.writeInt(j);
            return;
        } else
        {
            // The strings follow only when this is the first write of the instance, which read
            // relies on.
            parcel.writeInt(parcelidentitymap.e(bindermembervo));
            parcel.writeString(bindermembervo.getItemId());
            parcel.writeString(bindermembervo.getObjectId());
            return;
        }
    }

    public com.belrazo.binder.ui.vo.BinderMemberVO getParcel()
    {
        return binderMemberVO;
    }

    /**
     * Zero means no file descriptors are carried.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        // A new map is used per top-level write, so instance sharing holds only within one parcel.
        write(binderMemberVO, parcel, i, new a_2());
    }

    public static final android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable> CREATOR = new android.os.Parcelable.Creator<com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable>() {

        public com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable createFromParcel(Parcel parcel)
        {
            // A new map is used here to match writeToParcel, so the ids line up.
            return new com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable(read(parcel, new a_2()));
        }

        public com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable[] newArray(int i)
        {
            return new com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable[i];
        }

    };
    private com.belrazo.binder.ui.vo.BinderMemberVO binderMemberVO;

}
