/*
 * Wraps a BinderWorkflowVO for Android Parcels, writing an identity int then item id and object
 * id. The static read and write share an IdentityCollection within one pass, which the wrapper
 * creates fresh per writeToParcel or createFromParcel call, so one workflow referenced twice is
 * stored once.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BinderWorkflowVO$$Parcelable implements Parcelable, ParcelWrapper<BinderWorkflowVO> {

    private BinderWorkflowVO binderWorkflowVO;

    public BinderWorkflowVO$$Parcelable(BinderWorkflowVO binderWorkflowVO) {
        this.binderWorkflowVO = binderWorkflowVO;
    }

    @Override
    public BinderWorkflowVO getParcel() {
        return binderWorkflowVO;
    }

    public static final Creator<BinderWorkflowVO$$Parcelable> CREATOR = new Creator<BinderWorkflowVO$$Parcelable>() {
        @Override
        public BinderWorkflowVO$$Parcelable createFromParcel(Parcel parcel) {
            // Only identities written within this same parcel payload can match this fresh
            // collection.
            return new BinderWorkflowVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BinderWorkflowVO$$Parcelable[] newArray(int size) {
            return new BinderWorkflowVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(binderWorkflowVO, parcel, flags, new IdentityCollection());
    }

    public static BinderWorkflowVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved identity stops reading with ParcelerRuntimeException; a completed one
            // returns the earlier instance.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (BinderWorkflowVO)identityMap.get(identity);
            }
        } else {
            int key = identityMap.reserve();
            // Uses the no-argument constructor, which BinderWorkflowVO declares explicitly because
            // it also has a two-argument one.
            BinderWorkflowVO vo = new BinderWorkflowVO();
            identityMap.put(key, vo);
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(BinderWorkflowVO binderWorkflowVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(binderWorkflowVO);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // First time: the key from put is written, then the two strings in the order read
            // expects.
            parcel.writeInt(identityMap.put(binderWorkflowVO));
            parcel.writeString(binderWorkflowVO.getItemId());
            parcel.writeString(binderWorkflowVO.getObjectId());
        }
    }
}
