/*
 * Moves a GoogleContact through an Android Parcel with Parceler. writeToParcel and CREATOR create
 * a new IdentityCollection per call and delegate to static write and read, which can also take a
 * map shared with other wrappers. A new contact is written as an int id, its name, its invited
 * flag as an int, and its email; a contact already in the map is written as its id alone.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class GoogleContact$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.GoogleContact> {

	private com.belrazo.binder.ui.vo.GoogleContact contact;

	public GoogleContact$$Parcelable(com.belrazo.binder.ui.vo.GoogleContact wrapped) {
		contact = wrapped;
	}

	public static final Parcelable.Creator<GoogleContact$$Parcelable> CREATOR = new Parcelable.Creator<GoogleContact$$Parcelable>() {
		public GoogleContact$$Parcelable createFromParcel(Parcel parcel) {
			return new GoogleContact$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public GoogleContact$$Parcelable[] newArray(int size) {
			return new GoogleContact$$Parcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(contact, parcel, flags, new IdentityCollection());
	}

	public static com.belrazo.binder.ui.vo.GoogleContact read(Parcel parcel, IdentityCollection identityMap) {
		int serializedId = parcel.readInt();
		if (identityMap.containsKey(serializedId)) {
			// A reserved id that comes back means the contact is referenced while still being
			// built, so reading cannot continue.
			if (identityMap.isReserved(serializedId)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.belrazo.binder.ui.vo.GoogleContact) identityMap.get(serializedId);
			}
		} else {
			int assignedId = identityMap.reserve();
			com.belrazo.binder.ui.vo.GoogleContact instance = new GoogleContact();
			identityMap.put(assignedId, instance);
			// Fields are read in write's order: name, invited flag, email; changing one side alone
			// shifts every later value.
			instance.setName(parcel.readString());
			// Only 1 reads back as true; write emits 1 or 0, so any other value also becomes
			// false.
			instance.setInvited(parcel.readInt() == 1);
			instance.setEmail(parcel.readString());
			// Storing under the id from the stream lets later references to this id return the
			// same object.
			identityMap.put(serializedId, instance);
			return instance;
		}
	}

	public static void write(com.belrazo.binder.ui.vo.GoogleContact instance, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(instance);
		// -1 from getKey means the contact is new to this map, so its fields must follow the id.
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(instance));
			parcel.writeString(instance.getName());
			parcel.writeInt(instance.isInvited() ? 1 : 0);
			parcel.writeString(instance.getEmail());
		}
	}

	public com.belrazo.binder.ui.vo.GoogleContact getParcel() {
		return contact;
	}

}
