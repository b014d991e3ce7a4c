/*
 * Runs the dashboard screen. A DashboardPresenter is created in onCreate and attached in
 * onViewCreated, then pushes data through the TimelineView callbacks. Each callback fills or hides
 * one section of the layout. The sections are children of contentContainer, a LinearLayout, and
 * the helpers updateSectionOrder, updateQuickLinkFeedOrder, updateSrPosition and getInsertIndex
 * remove and re-add children to reorder them, based on which are visible and on the org config's
 * flows-first setting. The ongoing-meet card animates in and out, pulses while meets run, and
 * offers a picker when there are several. The presenter listens only between onResume and onPause.
 */
package com.belrazo.mepsdk.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.sr.SRLayout;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;

import app.actions.ActionItemGroups;
import app.actions.ActionItemsView;
import app.actions.ActionLink;
import app.actions.BinderListAdapter;
import app.actions.BoardRoleItem;
import app.actions.BoardSearchFragment;
import app.actions.DashboardPresenter;
import app.actions.FlowAdapter;
import app.actions.ItemListFragment;
import app.actions.ListItem;
import app.actions.ReminderViewModel;
import app.actions.TimelineView;
import app.actions.YourFlowsFragment;

import app.model.UserBoard;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserRelation;

import app.res.MepClient;
import app.res.MepClientInternal;
import com.talmelor.pestdaily.R;

import app.annotation.element.ImageElement;
import app.annotation.element.SignTextBox;
import app.span.NumberBadgeView;
import app.kit.ApplicationDelegate;
import app.branding.OrgBranding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import call.CallInfo;
import app.ui.listener.Callback;
import app.sync.SessionManager;
import app.chat.live.MepClientDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import meet.ui.FloatingMeetManager;
import app.util4.ActorNameUtils;
import app.util4.BinderOpener;
import app.meet3.MyProfileInteractorImpl;
import app.meet.impl.MeetSessionInfo;
import app.ui.base.PresenterFragment;
import notify.NotificationCleaner;
import org.parceler.Parcels;
import settings.AppSettings;
import theme.ThemeUtils;
import app.util5.AvatarHelper;
import app.util5.AppHelper;
import app.util5.MeetUtil;
import app.core.UserItem;

import java.util.Collection;
import java.util.List;

/**
 * Besides the presenter's view callbacks, this fragment takes clicks from its own views (onClick),
 * from the meeting adapter (onItemClick), from quick links (onFileClick) and from feeds
 * (onFeedClick). Each click starts a screen, a meet or a presenter action.
 */
public class DashboardFragment extends PresenterFragment<ActionItemsView> implements TimelineView, View.OnClickListener, MeetingAdapter.ItemClickListener, FileAdapter.FileClickListener, FeedsAdapter.OnFeedClickListener {

    public static final String TAG = DashboardFragment.class.getSimpleName();
    private TextView ongoingSubtitleText;
    private ExUnreadBadgeTextView ongoingBadge;
    private TextView ongoingCountText;
    private AlertDialog ongoingMeetDialog;
    /**
     * Row checked in the ongoing-meet picker. showOngoingMeetPicker resets it to 0, matching the
     * item it pre-checks, and the single-choice listener updates it as the user taps rows.
     */
    private int selectedIndex = 0;
    private TextView welcomeMsgText;
    private ConstraintLayout meetCardLayout;
    private FrameLayout srContainer;
    private ChatListAdapter cardAdapter;
    private View welcomeCardView;
    private InboxLayout inboxLayout;
    private ACDLayout acdLayout;
    private BinderListAdapter ongoingMeetAdapter;
    private TextView ongoingMeetTitle;
    private TextView ongoingMeetSubtitle;
    private View emptyStateView;
    private ImageView ongoingCountIcon;
    private TextView headerSubtitle;
    private ImageView idleIcon;
    private ImageView activeIcon;
    private View bannerView;
    /**
     * Kept as a field so that onDestroyView can remove the same instance it added. It is
     * registered only when useLayoutListener is true, and on each layout pass it forwards
     * contentView3's height through notifyHeightChanged.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = this::onGlobalLayout;
    /**
     * Set in onCreate: true only on a non-tablet layout whose is_sw769dp resource is false. It
     * decides whether the height listener is added, or whether contentView3 gets the brand
     * background instead.
     */
    private boolean useLayoutListener = false;
    /**
     * Last height passed to heightListener. It starts at 0, so a first layout pass that measures 0
     * reports nothing.
     */
    private int lastHeight = 0;
    private ExUnreadBadgeTextView myTeamBadge;
    /**
     * Redraws the chat cards when the timer warning flag or the session timer flag changes. Any
     * other observable is ignored. It is added to both flags in onViewCreated and removed from
     * both in onDestroyView.
     */
    private Observable.OnPropertyChangedCallback binderListener = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // The comparison is by reference, against the exact flag objects returned by
            // MepClientInternal.
            if (observable == MepClientInternal.getTimerWarningFlag() || observable == MepClientInternal.getSessionTimerFlag()) {
                cardAdapter.notifyDataSetChanged();
            }
        }
    };
    private TextView ongoingLabel;
    private ImageView processIcon;
    private TextView processRetryButton;
    private TextView processStatusText;

    private ConstraintLayout ongoingMeetLayout;
    /**
     * Any message dismisses the process snackbar. updateProgress posts message 0 with a 5000 ms
     * delay after a failed run, and the retry button removes pending 0 messages so the snackbar is
     * not hidden under a retry that just started.
     */
    Handler hideHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProcessSnackbar();
        }
    };
    /**
     * Whether the user pressed "got it" on the intro card. It is saved in onSaveInstanceState and
     * restored in onCreate, and once true it makes shouldShowIntroCard return false.
     */
    private boolean introCardSeen;
    private ConstraintLayout ongoingSection;
    private ConstraintLayout recentBindersLayout;
    private View emptyView;
    private View bindersSection;
    private ExUnreadBadgeTextView inboxBadge;
    private ConstraintLayout headerLayout;

    private LinearLayout transactionsLayout;
    private TextView transactionsTitle;
    private TextView greetingText;
    private TextView ongoingSectionTitle;

    private HeightListener heightListener;
    private View yourTeamView;
    private ConstraintLayout yourTeamLayout;
    private LinearLayout contentContainer;
    private EmptyRecyclerView emptyAwareRecycler;
    private RecyclerView ongoingRecycler;
    private RecyclerView bindersRecycler;
    private TextView teamCountText;
    private FlowAdapter suggestionAdapter;
    private RecyclerView suggestionRecycler;
    private TextView userNameText;
    private View separatorView;
    private YourFeedLayout yourFeedLayout;
    private QuickLinkLayout quickLinkLayout;
    private ProgressLineView processProgress;
    private MeetingAdapter ongoingBinderAdapter;
    private View contentView3;
    private View pulseView;
    private ImageView headerIcon;
    private Snackbar networkSnackbar;
    private ProgressBar networkProgress;
    private Snackbar processSnackbar;
    /**
     * The last list given to setOngoingMeetData. The card click, the picker and onResume all read
     * it, so it must match what the card shows.
     */
    private List<UserBinder> ongoingMeets;
    /**
     * Fills the ongoing section from the view model's upcoming items. The title counts the list,
     * but the count line uses the view model's pending count instead. Example: 3 items with a
     * pending count of 0 gives the plural title for 3 and hides the count layout. A null or empty
     * list hides the whole section.
     */
    private Observer<List<UserBinder>> ongoingObserver = new Observer<List<UserBinder>>() {

        @Override
        public void onChanged(List<UserBinder> binders) {
            if (binders != null && binders.size() > 0) {
                ongoingSection.setVisibility(View.VISIBLE);
                ongoingSectionTitle.setText(getResources().getQuantityString(R.plurals.ongoing_items, binders.size(), binders.size()));
                // The pending count is read at the moment the list changes. A later change to the
                // count alone does not update this text.
                int size = viewModel.getPendingCount().get();
                if (size > 0) {
                    ongoingCountLayout.setVisibility(View.VISIBLE);
                    ongoingSubtitleText.setText(ApplicationDelegate.getFormattedString(R.string.ongoing_count_format, size));
                } else {
                    ongoingCountLayout.setVisibility(View.GONE);
                }
            } else {
                ongoingSection.setVisibility(View.GONE);
            }
        }
    };
    private View linkView;
    private View noBindersText;
    private View ongoingCountLayout;
    private ImageView coverImage;
    private View coverView;
    /**
     * True while a portrait cover bitmap is shown. updateQuickLinkFeedOrder then anchors the feed
     * and link sections under coverView instead of bannerView.
     */
    private boolean hasCover = false;
    private ReminderViewModel viewModel;
    /**
     * Built once by startPulseAnimation and reused for every pulse. onDestroyView cancels it and
     * sets it to null, so the next view gets an animator aimed at its own pulseView.
     */
    private AnimatorSet pulseAnimator;
    /**
     * Set by cancelPulseAnimation and cleared by startPulseAnimation. The end listener checks it
     * so a cancelled pulse does not restart itself.
     */
    private boolean pulseCancelled;
    private View layoutRootView;
    private TextView welcomeBannerView;
    private SRLayout srLayout;

    private static final String ARG_SHOW_INTRO_CARD = "show_intro_card";
    private static final String ARG_SHOW_WELCOME_MSG = "show_welcome_msg";
    private static final String ARG_EMBEDDABLE_FRAGMENT = "embeddable_fragment";

    /**
     * The intro and welcome flags are stored only when true, since an absent key reads as false in
     * shouldShowIntroCard and shouldShowWelcomeMsg. The embeddable flag is always stored.
     */
    public static DashboardFragment newInstance(boolean showIntroCard, boolean showWelcomeMsg, boolean embeddable) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        if (showIntroCard) {
            args.putBoolean(ARG_SHOW_INTRO_CARD, true);
        }
        if (showWelcomeMsg) {
            args.putBoolean(ARG_SHOW_WELCOME_MSG, true);
        }
        args.putBoolean(ARG_EMBEDDABLE_FRAGMENT, embeddable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showAssignedItems(List<ListItem> o) {
        if (yourFeedLayout != null) {
            if (o != null && !o.isEmpty()) {
                yourFeedLayout.setVisibility(View.VISIBLE);
                yourFeedLayout.setGeneralFeedsData(o);
                updateQuickLinkFeedOrder();
            } else {
                yourFeedLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showItemGroups(ActionItemGroups items) {
        // A null group or null pending list leaves the section as it is. An empty pending list
        // hides both the title and the layout.
        if (items != null && items.pending != null) {
            if (items.pending.size() <= 0) {
                transactionsTitle.setVisibility(View.GONE);
                transactionsLayout.setVisibility(View.GONE);
            } else {
                transactionsTitle.setVisibility(View.VISIBLE);
                transactionsLayout.setVisibility(View.VISIBLE);
                // A fresh summary view is inflated on every call and replaces the previous one. It
                // is inflated without a parent, so the container adds it with its own default
                // layout params.
                View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.transaction_summary, null);
                transactionsLayout.removeAllViews();
                transactionsLayout.addView(view);
                ImageView icon = view.findViewById(R.id.transaction_icon);
                TextView countA = view.findViewById(R.id.first_count);
                TextView countB = view.findViewById(R.id.second_count);
                TextView labelA = view.findViewById(R.id.first_label);
                TextView labelB = view.findViewById(R.id.second_label);
                TextView dateA = view.findViewById(R.id.first_date);
                TextView dateB = view.findViewById(R.id.second_date);
                ExUnreadBadgeTextView unreadA = view.findViewById(R.id.first_unread);
                ExUnreadBadgeTextView unreadB = view.findViewById(R.id.second_unread);
                TextView overdueA = view.findViewById(R.id.first_due);
                TextView overdueB = view.findViewById(R.id.second_due);
                // The first due label shows completedCount and the second shows overdueCount. Each
                // label becomes INVISIBLE rather than GONE at zero, so the row keeps its spacing.
                if (items.completedCount > 0) {
                    overdueA.setText(getString(R.string.due_count, items.completedCount));
                    overdueA.setVisibility(View.VISIBLE);
                } else {
                    overdueA.setVisibility(View.INVISIBLE);
                }
                if (items.overdueCount > 0) {
                    overdueB.setText(getString(R.string.due_count, items.overdueCount));
                    overdueB.setVisibility(View.VISIBLE);
                } else {
                    overdueB.setVisibility(View.INVISIBLE);
                }
                // The first column pairs the in-progress list size with pendingCount, and the
                // second pairs the completed list size with inProgressCount.
                unreadA.setUnreadCount(items.pendingCount);
                unreadB.setUnreadCount(items.inProgressCount);
                countA.setText(String.valueOf(items.inProgress.size()));
                countB.setText(String.valueOf(items.completed.size()));
                // The singular label is used only for exactly one. Zero, like two or more, reads
                // "items".
                if (items.inProgress.size() == 1) {
                    labelA.setText(getString(R.string.item));
                } else {
                    labelA.setText(getString(R.string.items));
                }
                if (items.completed.size() == 1) {
                    labelB.setText(getString(R.string.item));
                } else {
                    labelB.setText(getString(R.string.items));
                }
            }
        }
    }

    @Override
    public void showActionLinks(List<ActionLink> o) {
        // Ignored when the quick link layout was not found in the inflated view.
        if (quickLinkLayout != null) {
            quickLinkLayout.updateQuickLinks(o);
        }
    }

    @Override
    public void showItemDetail(UserBinder binder) {
        if (binder != null) {
            Bundle args = new Bundle();
            args.putParcelable("call_peer_user", new UserItem(binder.getItem()));
            Navigator.navigateToAudioCall(getContext(), new MeetSessionInfo(binder), args);
        }
    }

    /** The meets in progress fill the ongoing meet card. */
    @Override
    public void showChatItems(List<UserBinder> binders) {
        setOngoingMeetData(binders);
    }

    /**
     * Shows, updates or hides the ongoing-meet card for the given meets. binders must not be null,
     * since its size is read directly. Calls made after the fragment is detached return early,
     * because the resources and the host activity are needed below.
     */
    public void setOngoingMeetData(List<UserBinder> binders) {
        if (super.isDetached()) {
            Log.w(TAG, "setOngoingMeetData: fragment detached, context may be null!");
            return;
        }
        // isShown is true only when the card and all its ancestors are visible. This decides
        // whether the card animates in or out, or just changes state.
        boolean oldVisible = ongoingMeetLayout.isShown();
        ongoingMeets = binders;
        final int inProgressMeeting = binders.size();
        if (inProgressMeeting > 0) {
            // For a single meet the title is its name. The subtitle offers to return when that
            // meet's session is the current one, and to join otherwise.
            if (inProgressMeeting == 1) {
                ongoingMeetTitle.setText(binders.get(0).getName());
                if (MeetManager.isCurrentMeet(binders.get(0).getMeetSessionKey())) {
                    ongoingMeetSubtitle.setText(getString(R.string.return_to_meeting));
                } else {
                    ongoingMeetSubtitle.setText(getString(R.string.join_meeting));
                }
            } else {
                ongoingMeetTitle.setText(getResources().getQuantityString(R.plurals.ongoing_meets, inProgressMeeting, inProgressMeeting));
                ongoingMeetSubtitle.setText(getString(R.string.select_meeting_to_join));
            }
            // Scrolls the dashboard up so the card is seen. This happens only when the host is a
            // DashboardActivity.
            if (getHostActivity() instanceof DashboardActivity) {
                ((DashboardActivity) getHostActivity()).scrollToTop();
            }

            ongoingMeetLayout.setVisibility(View.VISIBLE);
            // A card that was hidden grows in. Its width overshoots through scaleX 0, 1.05, 1
            // while its height goes 0, 1.05×88dp, 88dp. Example: at 2 px per dp the target is 176
            // px, so the height runs 0, 184, 176. AnimatorSet.setDuration(550) replaces the 500 ms
            // set on the height animator, so both parts run 550 ms.
            if (!oldVisible) {
                // Grow the card horizontally and vertically when it was hidden before
                ObjectAnimator objectAnimator =
                        ObjectAnimator.ofFloat(ongoingMeetLayout, "scaleX", 0f, 1.05f, 1.0f);
                float targetHeight = UiUtils.dpToPx(getHostActivity(), 88f);
                ValueAnimator valueAnimator =
                        ValueAnimator.ofInt(0, (int) (1.05 * targetHeight), (int) targetHeight);
                valueAnimator.setDuration(500);
                valueAnimator.addUpdateListener(
                        animation -> {
                            int currentValue = (Integer) animation.getAnimatedValue();
                            // update object's height.
                            ongoingMeetLayout.getLayoutParams().height = currentValue;
                            ongoingMeetLayout.requestLayout();
                        });
                AnimatorSet set = new AnimatorSet();
                set.addListener(
                        new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ongoingMeetLayout.requestLayout();
                                pulseView.requestLayout();
                                headerIcon.requestLayout();
                                startPulseAnimation();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                set.play(objectAnimator).with(valueAnimator);
                set.setDuration(550);
                set.start();
            } else {
                // The card was already showing, so only the pulse is (re)started.
                startPulseAnimation();
            }
        } else {
            // Stopped first so the pulse does not keep running over a card that is being hidden.
            cancelPulseAnimation();
            if (oldVisible) {
                // Animate it to hide
                ObjectAnimator animX = ObjectAnimator.ofFloat(ongoingMeetLayout, "scaleX", 1f, 0f);
                ObjectAnimator animY = ObjectAnimator.ofFloat(ongoingMeetLayout, "scaleY", 1f, 0f);
                AnimatorSet set = new AnimatorSet();
                set.play(animX).with(animY);
                set.setDuration(550);
                set.addListener(
                        new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                ongoingMeetLayout.setVisibility(View.GONE);
                                ongoingMeetLayout.setScaleX(1f);
                                ongoingMeetLayout.setScaleY(1f);
                            }
                        });
                set.start();
            } else {
                // Already hidden: no animation, just keep it GONE.
                ongoingMeetLayout.setVisibility(View.GONE);
            }
        }
        // An open picker is rebuilt from the new list so it never offers a meet that ended. With
        // an empty list, showOngoingMeetPicker only closes it.
        if (ongoingMeetDialog != null && ongoingMeetDialog.isShowing()) {
            showOngoingMeetPicker();
        }
    }

    @Override
    public void showFolder(GroupMembership user) {
        if (user == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }

        Bundle arg = new Bundle();
        arg.putParcelable("call_peer_user", new UserItem(user));
        Navigator.navigateToAudioCall(getContext(), null, arg);
    }

    @Override
    public void showFiles(List<Feed> files) {
        if (yourFeedLayout != null) {
            yourFeedLayout.updateFeeds(files);
            updateQuickLinkFeedOrder();
        }
    }

    @Override
    public void showThumbnail(Bitmap bitmap, boolean isPortrait) {
        if (isPortrait) {
            if (bitmap != null) {
                coverImage.setImageBitmap(bitmap);
                coverView.setVisibility(View.VISIBLE);
                hasCover = true;
            } else {
                coverView.setVisibility(View.GONE);
                hasCover = false;
            }
        } else {
            coverView.setVisibility(View.GONE);
            hasCover = false;
        }
        updateQuickLinkFeedOrder();
    }

    @Override
    public void showPages(List<BoardRoleItem> binderList, int cntRecents, int cntOverDue) {
        boolean unread = false;
        // Flows-first: the team layout and the srContainer are hidden. unread is true when
        // cntOverDue is positive, or when any non-null board in the list has an unread count above
        // zero. The loop stops at the first such board.
        if (SessionManager.getInstance().getMessageCache().getOrgConfig().isFlowsFirst()) {
            yourTeamLayout.setVisibility(View.GONE);
            srContainer.setVisibility(View.GONE);
            if (cntOverDue > 0) {
                unread = true;
            } else if (binderList != null && !binderList.isEmpty()) {
                for (BoardRoleItem binderItem : binderList) {
                    final UserBinder binder = binderItem.getBoard();
                    if (binder == null) {
                        continue;
                    }
                    unread = binder.getUnreadCount() > 0;
                    if (unread) {
                        break;
                    }
                }
            }
            updateSrPosition();
        } else {
            // In the other mode unread stays false, so the broadcast below always carries false.
            final boolean isPressHostKey = shouldShowWelcomeMsg();
            // binderList must not be null here. With no boards and no recents the empty state is
            // shown: the team views are hidden, srLayout is moved into srContainer, and
            // srContainer is moved to the top of the content.
            if (binderList.isEmpty() && cntRecents <= 0) {

                yourTeamLayout.setVisibility(View.GONE);
                yourTeamView.setVisibility(View.GONE);
                bindersRecycler.setVisibility(View.GONE);
                welcomeBannerView.setVisibility(View.GONE);
                emptyStateView.setVisibility(View.VISIBLE);
                welcomeCardView.setVisibility(View.GONE);
                emptyView.setVisibility(isPressHostKey ? View.VISIBLE : View.GONE);

                if (srContainer != null) {
                    srContainer.setVisibility(View.VISIBLE);
                    srLayout.setShowGetStartTips(true);
                    // updateSrPosition may have moved srLayout into contentContainer. A view can
                    // have only one parent, so it must be detached before it goes back into
                    // srContainer.
                    contentContainer.removeView(srLayout);
                    if (srContainer.getChildCount() == 0) {
                        srContainer.addView(srLayout);
                    }
                    // Moved to index 0 unless it is already the first visible child. This saves a
                    // remove and re-add.
                    if (findFirstVisibleChild() != srContainer) {
                        contentContainer.removeView(srContainer);
                        contentContainer.addView(srContainer, 0);
                    }
                }
                // This early return skips the unread broadcast.
                return;
            }
            // With content, the get-started tips are turned off and the team layout is moved to
            // the top of the content unless it is already first.
            srLayout.setShowGetStartTips(false);
            yourTeamLayout.setVisibility(View.VISIBLE);
            if (findFirstVisibleChild() != yourTeamLayout) {
                contentContainer.removeView(yourTeamLayout);
                contentContainer.addView(yourTeamLayout, 0);
            }
            bindersRecycler.setVisibility(View.VISIBLE);
            welcomeBannerView.setVisibility(isPressHostKey ? View.GONE : View.VISIBLE);
            emptyStateView.setVisibility(View.VISIBLE);
            // The empty view follows the welcome banner. Both show only when the welcome message
            // flag is off.
            emptyView.setVisibility(welcomeBannerView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            // The intro card can come back here when it was hidden but the argument asks for it
            // and the user never dismissed it.
            if (welcomeCardView.getVisibility() == View.GONE && shouldShowIntroCard()) {
                welcomeCardView.setVisibility(View.VISIBLE);
            }
            if (welcomeCardView.getVisibility() == View.VISIBLE) {
                updateTeamMembersText(binderList);
            }
            updateSrPosition();

            cardAdapter.setItems(binderList);
            // Taps on yourTeamView open the team screen. It is shown only when there are recent
            // items.
            yourTeamView.setVisibility(cntRecents > 0 ? View.VISIBLE : View.GONE);
            // The "your_rm" team title key switches the count to a different string. Any other key
            // uses the plural team-members text.
            if ("your_rm".equals(SessionManager.getInstance().getMessageCache().getOrgConfig().getTeamTitleKey())) {
                teamCountText.setText(getString(R.string.your_rm_count, cntRecents));
            } else {
                teamCountText.setText(getResources().getQuantityString(R.plurals.team_members, cntRecents, cntRecents));
            }
            myTeamBadge.setUnreadCount(cntOverDue);
        }
        // Sent through LocalBroadcastManager, so only receivers in this app process get it.
        Intent intent = new Intent("com.belrazo.ACTION_SHOW_MY_TEAM_UNREAD_COUNT");
        intent.putExtra("key_my_team_unread_count", unread);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void setLoading(boolean b) {
        // Visible only when service requests are enabled in the org config and b is true. The
        // first setVisibility(GONE) is overwritten at once by the second.
        if (srLayout != null) {
            srLayout.setVisibility(View.GONE);
            srLayout.setVisibility(SessionManager.getInstance().getMessageCache().getOrgConfig().isServiceRequestEnabled() && b ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showContacts(List<ListItem> items) {
        if (yourFeedLayout != null) {
            yourFeedLayout.addGeneralFeeds(items);
            updateQuickLinkFeedOrder();
        }
    }

    @Override
    public void onFileClick(final ActionLink item) {
        if (item == FileAdapter.MORE_ITEM) {
            Log.d(TAG, "onItemClick: click more");
            UiUtils.startStackActivityWithName(
                    getContext(),
                    Navigator.getActivityClass(8),
                    QuickLinkListFragment.class.getName(),
                    null,
                    "QuickLinkListFragment");
        } else {
            Log.d(TAG, "onItemClick: click item -> {}", item);
            MepClientInternal.ChatActionListener chatActionListener = MepClientInternal.getChatActionListener();
            if (chatActionListener != null) {
                chatActionListener.onChatAction(null, null, item, null);
            }
        }
    }

    @Override
    public void showItemsPage(List<UserBinder> binderList, int cntRecents, int cntOverDue) {
        if (binderList != null && !binderList.isEmpty()) {
            ongoingRecycler.setVisibility(View.VISIBLE);
            ongoingLabel.setVisibility(View.VISIBLE);
            ongoingMeetAdapter.setBinders(binderList, java.util.Collections.emptyList());
            app.model.OrgConfig group = SessionManager.getInstance().getMessageCache().getGroup();
            // A missing group counts as enabled. The link is hidden only when recent items are
            // disabled and there are none. Example: disabled with cntRecents 2 still shows it.
            boolean recentBindersEnabled = group == null || group.isRecentBindersEnabled();
            linkView.setVisibility(!recentBindersEnabled && cntRecents <= 0 ? View.GONE : View.VISIBLE);
            ongoingCountText.setText(ApplicationDelegate.getStringResource(R.string.recent_binders_title));
            // With recent items, the badge shows cntOverDue and the active icon replaces the idle
            // one. Without them, the badge is hidden and the idle icon is shown.
            if (cntRecents > 0) {
                ongoingBadge.setVisibility(View.VISIBLE);
                ongoingBadge.setUnreadCount(cntOverDue);
                activeIcon.setVisibility(View.VISIBLE);
                idleIcon.setVisibility(View.GONE);
            } else {
                ongoingBadge.setVisibility(View.GONE);
                activeIcon.setVisibility(View.GONE);
                idleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            linkView.setVisibility(View.GONE);
            ongoingRecycler.setVisibility(View.GONE);
            ongoingLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void showFavoriteAttachments(List<UserBoard> group) {
        if (acdLayout != null) {
            acdLayout.setACDData(group);
            updateSectionOrder();
        }
    }

    @Override
    public void showActionLinkList(List<ActionLink> links) {
        if (quickLinkLayout != null) {
            quickLinkLayout.addQuickLinks(links);
            updateQuickLinkFeedOrder();
        }
    }

    @Override
    public void showItemWithFolder(String type, UserBinder binder, GroupMembership peer) {
        Log.d(TAG, "navigateToVendorCall: ");

        Bundle bundle = new Bundle();

        if (peer != null) {
            bundle.putParcelable("call_peer_user", new UserItem(peer));
        }

        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }

        if ("SERVICE_ZOOM".equals(type)) {
            Navigator.navigateToZoomInstantMeet(requireContext(), bundle);
        } else {
            Log.w(TAG, "navigateToVendorCall: {} unsupported!", type);
        }
    }

    @Override
    public void onFeedClick(ListItem item) {
        if (item == FeedsAdapter.moreItem) {
            startActivity(SubscriptionsActivity.createIntent(getContext()));
        } else {
            startActivity(GeneralFeedDetailActivity.createIntent(getContext(), item));
        }
    }

    @Override
    public void showActionLinkGroups(List<ActionLink> group) {
        if (quickLinkLayout != null) {
            if (group != null && !group.isEmpty()) {
                quickLinkLayout.setVisibility(View.VISIBLE);
                quickLinkLayout.setQuickLinksData(group);
                updateQuickLinkFeedOrder();
            } else {
                quickLinkLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showOverdueItems(List<UserBinder> binderList) {
        inboxLayout.setInboxBinders(binderList);
        updateSectionOrder();
        // Outside flows-first, the inbox is moved just above the recent binders when both are
        // visible and it sits below them. Example: recent at 2 and inbox at 5. Removing the inbox
        // leaves recent at 2, and adding at 2 gives inbox 2 and recent 3.
        if (!SessionManager.getInstance().getMessageCache().getOrgConfig().isFlowsFirst() &&
                recentBindersLayout.getVisibility() == View.VISIBLE &&
                inboxLayout.getVisibility() == View.VISIBLE &&
                contentContainer.indexOfChild(recentBindersLayout) < contentContainer.indexOfChild(inboxLayout)) {
            contentContainer.removeView(inboxLayout);
            contentContainer.addView(inboxLayout, contentContainer.indexOfChild(recentBindersLayout));
        }
        // Runs last, since the inbox may now be the anchor that getInsertIndex looks for.
        updateQuickLinkFeedOrder();
    }

    /**
     * Places the quick link and feed layouts by whether each has content. With neither, nothing is
     * moved.
     */
    private void updateQuickLinkFeedOrder() {
        boolean quickLinksVisible = quickLinkLayout != null && quickLinkLayout.hasContent();
        boolean feedsVisible = yourFeedLayout != null && yourFeedLayout.hasContent();

        // When both have content, they go right after the last child that is the anchor: coverView
        // when a cover shows, bannerView otherwise. Feeds come first, then links. When the anchor
        // is not a child, anchorIndex stays -1 and they land at 0 and 1.
        if (quickLinksVisible && feedsVisible) {
            contentContainer.removeView(yourFeedLayout);
            contentContainer.removeView(quickLinkLayout);
            int anchorIndex = -1;
            for (int i = contentContainer.getChildCount() - 1; i >= 0; --i) {
                // View.equals is reference identity, so this finds the anchor view itself.
                if (contentContainer.getChildAt(i).equals(hasCover ? coverView : bannerView)) {
                    anchorIndex = i;
                    break;
                }
            }
            contentContainer.addView(yourFeedLayout, anchorIndex + 1);
            contentContainer.addView(quickLinkLayout, anchorIndex + 2);
        } else if (quickLinksVisible) {
            // getInsertIndex detaches both layouts first, so only the one with content is put
            // back, just below the anchor it returns.
            int insertIdx = getInsertIndex();
            contentContainer.addView(quickLinkLayout, insertIdx + 1);
        } else if (feedsVisible) {
            int insertIdx = getInsertIndex();
            contentContainer.addView(yourFeedLayout, insertIdx + 1);
        }
    }

    /**
     * firstChild is read once, before anything moves, so every check below refers to the order as
     * it stood on entry.
     */
    private void updateSectionOrder() {
        View firstChild = findFirstVisibleChild();
        // Flows-first: visible recent binders go to the top without a separator. Without them, a
        // visible inbox is expanded. With neither, the acd layout collapses unless it is already
        // the first visible child.
        if (SessionManager.getInstance().getMessageCache().getOrgConfig().isFlowsFirst()) {
            if (recentBindersLayout.getVisibility() == View.VISIBLE) {
                separatorView.setVisibility(View.GONE);
                contentContainer.removeView(recentBindersLayout);
                contentContainer.addView(recentBindersLayout, 0);
            } else if (recentBindersLayout.getVisibility() == View.GONE && inboxLayout.getVisibility() == View.VISIBLE) {
                inboxLayout.setCollapsed(false);
            } else if (recentBindersLayout.getVisibility() == View.GONE && inboxLayout.getVisibility() == View.GONE) {
                acdLayout.setCollapsed(firstChild != acdLayout);
            }
        } else {
            // Other mode: a section that is visible but not on top is set apart or collapsed. The
            // separator shows for recent binders, and the inbox and acd layouts collapse. The
            // first section is left as it is.
            if (firstChild != recentBindersLayout && recentBindersLayout.getVisibility() == View.VISIBLE) {
                separatorView.setVisibility(View.VISIBLE);
            }
            if (firstChild != inboxLayout && inboxLayout.getVisibility() == View.VISIBLE) {
                inboxLayout.setCollapsed(true);
            }
            if (firstChild != acdLayout && acdLayout.getVisibility() == View.VISIBLE) {
                acdLayout.setCollapsed(true);
            }
        }
    }

    /**
     * Moves srLayout out of srContainer into contentContainer, just below the highest-priority
     * section that shows. The order is acd, then links alone, then feeds alone, then inbox, then
     * recent binders. With none of them it goes to the top.
     */
    private void updateSrPosition() {
        boolean hasFeeds = quickLinkLayout != null && quickLinkLayout.hasContent();
        boolean hasFavorites = yourFeedLayout != null && yourFeedLayout.hasContent();
        boolean hasACD = acdLayout != null && acdLayout.getVisibility() == View.VISIBLE;
        boolean hasInbox = inboxLayout != null && inboxLayout.getVisibility() == View.VISIBLE;
        boolean hasWaiting = recentBindersLayout != null && recentBindersLayout.getVisibility() == View.VISIBLE;

        // An empty srContainer means srLayout was already moved out, so nothing is done until
        // showPages puts it back.
        if (srContainer.getChildCount() <= 0) {
            return;
        }

        int insertIndex = -1;

        // The recent-binders case is reached only inside this test. It applies when both links and
        // feeds have content and neither acd nor inbox is visible. Example: acd at index 2 puts
        // srLayout at 3.
        if (hasFeeds || hasFavorites || hasACD || hasInbox) {
            if (hasACD) {
                for (insertIndex = 0; insertIndex <= contentContainer.getChildCount() - 1; insertIndex++) {
                    if (contentContainer.getChildAt(insertIndex).equals(acdLayout)) {
                        break;
                    }
                }
            } else if (hasFeeds && !hasFavorites) {
                for (insertIndex = 0; insertIndex <= contentContainer.getChildCount() - 1; insertIndex++) {
                    if (contentContainer.getChildAt(insertIndex).equals(quickLinkLayout)) {
                        break;
                    }
                }
            } else if (!hasFeeds && hasFavorites) {
                for (insertIndex = 0; insertIndex <= contentContainer.getChildCount() - 1; insertIndex++) {
                    if (contentContainer.getChildAt(insertIndex).equals(yourFeedLayout)) {
                        break;
                    }
                }
            } else if (hasInbox) {
                for (insertIndex = 0; insertIndex <= contentContainer.getChildCount() - 1; insertIndex++) {
                    if (contentContainer.getChildAt(insertIndex).equals(inboxLayout)) {
                        break;
                    }
                }
            } else if (hasWaiting) {
                for (insertIndex = 0; insertIndex <= contentContainer.getChildCount() - 1; insertIndex++) {
                    if (contentContainer.getChildAt(insertIndex).equals(recentBindersLayout)) {
                        break;
                    }
                }
            }
        }
        // It is detached from srContainer first, because a view with a parent cannot be added to
        // another.
        srContainer.removeView(srLayout);
        if (insertIndex >= 0) {
            contentContainer.addView(srLayout, insertIndex + 1);
        } else {
            contentContainer.addView(srLayout, 0);
        }
    }

    @Override
    public void onItemClick(UserBinder binder) {
        MeetUtil.openMeetDetailsForRestart(getHostActivity(), this, binder, false);
    }

    @Override
    public void showMessage(String message) {
        Bundle args = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), args);
    }

    @Override
    public void showHistoryItems(List<UserBinder> binders) {
        ongoingBinderAdapter.setHistoryItems(binders);
    }

    @Override
    public void showSearchResults(List<UserBinder> binders) {
        ongoingBinderAdapter.setSearchResults(binders);
    }

    @Override
    public void showSharedItems(List<UserBinder> binders) {
        ongoingBinderAdapter.setSharedItems(binders);
    }

    @Override
    public void showSelectedItems(Collection<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.updateSRBinders(binders);
        }
    }

    @Override
    public void showRemovedItems(Collection<UserBinder> removed) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateBinders(removed);
            updateQuickLinkFeedOrder();
        }
    }

    @Override
    public void showAttachments(List<UserBoard> group) {
        acdLayout.addACDData(group);
    }

    @Override
    public void showAttachmentsGroup(List<UserBoard> group) {
        acdLayout.removeACDData(group);
    }

    @Override
    public void showAttachmentsPreview(List<UserBoard> group) {
        acdLayout.updateACDData(group);
    }

    @Override
    public void hideRefreshing() {
        cardAdapter.notifyDataSetChanged();
    }

    @Override
    public void showProgress6() {
        ProgressDialogManager.showMessage(getHostActivity(), ApplicationDelegate.getStringResource(R.string.error_message));
    }

    @Override
    public void hideProgress5() {
        ProgressDialogManager.showMessage(getHostActivity(), ApplicationDelegate.getStringResource(R.string.notice_message));
    }

    @Override
    public void showFileList(List<Feed> files) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateFeeds(files);
            updateQuickLinkFeedOrder();
        }
    }

    @Override
    public void showAddedItems(Collection<UserBinder> binders) {
        if (yourFeedLayout != null) {
            yourFeedLayout.updateBinders(binders);
            updateQuickLinkFeedOrder();
        }
    }

    @Override
    public void showContactResults(List<ListItem> items) {
        if (yourFeedLayout != null) {
            yourFeedLayout.updateGeneralFeeds(items);
        }
    }

    @Override
    public void showPendingItems(List<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.setSRBinders(binders);
        }
    }

    @Override
    public void showCompletedItems(List<UserBinder> binders) {
        showPendingItems2(binders);
    }

    public void showPendingItems2(List<UserBinder> binders) {
        ongoingBinderAdapter.setPendingItems(binders);
    }

    @Override
    public void showDeletedItems(Collection<UserBinder> binders) {
        if (srLayout != null) {
            srLayout.removeSRBinders(binders);
        }
    }

    /**
     * Gets contentView3's new height in pixels, only when it differs from the last one reported.
     */
    public interface HeightListener {

        void onHeightChanged(int newHeight);
    }

    @Override
    public void showEmpty() {
        UiUtils.showAlertDialog(getContext());
    }

    @Override
    public void showCount(int count) {
        if (!MepClient.isLinked()) {
            return;
        }
        switch (count) {
            case 1:
                dismissNetworkSnackbar();
                break;
            case 2:
                showNetworkError(false);
                break;
            case 3:
                showNetworkError(true);
                break;
        }
    }

    @Override
    public void showNoNetwork() {
        userNameText.setText(ActorNameUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        viewModel.onChanged();
    }


    @Override
    public void showItemsWithSort(List<UserBinder> binderList, boolean overdueFlag, int newCount) {
        if (binderList.isEmpty()) {
            recentBindersLayout.setVisibility(View.GONE);
        } else {
            recentBindersLayout.setVisibility(View.VISIBLE);
            updateSectionOrder();

            suggestionAdapter.setFlows(binderList);
            if (overdueFlag) {
                bindersSection.setVisibility(View.VISIBLE);
                inboxBadge.setUnreadCount(newCount);
            } else {
                bindersSection.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateProgress(int total, int success, int error) {
        Log.d(TAG, "updateProcessView " + total + " - " + success + " - " + error);
        if (total > 0) {
            if (total == success) {
                dismissProcessSnackbar();
                return;
            }
            Log.d(TAG, "updateProcessView VISIBLE");
            showProcessSnackbar();
            // Still running: progress is the finished share. Example: total 5, 2 successes, 1
            // error gives 3/5 = 0.6.
            if (success + error < total) {
                processIcon.setVisibility(View.GONE);
                processRetryButton.setVisibility(View.GONE);
                processStatusText.setText(R.string.processing);
                processProgress.setProgress((float) (success + error) / total);
            } else {
                // All finished with errors: the icon and retry button show, the text gives error
                // and total (example: 2 of 5), progress resets to 0, and hideHandler dismisses the
                // bar 5 s later unless retry is pressed.
                if (success == total) {
                    dismissProcessSnackbar();
                } else if (error > 0) {
                    Log.d(TAG, "updateProcessView Error VISIBLE");
                    processIcon.setVisibility(View.VISIBLE);
                    processRetryButton.setVisibility(View.VISIBLE);
                    processStatusText.setText(getString(R.string.process_failed_format, error, total));
                    processProgress.setProgress(0);
                    hideHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        } else {
            dismissProcessSnackbar();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Share the resolved theme color with the widgets' static defaults
        final int color = ThemeUtils.resolveColor(requireContext(), R.attr.brand_color, 0);
        NumberBadgeView.defaultColor = color;
        ImageElement.DEFAULT_STROKE_COLOR = color;
        SignTextBox.highlightColor = color;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            boolean isJoin = data.getBooleanExtra("join_meer_flag", false);

            if (MeetManager.isMeetInProgress()) {
                MeetUtil.showMeetInProgressAlert(isJoin);
                return;
            }

            if (presenter != null) {
                // The calendar's meet comes back as a wrapped UserBinderVO. Joining follows the
                // same steps as joinMeet: the picker call, then BinderOpener, then a call or an
                // opened meet. Otherwise the meet is only viewed.
                UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                if (binderVO != null) {
                    UserBinder binder = binderVO.toUserBinder();
                    if (isJoin) {
                        MeetUtil.showBinderPicker(binder);
                        if (BinderOpener.openUserBinder(binder, getContext())) {
                            return;
                        }
                        if (binder.hasCallFlag()) {
                            startOrJoinCall(binder);
                        } else {
                            presenter.openMeet(binder);
                        }
                    } else {
                        presenter.viewMeet(binder);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.your_team_view) {
            UiUtils.startStackActivityWithName(getHostActivity(), Navigator.getActivityClass(8), YourTeamFragment.class.getName(), null, "YourTeamFragment");
        } else if (id == R.id.recent_binders_title) {
            UiUtils.startStackActivityWithName(getHostActivity(), Navigator.getActivityClass(8), BoardSearchFragment.class.getName(), null, BoardSearchFragment.TAG);
        } else if (id == R.id.ongoing_meet_card) {
            // With one ongoing meet, a join listener set on the client delegate takes the event.
            // Without one, the meet is joined here. Several meets open the picker.
            if (ongoingMeets == null || ongoingMeets.isEmpty()) {
                Log.w(TAG, "Ongoing meet is empty");
                return;
            }
            if (ongoingMeets.size() == 1) {
                UserBinder binder = ongoingMeets.get(0);
                Callback<CallInfo> l = ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
                if (l != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    l.onEvent(null, new MeetSessionInfo(binder));
                } else {
                    joinMeet(binder);
                }
            } else {
                showOngoingMeetPicker();
            }
        } else if (id == R.id.btn_settled) {
            Intent intent = TransactionListActivity.createIntent(getHostActivity());
            getHostActivity().startActivity(intent);
        } else if (id == R.id.process_retry_button) {
            if (presenter != null) {
                presenter.retryTransactions();
                hideHandler.removeMessages(0);
            }
        } else if (id == R.id.ongoing_count_icon) {
            AvatarHelper.openBrowser(getHostActivity(), true);
        } else if (id == R.id.meet_card_layout) {
            UiUtils.startStackActivityWithName(
                    getHostActivity(),
                    Navigator.getActivityClass(8),
                    ItemListFragment.class.getName(),
                    null,
                    ItemListFragment.class.getSimpleName());
        } else if (id == R.id.left_team_btn) {
            showLeaveDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        if (savedInstanceState != null) {
            introCardSeen = savedInstanceState.getBoolean("intro_card_got_it");
        }
        presenter = new DashboardPresenter();
        presenter.initialize(null);

        cardAdapter = new ChatListAdapter(getHostActivity(), new ChatListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(UserRelation relation) {
                Intent intent = OpenChat.ChatActivity.getRelationStartIntent(getHostActivity(), relation);
                startActivity(intent);
            }

            @Override
            public void onItemMenuClick(UserBinder binder, UserRelation relation) {
                // The card's menu action goes through startAudioCall2, which updates the item
                // status through the presenter.
                startAudioCall2(binder, relation);
            }
        }, ChatListAdapter.ViewStyle.Card);
        ongoingMeetAdapter = new BinderListAdapter(getHostActivity());
        suggestionAdapter = new FlowAdapter(getHostActivity());
        ongoingBinderAdapter = new MeetingAdapter(getHostActivity(), this);

        if(!AndroidUtils.isTabletLayout(getHostActivity())){
            useLayoutListener = !getResources().getBoolean(R.bool.is_sw769dp);
        }

        // Scoped to the host activity, so fragments of the same activity share this
        // ReminderViewModel instance.
        viewModel = new ViewModelProvider(getHostActivity()).get(ReminderViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isEmbeddable()) {
            int holoTheme = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", holoTheme);
            contentView = inflater.cloneInContext(new ContextThemeWrapper(requireContext(), holoTheme)).inflate(R.layout.fragment_dashboard, container, false);
        } else {
            contentView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        if (useLayoutListener) {
            contentView3.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        // The animator targets this view's pulseView, so it is cancelled and dropped here. The
        // next view then builds a new one.
        cancelPulseAnimation();
        pulseAnimator = null;
        MepClientInternal.getTimerWarningFlag().removeOnPropertyChangedCallback(binderListener);
        MepClientInternal.getSessionTimerFlag().removeOnPropertyChangedCallback(binderListener);
        viewModel.getUpcomingItems().removeObserver(ongoingObserver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        if (presenter != null) {
            presenter.stopListening();
            presenter.stopRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        greetingText.setText(AppHelper.getGreeting());
        if (presenter != null) {
            presenter.startListening();
            presenter.refresh();
        }

        NotificationCleaner.getInstance().clearAllLegacy();

        // Re-runs setOngoingMeetData on the main looper after resume returns, so the card's
        // return-or-join subtitle reflects the current meet. The list is the same one, so the card
        // is not animated in again.
        if (ongoingMeets != null && !ongoingMeets.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(this::refreshOngoingMeets);

        }
    }

    /**
     * True only when the argument asks for the intro card and the user has not dismissed it.
     */
    private boolean shouldShowIntroCard() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_SHOW_INTRO_CARD, false) && !introCardSeen;
    }

    /**
     * Besides the greeting, this flag shows or hides the root header and contentView3, and hides
     * the welcome banner.
     */
    private boolean shouldShowWelcomeMsg() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_SHOW_WELCOME_MSG, false);
    }

    private void onGlobalLayout() {
        notifyHeightChanged();
    }

    private void refreshOngoingMeets() {
        setOngoingMeetData(ongoingMeets);
    }

    /**
     * Sets the intro card's text from the team list. Nothing happens when the card is hidden, and
     * an empty list hides it.
     */
    private void updateTeamMembersText(List<BoardRoleItem> binderList) {
        if (welcomeCardView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (binderList.isEmpty()) {
            welcomeCardView.setVisibility(View.GONE);
            return;
        }

        String resourceStr;
        final int pageCnt = binderList.size();
        final String displayName1 = ActorNameUtils.getDisplayName(binderList.get(0).getRole());
        if (pageCnt == 1) {
            resourceStr = getResources().getString(R.string.team_one_member, displayName1);
        } else if (pageCnt == 2) {
            String displayName2 = ActorNameUtils.getDisplayName(binderList.get(1).getRole());
            resourceStr = getResources().getString(R.string.team_two_members, displayName1, displayName2);
        } else {
            final int totalCnt = SessionManager.getInstance().getTeamMemberManager().getMembers().size();
            resourceStr = getResources().getString(R.string.team_more_members, displayName1, totalCnt - 1);
        }

        welcomeMsgText.setText(resourceStr);
    }

    /**
     * The bar is built once and reused. Its stock text child is hidden, its background and padding
     * are removed, and the custom layout is put at index 0. Later calls only show it and toggle
     * the spinner.
     */
    private void showNetworkError(boolean show) {
        if (networkSnackbar == null) {
            View snackbarHolder = getSnackbarHolder();
            Log.d(TAG, "showNetworkError: snackbar holder -> {}", snackbarHolder);
            networkSnackbar = Snackbar.make(snackbarHolder, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) networkSnackbar.getView();
            layout.getChildAt(0).setVisibility(View.GONE);
            layout.setBackground(null);
            View content = LayoutInflater.from(getHostActivity()).inflate(
                    R.layout.network_error_bar, null);
            networkProgress = content.findViewById(R.id.progress);
            // We don't need any padding.
            layout.setPadding(0, 0, 0, 0);
            layout.addView(content, 0);
        }
        if (!networkSnackbar.isShown()) {
            networkSnackbar.show();
        }
        if (networkProgress != null) {
            networkProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While a meet runs, the current one goes to full screen and any other raises an alert.
     * Otherwise the picker call runs first, then BinderOpener. When the opener handles the binder,
     * nothing else happens.
     */
    private void joinMeet(UserBinder binder) {
        if (MeetManager.isMeetInProgress()) {
            if (MeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen();
            } else {
                MeetUtil.showMeetInProgressAlert(true);
            }
            return;
        }
        MeetUtil.showBinderPicker(binder);
        if (BinderOpener.openUserBinder(binder, getHostActivity())) {
            return;
        }
        // Binders with the call flag start or join a call. Others are opened as a meet by the
        // presenter.
        if (binder.hasCallFlag()) {
            startOrJoinCall(binder);
        } else {
            if (presenter != null) {
                presenter.openMeet(binder);
            }
        }
    }

    /**
     * Refuses while a system phone call is active and shows a warning. Otherwise the presenter
     * selects the binder. presenter must not be null here.
     */
    private void startOrJoinCall(UserBinder binder) {
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(R.string.in_phone_call_warning), null);
            return;
        }
        presenter.selectItem(binder);
    }

    /**
     * For a null or empty list it only dismisses an open picker. Otherwise an existing dialog is
     * dismissed and a new one is built, so only one picker is ever showing.
     */
    private void showOngoingMeetPicker() {
        if (ongoingMeets == null || ongoingMeets.isEmpty()) {
            if (ongoingMeetDialog != null && ongoingMeetDialog.isShowing()) {
                ongoingMeetDialog.dismiss();
            }
            return;
        }
        final String[] names = new String[ongoingMeets.size()];
        for (int i = 0; i < ongoingMeets.size(); ++i) {
            names[i] = ongoingMeets.get(i).getName();
        }
        // Matches the pre-checked item 0, so pressing Join without tapping a row picks the first
        // meet.
        selectedIndex = 0;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        builder.setTitle(getString(R.string.select_meeting));
        builder.setSingleChoiceItems(
                names,
                0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        selectedIndex = whichButton;
                    }
                });
        builder.setPositiveButton(
                getString(R.string.join),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ongoingMeetDialog.dismiss();
                        // ongoingMeets is read when Join is pressed. setOngoingMeetData rebuilds
                        // the picker on every change, so the list matches the rows shown.
                        UserBinder binder = ongoingMeets.get(selectedIndex);
                        Callback<CallInfo> l = ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
                        if (l != null) {
                            Log.i(TAG, "Click join button: notify callback");
                            l.onEvent(null, new MeetSessionInfo(binder));
                        } else {
                            joinMeet(binder);
                            selectedIndex = 0;
                        }
                    }
                });
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ongoingMeetDialog.dismiss();
                    }
                });
        // The old dialog is dismissed before its reference is replaced. Otherwise it would stay on
        // screen with no way to close it.
        if (ongoingMeetDialog != null && ongoingMeetDialog.isShowing()) {
            ongoingMeetDialog.dismiss();
        }
        ongoingMeetDialog = builder.create();
        ongoingMeetDialog.show();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("intro_card_got_it", introCardSeen);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        contentContainer = v.findViewById(R.id.content_container);
        headerLayout = v.findViewById(R.id.header_layout);
        greetingText = v.findViewById(R.id.greeting_text);
        int textColor = OrgBranding.getInstance().getNewBrandingFgColor2();
        greetingText.setTextColor(textColor);
        boolean visible = shouldShowWelcomeMsg();
        greetingText.setVisibility(visible ? View.VISIBLE : View.GONE);
        userNameText = v.findViewById(R.id.user_name_text);
        userNameText.setTextColor(textColor);
        userNameText.setText(ActorNameUtils.getDisplayName(MyProfileInteractorImpl.getInstance().getCurrentUser()));
        layoutRootView = v.findViewById(R.id.layout_root);
        layoutRootView.setVisibility(visible ? View.VISIBLE : View.GONE);

        contentView3 = v.findViewById(R.id.dashboard_actions);
        // Either the height listener is added or contentView3 gets the brand background. The two
        // are exclusive.
        if(useLayoutListener){
            contentView3.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }else {
            contentView3.setBackgroundColor(OrgBranding.getInstance().getNewBrandingColor2());
        }
        contentView3.setVisibility(visible ? View.VISIBLE : View.GONE);

        ongoingMeetLayout = v.findViewById(R.id.ongoing_meet_card);
        ongoingMeetLayout.setOnClickListener(this);

        ongoingMeetTitle = v.findViewById(R.id.ongoing_meet_title);
        ongoingMeetSubtitle = v.findViewById(R.id.ongoing_meet_subtitle);

        meetCardLayout = v.findViewById(R.id.meet_card_layout);
        meetCardLayout.setOnClickListener(this);

        acdLayout = v.findViewById(R.id.nsv_crd_nv);
        // The acd layout starts visible only when the org config enables it. Its data comes later
        // through showFavoriteAttachments.
        acdLayout.setVisibility(SessionManager.getInstance().getMessageCache().getOrgConfig().isAcdEnabled() ? View.VISIBLE : View.GONE);
        acdLayout.setOnClickListener(this);
        srLayout = v.findViewById(R.id.your_wait_for_signature_layout);
        inboxLayout = v.findViewById(R.id.rv_acd);

        bindersRecycler = v.findViewById(R.id.recent_binders_recycler2);
        bindersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        bindersRecycler.setAdapter(cardAdapter);
        bindersRecycler.setVisibility(View.GONE);
        srContainer = v.findViewById(R.id.wait_for_signature_frame);
        srContainer.setVisibility(View.GONE);

        welcomeCardView = v.findViewById(R.id.welcome_card);
        welcomeMsgText = v.findViewById(R.id.welcome_msg_text);
        // The got-it button hides the card and records introCardSeen, which onSaveInstanceState
        // then keeps.
        if (shouldShowIntroCard()) {
            welcomeCardView.setVisibility(View.VISIBLE);
            // Got it
            v.findViewById(R.id.got_it_btn)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    welcomeCardView.setVisibility(View.GONE);
                                    introCardSeen = true;
                                }
                            });
        } else {
            welcomeCardView.setVisibility(View.GONE);
        }
        yourTeamLayout = v.findViewById(R.id.your_team_layout);
        yourTeamView = v.findViewById(R.id.your_team_view);
        yourTeamView.setOnClickListener(this);
        yourTeamView.setVisibility(View.GONE);
        teamCountText = v.findViewById(R.id.team_count_text);
        myTeamBadge = v.findViewById(R.id.my_team_badge);
        ongoingRecycler = v.findViewById(R.id.ongoing_recycler);
        ongoingRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        ongoingRecycler.setAdapter(ongoingMeetAdapter);
        linkView = v.findViewById(R.id.recent_binders_title);
        linkView.setOnClickListener(this);
        ongoingCountText = v.findViewById(R.id.ongoing_count_text);
        ongoingBadge = v.findViewById(R.id.ongoing_count_badge);
        ongoingLabel = v.findViewById(R.id.ongoing_label);
        idleIcon = v.findViewById(R.id.header_icon_idle);
        activeIcon = v.findViewById(R.id.header_icon_active);
        bannerView = v.findViewById(R.id.auto_space_banner);
        noBindersText = v.findViewById(R.id.no_binders_text);
        emptyAwareRecycler = v.findViewById(R.id.recent_binders_with_empty_view);
        // A horizontal list of meetings that shows noBindersText while ongoingBinderAdapter is
        // empty.
        emptyAwareRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        emptyAwareRecycler.setAdapter(ongoingBinderAdapter);
        emptyAwareRecycler.setEmptyView(noBindersText);
        headerSubtitle = v.findViewById(R.id.header_subtitle);
        headerIcon = v.findViewById(R.id.ongoing_meet_icon);
        pulseView = v.findViewById(R.id.pulse_view);
        v.findViewById(R.id.left_team_btn).setOnClickListener(this);
        // The transactions summary container has the btn_settled id. A tap on it opens the
        // transaction list through onClick.
        transactionsLayout = v.findViewById(R.id.btn_settled);
        transactionsLayout.setOnClickListener(this);
        transactionsTitle = v.findViewById(R.id.transactions_title);
        recentBindersLayout = v.findViewById(R.id.your_flows_layout);
        suggestionRecycler = v.findViewById(R.id.recent_binders_recycler);
        suggestionRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        suggestionRecycler.setAdapter(suggestionAdapter);
        separatorView = v.findViewById(R.id.separator);
        bindersSection = v.findViewById(R.id.recent_binders_section);
        bindersSection.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UiUtils.startStackActivityWithName(
                                getHostActivity(),
                                Navigator.getActivityClass(8),
                                YourFlowsFragment.class.getName(),
                                null,
                                YourFlowsFragment.TAG);
                    }
                });
        inboxBadge = v.findViewById(R.id.inbox_badge);
        // These sections start hidden. The presenter's data callbacks reveal them.
        recentBindersLayout.setVisibility(View.GONE);
        linkView.setVisibility(View.GONE);
        ongoingRecycler.setVisibility(View.GONE);
        ongoingLabel.setVisibility(View.GONE);

        ongoingCountIcon = v.findViewById(R.id.ongoing_count_icon);
        AvatarHelper.loadUserAvatar(ongoingCountIcon, ApplicationDelegate.getContext());
        ongoingCountIcon.setOnClickListener(this);
        // The user's avatar is hidden when the app settings say so. A tap on it opens the browser
        // through AvatarHelper.
        ongoingCountIcon.setVisibility(AppSettings.getInstance().isAvatarHidden() ? View.GONE : View.VISIBLE);

        quickLinkLayout = v.findViewById(R.id.your_quick_links_layout);
        quickLinkLayout.setOnActionClickListener(this);
        yourFeedLayout = v.findViewById(R.id.your_files_layout);
        yourFeedLayout.setListener(this);
        welcomeBannerView = v.findViewById(R.id.welcome_banner);
        welcomeBannerView.setVisibility(visible ? View.GONE : View.VISIBLE);
        if ("your_rm".equals(SessionManager.getInstance().getMessageCache().getOrgConfig().getTeamTitleKey())) {
            welcomeBannerView.setText(R.string.your_rm_welcome);
        } else {
            welcomeBannerView.setText(R.string.your_team_welcome);
        }

        emptyStateView = v.findViewById(R.id.empty_state_layout);
        emptyView = v.findViewById(R.id.empty_view);
        coverImage = v.findViewById(R.id.cover_img);
        coverView = v.findViewById(R.id.cover_frame);
        // Same id as meetCardLayout, so both fields refer to one view. The upcoming-items observer
        // shows and hides it.
        ongoingSection = v.findViewById(R.id.meet_card_layout);
        ongoingSectionTitle = v.findViewById(R.id.ongoing_section_title);
        ongoingCountLayout = v.findViewById(R.id.ongoing_count_layout);
        ongoingSubtitleText = v.findViewById(R.id.ongoing_subtitle_text);

        // With no group the banner is allowed. It shows only when the group and the org config
        // both enable it.
        boolean showBanner = true;
        if(SessionManager.getInstance().getMessageCache().getGroup() != null){
            showBanner = SessionManager.getInstance().getMessageCache().getGroup().isBannerEnabled();
        }
        boolean showMeetCard = SessionManager.getInstance().getMessageCache().getOrgConfig().isBannerEnabled();

        if(bannerView != null){
            bannerView.setVisibility(showBanner && showMeetCard ? View.VISIBLE : View.GONE);
        }

        if (presenter != null) {
            presenter.attachView(this);
        }

        // Registered last, once the views they update exist. onDestroyView removes each of them.
        MepClientInternal.getTimerWarningFlag().addOnPropertyChangedCallback(binderListener);
        MepClientInternal.getSessionTimerFlag().addOnPropertyChangedCallback(binderListener);
        viewModel.getUpcomingItems().observe(getViewLifecycleOwner(), ongoingObserver);
    }

    /**
     * Picks the parent the snackbars attach to. A ScrollView can hold only one child, so the
     * activity's content view is used instead.
     */
    private View getSnackbarHolder() {
        View v = AndroidUtils.findSuitableParent(contentView);
        if (v instanceof ScrollView) {
            // <ScrollView> can host only one direct child
            Log.i(TAG, "getSnackbarHolder: <ScrollView> can host only one direct child, will use #android.R.id.content");
            v = requireActivity().findViewById(android.R.id.content);
        }
        return v;
    }

    /**
     * Asks for confirmation before leaving the team. Only the Leave button calls the presenter.
     */
    private void showLeaveDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        builder.setTitle(getString(R.string.leave_team_title))
                .setMessage(getString(R.string.leave_team_message))
                .setPositiveButton(R.string.leave,
                        (dialog, which) -> {
                            if (presenter != null) {
                                presenter.leaveTeam();
                            }
                            dialog.dismiss();
                        })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Returns the first child whose visibility is VISIBLE. INVISIBLE and GONE children are
     * skipped, and null is returned when no child is visible.
     */
    private View findFirstVisibleChild() {
        View target = null;
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            if (contentContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                target = contentContainer.getChildAt(i);
                break;
            }
        }
        return target;
    }

    /**
     * Builds the bar once, like showNetworkError. The icon, retry button, status text and progress
     * fields exist only after this first call, which is why updateProgress calls it before
     * touching them.
     */
    private void showProcessSnackbar() {
        if (processSnackbar == null) {
            View snackbarHolder = getSnackbarHolder();
            Log.d(TAG, "showTransactionProcess: snackbar holder -> {}", snackbarHolder);
            processSnackbar = Snackbar.make(snackbarHolder, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) processSnackbar.getView();
            layout.getChildAt(0).setVisibility(View.GONE);
            layout.setBackground(null);
            View content =
                    LayoutInflater.from(getHostActivity()).inflate(R.layout.transaction_process_bar, null);
            // We don't need any padding.
            layout.setPadding(0, 0, 0, 0);
            layout.addView(content, 0);
            processIcon = content.findViewById(R.id.process_icon);
            processRetryButton = content.findViewById(R.id.process_retry_button);
            processRetryButton.setOnClickListener(this);
            processStatusText = content.findViewById(R.id.process_status_text);
            processProgress = content.findViewById(R.id.inbox_status_progress);
        }
        if (!processSnackbar.isShown()) {
            processSnackbar.show();
        }
    }

    private void dismissProcessSnackbar() {
        if (processSnackbar != null) {
            processSnackbar.dismiss();
        }
    }

    private void dismissNetworkSnackbar() {
        if (networkSnackbar != null) {
            networkSnackbar.dismiss();
        }
    }

    /**
     * Detaches the feed and link layouts first, so the returned index ignores them. The anchor is
     * the inbox when visible, otherwise recent binders or srContainer when first visible. With no
     * anchor it returns 0, so the caller inserts at 1, below the first child.
     */
    private int getInsertIndex() {
        contentContainer.removeView(yourFeedLayout);
        contentContainer.removeView(quickLinkLayout);
        View anchorView = null;
        if (inboxLayout.getVisibility() == View.VISIBLE) {
            anchorView = inboxLayout;
        } else if (findFirstVisibleChild() == recentBindersLayout) {
            anchorView = recentBindersLayout;
        } else if (findFirstVisibleChild() == srContainer) {
            anchorView = srContainer;
        }
        if (anchorView == null) {
            return 0;
        }
        int insertIdx;
        for (insertIdx = 0; insertIdx < contentContainer.getChildCount(); insertIdx++) {
            // inboxLayout is visible only when it is the anchor, so this compares against the
            // chosen anchor view.
            if (contentContainer.getChildAt(insertIdx).equals(inboxLayout.getVisibility() == View.VISIBLE ? inboxLayout : anchorView)) {
                break;
            }
        }
        return insertIdx;
    }

    /**
     * False when there are no arguments or the key is absent.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean(ARG_EMBEDDABLE_FRAGMENT, false);
    }

    /**
     * Builds the pulse once: the view scales from 1 to 1.55 while fading to transparent, over 1500
     * ms. Every later call clears the cancel flag and starts it again.
     */
    private void startPulseAnimation() {
        if (pulseAnimator == null) {
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(pulseView, "scaleX", 1f, 1.55f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(pulseView, "scaleY", 1f, 1.55f);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(pulseView, "alpha", 1f, 0f);
            pulseAnimator = new AnimatorSet();
            pulseAnimator.play(scaleXAnim).with(scaleYAnim).with(alphaAnim);
            pulseAnimator.setDuration(1500);
            // This listener is added once, when the set is created, and restarts the set when it
            // ends, with a 250 ms delay, unless the pulse was cancelled.
            pulseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // cancel() also calls onAnimationEnd, so without this check a cancelled pulse
                    // would restart itself. The null check covers a set dropped in onDestroyView.
                    if (pulseCancelled || pulseAnimator == null) {
                        return;
                    }
                    // Each restart waits 250 ms, giving a gap between pulses. The first start runs
                    // without delay.
                    pulseAnimator.setStartDelay(250);
                    pulseAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }
            });
        }
        pulseCancelled = false;
        pulseAnimator.start();
    }

    /**
     * Sets the flag before cancelling, because cancelling triggers the end listener, which reads
     * it.
     */
    private void cancelPulseAnimation() {
        if (pulseAnimator != null) {
            pulseCancelled = true;
            pulseAnimator.cancel();
        }
    }

    /**
     * Reports contentView3's height only when it changed since the last report, so repeated layout
     * passes at the same height stay silent.
     */
    private void notifyHeightChanged(){
        int newHeight = contentView3.getHeight();
        if(lastHeight != newHeight) {
            lastHeight = newHeight;
            if(heightListener != null){
                heightListener.onHeightChanged(newHeight);
            }
        }
    }

    public void setHeightListener(HeightListener listener) {
        heightListener = listener;
    }

    /**
     * Passes the binder and relation to the presenter to update the item status. presenter must
     * not be null here.
     */
    private void startAudioCall2(UserBinder item, UserRelation relation) {
        Log.d(TAG,"startAudioCall()");
        presenter.updateItemStatus(item, relation);
    }

}
