/*
 * Wraps a WorkflowMilestoneVO for Android parcelling. The record is an int identity key and, when
 * the instance is first keyed in the IdentityCollection, the itemId and objectId strings. write
 * produces this record and read consumes it in the same order. The wrapper methods create the
 * collection that both share within one parcel. read returns an already-mapped object for a
 * repeated key, and throws ParcelerRuntimeException if that key is still only reserved.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class WorkflowMilestoneVO$$Parcelable implements android.os.Parcelable, ParcelWrapper<WorkflowMilestoneVO> {

  /**
   * The instance parcelled by writeToParcel and returned by getParcel.
   */
  private WorkflowMilestoneVO workflowMilestoneVO$$0;

  public WorkflowMilestoneVO$$Parcelable(WorkflowMilestoneVO workflowMilestoneVO$$2) {
    workflowMilestoneVO$$0 = workflowMilestoneVO$$2;
  }

  @Override
  public int describeContents() {
    // Always zero: nothing in the record needs special marshalling flags.
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    // Each top-level write starts empty, so this instance is keyed fresh and its strings follow.
    write(workflowMilestoneVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(WorkflowMilestoneVO workflowMilestoneVO$$1, android.os.Parcel parcel$$1, int flags$$0, IdentityCollection identities$$0) {
    int identity$$0 = identities$$0.getKey(workflowMilestoneVO$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      // put both records the instance and returns the key written next.
      identity$$0 = identities$$0.put(workflowMilestoneVO$$1);
      parcel$$1.writeInt(identity$$0);
      parcel$$1.writeString(workflowMilestoneVO$$1.getItemId());
      parcel$$1.writeString(workflowMilestoneVO$$1.getObjectId());
    }
  }

  @Override
  public WorkflowMilestoneVO getParcel() {
    return workflowMilestoneVO$$0;
  }

  public static final Parcelable.Creator<WorkflowMilestoneVO$$Parcelable> CREATOR = new Parcelable.Creator<WorkflowMilestoneVO$$Parcelable>() {
    @Override
    public WorkflowMilestoneVO$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      // The read result is wrapped, so callers get the object back through getParcel.
      return new WorkflowMilestoneVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public WorkflowMilestoneVO$$Parcelable[] newArray(int size) {
      return new WorkflowMilestoneVO$$Parcelable[size];
    }
  };

  public static WorkflowMilestoneVO read(android.os.Parcel parcel$$3, IdentityCollection identities$$1) {
    int identity$$1 = parcel$$3.readInt();
    if (identities$$1.containsKey(identity$$1)) {
      if (identities$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (WorkflowMilestoneVO) identities$$1.get(identity$$1);
    }
    int key$$0 = identities$$1.reserve();
    WorkflowMilestoneVO workflowMilestoneVO$$3 = new WorkflowMilestoneVO();
    identities$$1.put(key$$0, workflowMilestoneVO$$3);
    // Strings are read in write's order, itemId then objectId; a null written on one side comes
    // back as null.
    String string$$0 = parcel$$3.readString();
    workflowMilestoneVO$$3.setItemId(string$$0);
    workflowMilestoneVO$$3.setObjectId(parcel$$3.readString());
    // Maps the stream's key to the finished object so repeated keys in this read return it.
    identities$$1.put(identity$$1, workflowMilestoneVO$$3);
    return workflowMilestoneVO$$3;
  }
}
