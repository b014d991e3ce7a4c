/*
 * Moves a TeamMemberVO through an Android Parcel with Parceler. Each writeToParcel or CREATOR call
 * creates its own IdentityCollection and delegates to the static write and read. A new instance
 * becomes an int id, then item id, then object id, and a repeated one in the same map becomes its
 * id only.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class TeamMemberVO$$Parcelable implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.TeamMemberVO> {

	private com.belrazo.binder.ui.vo.TeamMemberVO vo;

	public TeamMemberVO$$Parcelable(com.belrazo.binder.ui.vo.TeamMemberVO wrapped) {
		vo = wrapped;
	}

	public static final Parcelable.Creator<TeamMemberVO$$Parcelable> CREATOR = new Parcelable.Creator<TeamMemberVO$$Parcelable>() {
		public TeamMemberVO$$Parcelable createFromParcel(Parcel parcel) {
			return new TeamMemberVO$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public TeamMemberVO$$Parcelable[] newArray(int size) {
			return new TeamMemberVO$$Parcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(vo, parcel, flags, new IdentityCollection());
	}

	public static com.belrazo.binder.ui.vo.TeamMemberVO read(Parcel parcel, IdentityCollection identityMap) {
		int serializedId = parcel.readInt();
		if (identityMap.containsKey(serializedId)) {
			// If this id is still only reserved, the object refers to itself mid-construction,
			// which cannot be resolved, so reading throws.
			if (identityMap.isReserved(serializedId)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (com.belrazo.binder.ui.vo.TeamMemberVO) identityMap.get(serializedId);
			}
		} else {
			int assignedId = identityMap.reserve();
			com.belrazo.binder.ui.vo.TeamMemberVO instance = new TeamMemberVO();
			identityMap.put(assignedId, instance);
			// The two strings come back in write's order, item id first.
			instance.setItemId(parcel.readString());
			instance.setObjectId(parcel.readString());
			// Stored under the id from the stream so later references with that id return this
			// instance.
			identityMap.put(serializedId, instance);
			return instance;
		}
	}

	public static void write(com.belrazo.binder.ui.vo.TeamMemberVO instance, Parcel parcel, int flags, IdentityCollection identityMap) {
		int identity = identityMap.getKey(instance);
		// getKey yields -1 for an instance not yet in the map; otherwise only its existing id is
		// written.
		if (identity != -1) {
			parcel.writeInt(identity);
		} else {
			parcel.writeInt(identityMap.put(instance));
			parcel.writeString(instance.getItemId());
			parcel.writeString(instance.getObjectId());
		}
	}

	public com.belrazo.binder.ui.vo.TeamMemberVO getParcel() {
		return vo;
	}

}
