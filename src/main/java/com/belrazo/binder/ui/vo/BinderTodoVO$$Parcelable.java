/*
 * Lets a BinderTodoVO cross a Parcel: write emits an identity int, then the item id and object id,
 * and read consumes the same sequence. Both work against an IdentityCollection that the wrapper
 * creates fresh per top-level call, so a repeated instance is written as a bare key and restored
 * as the same object.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderTodoVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTodoVO> {

    private BinderTodoVO binderTodoVO;

    public BinderTodoVO$$Parcelable(BinderTodoVO binderTodoVO) {
        this.binderTodoVO = binderTodoVO;
    }

    @Override
    public BinderTodoVO getParcel() {
        return binderTodoVO;
    }

    public static final Creator<BinderTodoVO$$Parcelable> CREATOR = new Creator<BinderTodoVO$$Parcelable>() {
        @Override
        public BinderTodoVO$$Parcelable createFromParcel(Parcel parcel) {
            // A new IdentityCollection per parcel means identities are never matched across
            // separate parcels.
            return new BinderTodoVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTodoVO$$Parcelable[] newArray(int size) {
            return new BinderTodoVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(binderTodoVO, parcel, flags, new IdentityCollection());
    }

    public static BinderTodoVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (BinderTodoVO)identityMap.get(identity);
            }
        } else {
            int key = identityMap.reserve();
            BinderTodoVO vo = new BinderTodoVO();
            identityMap.put(key, vo);
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            // Mapping the stream identity last means a later read of the same int returns this
            // object.
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(BinderTodoVO binderTodoVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderTodoVO);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The int returned by put is what read later takes as the identity.
            parcel.writeInt(identityMap.put(binderTodoVO));
            parcel.writeString(binderTodoVO.getItemId());
            parcel.writeString(binderTodoVO.getObjectId());
        }
    }
}
