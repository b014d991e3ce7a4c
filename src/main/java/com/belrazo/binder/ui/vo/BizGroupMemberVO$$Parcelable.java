/*
 * Converts a BizGroupMemberVO to and from an Android Parcel. Each record begins with an identity
 * int; a member seen for the first time in the current IdentityCollection is followed by its item
 * id and object id, while a repeat is the int alone. writeToParcel and CREATOR open a new
 * collection per call, and the static methods let callers share one.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BizGroupMemberVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupMemberVO> {

    /**
     * Held as passed to the constructor and handed back by getParcel.
     */
    private BizGroupMemberVO bizGroupMemberVO;

    public BizGroupMemberVO$$Parcelable(BizGroupMemberVO bizGroupMemberVO) {
        this.bizGroupMemberVO = bizGroupMemberVO;
    }

    @Override
    public BizGroupMemberVO getParcel() {
        return bizGroupMemberVO;
    }

    public static final Creator<BizGroupMemberVO$$Parcelable> CREATOR = new Creator<BizGroupMemberVO$$Parcelable>() {
        @Override
        public BizGroupMemberVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BizGroupMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupMemberVO$$Parcelable[] newArray(int size) {
            return new BizGroupMemberVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(bizGroupMemberVO, parcel, flags, new IdentityCollection());
    }

    public static BizGroupMemberVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A known identity skips the string reads, so the parcel position stays at the next
        // record.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (BizGroupMemberVO)identityMap.get(identity);
            }
        } else {
            // Registration happens before reading the strings and the identity mapping after, so
            // the collection holds the member under both.
            int key = identityMap.reserve();
            BizGroupMemberVO vo = new BizGroupMemberVO();
            identityMap.put(key, vo);
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(BizGroupMemberVO bizGroupMemberVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for a member not yet written with this collection.
        int identity = identityMap.getKey(bizGroupMemberVO);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(bizGroupMemberVO));
            parcel.writeString(bizGroupMemberVO.getItemId());
            parcel.writeString(bizGroupMemberVO.getObjectId());
        }
    }
}
