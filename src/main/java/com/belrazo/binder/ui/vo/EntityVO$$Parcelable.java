/*
 * Moves a plain EntityVO through an Android Parcel with Parceler. Both entry points build a new
 * IdentityCollection, so shared references are tracked only within one parcel, then call the
 * static read or write. The stream for one instance is an int id, then the item id, then the
 * object id, and a repeated instance is reduced to its id.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class EntityVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.EntityVO> {

	private com.belrazo.binder.ui.vo.EntityVO vo;

	public EntityVO$$Parcelable(com.belrazo.binder.ui.vo.EntityVO wrapped) {
		vo = wrapped;
	}

	public static final Parcelable.Creator<EntityVO$$Parcelable> CREATOR = new Parcelable.Creator<EntityVO$$Parcelable>() {
		public EntityVO$$Parcelable createFromParcel(Parcel parcel) {
			return new EntityVO$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public EntityVO$$Parcelable[] newArray(int size) {
			return new EntityVO$$Parcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(vo, parcel, flags, new IdentityCollection());
	}

	public static com.belrazo.binder.ui.vo.EntityVO read(Parcel parcel, IdentityCollection identityMap) {
		int serializedId = parcel.readInt();
		if (identityMap.containsKey(serializedId)) {
			// Finding the id still reserved means the object refers to itself before its fields
			// are set, which cannot be resolved, so an exception is thrown.
			if (identityMap.isReserved(serializedId)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.belrazo.binder.ui.vo.EntityVO) identityMap.get(serializedId);
			}
		} else {
			// The slot is reserved before any field is read, matching write, which numbers the
			// instance before writing its fields.
			int assignedId = identityMap.reserve();
			com.belrazo.binder.ui.vo.EntityVO instance = new EntityVO();
			identityMap.put(assignedId, instance);
			instance.setItemId(parcel.readString());
			instance.setObjectId(parcel.readString());
			identityMap.put(serializedId, instance);
			return instance;
		}
	}

	public static void write(com.belrazo.binder.ui.vo.EntityVO instance, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(instance);
		// Any value other than -1 means this instance was already written in the same pass, so
		// only its id is written.
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(instance));
			parcel.writeString(instance.getItemId());
			parcel.writeString(instance.getObjectId());
		}
	}

	public com.belrazo.binder.ui.vo.EntityVO getParcel() {
		return vo;
	}

}
