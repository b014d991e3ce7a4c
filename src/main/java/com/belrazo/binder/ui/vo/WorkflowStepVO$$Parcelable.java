/*
 * Wraps a WorkflowStepVO so it can travel in an Android Parcel. writeToParcel and CREATOR each
 * start a fresh IdentityCollection and hand off to the static write and read. write emits an int
 * identity and, the first time an object is seen, its item id and then its object id. read
 * consumes that same layout in the same order, so the two methods must change together. The shared
 * IdentityCollection lets a step referenced twice in one parcel be written once and restored as
 * one instance.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class WorkflowStepVO$$Parcelable implements Parcelable, ParcelWrapper<WorkflowStepVO> {

    private WorkflowStepVO workflowStepVO;

    public WorkflowStepVO$$Parcelable(WorkflowStepVO workflowStepVO) {
        this.workflowStepVO = workflowStepVO;
    }

    @Override
    public WorkflowStepVO getParcel() {
        return workflowStepVO;
    }

    /**
     * Android uses CREATOR to rebuild the wrapper. Each rebuild reads with a new identity map, so
     * identities from other parcels never match.
     */
    public static final Creator<WorkflowStepVO$$Parcelable> CREATOR = new Creator<WorkflowStepVO$$Parcelable>() {
        @Override
        public WorkflowStepVO$$Parcelable createFromParcel(Parcel parcel) {
            return new WorkflowStepVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public WorkflowStepVO$$Parcelable[] newArray(int size) {
            return new WorkflowStepVO$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(workflowStepVO, parcel, flags, new IdentityCollection());
    }

    /**
     * The identity key comes first. A key already read returns that earlier instance, so two
     * references to one step come back as one object.
     */
    public static WorkflowStepVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved identity belongs to an instance whose reading has not finished. Returning
            // it would hand back a half-built object, so reading stops with an exception.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (WorkflowStepVO)identityMap.get(identity);
            }
        } else {
            // The new step is put under a reserved key before its fields are read, and under the
            // parcel's identity after them. Later references to that identity then resolve to this
            // same object.
            int key = identityMap.reserve();
            WorkflowStepVO vo = new WorkflowStepVO();
            identityMap.put(key, vo);
            vo.setItemId(parcel.readString());
            vo.setObjectId(parcel.readString());
            identityMap.put(identity, vo);
            return vo;
        }
    }

    public static void write(WorkflowStepVO workflowStepVO, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an object not yet written. An object already written goes out as its
        // identity alone, which read maps back to the earlier instance.
        int identity = identityMap.getKey(workflowStepVO);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(workflowStepVO));
            // The order must match read: item id first, then object id.
            parcel.writeString(workflowStepVO.getItemId());
            parcel.writeString(workflowStepVO.getObjectId());
        }
    }
}
