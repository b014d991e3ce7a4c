/*
 * Moves a LocalContact through an Android Parcel with Parceler. Each writeToParcel or CREATOR call
 * starts its own IdentityCollection and delegates to the static write and read, which accept a
 * shared map when nested in other wrappers. A new contact is written as an int id, then name,
 * invited flag as int, phone number, user id and email; a contact seen before in the same map is
 * written as its id only.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LocalContact$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.LocalContact> {

	private com.belrazo.binder.ui.vo.LocalContact contact;

	public LocalContact$$Parcelable(com.belrazo.binder.ui.vo.LocalContact wrapped) {
		contact = wrapped;
	}

	public static final Parcelable.Creator<LocalContact$$Parcelable> CREATOR = new Parcelable.Creator<LocalContact$$Parcelable>() {
		public LocalContact$$Parcelable createFromParcel(Parcel parcel) {
			return new LocalContact$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public LocalContact$$Parcelable[] newArray(int size) {
			return new LocalContact$$Parcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(contact, parcel, flags, new IdentityCollection());
	}

	public static com.belrazo.binder.ui.vo.LocalContact read(Parcel parcel, IdentityCollection identityMap) {
		int serializedId = parcel.readInt();
		if (identityMap.containsKey(serializedId)) {
			// The id is known but only reserved, so the contact refers to itself before it is
			// complete, and an exception stops reading.
			if (identityMap.isReserved(serializedId)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.belrazo.binder.ui.vo.LocalContact) identityMap.get(serializedId);
			}
		} else {
			int assignedId = identityMap.reserve();
			com.belrazo.binder.ui.vo.LocalContact instance = new LocalContact();
			identityMap.put(assignedId, instance);
			// The five fields must stay in write's order: name, invited flag, phone number, user
			// id, email.
			instance.setName(parcel.readString());
			// Write stores true as 1 and false as 0; here only 1 gives true.
			instance.setInvited(parcel.readInt() == 1);
			instance.setPhoneNum(parcel.readString());
			instance.setUserId(parcel.readString());
			instance.setEmail(parcel.readString());
			// Registering under the stream id lets later back-references with that id resolve to
			// this contact.
			identityMap.put(serializedId, instance);
			return instance;
		}
	}

	public static void write(com.belrazo.binder.ui.vo.LocalContact instance, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(instance);
		// A non-negative key means the contact was already written in this pass, so only the id is
		// repeated.
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(instance));
			parcel.writeString(instance.getName());
			parcel.writeInt(instance.isInvited() ? 1 : 0);
			parcel.writeString(instance.getPhoneNum());
			parcel.writeString(instance.getUserId());
			parcel.writeString(instance.getEmail());
		}
	}

	public com.belrazo.binder.ui.vo.LocalContact getParcel() {
		return contact;
	}

}
