/*
 * Binds one meeting record (a UserBinder) into a detail card and routes the card's taps to a
 * MeetDetailListener. bindInfo hands the inherited item to bindAll, which fills name, dates,
 * agenda, link, notice, buttons, reminder, status and cover in a fixed order. The owner also calls
 * bindCreator, bindRecords and bindParticipantList with data the binder itself does not carry. The
 * setters for early join and name clickability should be called before binding, since the bind
 * steps read those flags. Buttons carry integer tags chosen in updateButtons, and onClick reads
 * those tags back to pick a listener method.
 */
package app.meet.ui;

import app.core.TermsManager;
import app.actionobject.FeedItemViewHolder;
import app.kit.ApplicationDelegate;
import app.kit.ConverterProvider;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.GroupMembership;
import app.model.OrgConfig;
import app.model.Resource;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.PluralRes;
import app.res.StringRes;
import app.res.StyleResources;
import app.sync.GroupManager;
import app.sync.SessionManager;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.DateFormatter;
import app.util4.SnackbarUtils;
import app.util4.TextValidator;
import app.util4.ToastUtils;
import app.util5.MeetUtil;
import app.util5.TimeUtils;
import theme.ThemeUtils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;

/**
 * Card holder for a single meeting; the constructor looks up every child view once and registers
 * this holder as the click listener for the buttons, status text, notice icon and edit view, so
 * all those taps arrive in onClick.
 */
public class MeetDetailViewHolder extends FeedItemViewHolder<UserBinder> {
    private static final String TAG = MeetDetailViewHolder.class.getSimpleName();
    private final MeetDetailListener listener;
    private final RelativeLayout recordContainer;
    private final LinearLayout recordListLayout;
    public final int maxLines = 25;
    private View rootView;
    private View contentView;
    private TextView nameView;
    private TextView nameSubView;
    private TextView creatorView;
    private RelativeLayout agendaContainer;
    private ExpandableTextView agendaView;
    private TextView dateView;
    private TextView timeView;
    private View repeatContainer;
    private TextView repeatView;
    private TextView linkView;
    private ImageView linkIconView;
    private View linkContainer;
    private View noticeContainer;
    private TextView noticeView;
    private ImageView noticeIconView;
    private TextView statusView;
    private Button primaryButton;
    private Button secondaryButton;
    private Button tertiaryButton;
    private TextView createdMonthView;
    private TextView createdDayView;
    private TextView durationView;
    private View editView;
    private View separatorView;
    private View coverContainer;
    private MXCoverView coverView;
    private LinearLayout participantContainer;
    private View agendaCardView;
    private RelativeLayout participantsClickArea;
    private TextView participantCountView;
    /**
     * Read by updateButtons; while true and the item's scheduled end is still ahead, only the
     * join-early button is offered.
     */
    private boolean earlyJoinEnabled = false;
    /**
     * Read by bindName; the referred-meeting subtitle is fetched only when this is true, so it
     * must be set before the card is bound.
     */
    private boolean nameClickable = false;

    /**
     * Every view is found here rather than at bind time, so rebinding only updates content;
     * listener may be null, and every callback site checks for that.
     */
    public MeetDetailViewHolder(Context context, View itemView, ItemActionListener itemListener, MeetDetailListener listener) {
        super(context, itemView, itemListener);

        rootView = itemView;
        contentView = rootView.findViewById(IdRes.content_view);

        nameView = rootView.findViewById(IdRes.meet_name);
        nameSubView = rootView.findViewById(IdRes.meet_sub_name);
        creatorView = rootView.findViewById(IdRes.creator_name);
        agendaContainer = rootView.findViewById(IdRes.agenda_container);
        agendaView = rootView.findViewById(IdRes.agenda_text);
        agendaContainer.setLongClickable(false);
        dateView = rootView.findViewById(IdRes.meet_date);
        timeView = rootView.findViewById(IdRes.meet_time);
        repeatContainer = rootView.findViewById(IdRes.repeat_container);
        repeatView = rootView.findViewById(IdRes.repeat_text);
        linkView = rootView.findViewById(IdRes.meet_link);
        linkIconView = rootView.findViewById(IdRes.link_icon);
        linkContainer = rootView.findViewById(IdRes.link_container);
        recordContainer = rootView.findViewById(IdRes.record_container);
        recordListLayout = rootView.findViewById(IdRes.record_list);
        noticeContainer = rootView.findViewById(IdRes.notice_container);
        noticeView = rootView.findViewById(IdRes.notice_text);
        noticeIconView = rootView.findViewById(IdRes.notice_icon);
        noticeIconView.setOnClickListener(this);
        statusView = rootView.findViewById(IdRes.status_text);
        statusView.setOnClickListener(this);
        primaryButton = rootView.findViewById(IdRes.primary_button);
        primaryButton.setOnClickListener(this);
        secondaryButton = rootView.findViewById(IdRes.secondary_button);
        secondaryButton.setOnClickListener(this);
        tertiaryButton = rootView.findViewById(IdRes.tertiary_button);
        tertiaryButton.setOnClickListener(this);
        participantContainer = rootView.findViewById(IdRes.participant_container);
        agendaCardView = rootView.findViewById(IdRes.agenda_card);
        participantsClickArea = rootView.findViewById(IdRes.participants_area);
        participantCountView = rootView.findViewById(IdRes.participant_count);
        this.listener = listener;

        // The stub picks one of two created-time layouts depending on canInviteUsers; a ViewStub
        // can be inflated only once, which fits because the constructor runs once per holder.
        ViewStub createdTimeStub = rootView.findViewById(IdRes.created_time_stub);
        if (MepClientInternal.canInviteUsers()) {
            createdTimeStub.setLayoutResource(LayoutRes.created_time_mep);
        } else {
            createdTimeStub.setLayoutResource(LayoutRes.created_time);
        }
        View createdTimeView = createdTimeStub.inflate();

        createdDayView = createdTimeView.findViewById(IdRes.created_day);
        createdMonthView = createdTimeView.findViewById(IdRes.created_month);
        durationView = rootView.findViewById(IdRes.duration_text);
        editView = rootView.findViewById(IdRes.edit_view);
        editView.setOnClickListener(this);
        separatorView = rootView.findViewById(IdRes.separator);
        coverContainer = rootView.findViewById(IdRes.cover_container);
        // The cover image follows the same canInviteUsers switch as the created-time layout, so
        // both stay in the same visual variant.
        ImageView imgView = coverContainer.findViewById(IdRes.cover_image);
        if (MepClientInternal.canInviteUsers()) {
            imgView.setImageResource(DrawableResources.meet_cover_mep);
        } else {
            imgView.setImageResource(DrawableResources.meet_cover);
        }
        coverView = rootView.findViewById(IdRes.cover_view);
    }

    /**
     * Uses the binder's sort time as the card date and formats it with the default locale and time
     * zone.
     */
    private void bindCreatedTime(UserBinder binder) {
        Log.i(TAG, "setCreatedTime");

        Calendar cal = Calendar.getInstance();
        long sortTime = BoardMeetUtil.getSortTime(binder);
        cal.setTimeInMillis(sortTime);
        // The "%td" pattern gives the two-digit day of month and goes into createdMonthView, while
        // "%tb" gives the abbreviated month name and goes into createdDayView; a sort time in the
        // third day of a month yields "03" and that month's short name.
        createdMonthView.setText(String.format("%td", cal));
        createdDayView.setText(String.format("%tb", cal));
    }

    /**
     * An empty or null agenda clears the text and hides the whole container, so no blank agenda
     * box is shown.
     */
    private void bindAgenda(UserBinder binder) {
        Log.i(TAG, "setMeetAgenda");

        final String agenda = binder.getMeetAgenda();

        if (agendaView != null) {
            agendaView.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            agendaContainer.setVisibility(TextUtils.isEmpty(agenda) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The link row is visible unless the group settings hide it, and it is shown by default when
     * no message cache is available.
     */
    private void bindLink(UserBinder binder) {
        Log.i(TAG, "setMeetLink");

        GroupManager om = SessionManager.getInstance().getMessageCache();
        if (om != null) {
            linkContainer.setVisibility(om.getGroup().isMeetLinkShown() ? View.VISIBLE : View.GONE);
        } else {
            linkContainer.setVisibility(View.VISIBLE);
        }

        UserBinder profile = MyProfileInteractorImpl.getInstance().getAccount();
        // True when the signed-in profile's meet session key equals this meeting's key, in which
        // case the card shows the profile's display name instead of a meeting URL.
        final boolean isSameMeetOfUser = profile != null && TextValidator.equalsNullSafe(profile.getMeetSessionKey(), binder.getMeetSessionKey());

        String linkText = null;
        if (linkView != null) {
            if (isSameMeetOfUser) {
                // The display name is URL-decoded before display; if decoding throws, the link
                // text keeps whatever it held from an earlier bind.
                try {
                    linkView.setText(URLDecoder.decode(MyProfileInteractorImpl.getInstance().getDisplayName(), "UTf-8"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                linkText = MeetUtil.getMeetUrl(binder);
                linkView.setText(linkText);
            }
        }

        // The icon's tag carries the text the listener can use from onLinkIconClick: the display
        // name for the user's own meeting, the meeting URL when vendorServiceType is 1, or an
        // empty string otherwise.
        if (linkIconView != null) {
            if (isSameMeetOfUser) {
                linkIconView.setTag(MyProfileInteractorImpl.getInstance().getDisplayName());
            } else {
                if (binder.getVendorServiceType() == 1) {
                    linkIconView.setTag(linkText);
                } else {
                    linkIconView.setTag("");
                }
            }
            linkIconView.setOnClickListener(this);
        }
    }

    /**
     * Sets the main title and decides whether to show a subtitle naming the meeting this one was
     * referred from.
     */
    private void bindName(UserBinder binder) {
        Log.i(TAG, "setMeetName");

        if (nameView != null) {
            String name = binder.getDisplayName();
            nameView.setText(name);
        }
        String originalBoardId = binder.getMeetOriginalBoardId();
        // The subtitle needs all three of a non-empty original board id, the canInviteUsers mode
        // and nameClickable; otherwise the else branch hides it.
        if (!TextUtils.isEmpty(originalBoardId) && MepClientInternal.canInviteUsers() && nameClickable) {
            if (nameSubView != null) {
                nameSubView.setVisibility(View.VISIBLE);
                // The subtitle is made visible before the asynchronous lookup, then hidden again
                // if the lookup returns null or fails.
                TermsManager.getInstance().newFileService().queryBinder(originalBoardId, new ResultListener<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder object) {
                        if (object == null) {
                            if (nameSubView != null) {
                                nameSubView.setVisibility(View.GONE);
                            }
                        } else {
                            // The referred title is built once for the search and again inside the
                            // formatted label, so indexOf finds where the title starts within the
                            // label.
                            String referred = BoardMeetUtil.buildMeetTitle(object);
                            String meetLabel = context.getString(StringRes.meet_referred_title, BoardMeetUtil.buildMeetTitle(object));
                            SpannableString spannableString = new SpannableString(meetLabel);

                            ForegroundColorSpan boldSpan = new ForegroundColorSpan(ThemeUtils.getColorOrDefault(nameSubView, ColorRes.color_primary, 0));
                            // Colors from the start of the referred title to the end of the label
                            // with the theme's primary color, falling back to 0 if the theme has
                            // none.
                            spannableString.setSpan(boldSpan, meetLabel.indexOf(referred), meetLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (nameSubView != null) {
                                nameSubView.setVisibility(View.VISIBLE);
                                nameSubView.setText(spannableString);
                            }
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        if (nameSubView != null) {
                            nameSubView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else {
            // The title text appearance is applied only outside the canInviteUsers mode.
            if (!MepClientInternal.canInviteUsers() && nameView != null) {
                nameView.setTextAppearance(context, StyleResources.meet_title_appearance);
            }
            if (nameSubView != null) {
                nameSubView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The restricted-for-event notice takes precedence; the password notice appears only when the
     * user can edit the meeting and a password exists.
     */
    private void bindNotice(UserBinder binder) {
        if (noticeContainer != null && noticeView != null) {
            if (MeetUtil.isMeetRestrictedForEvent(binder)) {
                noticeContainer.setVisibility(View.VISIBLE);
                noticeView.setText(ApplicationDelegate.getStringResource(StringRes.meet_restricted_notice));
            } else if (MeetUtil.canEditMeetDetails(binder) && !TextUtils.isEmpty(binder.getPassword())) {
                noticeContainer.setVisibility(View.VISIBLE);
                // The copy icon is shown only with the password notice, and a tap on it goes to
                // the notice_icon branch of onClick.
                noticeIconView.setVisibility(View.VISIBLE);
                noticeView.setText(ApplicationDelegate.getFormattedString(StringRes.meet_password_notice, binder.getPassword()));
            } else {
                noticeContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the date line, the start–end time range, and, when the meeting repeats, a two-line
     * repeat summary.
     */
    private void bindTimes(UserBinder binder) {
        Log.i(TAG, "setMeetTimes");

        long startTime = BoardMeetUtil.getStartTime(binder);
        long endTime = BoardMeetUtil.getEndTime(binder);

        if (dateView != null) {
            String date = DateFormatter.formatDateAbbrev(startTime);
            dateView.setText(date);
        }

        if (timeView != null) {
            // Both times use the app's 12 or 24 hour flag combined with FORMAT_SHOW_TIME, so the
            // range follows the device clock setting.
            String startTimeStr = DateUtils.formatDateTime(context, startTime, AndroidUtils.getTimeFormat(context) | DateUtils.FORMAT_SHOW_TIME);
            String endTimeStr = DateUtils.formatDateTime(context, endTime, AndroidUtils.getTimeFormat(context) | DateUtils.FORMAT_SHOW_TIME);
            String tm = ApplicationDelegate.getFormattedString(StringRes.meet_time_range, startTimeStr, endTimeStr);
            timeView.setText(tm);
        }

        // The repeat rule is decoded only when the server helper is available; if the helper or
        // the decoded entity is null, the repeat row keeps its visibility from the previous bind.
        ConverterProvider provider = ApplicationDelegate.getInstance().getServerHelper();
        if (provider != null) {
            RepeatEntity repeatEntity = provider.getConverter().deserialize(binder.getRrule());
            if (repeatEntity != null && repeatView != null) {
                // A frequency type of 0 hides the repeat row.
                if (repeatEntity.getFreqType() != 0) {
                    String repeatStr = BoardMeetUtil.formatRepeatSummary(repeatEntity);

                    String endStr = null;
                    // End type 4 shows the "forever" string; any other end type formats the rule's
                    // end date with an abbreviated month and the year.
                    if (repeatEntity.getEndType() != 4) {
                        endStr = DateUtils.formatDateTime(context, repeatEntity.getEndDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
                    } else {
                        endStr = context.getString(StringRes.repeat_forever);
                    }
                    String endMsg = context.getString(StringRes.repeat_until, endStr);
                    // The summary and the "until" line are joined with a newline, so the repeat
                    // text always spans two lines.
                    String fullStr = repeatStr + " \n" + endMsg;
                    repeatView.setText(fullStr);
                    repeatContainer.setVisibility(View.VISIBLE);
                } else {
                    repeatContainer.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Shows the cover panel only for a host's scheduled meeting that has not started, has no
     * participants and has not expired, and reshapes the agenda card corners to match.
     */
    private void bindRepeatBackground(UserBinder binder) {
        if (coverContainer != null) {
            GroupMembership item = binder.getItem();
            float radius = context.getResources().getDimension(DimenIds.card_corner_radius);
            // A scheduled start above 0 with a meet start at or below 0 marks a meeting that is
            // planned but not begun.
            if (item.isHost() && binder.getScheduledStartTime() > 0 && binder.getMeetStartTime() <= 0
                    && !binder.hasParticipants() && !BoardMeetUtil.isExpired(binder)) {
                coverContainer.setVisibility(View.VISIBLE);
                //set card view corners
                if (agendaCardView != null && agendaCardView.getBackground() != null) {
                    ((GradientDrawable) agendaCardView.getBackground()).setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
                }
            } else {
                // GradientDrawable corner radii come in x/y pairs for top-left, top-right,
                // bottom-right and bottom-left; the branch above rounds only the top two corners,
                // while this branch rounds all four. The cast needs the agenda card background to
                // be a GradientDrawable.
                coverContainer.setVisibility(View.GONE);
                if (agendaCardView != null && agendaCardView.getBackground() != null) {
                    ((GradientDrawable) agendaCardView.getBackground()).setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                }
            }
        }
    }

    /**
     * Opens the RSVP popup anchored at the tapped status text; the list ids are the adapter's
     * items 10 and 20, so 10 calls onEditClick and 20 calls onDeleteClick, and any tap dismisses
     * the popup.
     */
    private void showMenu(View v) {
        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == 10) {
                    if (listener != null) {
                        listener.onEditClick();
                    }
                } else if (id == 20) {
                    if (listener != null) {
                        listener.onDeleteClick();
                    }
                }
                popup.dismiss();
            }
        });

        popup.setAnchorView(v);

        MenuAdapter adapter = new MenuAdapter(context);
        popup.setAdapter(adapter);
        // The popup width is set to the widest measured row so neither option's text is clipped.
        int mw = adapter.measureMaxWidth();
        popup.setContentWidth(mw);
        popup.setModal(true);
        popup.show();
    }

    /**
     * The order matters: bindDuration re-enables the edit view and bindStatusText runs after it,
     * so a declined RSVP's disabled edit view stays disabled.
     */
    private void bindAll(UserBinder binder) {
        if (binder == null) return;

        bindName(binder);
        bindCreatedTime(binder);
        bindAgenda(binder);
        bindTimes(binder);
        bindLink(binder);
        bindNotice(binder);
        updateButtons(binder);
        bindDuration(binder);
        bindStatusText(binder);
        bindRepeatBackground(binder);
    }

    /**
     * The plural resource gets users.size() twice, once to pick the plural form and once as the
     * shown number; three users select the "other" form showing 3.
     */
    private void bindParticipants(List<UserProfile> users) {
        if (users == null || users.isEmpty()) return;
        if (participantCountView != null) {
            participantCountView.setText(ApplicationDelegate.getQuantityString2(PluralRes.participant_count, users.size(), users.size()));
        }
        CoverImageHelper.setTwoMemberCover(coverView, users);
    }

    /**
     * Chooses which of the three action buttons show and tags each shown button with the action
     * code onClick reads later; codes 1 to 6 map to start, join, accept, decline, pending action
     * and join early.
     */
    public void updateButtons(UserBinder binder) {
        if (primaryButton == null || secondaryButton == null || tertiaryButton == null || binder == null) {
            return;
        }

        primaryButton.setEnabled(true);
        secondaryButton.setEnabled(true);

        // When the inherited enabled flag is false, every action button is hidden.
        if (enabled) {
            boolean showTertiary = true;

            // For early join enabled, we only show the Join button
            if (earlyJoinEnabled && item.getScheduledEndTime() > System.currentTimeMillis()) {
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(StringRes.join_early);
                secondaryButton.setTag(6);
                primaryButton.setVisibility(View.GONE);
            } else {
                boolean anyVisible = false;
                boolean hasNoEndTime = BoardMeetUtil.hasNoEndTime(binder);
                // The checks run in priority order: join or return now (tag 2), start a scheduled
                // meeting (tag 1), then accept (tag 3) and decline (tag 4); only the last case
                // keeps the primary button and the tertiary button in play.
                if (BoardMeetUtil.canJoinMeetNow(binder, hasNoEndTime, true)) {
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(StringRes.join_meet);
                    secondaryButton.setTag(2);
                    // When this meeting is the one currently in progress on the device, the join
                    // button reads as a return instead.
                    if (MeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                        secondaryButton.setText(StringRes.return_to_meet);
                    } else {
                        secondaryButton.setText(StringRes.join_meet);
                    }
                } else if (BoardMeetUtil.isScheduledMeetStartable(binder)) {
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(StringRes.start_meet);
                    secondaryButton.setTag(1);
                } else if (BoardMeetUtil.isJoinable(binder)) {
                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(StringRes.accept);
                    secondaryButton.setTag(3);
                    anyVisible = true;
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText(StringRes.decline);
                    primaryButton.setTag(4);
                } else {
                    secondaryButton.setVisibility(View.GONE);
                }
                // Reached in every case but accept/decline; the primary button then offers the
                // pending-meeting action (tag 5) only when group settings allow editing, and the
                // tertiary button is hidden.
                if (!anyVisible) {
                    GroupManager messageCache = SessionManager.getInstance().getMessageCache();
                    boolean canEdit = messageCache.getGroup().canEditMeet();
                    Log.d(TAG, "setButtons: canEdit={}", canEdit);
                    if (BoardMeetUtil.isMeetPending(binder) && canEdit) {
                        primaryButton.setVisibility(View.VISIBLE);
                        primaryButton.setText(StringRes.primary_action);
                        primaryButton.setTag(5);
                    } else {
                        primaryButton.setVisibility(View.GONE);
                    }
                    showTertiary = false;
                }
            }

            // The tertiary button shows only in the early-join or accept/decline cases, and only
            // while the item is an active meeting.
            tertiaryButton.setVisibility(showTertiary && BoardMeetUtil.isActiveMeet(item) ? View.VISIBLE : View.GONE);
        } else {
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChildAttached(View view, int adapterPosition) {

    }

    /**
     * A null creator clears the label; otherwise the member's fallback display name is inserted
     * into the "created by" string.
     */
    public void bindCreator(GroupMembership creator) {
        Log.i(TAG, "setCreatorName");

        if (creator == null) {
            if (creatorView != null) {
                creatorView.setText("");
            }
        } else {
            if (creatorView != null) {
                String memberName = ActorNameUtils.getUserFallbackName(creator);
                creatorView.setText(ApplicationDelegate.getFormattedString(StringRes.created_by, memberName));
            }
        }
    }

    /**
     * Shows an RSVP prompt or a declined note to invitees of a multi-org meeting that is still
     * current, has an end time and is not owned by the viewer.
     */
    public void bindStatusText(UserBinder binder) {
        boolean isNetworkMeet = false;
        // The meeting counts as a network meeting when any board member shares the signed-in
        // user's org id; the loop stops at the first match.
        if (MepClient.isMultiOrgEnabled() && item != null) {
            for (GroupMembership m : item.getBoard().getMembers()) {
                if (m.getOrgId().equals(MyProfileInteractorImpl.getInstance().getConfig().getOrgId())) {
                    isNetworkMeet = true;
                    break;
                }
            }
        }
        if (!BoardMeetUtil.isExpired(binder) && !binder.isOwner() && isNetworkMeet && !BoardMeetUtil.hasNoEndTime(binder)) {
            int rsvp = binder.getRsvpStatusIgnoringDismiss(true);
            // RSVP 10, or RSVP 0 with binder status 0, shows the prompt; RSVP 20 shows the
            // declined note and disables the edit view; any other value hides the status text.
            if (rsvp == 10 || (rsvp == 0 && binder.getStatus() == 0)) {
                if (statusView != null) {
                    statusView.setText(StringRes.rsvp_prompt);
                    statusView.setVisibility(View.VISIBLE);
                }
            } else if (rsvp == 20) {
                if (statusView != null) {
                    statusView.setText(StringRes.rsvp_declined);
                    statusView.setVisibility(View.VISIBLE);
                }
                if (editView != null) {
                    editView.setEnabled(false);
                }
            } else {
                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }
            }
        } else {
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the recording list from scratch, or shows a placeholder row when no recordings
     * exist yet but auto-recording is on for a meeting that is not past its schedule.
     */
    public void bindRecords(List<Resource> records, boolean isAutoRecord) {
        if (recordContainer == null || item == null) return;
        if (!records.isEmpty()) {
            // Clearing first keeps repeated binds from stacking duplicate rows.
            recordListLayout.removeAllViews();
            recordContainer.setVisibility(View.VISIBLE);
            for (Resource resource : records) {
                View itemView = LayoutInflater.from(context).inflate(LayoutRes.meet_record_item, null);
                TextView textView = itemView.findViewById(IdRes.record_name);
                textView.setTextColor(ThemeUtils.getColor(textView, ColorRes.color_primary));
                Button previewBtn = (MaterialButton) itemView.findViewById(IdRes.record_preview);
                Button moreBtn = (MaterialButton) itemView.findViewById(IdRes.record_more);
                // The more button is shown only when the group settings allow managing recordings.
                OrgConfig messageCache = SessionManager.getInstance().getMessageCache().getGroup();
                boolean canEdit2 = messageCache != null && messageCache.canManageRecordings();
                moreBtn.setVisibility(canEdit2 ? View.VISIBLE : View.GONE);
                textView.setText(resource.getDisplayName());
                // The resource rides on the preview button's tag, so the click handler reads it
                // back from the tapped view.
                previewBtn.setTag(resource);
                previewBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRecordItemClick(v, (Resource) v.getTag());
                        }
                    }
                });
                moreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRecordMenuClick(v, resource.getId());
                        }
                        // After notifying the listener, the more button also fires a long click on
                        // the holder's root item view.
                        MeetDetailViewHolder.this.itemView.performLongClick();
                    }
                });

                // On Android Q and later in dark mode, force-dark is turned off for the name so
                // the themed primary color is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                    textView.setForceDarkAllowed(false);
                }

                recordListLayout.addView(itemView);
            }
        } else {
            Log.d(TAG, "setMeetRecord: isAutoRecording={}", isAutoRecord);
            if (isAutoRecord && !BoardMeetUtil.isPastScheduled(item)) {
                recordListLayout.removeAllViews();
                // The placeholder row hides both buttons, keeps the layout's default name text and
                // uses the hint color.
                View itemView = LayoutInflater.from(context).inflate(LayoutRes.meet_record_item, null);
                TextView textView = itemView.findViewById(IdRes.record_name);
                Button previewBtn = (MaterialButton) itemView.findViewById(IdRes.record_preview);
                Button moreBtn = (MaterialButton) itemView.findViewById(IdRes.record_more);
                previewBtn.setVisibility(View.GONE);
                moreBtn.setVisibility(View.GONE);
                textView.setTextColor(ThemeUtils.getColor(textView, ColorRes.color_hint));
                recordListLayout.addView(itemView);
                recordContainer.setVisibility(View.VISIBLE);
            } else {
                recordContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In restricted accounts or the canInviteUsers mode the edit view is hidden and the reminder
     * text is left as it was.
     */
    public void bindDuration(UserBinder binder) {
        boolean isDuration = MyProfileInteractorImpl.getInstance().getConfig().isRestricted();
        if (isDuration || MepClientInternal.canInviteUsers()) {
            if (editView != null) {
                editView.setVisibility(View.GONE);
            }
            return;
        }
        if (editView != null) {
            editView.setEnabled(true);
            // Editing is offered only for meetings that are not expired, have an end time and
            // repeat within the window MeetUtil checks.
            boolean hiddenEdit = BoardMeetUtil.isExpired(binder) || BoardMeetUtil.hasNoEndTime(binder) || !MeetUtil.isMeetRepeatingInWindow(binder);
            editView.setVisibility(hiddenEdit ? View.GONE : View.VISIBLE);
        }
        if (durationView != null) {
            long reminderInterval = binder.getReminderInterval();
            // A reminder interval of -1 or a declined RSVP (20) shows "none"; 0 shows "at start";
            // any other value is turned into a lead time by TimeUtils.buildDurationText.
            if (reminderInterval != -1 && binder.getRsvpStatus() != 20) {
                if (reminderInterval == 0) {
                    durationView.setText(context.getResources().getString(StringRes.reminder_at_start));
                } else {
                    durationView.setText(context.getResources().getString(StringRes.reminder_before, TimeUtils.buildDurationText(context.getResources(), reminderInterval)));
                }
            } else {
                durationView.setText(context.getResources().getString(StringRes.reminder_none));
            }
        }
    }

    /**
     * A null or empty list returns before the click area gets a listener, so the count and cover
     * keep whatever an earlier bind set.
     */
    protected void bindParticipantList(List<UserProfile> participants) {
        if (participants == null || participants.isEmpty()) {
            return;
        }
        if (participantsClickArea != null) {
            participantsClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onParticipantsClick();
                    }
                }
            });
        }
        bindParticipants(participants);
    }

    /**
     * Lets the superclass set up the item for this position, then binds that inherited item into
     * the card.
     */
    @Override
    public void bindInfo(int position) {
        super.bindInfo(position);
        bindAll(item);
    }

    /**
     * Dispatches by view id; the button branches cast the tag to int, so updateButtons must have
     * tagged the button before it was shown.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.secondary_button) {
            int tag = (int) v.getTag();
            // Secondary tags route as: 2 to onJoinClick, 1 to onRecordToggle(false), 3 to
            // onEditClick, and 6 to onRecordToggle(true).
            if (tag == 2) {
                if (listener != null) {
                    listener.onJoinClick();
                }
            } else if (tag == 1) {
                if (listener != null) {
                    listener.onRecordToggle(false);
                }
            } else if (tag == 3) {
                if (listener != null) {
                    listener.onEditClick();
                }
            } else if (tag == 6) {
                if (listener != null) {
                    listener.onRecordToggle(true);
                }
            }
        } else if (id == IdRes.primary_button) {
            // Primary tags route as: 5 to onPrimaryActionLong and 4 to onDeleteClick.
            int tag = (int) v.getTag();
            if (tag == 5) {
                if (listener != null) {
                    listener.onPrimaryActionLong();
                }
            } else if (tag == 4) {
                if (listener != null) {
                    listener.onDeleteClick();
                }
            }
        } else if (id == IdRes.tertiary_button) {
            if (listener != null) {
                listener.onSecondaryClick();
            }
        } else if (id == IdRes.link_icon) {
            if (listener != null) {
                listener.onLinkIconClick(v);
            }
        } else if (id == IdRes.edit_view) {
            if (listener != null) {
                listener.onCoverClick();
            }
        } else if (id == IdRes.status_text) {
            showMenu(v);
        } else if (id == IdRes.notice_icon) {
            // ToastUtils.showToast copies the password to the clipboard; the snackbar says so.
            ToastUtils.showToast(context, item.getPassword());
            // The snackbar uses length code 0 and appears at the bottom of the card's root view.
            SnackbarUtils.showStringResAtBottom(rootView, StringRes.password_copied, 0);
        } else {
            super.onClick(v);
        }
    }

    /**
     * A change in active state can change the buttons, so they are recomputed from the inherited
     * item.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        refreshButtons();
    }

    private void refreshButtons() {
        updateButtons(item);
    }

    public void setEarlyJoinEnabled(boolean enabled) {
        this.earlyJoinEnabled = enabled;
    }

    public void setNameClickable(boolean clickable) {
        this.nameClickable = clickable;
    }

    /**
     * Makes the content view visible; nothing in this holder hides it.
     */
    public void showPrimaryView() {
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Callbacks for the card's actions; each is invoked only if the listener passed to the
     * constructor is non-null.
     */
    public interface MeetDetailListener {
        void onJoinClick();

        void onCoverClick();

        void onEditClick();

        void onDeleteClick();

        void onSecondaryClick();

        void onLinkIconClick(View anchor);

        void onPrimaryActionLong();

        void onRecordToggle(boolean earlyJoin);

        void onRecordItemClick(View anchor, Resource resource);

        void onRecordMenuClick(View anchor, String resourceId);

        void onParticipantsClick();
    }

    /**
     * Two-row adapter for the RSVP popup whose items are the ids themselves: 10 for accept and 20
     * for decline.
     */
    private class MenuAdapter extends ArrayAdapter<Integer> {

        MenuAdapter(final Context context) {
            super(context, LayoutRes.meet_rsvp_menu_item, android.R.id.text1, new Integer[]{10, 20});
        }

        /**
         * Measures every row with no size limits and returns the largest width; one row view is
         * reused while the view type stays the same, and ArrayAdapter gives every row type 0 here.
         */
        int measureMaxWidth() {
            final ViewGroup parent = new FrameLayout(getContext());
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            View itemView = null;
            int itemType = 0;
            int maxWidth = 0;

            for (int i = 0; i < getCount(); i++) {
                final int positionType = super.getItemViewType(i);
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }
                // Calls the override, so the width is measured on the row with the accept or
                // decline text set.
                itemView = getView(i, itemView, parent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                final int itemWidth = itemView.getMeasuredWidth();
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
            }

            return maxWidth;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because getItemId returns the item value, position 0 yields id 10 and position 1
            // yields id 20.
            final long id = getItemId(position);

            convertView = super.getView(position, convertView, parent);

            TextView textView = convertView.findViewById(android.R.id.text1);
            ImageView imageView = convertView.findViewById(android.R.id.icon1);

            // The check icon shows on the option that matches the inherited item's current RSVP
            // status: 10 for accept, 20 for decline.
            if (id == 10) {
                textView.setText(StringRes.menu_accept);
                if (item.getRsvpStatus() == 10) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else if (id == 20) {
                textView.setText(StringRes.menu_decline);
                if (item.getRsvpStatus() == 20) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Returns the Integer item as the row id, which lets the popup's click handler tell accept
         * from decline by id.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position);
        }
    }
}
