/*
 * Moves a MeetBinderObjectVO through an Android Parcel with Parceler. writeToParcel and CREATOR
 * each create a new IdentityCollection and pass it to static write and read, so repeated
 * references collapse only within one parcel. Each new instance is an int id followed by item id
 * and object id, while a repeat is just the id.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MeetBinderObjectVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.MeetBinderObjectVO> {

	private com.belrazo.binder.ui.vo.MeetBinderObjectVO vo;

	public MeetBinderObjectVO$$Parcelable(com.belrazo.binder.ui.vo.MeetBinderObjectVO wrapped) {
		vo = wrapped;
	}

	public static final Parcelable.Creator<MeetBinderObjectVO$$Parcelable> CREATOR = new Parcelable.Creator<MeetBinderObjectVO$$Parcelable>() {
		public MeetBinderObjectVO$$Parcelable createFromParcel(Parcel parcel) {
			return new MeetBinderObjectVO$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public MeetBinderObjectVO$$Parcelable[] newArray(int size) {
			return new MeetBinderObjectVO$$Parcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(vo, parcel, flags, new IdentityCollection());
	}

	public static com.belrazo.binder.ui.vo.MeetBinderObjectVO read(Parcel parcel, IdentityCollection identityMap) {
		int serializedId = parcel.readInt();
		if (identityMap.containsKey(serializedId)) {
			// A reserved but unfilled id means a loop back to an object still under construction,
			// which read cannot resolve, so it throws.
			if (identityMap.isReserved(serializedId)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.belrazo.binder.ui.vo.MeetBinderObjectVO) identityMap.get(serializedId);
			}
		} else {
			// Reserving before reading fields keeps this side's numbering aligned with write,
			// which numbered the instance first.
			int assignedId = identityMap.reserve();
			com.belrazo.binder.ui.vo.MeetBinderObjectVO instance = new MeetBinderObjectVO();
			identityMap.put(assignedId, instance);
			// Reads item id then object id, the same order write uses.
			instance.setItemId(parcel.readString());
			instance.setObjectId(parcel.readString());
			identityMap.put(serializedId, instance);
			return instance;
		}
	}

	public static void write(com.belrazo.binder.ui.vo.MeetBinderObjectVO instance, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(instance);
		// getKey returns -1 only for instances not yet written in this pass.
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(instance));
			parcel.writeString(instance.getItemId());
			parcel.writeString(instance.getObjectId());
		}
	}

	public com.belrazo.binder.ui.vo.MeetBinderObjectVO getParcel() {
		return vo;
	}

}
