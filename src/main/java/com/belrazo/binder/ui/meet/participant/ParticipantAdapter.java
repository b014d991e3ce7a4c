package com.belrazo.binder.ui.meet.participant;

import android.content.Context;

import com.belrazo.binder.ui.common.ListItemAdapter;
import com.belrazo.meetsdk.ParticipantState;

import java.util.Comparator;

import app.model.SessionRoster;
import app.res.DrawableResources;

/**
 * Abstract base adapter for meeting participants. It supplies the display order, the choice of
 * status icon and lookup by ssrc, while subclasses supply sort(). Rows are ordered by role tiers:
 * isHost, then isHost2, then presenter, then full name.
 */
public abstract class ParticipantAdapter extends ListItemAdapter<SessionRoster> {
	public boolean enabled;

	/**
	 * Delegates to compareRosters.
	 */
	private static Comparator<SessionRoster> rosterComparator = new Comparator<SessionRoster>() {
		@Override
		public int compare(SessionRoster lhs, SessionRoster rhs) {
			return compareRosters(lhs, rhs);
		}
	};

	/**
	 * Each tier is decided only when the two rosters differ on that flag; otherwise the next tier
	 * is checked. For example, two non-host presenters named "Al" and "Bob" tie on every flag, and
	 * "Al" sorts first because String.compareTo runs in code-point order, which also puts "bob"
	 * after "Zed". A null name on either side makes the pair compare as equal.
	 */
	static int compareRosters(SessionRoster lhs, SessionRoster rhs) {
		if (lhs.isHost() && !rhs.isHost()) {
			return -1;
		}
		if (!lhs.isHost() && rhs.isHost()) {
			return 1;
		}
		if (lhs.isHost2() && !rhs.isHost2()) {
			return -1;
		}
		if (!lhs.isHost2() && rhs.isHost2()) {
			return 1;
		}
		if (lhs.isPresenter() && !rhs.isPresenter()) {
			return -1;
		}
		if (!lhs.isPresenter() && rhs.isPresenter()) {
			return 1;
		}

		String lhsV = lhs.getFullName();
		String rhsV = rhs.getFullName();
		if (lhsV != null && rhsV != null) {
			return lhsV.compareTo(rhsV);
		} else {
			return 0;
		}
	}

	public abstract void sort();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ParticipantAdapter(Context context) {
		super(context);
	}

	/**
	 * Returns a drawable id, or -1 for no icon. The VoIP state takes priority over telephony, and
	 * a VoIP participant whose video status is neither Mute nor Unmute gets -1.
	 */
	protected int getStatusIcon(SessionRoster mr, boolean isSelf) {
		if (mr.isInVoipChannel()) {
			if (mr.getVideoStatus() == ParticipantState.VideoStatus.Mute) {
				return DrawableResources.videoMuted;
			} else if (mr.getVideoStatus() == ParticipantState.VideoStatus.Unmute) {
				return DrawableResources.videoUnmuted;
			} else {
				return -1;
			}
		} else if (mr.isInTelephonySession()) {
			if (mr.isTelephoneMuted()) {
				return DrawableResources.telephonyMuted;
			} else {
				return DrawableResources.telephonyUnmuted;
			}
		} else {
			return -1;
		}
	}

	/**
	 * A linear scan of the adapter that returns the first item whose getSsrc equals the argument,
	 * or null when no item matches.
	 */
	public SessionRoster findItemById(long ssrc) {
		final int size = super.getCount();
		SessionRoster item = null;
		for (int i = 0; i < size; i++) {
			item = super.getItem(i);
			if (item != null && ssrc == item.getSsrc()) {
				return item;
			}
		}
		return null;
	}
}
