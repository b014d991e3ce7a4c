/*
 * Moves a BinderPageVO through an Android Parcel as an identity int followed by its item id and
 * object id. writeToParcel and CREATOR each start a fresh IdentityCollection and pass it to the
 * static write and read, whose field orders must match.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderPageVO$$Parcelable implements Parcelable, ParcelWrapper<BinderPageVO> {

    private BinderPageVO binderPageVO;

    public BinderPageVO$$Parcelable(BinderPageVO binderPageVO) {
        this.binderPageVO = binderPageVO;
    }

    @Override
    public BinderPageVO getParcel() {
        return binderPageVO;
    }

    /**
     * Android finds this static field by name to rebuild the wrapper; newArray only allocates
     * empty slots.
     */
    public static final Creator<BinderPageVO$$Parcelable> CREATOR = new Creator<BinderPageVO$$Parcelable>() {
        @Override
        public BinderPageVO$$Parcelable createFromParcel(Parcel parcel) {
            return new BinderPageVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderPageVO$$Parcelable[] newArray(int size) {
            return new BinderPageVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(binderPageVO, parcel, flags, new IdentityCollection());
    }

    public static BinderPageVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // An identity already in the map was read earlier in this pass, so its instance is
        // returned and no strings are consumed.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (BinderPageVO)identityMap.get(identity);
            }
        } else {
            // The VO is stored under a reserved key before its strings are read, then under the
            // stream identity, so later repeats of that identity resolve to it.
            int key = identityMap.reserve();
            BinderPageVO vo = new BinderPageVO();
            identityMap.put(key, vo);
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(BinderPageVO binderPageVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderPageVO);
        // Getting -1 means the VO is new to this collection; otherwise only its key is written,
        // e.g. one VO written twice gives key, two strings, then the key alone.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(binderPageVO));
            parcel.writeString(binderPageVO.getItemId());
            parcel.writeString(binderPageVO.getObjectId());
        }
    }
}
