/*
 * Renders one meeting slot as a calendar or meeting-list row. The constructor looks up the child
 * views once, and bind() fills them from the slot's UserBinder event: it picks the visible buttons
 * and icons and colors or strikes out the text by the event's state. One click listener is shared
 * by the row, the buttons, the expand icon and the join label. Each view gets a tag (the event or
 * an EventTag with an action code) so that listener can tell rows and actions apart. Members show
 * as one cover view or as a stack of up to three overlapping avatar cards built by bindAvatars and
 * addAvatar. Holders are reused, so bind hides the optional views and clears strikethrough before
 * showing what the event needs.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.meet.MeetManager;
import app.util4.DateTimeUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.List;

import app.core.TermsManager;
import app.kit.ApplicationDelegate;
import app.meet3.ResultListener;
import app.chat.item.MeetingSlot;
import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;
import app.util4.BoardMeetUtil;
import app.util4.DurationFormatter;

import app.model.GroupMembership;
import app.model.UserBinder;

import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.util5.ImageTintUtil;
import theme.ThemeUtils;

public class CalendarEventViewHolder extends RecyclerView.ViewHolder {
	public View rootView; // as the holder item view
	public TextView timeText;
	public TextView durationText;
	public TextView titleText;
	public TextView hostText;
	public TextView statusText;
	public TextView joinText;
	public TextView moreText;
	public ImageView expandButton;
	public RelativeLayout avatarContainer; // add members avatar
	/**
	 * Avatar edge in dp; addAvatar multiplies it by screen density, while bindAvatars sizes the
	 * container from a literal 28 instead.
	 */
	public final int avatarSize = 28;
	/**
	 * Index of the next avatar card in avatarContainer and the multiplier for its right margin;
	 * bindAvatars resets it to 0 before building a stack.
	 */
	private int stackIndex = 0;
	public MXCoverView coverView;
	public LinearLayout attachmentsLayout;
	public Button primaryButton; // join button
	public Button secondaryButton;

	public View colorBar;
	public AppCompatImageView statusIcon;

	public ImageView recurringIcon;

	public Context context;

	/**
	 * Attached in bind to the row, both buttons, expandButton and joinText; the tags set there
	 * carry the event and action to it.
	 */
	private final View.OnClickListener clickListener; // click listener

	/**
	 * add item views to holder
	 * 
	 * @param context
	 *            : Activity Context
	 * @param itemView
	 *            : row view
	 * @param listener
	 *            : view listeners
	 */
	public CalendarEventViewHolder(Context context, View itemView, View.OnClickListener listener) {
		super(itemView);
		this.context = context;
		this.rootView = itemView;
		this.clickListener = listener;

		// Each lookup is cast to the type the row layout is expected to use, and a different
		// widget type there throws ClassCastException here.
		timeText = (TextView) itemView.findViewById(IdRes.tv_time);
		durationText = (TextView) itemView.findViewById(IdRes.tv_duration);
		titleText = (TextView) itemView.findViewById(IdRes.tv_title);
		hostText = (TextView) itemView.findViewById(IdRes.tv_host);
		statusText = (TextView) itemView.findViewById(IdRes.tv_status);
		moreText = (TextView) itemView.findViewById(IdRes.tv_more);
		joinText = (TextView) itemView.findViewById(IdRes.tv_join);

		expandButton = (ImageView) itemView.findViewById(IdRes.iv_expand);

		avatarContainer = (RelativeLayout) itemView.findViewById(IdRes.layout_avatars);
		coverView = (MXCoverView) itemView.findViewById(IdRes.cover_view);

		attachmentsLayout = (LinearLayout) itemView.findViewById(IdRes.layout_attachments);

		primaryButton = (Button) itemView.findViewById(IdRes.btn_primary);
		secondaryButton = (Button) itemView.findViewById(IdRes.btn_secondary);

		colorBar = itemView.findViewById(IdRes.color_bar);

		recurringIcon = (ImageView) itemView.findViewById(IdRes.iv_recurring);

		statusIcon = (AppCompatImageView) itemView.findViewById(IdRes.iv_status);

	}

	/**
	 * Wraps one avatar in a white-stroked rounded card and appends it at stackIndex. All cards
	 * align to the parent's right edge, each shifted left by 0.71 of an avatar width, so they
	 * overlap. Later cards are drawn on top. With density 2, cards are 56px square and the margins
	 * are 0, 39 and 79px.
	 */
	private void addAvatar(GroupMembership contact) {
		if (contact == null)
			return;
		Context context = avatarContainer.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		MXAvatarImageView avatarImageView = new MXAvatarImageView(context);

		String avatarName = AvatarUtil.getAvatarName(contact);

		avatarImageView.setBorderWidth(2);

		// Deleted or disabled members get the default picture instead of their name and initials.
		if (contact.isBoardUserDeleted()  || contact.isDisabled())
			avatarImageView.setAvatarPictureResource(DrawableResources.ic_default_avatar);
		else {
			String initials = ActorNameUtils.getAvatarInitials(contact);
			avatarImageView.showAvatarImage(avatarName, initials);
		}
		// no presence indicator on stacked avatars
		avatarImageView.setIndicatorVisible(false);

		MaterialCardView container = new MaterialCardView(context);
		container.setRadius(UiUtils.dpToPx(context, 4f));
		container.setStrokeColor(Color.WHITE);
		container.setStrokeWidth(UiUtils.dpToPx(context, 2f));
		// setElevation exists only from Lollipop; zero elevation keeps the cards flat with no
		// shadow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			container.setElevation(0f);
		}
		container.addView(avatarImageView);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (avatarSize * density), (int) (avatarSize * density));
		params.rightMargin = (int) (stackIndex * avatarSize * density * 0.71);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		container.setLayoutParams(params);

		avatarContainer.addView(container, stackIndex++);
	}

	// shows the members either as a cover or as a stack of up to three avatars
	private void bindAvatars(UserBinder event) {
		List<GroupMembership> members = event.getMembers();
		int count = 0;
		// In cover mode the avatar stack and the overflow label are hidden and CoverImageHelper
		// draws the members into coverView.
		if (MepClientInternal.isCoverEnabled()) { // support cover
			avatarContainer.setVisibility(View.GONE);
			moreText.setVisibility(View.GONE);
			coverView.setVisibility(View.VISIBLE);

			CoverImageHelper.setThreeMemberCover(coverView, members);
			
		} else {
			coverView.setVisibility(View.GONE);
			avatarContainer.setVisibility(View.VISIBLE);
			moreText.setVisibility(View.VISIBLE);
			stackIndex = 0;
			// The count comes from getMemberCount, not members.size(), so the loop below also
			// checks the list bound before each get.
			count = event.getMemberCount();

			// Above three members the label shows the remainder and only three avatars are drawn,
			// e.g. 5 members give a count of 2 and three cards.
			if (count > 3) {
				moreText.setText(ApplicationDelegate.getString(StringRes.more_count, count - 3));
				moreText.setVisibility(View.VISIBLE);
				count = 3;
			} else {
				moreText.setVisibility(View.GONE);
			}

			avatarContainer.removeAllViews();

			ViewGroup.LayoutParams params = avatarContainer.getLayoutParams();
			// Container width in dp by count: 1 gives 28, 2 gives (int) 50.4 = 50, 3 gives (int)
			// 75.6 = 75, and 0 gives 0.
			params.width = UiUtils.dpToPx(avatarContainer.getContext(), count == 1 ? 28 : (int) (count * 28 * 0.9));
			avatarContainer.setLayoutParams(params);

			// Sizing happens first, so a null or empty list leaves a sized but empty container.
			if (members == null || members.isEmpty())
				return;

			for (int i = 0; i < count; i++) {
				if (i < members.size()) {
					addAvatar(members.get(i));
				}
			}

		}
	}

	/**
	 * Masks out only the strike-through bit and keeps the other paint flags; a recycled row may
	 * still carry it from a previous event.
	 */
	private void clearStrikethrough() {
		timeText.setPaintFlags(timeText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		durationText.setPaintFlags(durationText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		statusText.setPaintFlags(statusText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		titleText.setPaintFlags(titleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
	}

	/**
	 * ORs the bit in, so repeated calls leave the flags unchanged.
	 */
	private void applyStrikethrough() {
		timeText.setPaintFlags(timeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		durationText.setPaintFlags(durationText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		statusText.setPaintFlags(statusText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/**
	 * Primary text color for the main fields, secondary for status and the overflow count, accent
	 * for the side bar.
	 */
	private void applyActiveColors() {
		final int normalTextColor = ThemeUtils.getThemeColor(itemView, ColorRes.textPrimary);
		final int welltContentColor = ThemeUtils.getThemeColor(itemView, ColorRes.textSecondary);
		timeText.setTextColor(normalTextColor);
		durationText.setTextColor(normalTextColor);
		titleText.setTextColor(normalTextColor);
		hostText.setTextColor(normalTextColor);
		statusText.setTextColor(welltContentColor);
		moreText.setTextColor(welltContentColor);
		colorBar.setBackgroundColor(ThemeUtils.getThemeColor(itemView, ColorRes.accent));
	}

	/**
	 * Every text field and the side bar take the theme's disabled color.
	 */
	private void applyInactiveColors() {
		@ColorInt final int inactiveTextColor = ThemeUtils.getThemeColor(itemView, ColorRes.textDisabled);
		timeText.setTextColor(inactiveTextColor);
		durationText.setTextColor(inactiveTextColor);
		titleText.setTextColor(inactiveTextColor);
		hostText.setTextColor(inactiveTextColor);
		statusText.setTextColor(inactiveTextColor);
		moreText.setTextColor(inactiveTextColor);
		colorBar.setBackgroundColor(inactiveTextColor);
	}

	/**
	 * bind data source to view
	 * 
	 * @param object
	 *            : event or meet model
	 * @param isMeet
	 *            : bind data for calendar or meetList
	 */
	public void bind(Object object, boolean isMeet) {
		// The object must be a MeetingSlot, or this cast throws.
		MeetingSlot meetingSlot = (MeetingSlot) object;
		UserBinder event = meetingSlot.getMeeting();
		// The tag is set before the null check, so even a hidden row replaces the event that a
		// pending host lookup compares against.
		hostText.setTag(event);

		if (event == null) {
			rootView.setVisibility(View.GONE);
			return;
		}
		rootView.setVisibility(View.VISIBLE);

		titleText.setText(event.getTopic());

		GroupMembership owner = event.getOwner();
		String ownerName = "";
		// The owner is used without a null check; an empty name falls back to the default owner
		// string.
		if (TextUtils.isEmpty(owner.getName())) {
			ownerName = context.getResources().getString(StringRes.default_owner_name);
		} else {
			ownerName = ActorNameUtils.getUserFallbackName(owner);
		}

		bindAvatars(event);

		long startTime = BoardMeetUtil.getStartTime(event);
		int flags = android.text.format.DateUtils.FORMAT_SHOW_TIME;
		timeText.setText(
				android.text.format.DateUtils.formatDateTime(context, startTime, flags | DateTimeUtils.getTimeFormat(context)));

		// hide durations
		durationText.setVisibility(View.GONE);

		// hide everything
		statusIcon.setVisibility(View.GONE);
		// Reset of the optional views, because the holder may still show them from its previous
		// event; the branches below re-show what applies.
		primaryButton.setVisibility(View.GONE);
		secondaryButton.setVisibility(View.GONE);
		hostText.setVisibility(View.GONE);
		attachmentsLayout.setVisibility(View.GONE);
		recurringIcon.setVisibility(View.GONE);

		clearStrikethrough();

		// Scheduled meets get the full row; expired and cancelled events get only the status icon,
		// colors and owner label.
		if (event.isScheduledMeet()) {
			long endTime = BoardMeetUtil.getEndTime(event);
			String durationText;

			// In-progress meets, or events whose showsDuration is false, show the end time after a
			// dash, e.g. "-3:30 PM"; others show the length.
			if (BoardMeetUtil.isMeetInProgress(event) || !event.showsDuration()) {
				durationText = "-" + DateUtils.formatDateTime(context, endTime,
						DateUtils.FORMAT_SHOW_TIME | DateTimeUtils.getTimeFormat(context));
			} else {
				// Both times are cut to whole seconds before subtracting, e.g. start 1000500 and
				// end 4600900 ms give (4600 - 1000) * 1000 = 3600000 ms, one hour.
				durationText = DurationFormatter.formatDuration(context, (endTime / 1000L - startTime / 1000L) * 1000L);
			}

			
			this.durationText.setVisibility(View.VISIBLE);
			this.durationText.setText(durationText);

			// The host board is fetched only when there is a binder id and cover mode is on;
			// otherwise the host line stays hidden.
			if (!TextUtils.isEmpty(event.getBinderId()) && MepClientInternal.isCoverEnabled()) {
				// The result may arrive after this holder has been rebound to another row, so the
				// callback only writes to hostText while it still belongs to this event.
				final UserBinder boundEvent = event;
				TermsManager.getInstance().newFileService().getBinder(event.getBinderId(), new ResultListener<UserBinder>() {
					
					@Override
					public void onSuccess(UserBinder userBinder) {
						if (hostText.getTag() != boundEvent)
							return;
						// setText still runs on a null result, but the view is then hidden.
						hostText.setVisibility(userBinder != null ? View.VISIBLE : View.GONE);
						hostText.setText(context.getString(StringRes.hosted_in, BoardMeetUtil.buildMeetDisplayName(userBinder)));
					}

					@Override
					public void onError2(int errorCode, String errorMessage) {
						if (hostText.getTag() != boundEvent)
							return;
						hostText.setVisibility(View.GONE);
					}

				});
			} else {
				hostText.setVisibility(View.GONE);
			}
			primaryButton.setVisibility(View.GONE);
			// Listeners are attached on every bind; the tags below tell the shared listener which
			// view and action fired.
			primaryButton.setOnClickListener(this.clickListener);
			secondaryButton.setVisibility(View.GONE);
			secondaryButton.setOnClickListener(this.clickListener);
			expandButton.setOnClickListener(this.clickListener);
			joinText.setOnClickListener(this.clickListener);
			// Expand and join label share one EventTag whose actionType keeps its default of 0,
			// the same code the join button uses.
			EventTag eventTag = new EventTag();
			eventTag.event = event;
			expandButton.setTag(eventTag);
			joinText.setTag(eventTag);
			// The label is uppercased in the default locale.
			joinText.setText(context.getString(StringRes.join_label).toUpperCase());

			// Primary button action codes: 4 details in the meeting list, 2 resume, 1 start, 0
			// join. In the calendar, if neither start nor join is allowed, the button stays
			// hidden.
			if (isMeet) {
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setText(StringRes.meet_details);
				EventTag tag = new EventTag();
				tag.actionType = 4;
				tag.event = event;
				primaryButton.setTag(tag);
			} else {
				/* 1. Start,Resume Meet */
				if (BoardMeetUtil.canStartOrRestartMeet(event)) {
					primaryButton.setVisibility(View.VISIBLE);
					EventTag tag = new EventTag();
					tag.event = event;
					primaryButton.setTag(tag);
					// Resume is chosen when MeetManager reports a meet already running for this
					// event's session key.
					if (MeetManager.isInMeet(event.getMeetSessionKey())) {
						tag.actionType = 2;
						primaryButton.setText(StringRes.resume_meet);
					} else {
						tag.actionType = 1;
						primaryButton.setText(StringRes.start_meet);
					}
					/* 2. Join */
				} else if (BoardMeetUtil.canJoinMeet(event)) {
					primaryButton.setVisibility(View.VISIBLE);
					primaryButton.setText(StringRes.join_meet);
					EventTag tag = new EventTag();
					tag.actionType = 0;
					tag.event = event;
					primaryButton.setTag(tag);
				}

			}

			// attachments
			if (event.getBoard().hasFile()) {
				attachmentsLayout.setVisibility(View.VISIBLE);
			} else {
				attachmentsLayout.setVisibility(View.GONE);
			}

			// status 20 is drawn struck through
			if (event.getStatus() == 20) {
				applyStrikethrough();
			} else {
				clearStrikethrough();
			}

			// Upcoming or running meets, and every row in the meeting list, use active colors;
			// past ones are greyed.
			if (event.isUpcoming() || BoardMeetUtil.isMeetInProgress(event) || isMeet) {
				applyActiveColors();
			} else {
				applyInactiveColors();
			}
			
			// The icon shows only on the owner's own series: positive recurrence id, no original
			// start time, not an exception instance and not past.
			boolean shouldShowRecurringIcon = owner.isSelf() && event.getRecurrenceId() > 0 && event.getOriginalStartTime() <= 0 && !event.isExceptionMeet()
					&& !BoardMeetUtil.isPastScheduled(event); // recurring icon indicator

			// The image depends on cover mode; visibility is set separately by the flag above.
			if (MepClientInternal.isCoverEnabled()) {
				recurringIcon.setImageResource(DrawableResources.ic_recurring_cover);
			} else {
				recurringIcon.setImageResource(DrawableResources.ic_recurring);
			}

			recurringIcon.setVisibility(shouldShowRecurringIcon ? View.VISIBLE : View.GONE);
			statusText.setText(context.getResources().getString(StringRes.hosted_by, ownerName));
		} else if (event.isExpired()) { // time expired
			// Expired events get an accent-tinted status icon with active colors; cancelled ones
			// get a disabled tint and inactive colors. Both use owner_label rather than hosted_by.
			statusIcon.setVisibility(View.VISIBLE);
			@ColorInt int color = ThemeUtils.getThemeColor(statusIcon, ColorRes.accent);
			ImageTintUtil.setImageTintCompat(statusIcon, ColorStateList.valueOf(color));
			applyActiveColors();
			statusText.setText(context.getResources().getString(StringRes.owner_label, ownerName));
		} else if (event.isCancelled()) { // cancelled
			statusIcon.setVisibility(View.VISIBLE);
			@ColorInt int inactiveTextColor = ThemeUtils.getThemeColor(statusIcon, ColorRes.textDisabled);
			ImageTintUtil.setImageTintCompat(statusIcon, ColorStateList.valueOf(inactiveTextColor));
			applyInactiveColors();
			statusText.setText(context.getResources().getString(StringRes.owner_label, ownerName));
		}

		// The row is tagged with the UserBinder itself, not an EventTag as the buttons and labels
		// are.
		this.rootView.setOnClickListener(this.clickListener);
		this.rootView.setTag(event);
	}

	/**
	 * Tag attached to the clickable views: the action to run and its event.
	 */
	public static class EventTag {
		/**
		 * Set in bind: 0 join (also the default), 1 start, 2 resume, 4 details.
		 */
		public int actionType;
		public UserBinder event;
	}
}
