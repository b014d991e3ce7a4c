/*
 * Parcels a BizGroupUnitVO, writing an identity int and, for a new instance, item id then object
 * id; reading mirrors that order. Identities are tracked in an IdentityCollection made fresh per
 * writeToParcel or createFromParcel, so a unit written twice in one pass is stored once and read
 * back as a single instance.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BizGroupUnitVO$$Parcelable implements Parcelable, ParcelWrapper<BizGroupUnitVO> {

    private BizGroupUnitVO bizGroupUnitVO;

    public BizGroupUnitVO$$Parcelable(BizGroupUnitVO bizGroupUnitVO) {
        this.bizGroupUnitVO = bizGroupUnitVO;
    }

    @Override
    public BizGroupUnitVO getParcel() {
        return bizGroupUnitVO;
    }

    public static final Creator<BizGroupUnitVO$$Parcelable> CREATOR = new Creator<BizGroupUnitVO$$Parcelable>() {
        @Override
        public BizGroupUnitVO$$Parcelable createFromParcel(Parcel parcel) {
            // Builds the wrapper by reading from the parcel's current position with a new identity
            // map.
            return new BizGroupUnitVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public BizGroupUnitVO$$Parcelable[] newArray(int size) {
            return new BizGroupUnitVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(bizGroupUnitVO, parcel, flags, new IdentityCollection());
    }

    public static BizGroupUnitVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // Returning the stored object makes a repeated identity resolve to one instance,
                // e.g. identity k appearing twice yields one unit.
                return (BizGroupUnitVO)identityMap.get(identity);
            }
        } else {
            int key = identityMap.reserve();
            BizGroupUnitVO vo = new BizGroupUnitVO();
            identityMap.put(key, vo);
            // Same order as the writeString calls below; changing one side alone crosses the ids.
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(BizGroupUnitVO bizGroupUnitVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(bizGroupUnitVO);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put registers the unit, and its returned key is the identity read will see.
            parcel.writeInt(identityMap.put(bizGroupUnitVO));
            parcel.writeString(bizGroupUnitVO.getItemId());
            parcel.writeString(bizGroupUnitVO.getObjectId());
        }
    }
}
