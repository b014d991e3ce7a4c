/*
 * Drives a sectioned participant list. The roster is sorted by role and then by name, split into
 * pending, joined and waiting-room sections, and each section is bound to its own header and row
 * layout. Each add, set, remove, selection and refresh method takes the shared lock. It then
 * rebuilds the sections from the roster, drops every pending handler callback and calls
 * notifyDataSetChanged, in that order. Section types 1, 2 and 3 choose the header layout and map
 * to the child view types 4, 5 and 6 that bindItem branches on. Row and header buttons hand
 * participants to the registered ParticipantActionListener, and joined rows may post a delayed
 * status-icon change on the handler.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.ParticipantState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.chat.item.ContactInfo;
import app.util5.SessionDisplayUtil;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.SessionRoster;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import session.RosterStatus;
import theme.ThemeUtils;
import app.util4.AvatarUtil;

public class ParticipantListAdapter extends SectionedAdapter {
    /**
     * Refilled by rebuildSections with either zero sections (null or empty roster) or exactly
     * three, always in the order pending, joined, waiting; group positions index straight into it.
     */
    private List<ParticipantSection> sections = new ArrayList<>();
    /**
     * Backing roster for the sections. setParticipants and rebuildSections store the caller's list
     * reference itself and sort it in place, so later add and remove calls change that same list.
     */
    private List<SessionRoster> participants = new ArrayList<>();
    private ParticipantActionListener listener;
    /**
     * Holds the last non-null list given to updateSelection; it is read only inside that method.
     */
    private List<SessionRoster> selectedParticipants;
    /**
     * Guards every roster change and sort. Because Java monitors are reentrant, sortParticipants
     * can take it again when it is called through rebuildSections from a method that already holds
     * it.
     */
    protected final Object lock = new Object();
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the adapter. Each list change removes all of its callbacks, so a delayed icon change queued
     * by bindItem never fires after the rows are rebound.
     */
    private Handler handler = new Handler();

    /**
     * The single-item callback serves the pending row's accept button. The list callback serves
     * both the single remove button and the section-wide action.
     */
    public interface ParticipantActionListener {
        void onParticipantAction(SessionRoster item);

        void onParticipantsAction(List<SessionRoster> items);
    }

    /**
     * Delegates to compareParticipants. rebuildSections sorts with it before splitting, so each
     * section keeps this order.
     */
    private static Comparator<SessionRoster> rosterComparator =
            new Comparator<SessionRoster>() {
                @Override
                public int compare(SessionRoster rosterA, SessionRoster rosterB) {
                    return compareParticipants(rosterA, rosterB);
                }
            };

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    // Hosts first, then second hosts, presenters and speakers, then by name.
    static int compareParticipants(SessionRoster rosterA, SessionRoster rosterB) {
        // Each tier decides only when exactly one side has the role; otherwise it falls through.
        // Example: A is a second host and presenter, B only a presenter. Neither is host, A is
        // host2, so the result is -1 and A goes first.
        if (rosterA.isHost() && !rosterB.isHost()) {
            return -1;
        } else if (!rosterA.isHost() && rosterB.isHost()) {
            return 1;
        }

        if (rosterA.isHost2() && !rosterB.isHost2()) {
            return -1;
        } else if (!rosterA.isHost2() && rosterB.isHost2()) {
            return 1;
        }

        if (rosterA.isPresenter() && !rosterB.isPresenter()) {
            return -1;
        } else if (!rosterA.isPresenter() && rosterB.isPresenter()) {
            return 1;
        }

        if (isSpeakerRole(rosterA) && !isSpeakerRole(rosterB)) {
            return -1;
        } else if (!isSpeakerRole(rosterA) && isSpeakerRole(rosterB)) {
            return 1;
        }

        String nameA = rosterA.getFullName();
        String nameB = rosterB.getFullName();
        // A null name on either side makes the pair equal. Collections.sort is stable, so such
        // entries keep their current relative order.
        if (nameA == null || nameB == null) {
            return 0;
        }

        // Names are lowercased in the default locale before comparing. Example: A "bob" and B
        // "Alice" give a positive result, so Alice sorts first.
        return nameA.toLowerCase().compareTo(nameB.toLowerCase());
    }

    /**
     * True for an unmuted VoIP participant, or failing that an unmuted telephony participant.
     * Someone muted on VoIP but unmuted on the phone still counts through the second branch.
     */
    public static boolean isSpeakerRole(SessionRoster roster) {
        if (roster.isInVoipChannel() && !roster.isAudioMuted()) {
            return true;
        } else {
            return roster.isInTelephonySession() && !roster.isTelephoneMuted();
        }
    }

    /**
     * Does nothing when no listener is set, which is the case until setListener is called.
     */
    private void onItemActionClicked(SessionRoster item, View view) {
        if (listener != null) {
            listener.onParticipantAction(item);
        }
    }

    private void onSingleRemoveClicked(SessionRoster participant, View view) {
        if (listener != null) {
            // Wraps the one participant in a list so that a single removal goes through the same
            // list callback as the section action.
            List<SessionRoster> list = new ArrayList<SessionRoster>(0);
            list.add(participant);
            listener.onParticipantsAction(list);
        }
    }

    private void onSectionActionClicked(ParticipantSection section, View view) {
        if (listener != null) {
            // Passes the list held by the section object that was captured when the header was
            // bound.
            listener.onParticipantsAction(section.getParticipants());
        }
    }

    @Override
    public int getSectionCount() {
        return sections == null ? 0 : sections.size();
    }

    @Override
    public int getItemLayout(int viewType) {
        int res = 0;
        // View type 5 gives the joined row, 4 the pending row and 6 the waiting row; any other
        // type leaves the result at 0.
        if (viewType == 5) {
            res = LayoutRes.joined_participant_item;
        } else if (viewType == 4) {
            res = LayoutRes.pending_participant_item;
        } else if (viewType == 6) {
            res = LayoutRes.waiting_participant_item;
        }
        return res;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        // Only the pending section (type 1) uses the header layout with an action button; joined
        // and waiting sections share the plain header.
        if (viewType == 1) {
            return LayoutRes.pending_section_header;
        } else {
            return LayoutRes.section_header;
        }
    }

    // Section types 1, 2 and 3 map to child view types 4, 5 and 6.
    @Override
    public int getItemViewType(int groupPosition, int childPosition) {
        int res = 0;
        int secType = getHeaderViewType(groupPosition);
        if (secType == 1) {
            res = 4;
        } else if (secType == 2) {
            res = 5;
        } else if (secType == 3) {
            res = 6;
        }
        return res;
    }

    @Override
    public int getHeaderViewType(int groupPosition) {
        // The header view type is just the section type set in rebuildSections: 1, 2 or 3.
        ParticipantSection section = sections.get(groupPosition);
        return section.getType();
    }

    @Override
    public int getFooterViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getItemCount(int groupPosition) {
        List<SessionRoster> participants = sections.get(groupPosition).getParticipants();
        // A section whose list is null counts as having no rows.
        return participants == null ? 0 : participants.size();
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public boolean hasItems(int groupPosition) {
        // Example: a joined section with nobody in it reports no items.
        return sections.get(groupPosition).getParticipants().size() > 0;
    }

    @Override
    public void bindHeader(ViewHolder holder, int groupPosition) {
        ParticipantSection section = sections.get(groupPosition);

        int groupType = getHeaderViewType(groupPosition);
        // Pending header: title plus an "all" action that is shown only when the section has two
        // or more participants. With one pending participant it is GONE; with two it is VISIBLE.
        if (groupType == 1) {
            TextView mTitleView = holder.findView(IdRes.section_title);
            mTitleView.setText(section.getTitle());

            Button mActionView = holder.findView(IdRes.section_action_button);
            mActionView.setText(StringRes.action_all);
            mActionView.setVisibility(section.getParticipants().size() > 1 ? View.VISIBLE : View.GONE);

            // The lambda captures the section object bound now. Every rebuild creates new section
            // objects, and the notifyDataSetChanged that follows rebinds headers so the click sees
            // the current list.
            mActionView.setOnClickListener(v -> onSectionActionClicked(section, v));
        } else {
            TextView mTitleView = holder.findView(IdRes.section_title);
            // The plain header layout may lack a title view; in that case the header is left
            // untouched.
            if (mTitleView != null) {
                holder.setText(IdRes.section_title, section.getTitle());
            }
        }
    }

    @Override
    public void bindFooter(ViewHolder holder, int groupPosition) {

    }

    @Override
    public void bindItem(ViewHolder holder, int groupPosition, int childPosition) {
        // Positions come from the section counts reported by getItemCount, so the lookup stays in
        // range only while sections are unchanged since the last notify.
        SessionRoster peer =
                sections.get(groupPosition).getParticipants().get(childPosition);
        int childType = getItemViewType(groupPosition, childPosition);

        if (peer != null) {
            MXAvatarImageView avatarView = holder.findView(IdRes.avatar);
            // A row view without an avatar view is left completely unbound.
            if (avatarView == null) {
                return;
            }
            // True exactly when the roster has no picture. The waiting, pending and joined
            // branches below use it to show the guest label.
            final boolean isEmailAddress = TextUtils.isEmpty(peer.getPicture());

            TextView mTitleText = holder.findView(IdRes.title);
            TextView mSubtitleText = holder.findView(IdRes.subtitle);

            // Team rows get the fixed team avatar, the name or a no_name placeholder, and a hidden
            // subtitle. The child-type branches below still run for teams.
            if (peer.isTeam()) {
                final String fullName = peer.getFullName();
                mTitleText.setText(TextUtils.isEmpty(fullName) ? ApplicationDelegate.getStringResource(StringRes.no_name) : fullName);
                avatarView.setAvatarPictureResource(DrawableResources.team_avatar);
                mSubtitleText.setVisibility(View.GONE);
            } else {
                String pictureUri = null;
                // Without a picture, the initials avatar URI is used, or null when none is
                // produced. Otherwise the value from AvatarUtil.getAvatarSubtitle is passed on.
                if (TextUtils.isEmpty(peer.getPicture())) {
                    Uri avatarUri = AvatarUtil.getInitialsAvatarUri(peer);
                    pictureUri = avatarUri != null ? avatarUri.toString() : null;
                } else {
                    pictureUri = AvatarUtil.getAvatarSubtitle(peer);
                }
                avatarView.showAvatarImage(pictureUri, ContactInfo.nameOf(peer));

                final String fullName = peer.getFullName();

                final ImageView mCompanyIndicator = (ImageView) holder.findView(IdRes.company_indicator);
                // The indicator is optional in the row layout. It shows only when the flag is on,
                // the profile is ready and the roster's group id differs from the profile's title.
                if (mCompanyIndicator != null) {
                    // A roster with no group id never matches the profile's title.
                    if ((FeatureToggles.getInstance().isEnabled(FeatureFlags.show_company_indicator)) &&
                            MyProfileInteractorImpl.getInstance().isReady() &&
                            !TextUtils.equals(peer.getUserGroupId(), MyProfileInteractorImpl.getInstance().getTitle())) {
                        mCompanyIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mCompanyIndicator.setVisibility(View.GONE);
                    }
                }

                // Empty name shows no_name, a host gets the host_name_format wrapper, and anyone
                // else shows the plain name.
                if (TextUtils.isEmpty(fullName)) {
                    mTitleText.setText(StringRes.no_name);
                } else if (peer.isHost()) {
                    mTitleText.setText(ApplicationDelegate.getFormattedString(StringRes.host_name_format, fullName));
                } else {
                    mTitleText.setText(fullName);
                }
            }

            // Waiting rows are drawn at half opacity. A roster without a picture has its title
            // replaced by the guest label, overriding the name set above. The extra icon and badge
            // are hidden.
            if (childType == 6) {
                avatarView.setAlpha(0.5f);
                mTitleText.setAlpha(0.5f);
                mSubtitleText.setAlpha(0.5f);
                if (isEmailAddress) {
                    mTitleText.setText(ApplicationDelegate.getStringResource(StringRes.guest_label));
                }
                // Subtitle is not_callable when getIndex() is 20; any other index shows the
                // fallback name.
                if (peer.getIndex() == 20) {
                    mSubtitleText.setText(StringRes.not_callable);
                } else {
                    mSubtitleText.setText(SessionDisplayUtil.resolveFallbackName(peer));
                }
                holder.findView(IdRes.extra_icon).setVisibility(View.GONE);
                holder.findView(IdRes.extra_badge).setVisibility(View.GONE);
            } else if (childType == 4) {
                // Pending subtitle: a non-host without a picture shows the guest label, plus the
                // email after a comma when one exists. Everyone else shows the fallback name.
                if (isEmailAddress && !peer.isHost()) {
                    if (!TextUtils.isEmpty(peer.getEmail())) {
                        mSubtitleText.setText(String.format("%s, %s", ApplicationDelegate.getStringResource(StringRes.guest_label), peer.getEmail()));
                    } else {
                        mSubtitleText.setText(StringRes.guest_label);
                    }
                } else {
                    mSubtitleText.setText(SessionDisplayUtil.resolveFallbackName(peer));
                }

                MaterialButton mAcceptButton = holder.findView(IdRes.accept_button);
                MaterialButton mRemoveButton = holder.findView(IdRes.remove_button);
                // Both lambdas capture this row's roster. Accept goes to the single callback and
                // remove to the list callback.
                mAcceptButton.setOnClickListener(v -> onItemActionClicked(peer, v));
                mRemoveButton.setOnClickListener(v -> onSingleRemoveClicked(peer, v));

                View divider = holder.findView(IdRes.divider);
                View spacer = holder.findView(IdRes.bottom_spacer);
                // Only the last row in the section shows the bottom spacer instead of a divider.
                // Example: with 3 rows, childPosition 2 gets the spacer and rows 0 and 1 get
                // dividers. Both views are set in both branches because row views are reused.
                if (childPosition == getItemCount(groupPosition) - 1) {
                    spacer.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.GONE);
                } else {
                    spacer.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }
            } else {  // joined participant
                // Joined subtitle is built from labels in a fixed order: guest (no picture and not
                // host), cohost (host2), then presenter. Example: a guest who is host2 and
                // presenter reads "guest, cohost, presenter" using the localized strings.
                if (isEmailAddress && !peer.isHost()) {
                    if (peer.isHost2()) {
                        mSubtitleText.setVisibility(View.VISIBLE);
                        if (!peer.isPresenter()) {
                            mSubtitleText.setText(String.format("%s, %s",
                                    ApplicationDelegate.getStringResource(StringRes.guest_label),
                                    ApplicationDelegate.getStringResource(StringRes.cohost_label)));
                        } else {
                            mSubtitleText.setText(String.format("%s, %s, %s",
                                    ApplicationDelegate.getStringResource(StringRes.guest_label),
                                    ApplicationDelegate.getStringResource(StringRes.cohost_label),
                                    ApplicationDelegate.getStringResource(StringRes.presenter_label)));
                        }
                    } else {
                        if (peer.isPresenter()) {
                            mSubtitleText.setVisibility(View.VISIBLE);
                            mSubtitleText.setText(String.format("%s, %s",
                                    ApplicationDelegate.getStringResource(StringRes.guest_label),
                                    ApplicationDelegate.getStringResource(StringRes.presenter_label)));
                        } else {
                            // A guest with no role shows the guest label with the email when
                            // present, or the label alone.
                            if (!TextUtils.isEmpty(peer.getEmail())) {
                                mSubtitleText.setText(String.format("%s, %s", ApplicationDelegate.getStringResource(StringRes.guest_label), peer.getEmail()));
                            } else {
                                mSubtitleText.setText(StringRes.guest_label);
                            }
                        }
                    }
                } else {
                    // Hosts and rosters with a picture show only the role labels. With neither
                    // cohost nor presenter role, they show the fallback name.
                    if (peer.isHost2()) {
                        mSubtitleText.setVisibility(View.VISIBLE);
                        if (!peer.isPresenter()) {
                            mSubtitleText.setText(String.format("%s",
                                    ApplicationDelegate.getStringResource(StringRes.cohost_label)));
                        } else {
                            mSubtitleText.setText(String.format("%s, %s",
                                    ApplicationDelegate.getStringResource(StringRes.cohost_label),
                                    ApplicationDelegate.getStringResource(StringRes.presenter_label)));
                        }
                    } else {
                        if (peer.isPresenter()) {
                            mSubtitleText.setVisibility(View.VISIBLE);
                            mSubtitleText.setText(String.format("%s",
                                    ApplicationDelegate.getStringResource(StringRes.presenter_label)));
                        } else {
                            mSubtitleText.setText(SessionDisplayUtil.resolveFallbackName(peer));
                        }
                    }
                }

                ImageView statusView = holder.findView(IdRes.status_icon);
                statusView.setVisibility(View.VISIBLE);

                if (!peer.isInTelephonySession()) {
                    peer.isInVoipChannel();
                }

                // -1 means no audio icon. INVISIBLE, unlike GONE, keeps the icon's space so rows
                // stay aligned.
                if (getAudioIconResource(peer, false) == -1) {
                    statusView.setVisibility(View.INVISIBLE);
                } else {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setImageResource(getAudioIconResource(peer, false));
                    Drawable drawable = statusView.getDrawable();
                    // LightingColorFilter with a black multiplier zeroes the source colour and
                    // adds the tint, so the icon becomes solid tint colour with its own alpha. The
                    // filter is skipped while host override is on, which is the only case where
                    // the speaking variant is returned, so that variant keeps its own colours.
                    if (!peer.isHostOverride())
                        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.resolveColor(statusView, ColorRes.status_icon_tint)));
                    // For an animated icon on a selected roster, the animation starts and a
                    // runnable is posted for 1010 ms later. Otherwise the animation is stopped.
                    if (drawable instanceof AnimationDrawable) {
                        if (peer.isSelected()) {
                            ((AnimationDrawable) drawable).start();
                            final ImageView finalStatusView = statusView;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Selection is checked again when the runnable runs. If still
                                    // selected, host override is cleared, so later binds pick the
                                    // non-speaking icon, and the plain badge is shown with the
                                    // same tint.
                                    if (peer.isSelected()) {
                                        peer.setHostOverride(false);
                                        finalStatusView.setImageResource(getBadgeResource(peer));
                                        finalStatusView.getDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, ThemeUtils.resolveColor(finalStatusView, ColorRes.status_icon_tint)));
                                    }
                                }
                            }, 1010);
                        } else {
                            ((AnimationDrawable) drawable).stop();
                        }
                    }
                }
            }
        }
    }

    public void addParticipant(SessionRoster newItem) {
        synchronized (this.lock) {
            // Appends to the current roster list; the rebuild then re-sorts it and re-splits it
            // into sections.
            participants.add(newItem);
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        }
    }

    public void addParticipants(List<SessionRoster> newItems) {
        synchronized (this.lock) {
            // Appends all the given rosters to the current roster list in one step, followed by a
            // single rebuild and notify.
            participants.addAll(newItems);
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        }
    }

    public void setParticipants(List<SessionRoster> newItems) {
        synchronized (this.lock) {
            // Replaces the roster with the caller's list, which is then sorted in place.
            rebuildSections(newItems);
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        }
    }

    public void setListener(ParticipantActionListener listener) {
        this.listener = listener;
    }

    protected int getBadgeResource(SessionRoster item) {
        // VoIP is checked before telephony, and mute state is ignored. A roster in neither gets
        // -1.
        if (item.isInVoipChannel()) {
            return DrawableResources.voip_audio;
        } else if (item.isInTelephonySession()) {
            return DrawableResources.phone_audio;
        } else {
            return -1;
        }
    }

    /**
     * Linear scan of the whole roster rather than the sections, so it also finds rosters that fall
     * into no section. Null entries are skipped, and null is returned when nothing matches.
     */
    public SessionRoster findParticipantById(long ssrc) {
        int size = participants.size();
        for (int i = 0; i < size; i++) {
            SessionRoster peer = participants.get(i);
            if (peer != null && ssrc == peer.getSsrc()) {
                return peer;
            }
        }
        return null;
    }

    public SessionRoster getParticipantAt(int pos) {
        // Only flat positions whose getItemType is 2 resolve to a participant; they are converted
        // to a section index and a child index. Every other position gives null.
        int type = getItemType(pos);
        if (type == 2) {
            int secPos = getSectionIndex(pos);
            int idx = getChildPosition(secPos, pos);

            return sections.get(secPos).getParticipants().get(idx);
        }
        return null;
    }

    protected int getAudioIconResource(SessionRoster item, boolean isMeet) {
        // VoIP icons follow the video status: Mute gives the muted icon, and Unmute gives the
        // speaking icon when selected with host override, or the plain icon otherwise. Any other
        // status returns -1. Telephony follows the phone mute flag. Example: a selected,
        // overridden, unmuted phone user gets phone_audio_speaking.
        if (item.isInVoipChannel()) {
            if (item.getVideoStatus() == ParticipantState.VideoStatus.Mute) {
                return DrawableResources.voip_audio_muted;
            } else if (item.getVideoStatus() == ParticipantState.VideoStatus.Unmute) {
                if (item.isSelected() && item.isHostOverride()) {
                    return DrawableResources.voip_audio_speaking;
                }
                return DrawableResources.voip_audio;
            }
        } else if (item.isInTelephonySession()) {
            if (item.isTelephoneMuted()) {
                return DrawableResources.phone_audio_muted;
            } else {
                if (item.isSelected() && item.isHostOverride()) {
                    return DrawableResources.phone_audio_speaking;
                } else {
                    return DrawableResources.phone_audio;
                }
            }
        }
        return -1;
    }

    public void rebuildSections(List<SessionRoster> newItems) {
        // Stores the given list as the roster and sorts it before splitting, so each section
        // inherits the comparator order.
        participants = newItems;

        sortParticipants(rosterComparator);

        sections.clear();

        final List<SessionRoster> pendingList = new ArrayList<>();
        final List<SessionRoster> joinedList = new ArrayList<>();
        final List<SessionRoster> waitingRoomList = new ArrayList<>();

        if (participants != null && participants.size() > 0) {
            for (SessionRoster peerParticipant : participants) {

                // Classified in order. Pending applies only when the local user is host and the
                // status is pending. Otherwise an awaiting, unanswered or left response goes to
                // the waiting room. Joined needs JOINED with status none. Anything else, such as a
                // JOINED but pending roster seen by a non-host, lands in no section.
                if (MeetManager.getInstance().isHost() && (peerParticipant.getWaitingUserStatus() == RosterStatus.pending)) {
                    pendingList.add(peerParticipant);
                } else if (peerParticipant.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE
                        || peerParticipant.getInviteResponse() == SessionRoster.InviteResponse.NO_RESPONSE
                        || peerParticipant.getInviteResponse() == SessionRoster.InviteResponse.LEFT) {
                    waitingRoomList.add(peerParticipant);
                } else if ((peerParticipant.getInviteResponse() == SessionRoster.InviteResponse.JOINED) && (peerParticipant.getWaitingUserStatus() == RosterStatus.none)) {
                    joinedList.add(peerParticipant);
                }
            }
            // All three sections are added even when empty; for a non-host the pending list is
            // always empty.
            sections.add(new ParticipantSection(1, ApplicationDelegate.getStringResource(StringRes.pending_section_title), pendingList));
            sections.add(new ParticipantSection(2, ApplicationDelegate.getStringResource(StringRes.joined_section_title), joinedList));
            sections.add(new ParticipantSection(3, ApplicationDelegate.getStringResource(StringRes.waiting_room_section_title), waitingRoomList));
        }
    }

    public void removeParticipant(SessionRoster item) {
        synchronized (this.lock) {
            Iterator<SessionRoster> iterator = participants.iterator();
            while (iterator.hasNext()) {
                SessionRoster roster = iterator.next();
                // Removes every roster whose display name equals the item's, so two entries
                // sharing a name are both removed.
                if (roster.getDisplayName().equals(item.getDisplayName())) {
                    iterator.remove();
                }
            }
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        }
    }

    public void removeParticipants(List<SessionRoster> items) {
        synchronized (this.lock) {

            // For each item, every roster with an equal id is removed. The cost is roster size
            // times the number of items.
            for (SessionRoster participant : items) {
                Iterator<SessionRoster> iterator = participants.iterator();
                while (iterator.hasNext()) {
                    SessionRoster participants = iterator.next();
                    if (participants.getId().equals(participant.getId())) {
                        iterator.remove();
                    }
                }
            }

            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        }
    }

    public void updateSelection(List<SessionRoster> list) {
        synchronized (this.lock) {
            // A null list is ignored with no rebuild or notify.
            if (list == null) {
                return;
            }

            selectedParticipants = list;

            for (SessionRoster item : participants) {
                boolean selected = false;
                for (SessionRoster selectedParticipant : selectedParticipants) {
                    // A roster is selected, with host override on, when its id matches any entry.
                    // An empty list therefore clears selection for everyone.
                    if (item.getId().equals(selectedParticipant.getId())) {
                        selected = true;
                    }
                }
                item.setSelected(selected);
                item.setHostOverride(selected);
            }

            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the roster in place under the lock. On its own it changes neither the sections nor the
     * view; rebuildSections and the notify do that.
     */
    public void sortParticipants(Comparator comparator) {
        synchronized (this.lock) {
            if (participants != null) {
                Collections.sort(participants, comparator);
            }
        }
    }

    public void refresh() {
        synchronized (this.lock) {
            // Rebuilds from the current roster, for example after roster objects changed state
            // without any list change.
            rebuildSections(participants);
            handler.removeCallbacksAndMessages(null);
            notifyDataSetChanged();
        }
    }

}
