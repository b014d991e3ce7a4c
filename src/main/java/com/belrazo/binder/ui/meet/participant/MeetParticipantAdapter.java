/*
 * Backs a grid of square participant cells for a meeting, plus an optional trailing "add member"
 * cell represented by one shared placeholder roster object. Items are told apart by reference
 * equality with that placeholder, which drives both the view type (0 for the add cell, 1 for a
 * participant) and the sort order that keeps it last. newView inflates the layout for the type,
 * sizes the cell from a lazily cached list width and, for participants, sizes the avatar from that
 * width. bindView then fills in the role label, invite status, icons and presenter border. The
 * placeholder is added at construction and again after every clear, subject to the invite
 * permission check.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.Comparator;

import app.meet.config.MeetFeatureConfig;
import app.util4.ImageRecycler;
import app.kit.ApplicationDelegate;
import app.model.BinderEntity;
import app.model.SessionRoster;
import res.AttrRes;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import theme.ThemeUtils;

public class MeetParticipantAdapter extends ParticipantAdapter {

    /**
     * Holds the child views found once in newView. The add cell fills only iconView and
     * statusView, while a participant cell fills every other field. So iconView is null on
     * participant cells, and coverView and backgroundView are null on the add cell.
     */
    private static class ViewHolder {
        public MXCoverView coverView;
        public ImageView statusIcon;
        public ImageView borderView;
        public TextView nameView;
        public TextView statusView;
        public ImageView arrowIcon;
        public View backgroundView;
        public ImageView iconView;
    }

    // Marker item that shows the "add member" cell.
    public static final SessionRoster placeholderItem = new SessionRoster(null, null, null) {

        // Reports an ssrc of -1. Built from all-null arguments, the placeholder carries no user
        // data, and the code here always recognises it by reference (==), never by content.
        @Override
        public long getSsrc() {
            return -1;
        }

    };

    // Keeps the placeholder item at the end of the list.
    private static Comparator<SessionRoster> comparator = new Comparator<SessionRoster>() {
                                                            @Override
                                                            public int compare(
                                                                SessionRoster object1,
                                                                SessionRoster object2) {
                                                                // The placeholder compared with a real roster
                                                                // returns 1, so it sorts after it, and the reverse
                                                                // case returns -1. Two real rosters, or the
                                                                // placeholder compared with itself, fall through to
                                                                // compareRosters.
                                                                if (object1 == placeholderItem
                                                                    && object2 != placeholderItem) {
                                                                    return 1;
                                                                } else if (object1 != placeholderItem
                                                                    && object2 == placeholderItem) {
                                                                    return -1;
                                                                }
                                                                return compareRosters(object1, object2);
                                                            }
                                                        };

    /**
     * Cell edge length in pixels, where 0 means not yet measured. setItemWidth fills it on the
     * first newView and reuses it afterwards, so a later orientation change does not alter it for
     * this adapter instance.
     */
    private int listWidth = 0;
    /**
     * Avatar edge in pixels and its spacing tier, both derived once from listWidth in layoutCover.
     * Here too, 0 means not yet computed.
     */
    private int coverSize = 0;
    private int coverMargin = 0;

    /**
     * Refreshes every cell when a string property event arrives. The numeric and code/message
     * callbacks do nothing.
     */
    private final BinderEntity.AssigneeListener transferListener = new BinderEntity.AssigneeListener() {
        @Override
        public void onStringProperty(String id, String path) {
            MeetParticipantAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onLongProperty(String id, long current, long total) {}

        @Override
        public void onIntProperty(String id, int code, String message) {}
    };

    public MeetParticipantAdapter(Context context) {
        super(context);
        // Adds the add cell straight away when the current user may invite, so a meeting with no
        // participants still shows it.
        addPlaceholderIfNeeded();
    }

    @Override
    public void clear() {
        super.clear();
        // The parent clear removes the placeholder along with everything else, so it is re-added
        // here. The list is empty at this point, so the re-add cannot create a second copy.
        addPlaceholderIfNeeded();
    }

    /**
     * Type 0 marks the placeholder and 1 every real participant. getViewTypeCount returning 2 must
     * stay in step with these values, so that the list recycles each layout only into cells of its
     * own type.
     */
    @Override
    public int getItemViewType(int position) {
        SessionRoster item = super.getItem(position);
        if (item == placeholderItem) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder();
        View view = null;
        // The type is derived from the position, so the inflated layout matches what bindView will
        // expect for that same position.
        int currentViewType = getItemViewType(position);
        if (currentViewType == 0) {
            view = LayoutInflater.from(context).inflate(LayoutRes.item_add_member, null);
            holder.iconView = (ImageView) view.findViewById(IdRes.icon);
            holder.statusView = (TextView) view.findViewById(IdRes.status);
        } else {
            view = LayoutInflater.from(context).inflate(LayoutRes.item_meet_participant, null);
            holder.backgroundView = view.findViewById(IdRes.root_view);
            holder.coverView = (MXCoverView) view.findViewById(IdRes.cover);
            holder.statusIcon = (ImageView) view.findViewById(IdRes.status_icon);
            holder.nameView = (TextView) view.findViewById(IdRes.name);
            holder.statusView = (TextView) view.findViewById(IdRes.status);
            holder.borderView = (ImageView) view.findViewById(IdRes.border);
            holder.arrowIcon = (ImageView) view.findViewById(IdRes.action_icon);
        }
        view.setTag(holder);
        // Registers the new view with ImageRecycler, using this adapter as the key.
        ImageRecycler.addViewForKey(this, view);

        // Every cell, the add cell included, gets the same square size.
        setItemWidth(context, view);

        // Only participant holders have a backgroundView, which layoutCover reads on its first
        // run, so the add cell skips this step.
        if (currentViewType != 0) {
            this.layoutCover(context, holder);
        }
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        SessionRoster roster = super.getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        int viewType = getItemViewType(position);
        // Only participant holders have a cover view, and its background is cleared before every
        // bind.
        if (holder.coverView != null) {
            holder.coverView.setBackground(null);
        }

        if (viewType == 0) {
            holder.iconView.setImageResource(DrawableResources.ic_add_participant);
            holder.statusView.setText(StringRes.click_and_add_now);
            // A disabled adapter dims the add cell to 20% opacity rather than hiding it.
            if (isEnabled()) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(0.2f);
            }
        } else {
            view.setBackgroundResource(DrawableResources.bg_participant_item);
            holder.backgroundView
                .setBackgroundColor(ApplicationDelegate.getColor2(ColorRes.text_color_dark_gray));
            holder.nameView.setTextColor(ApplicationDelegate.getColor2(ColorRes.colorWhite));

            String name = roster.getFullName();
            // With an empty name no role text is set here. statusView changes again only in the
            // invite-state block below.
            if (TextUtils.isEmpty(name)) {
                holder.nameView.setText(StringRes.unknown_user);
            } else {
                // isHost() combined with a role flag selects the x_me name format. Worked case:
                // isHost true, isHost2 false and isPresenter true give the x_me name and the
                // briefcase label. With isHost2 also true, the label becomes "host, briefcase".
                if ((roster.isPresenter() || roster.isHost2()) && roster.isHost()) {
                    holder.nameView.setText(ApplicationDelegate.getFormattedString(StringRes.x_me, name));
                    if (roster.isHost2() && roster.isPresenter()) {
                        holder.statusView.setText(String.format("%s, %s", ApplicationDelegate
                            .getStringResource(StringRes.host), ApplicationDelegate.getStringResource(StringRes.briefcase)));
                    } else {
                        holder.statusView
                            .setText(String.format("%s", ApplicationDelegate.getStringResource(roster
                                .isHost2() ? StringRes.host : StringRes.briefcase)));
                    }
                    holder.statusView.setVisibility(View.VISIBLE);
                } else if (roster.isHost2()) {
                    holder.nameView.setText(name);
                    if (!roster.isPresenter()) {
                        holder.statusView.setText(String.format("%s", ApplicationDelegate
                            .getStringResource(StringRes.host)));
                    } else {
                        holder.statusView.setText(String.format("%s, %s", ApplicationDelegate
                            .getStringResource(StringRes.host), ApplicationDelegate.getStringResource(StringRes.briefcase)));
                    }
                    holder.statusView.setVisibility(View.VISIBLE);
                } else if (roster.isPresenter()) {
                    holder.nameView.setText(name);
                    holder.statusView
                        .setText(String.format("%s", ApplicationDelegate.getStringResource(StringRes.briefcase)));
                    holder.statusView.setVisibility(View.VISIBLE);
                } else if (roster.isHost()) {
                    holder.nameView.setText(ApplicationDelegate.getFormattedString(StringRes.x_me, name));
                    holder.statusView.setText(ApplicationDelegate.getStringResource(StringRes.participant));
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    holder.nameView.setText(name);
                    holder.statusView.setText(ApplicationDelegate.getStringResource(StringRes.participant));
                    holder.statusView.setVisibility(View.VISIBLE);
                }
            }

            // Made visible first, so each invite branch below starts from a shown icon and hides
            // it only where needed.
            holder.statusIcon.setVisibility(View.VISIBLE);
            SessionRoster.InviteResponse inviteResponse = roster.getInviteResponse();
            CoverImageHelper.setMemberCoverSmall(holder.coverView, roster);

            // The invite state overrides the role text set above for waiting, no-response and left
            // rosters. An index of 20 swaps the waiting text for the need-to-open-on-your-device
            // text.
            if (inviteResponse == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE) {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.INVISIBLE);
                if (roster.getIndex() == 20) {
                    holder.statusView.setText(StringRes.need_to_open_on_your_device);
                } else {
                    holder.statusView.setText(StringRes.waiting_for_response);
                }
            } else if (inviteResponse == SessionRoster.InviteResponse.NO_RESPONSE
                || inviteResponse == SessionRoster.InviteResponse.LEFT) {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                // The status icon stays visible here and shows the no-response image for both
                // NO_RESPONSE and LEFT. Only LEFT changes the text, to the left-the-conversation
                // message.
                holder.statusIcon.setImageResource(DrawableResources.ic_participant_no_response);
                if (inviteResponse == SessionRoster.InviteResponse.NO_RESPONSE) {
                    if (roster.getIndex() == 20) {
                        holder.statusView.setText(StringRes.need_to_open_on_your_device);
                    } else {
                        holder.statusView.setText(StringRes.waiting_for_response);
                    }
                } else {
                    holder.statusView.setText(StringRes.chat_you_left_the_conversation);
                }
            } else {
                holder.arrowIcon.setVisibility(View.GONE);
                // A result of -1 from getStatusIcon means no icon for this roster. Otherwise the
                // icon is tinted white and the same lookup is repeated to set the image.
                int statusRes = getStatusIcon(roster, true);
                if (statusRes != -1) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.colorWhite));
                    holder.statusIcon.setImageResource(getStatusIcon(roster, true));
                } else {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }
            }

            boolean isPresenter = roster.isPresenter();
            // The border ring shows only around the presenter. INVISIBLE rather than GONE keeps
            // its space, so the cell layout does not shift.
            holder.borderView.setVisibility(isPresenter ? View.VISIBLE : View.INVISIBLE);
            // The cast requires the border image to be a GradientDrawable. Its fill comes from the
            // theme's speaking colour attribute, falling back to 0 when the attribute is missing.
            GradientDrawable drawable = (GradientDrawable) holder.borderView.getDrawable();
            if (drawable != null) {
                drawable.setColor(ThemeUtils.getColor(view, AttrRes.belrazoSpeakingColor, 0));
            }
        }
    }

    /**
     * Sizes the avatar once per adapter: 58% of (listWidth minus the background view's current
     * height), truncated and capped at 128dp. Example at density 2 with listWidth 500 and height
     * 0: 500 × 0.58 = 290, which is capped to 256px. That exceeds 84dp (168px), so coverMargin
     * becomes 12dp (24px). Below 48dp the margin is 4dp, and otherwise 8dp.
     */
    private void layoutCover(Context context, ViewHolder holder) {
        if (coverSize == 0) {
            coverSize = (int) ((listWidth - holder.backgroundView.getHeight()) * 0.58);
            if (coverSize > UiUtils.dpToPx(context, 128)) {
                coverSize = UiUtils.dpToPx(context, 128);
            }
            if (coverSize > UiUtils.dpToPx(context, 84)) {
                coverMargin = UiUtils.dpToPx(context, 12);
            } else if (coverSize < UiUtils.dpToPx(context, 48)) {
                coverMargin = UiUtils.dpToPx(context, 4);
            } else {
                coverMargin = UiUtils.dpToPx(context, 8);
            }
        }
        if (holder.coverView != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.coverView
                .getLayoutParams();
            // The cast requires the cover's parent to be a ConstraintLayout. Setting width and
            // height to the same value keeps the avatar square.
            lp.width = lp.height = coverSize;
        }
    }

    /**
     * Computes the square cell edge once: a third of the screen on tablet layouts and half on
     * phones, minus 10dp. Landscape divides heightPixels and portrait divides widthPixels.
     * Example: a phone in portrait, 1080px wide at density 3, gives 1080 / 2 − 30 = 510px.
     */
    private void setItemWidth(Context context, View view) {
        if (listWidth == 0) {
            if (AndroidUtils.isTabletLayout(context)) {
                if (ApplicationDelegate.getContext().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    listWidth = ApplicationDelegate.getContext().getResources().getDisplayMetrics().heightPixels
                        / 3;
                    listWidth -= UiUtils.dpToPx(ApplicationDelegate.getContext(), 10);
                } else {
                    listWidth = ApplicationDelegate.getContext().getResources().getDisplayMetrics().widthPixels
                        / 3;
                    listWidth -= UiUtils.dpToPx(ApplicationDelegate.getContext(), 10);
                }
            } else {
                if (ApplicationDelegate.getContext().getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    listWidth = ApplicationDelegate.getContext().getResources().getDisplayMetrics().heightPixels
                        / 2;
                    listWidth -= UiUtils.dpToPx(ApplicationDelegate.getContext(), 10);
                } else {
                    listWidth = ApplicationDelegate.getContext().getResources().getDisplayMetrics().widthPixels
                        / 2;
                    listWidth -= UiUtils.dpToPx(ApplicationDelegate.getContext(), 10);
                }
            }
        }
        // AbsListView.LayoutParams suit a cell placed in a list view, and edge × edge makes the
        // cell square.
        view.setLayoutParams(new AbsListView.LayoutParams(listWidth, listWidth));
    }

    
    @Override
    public void sort() {
        // Sorting always goes through comparator, so the add cell ends up last whatever
        // compareRosters returns for the other items.
        sort(comparator);
    }

    /**
     * Adds the shared placeholder when the current user's invite flag is not disabled and the
     * feature matching their role is on: participant adding for hosts, attendee inviting for
     * everyone else. The placeholder is held back when the config key is "Belrazo SDK" and no
     * audio callback holder is set. Nothing checks whether a placeholder is already present, so
     * call this only on a list that lacks one.
     */
    public void addPlaceholderIfNeeded() {
        boolean isHost = MeetManager.getInstance().isHost();
        boolean canAdd = false;
        if (!SessionManager.getInstance().getMessageCache().getCurrentUser().isInviteDisabled()
            && ((MeetFeatureConfig.isMeetParticipantAllowed() && isHost)
            || (MeetFeatureConfig.isMeetInviteAttendeeAllowed() && !isHost))) {
            canAdd = true;
        }

        String sdkModel = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getKey();
        if (canAdd && !("Belrazo SDK".equals(sdkModel) && MeetManager.getAudioCallbackHolder() == null)) {
            super.add2(placeholderItem);
        }
    }


}
