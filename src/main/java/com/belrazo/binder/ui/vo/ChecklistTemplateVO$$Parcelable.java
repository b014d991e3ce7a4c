/*
 * Moves a ChecklistTemplateVO through an Android Parcel using Parceler's identity scheme.
 * writeToParcel and CREATOR each start a fresh IdentityCollection and hand off to the static write
 * and read, which other wrappers may also call with a shared map. Each new instance goes out as an
 * int id followed by its item id and object id, while an instance already in the map goes out as
 * its id alone.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ChecklistTemplateVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.ChecklistTemplateVO> {

	private com.belrazo.binder.ui.vo.ChecklistTemplateVO vo;

	public ChecklistTemplateVO$$Parcelable(com.belrazo.binder.ui.vo.ChecklistTemplateVO wrapped) {
		vo = wrapped;
	}

	public static final Parcelable.Creator<ChecklistTemplateVO$$Parcelable> CREATOR = new Parcelable.Creator<ChecklistTemplateVO$$Parcelable>() {
		public ChecklistTemplateVO$$Parcelable createFromParcel(Parcel parcel) {
			return new ChecklistTemplateVO$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public ChecklistTemplateVO$$Parcelable[] newArray(int size) {
			return new ChecklistTemplateVO$$Parcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(vo, parcel, flags, new IdentityCollection());
	}

	public static com.belrazo.binder.ui.vo.ChecklistTemplateVO read(Parcel parcel, IdentityCollection identityMap) {
		int serializedId = parcel.readInt();
		// A known id points back to an object read earlier in this pass; if its slot is still only
		// reserved, that object is unfinished, so reading stops with an exception.
		if (identityMap.containsKey(serializedId)) {
			if (identityMap.isReserved(serializedId)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.belrazo.binder.ui.vo.ChecklistTemplateVO) identityMap.get(serializedId);
			}
		} else {
			int assignedId = identityMap.reserve();
			com.belrazo.binder.ui.vo.ChecklistTemplateVO instance = new ChecklistTemplateVO();
			identityMap.put(assignedId, instance);
			// The order must match write exactly: item id first, then object id.
			instance.setItemId(parcel.readString());
			instance.setObjectId(parcel.readString());
			// Registering under the id from the stream makes later back-references with that id
			// return this same object.
			identityMap.put(serializedId, instance);
			return instance;
		}
	}

	public static void write(com.belrazo.binder.ui.vo.ChecklistTemplateVO instance, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(instance);
		// getKey gives -1 for an instance not yet in the map, so only a first sighting writes the
		// fields.
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(instance));
			parcel.writeString(instance.getItemId());
			parcel.writeString(instance.getObjectId());
		}
	}

	public com.belrazo.binder.ui.vo.ChecklistTemplateVO getParcel() {
		return vo;
	}

}
