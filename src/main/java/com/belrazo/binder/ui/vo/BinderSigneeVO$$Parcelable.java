/*
 * Parcels a BinderSigneeVO as an identity int plus two strings, item id then object id. Each
 * top-level write or CREATOR read opens its own IdentityCollection, while the static read and
 * write accept a shared one, so a signee met twice in one parcel is stored once and restored as
 * one object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderSigneeVO$$Parcelable implements Parcelable, ParcelWrapper<BinderSigneeVO> {

    private BinderSigneeVO binderSigneeVO;

    public BinderSigneeVO$$Parcelable(BinderSigneeVO binderSigneeVO) {
        this.binderSigneeVO = binderSigneeVO;
    }

    @Override
    public BinderSigneeVO getParcel() {
        return binderSigneeVO;
    }

    /**
     * The Parcelable contract requires this static field; createFromParcel reads from the parcel's
     * current position.
     */
    public static final Creator<BinderSigneeVO$$Parcelable> CREATOR = new Creator<BinderSigneeVO$$Parcelable>() {
        @Override
        public BinderSigneeVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderSigneeVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderSigneeVO$$Parcelable[] newArray(int size) {
            return new BinderSigneeVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(binderSigneeVO, parcel, flags, new IdentityCollection());
    }

    public static BinderSigneeVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // Returning the stored instance keeps shared references shared after reading.
                return (BinderSigneeVO)identityMap.get(identity);
            }
        } else {
            int key = identityMap.reserve();
            BinderSigneeVO vo = new BinderSigneeVO();
            identityMap.put(key, vo);
            // These two reads mirror the two writeString calls in write, in the same order.
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(BinderSigneeVO binderSigneeVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderSigneeVO);
        // Any key other than -1 marks a signee already written with this collection, so only that
        // key goes out.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderSigneeVO));
            parcel.writeString(binderSigneeVO.getItemId());
            parcel.writeString(binderSigneeVO.getObjectId());
        }
    }
}
