/*
 * Serializes a BinderTransactionVO into a Parcel and back. The static write stores an identity key
 * and, the first time an instance is seen, its item id and object id; read takes the key, returns
 * an earlier instance for a known key, or builds one from the two strings. Wrapper entry points
 * open a new IdentityCollection each time.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderTransactionVO$$Parcelable implements Parcelable, ParcelWrapper<BinderTransactionVO> {

    /**
     * The wrapped VO, returned as is by getParcel.
     */
    private BinderTransactionVO binderTransactionVO;

    public BinderTransactionVO$$Parcelable(BinderTransactionVO binderTransactionVO) {
        this.binderTransactionVO = binderTransactionVO;
    }

    @Override
    public BinderTransactionVO getParcel() {
        return binderTransactionVO;
    }

    public static final Creator<BinderTransactionVO$$Parcelable> CREATOR = new Creator<BinderTransactionVO$$Parcelable>() {
        @Override
        public BinderTransactionVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderTransactionVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderTransactionVO$$Parcelable[] newArray(int size) {
            return new BinderTransactionVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(binderTransactionVO, parcel, flags, new IdentityCollection());
    }

    public static BinderTransactionVO read(Parcel parcel, IdentityCollection identityMap) {
        // Every record starts with this int.
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (BinderTransactionVO)identityMap.get(identity);
            }
        } else {
            int key = identityMap.reserve();
            BinderTransactionVO vo = new BinderTransactionVO();
            identityMap.put(key, vo);
            // Must stay in the same order as the writeString calls in write, or item id and object
            // id come back swapped.
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(BinderTransactionVO binderTransactionVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderTransactionVO);
        // Key -1 means first sight in this collection; e.g. writing the same transaction twice
        // yields key, item id, object id, key.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderTransactionVO));
            parcel.writeString(binderTransactionVO.getItemId());
            parcel.writeString(binderTransactionVO.getObjectId());
        }
    }
}
