/*
 * Moves a RepeatEntity through an Android Parcel with Parceler. writeToParcel and CREATOR use a
 * fresh IdentityCollection per call and delegate to the static write and read. A new entity is
 * written as an int id, end date as a Serializable, end type, a size-prefixed list of selected
 * days, frequency type and interval; an entity already in the map is written as its id alone.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class RepeatEntity$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.RepeatEntity> {

	private com.belrazo.binder.ui.vo.RepeatEntity entity;

	public RepeatEntity$$Parcelable(com.belrazo.binder.ui.vo.RepeatEntity wrapped) {
		entity = wrapped;
	}

	public static final Parcelable.Creator<RepeatEntity$$Parcelable> CREATOR = new Parcelable.Creator<RepeatEntity$$Parcelable>() {
		public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
			return new RepeatEntity$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public RepeatEntity$$Parcelable[] newArray(int size) {
			return new RepeatEntity$$Parcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(entity, parcel, flags, new IdentityCollection());
	}

	public static com.belrazo.binder.ui.vo.RepeatEntity read(Parcel parcel, IdentityCollection identityMap) {
		int serializedId = parcel.readInt();
		if (identityMap.containsKey(serializedId)) {
			// An id seen again while still reserved means the entity is referenced before it is
			// built, so reading fails with an exception.
			if (identityMap.isReserved(serializedId)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.belrazo.binder.ui.vo.RepeatEntity) identityMap.get(serializedId);
			}
		} else {
			int assignedId = identityMap.reserve();
			com.belrazo.binder.ui.vo.RepeatEntity instance = new RepeatEntity();
			identityMap.put(assignedId, instance);
			// Reads fields in write's order: end date, end type, days, frequency type, interval.
			instance.setEndDate((java.util.Date) parcel.readSerializable());
			instance.setEndType(parcel.readInt());
			int daysSize = parcel.readInt();
			java.util.ArrayList<java.lang.String> selectDays;
			// Any negative size, as the -1 write emits for a null list, becomes a null list rather
			// than an empty one.
			if (daysSize < 0) {
				selectDays = null;
			} else {
				// Example: a size of 2 followed by two strings yields a two-element list in the
				// same order.
				selectDays = new java.util.ArrayList<java.lang.String>(daysSize);
				for (int i = 0 ; i < daysSize; i++) {
					String day;
					day = parcel.readString();
					selectDays.add(day);
				}
			}
			instance.setSelectDays(selectDays);
			instance.setFreqType(parcel.readInt());
			instance.setInterval(parcel.readInt());
			// Registering under the stream id makes later back-references to this id return this
			// entity.
			identityMap.put(serializedId, instance);
			return instance;
		}
	}

	public static void write(com.belrazo.binder.ui.vo.RepeatEntity instance, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(instance);
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(instance));
			parcel.writeSerializable(instance.getEndDate());
			parcel.writeInt(instance.getEndType());
			// The list is written as its size followed by each string, or as -1 alone when there
			// is no list, so read knows how many strings follow.
			if (instance.getSelectDays() == null) {
				parcel.writeInt(-1);
			} else {
				parcel.writeInt(instance.getSelectDays().size());
				for (java.lang.String day : instance.getSelectDays()) {
					parcel.writeString(day);
				}
			}
			parcel.writeInt(instance.getFreqType());
			// getInterval raises zero or negative values to 1, so an interval stored as -3 is
			// written, and read back, as 1.
			parcel.writeInt(instance.getInterval());
		}
	}

	public com.belrazo.binder.ui.vo.RepeatEntity getParcel() {
		return entity;
	}

}
