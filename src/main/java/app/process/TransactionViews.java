/*
 * Builds the rows that show a binder transaction's steps and the helpers that prepare and style
 * them. groupRequests groups steps by order number into ProgressSummary entries, and getGroupType
 * classifies such a list by how many steps each entry holds. renderItem inflates either the full
 * V5 or the compact U5 template for one summary. It then binds the cover, title and status pill,
 * and for group rows the steps progress view and a tap that opens StepsFragment; it may also wire
 * a reassign popup before adding the row to the container. The methods are static and share no
 * state; applyPill and applyPillStyleWithBackground are the two pill styles the row branches
 * choose between.
 */
package app.process;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.actionobject.FeedItemViewHolder;
import app.kit.ApplicationDelegate;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.GroupMembership;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.BinderActionUtil;
import app.util5.SessionDisplayUtil;
import theme.ThemeUtils;

import com.belrazo.binder.ui.action.MemberRowBinder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Renders a single process item (step) or grouped process summary into a container view
// binds avatar, texts, status bubble and steps progress depending on mode and summary state
public class TransactionViews {

    /**
     * Inflates a step row for the given summary and adds it to the container.
     * Binds the assignee or group cover, title, status pill and, when allowed,
     * the reassign action button.
     *
     * @param context context used for inflating and resources
     * @param container container the row is added to
     * @param transaction binder transaction backing this row
     * @param summary step group summary for the row
     * @param position position compared with the summary's position to pick layout and status
     * @param groupIndex index shown in the group avatar
     * @param totalGroups total number of groups in the transaction
     * @param type 1 = single member row; 2 = row with hidden cover; other values show the cover
     * @param userRowBinder optional binder to customize avatar/title/subtitle
     * @param itemActionListener listener for the popup menu action
     */
    public static void renderItem(Context context, ViewGroup container, BinderTransaction transaction,
                                  ProgressSummary summary, int position, int groupIndex, int totalGroups, int type,
                                  MemberRowBinder userRowBinder, FeedItemViewHolder.ItemActionListener itemActionListener) {

        // A null container ends the call before anything is inflated; after this point transaction
        // and summary are used without checks, so callers must pass both as non-null.
        if (container == null) {
            return;
        }
        // Becomes true only when the compact U5 template is inflated, and only then can the avatar
        // text take the themed color below.
        boolean compactTemplate;

        int transactionStatus = transaction.getStatus();

        View transactionView;
        // For type 1, any binder that is checkable, shows a divider or is clickable forces V5.
        // Otherwise V5 is used when the transaction status is at least 30 or the summary status is
        // at least 20. Example: transaction status 10 and summary status 10 with no binder gives
        // compact U5. Every type 1 template hides the Yi view.
        if (type == 1) {
            if (userRowBinder != null && (userRowBinder.isCheckable()
                    || userRowBinder.isDividerVisible()
                    || userRowBinder.isClickable())) {
                transactionView = LayoutInflater.from(context).inflate(LayoutRes.V5, null, false);
                transactionView.findViewById(IdRes.Yi).setVisibility(View.GONE);
                compactTemplate = false;
            } else if (transactionStatus >= 30 || summary.getStatus() >= 20) {
                transactionView = LayoutInflater.from(context).inflate(LayoutRes.V5, null, false);
                transactionView.findViewById(IdRes.Yi).setVisibility(View.GONE);
                compactTemplate = false;
            } else {
                transactionView = LayoutInflater.from(context).inflate(LayoutRes.U5, null, false);
                transactionView.findViewById(IdRes.Yi).setVisibility(View.GONE);
                compactTemplate = true;
            }
        } else {
            // Other types select by row position. Example: position 2, summary position 2 and
            // transaction status 10 give U5. Position 3 against summary position 2 gives V5
            // whatever the status.
            if (userRowBinder != null && (userRowBinder.isCheckable()
                    || userRowBinder.isDividerVisible()
                    || userRowBinder.isClickable())) {
                transactionView = LayoutInflater.from(context).inflate(LayoutRes.V5, null, false);
                compactTemplate = false;
            } else if (position != summary.getPosition() || transactionStatus >= 30) {
                transactionView = LayoutInflater.from(context).inflate(LayoutRes.V5, null, false);
                compactTemplate = false;
            } else {
                transactionView = LayoutInflater.from(context).inflate(LayoutRes.U5, null, false);
                compactTemplate = true;
            }
        }
        // primaryColor falls back to 0 if the theme has no value. Together with defaultBgColor it
        // forms the text and background pair for the filled pill style used across the branches
        // below.
        int primaryColor = ThemeUtils.resolveColor(
                context, ColorRes.c, 0);
        int defaultBgColor = context.getResources().
                getColor(ColorResources.m);

        // Views are looked up by id in whichever template was inflated; later code null-checks
        // some of them, such as the action button, unread badge, progress view and status view,
        // before use.
        TextView viewGroupAvatar = (TextView) transactionView.findViewById(IdRes.DC);
        MXCoverView ivCover = (MXCoverView) transactionView.findViewById(IdRes.Qe);
        TextView tvTitle = (TextView) transactionView.findViewById(IdRes.iz);

        TextView tvSubtitle = (TextView) transactionView.findViewById(IdRes.Fh);
        TextView tvStatus = (TextView) transactionView.findViewById(IdRes.zy);
        TextView tvStatusPlaceHolder = (TextView) transactionView.findViewById(IdRes.Ay);

        ImageView ivActionButton = (ImageView) transactionView.findViewById(IdRes.Pg);
        TextView tStepUnread = (TextView) transactionView.findViewById(IdRes.IF);
        MXGroupStepsProgressView mxGroupStepsProgressView = (MXGroupStepsProgressView) transactionView.findViewById(IdRes.ry);

        ImageView ivPlatformIcon = (ImageView) transactionView.findViewById(IdRes.tb);

        // Only a compact row of nonzero transaction type that sits on the summary's own position
        // with status below 30 gets the themed avatar text color; other rows keep the template's
        // color.
        if (compactTemplate && transaction.getType() != 0) {
            if (position == summary.getPosition() && transactionStatus < 30) {
                viewGroupAvatar.setTextColor(ThemeUtils.resolveViewColor(viewGroupAvatar, ColorRes.m));
            }
        }

        // The summary's first record is the member shown in single-member rows and is also checked
        // for the inactive or deleted placeholder and for reassign permission near the end.
        GroupMembership groupMembership = summary.getFirstRecord();
        // Set by every branch that applies a definite status; any styled row has its cover drawn
        // at 0.6 alpha instead of 1.0.
        boolean styled = false;
        // Type 1 rows always show one member: a given binder binds the cover and texts itself,
        // otherwise the fallback name, a subtitle only for hosts and a platform icon only when
        // another host owns the member are used.
        if (type == 1) {
            if (userRowBinder != null) {
                userRowBinder.bindView(groupMembership, ivCover, tvTitle, tvSubtitle, ivPlatformIcon);
            } else {
                ivPlatformIcon.setVisibility(SessionDisplayUtil.isOwnedByOtherHost(groupMembership) ? View.VISIBLE : View.GONE);
                tvTitle.setText(ActorNameUtils.getUserFallbackName(groupMembership));
                tvSubtitle.setVisibility(groupMembership.isHost() ? View.VISIBLE : View.GONE);
                CoverImageHelper.setMemberCover(ivCover, groupMembership, false);
            }
            ivCover.setVisibility(View.VISIBLE);

            // The first matching condition sets the pill, checked in this order: summary status
            // 20, 30, 40, then transaction status 30, 50, 40, then the binder's divider and
            // clickable flags. Example: summary status 10 with transaction status 50 yields the
            // filled V8 pill.
            if (summary.getStatus() == 20) {
                // Under summary status 20 only the text depends on the transaction type; every
                // type is tinted with h0, and type 79 and all unlisted types share y4.
                if (transaction.getType() == 20) {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.m),
                            ApplicationDelegate.getColor2(ColorResources.h0)

                    );
                } else if (transaction.getType() == 10) {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.I1),
                            ApplicationDelegate.getColor2(ColorResources.h0)

                    );
                } else if (transaction.getType() == 75) {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.qn),
                            ApplicationDelegate.getColor2(ColorResources.h0)

                    );
                } else if (transaction.getType() == 40) {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.Z2),
                            ApplicationDelegate.getColor2(ColorResources.h0)
                    );
                } else if (transaction.getType() == 79) {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.y4),
                            ApplicationDelegate.getColor2(ColorResources.h0)
                    );
                } else {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.y4),
                            ApplicationDelegate.getColor2(ColorResources.h0)
                    );
                }
                styled = true;
            } else if (summary.getStatus() == 30) {
                // For summary status 30, types 10, 75 and 78 get the tinted I5 pill in j0, while
                // every other type gets the filled j3 pill.
                if (transaction.getType() == 10
                        || transaction.getType() == 75
                        || transaction.getType() == 78) {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.I5),
                            ApplicationDelegate.getColor2(ColorResources.j0)
                    );
                } else {
                    applyPillStyleWithBackground(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.j3),
                            primaryColor,
                            defaultBgColor

                    );
                }
                styled = true;
            } else if (summary.getStatus() == 40) {
                applyPillStyleWithBackground(tvStatus,
                        ApplicationDelegate.getStringResource(StringRes.yn),
                        primaryColor,
                        defaultBgColor

                );
                styled = true;
            } else if (transactionStatus == 30) {
                // For transaction status 30, type 20 shows m and all other types show I1, both
                // tinted with h0.
                if (transaction.getType() == 20) {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.m),
                            ApplicationDelegate.getColor2(ColorResources.h0)
                    );
                } else {
                    applyPill(tvStatus,
                            ApplicationDelegate.getStringResource(StringRes.I1),
                            ApplicationDelegate.getColor2(ColorResources.h0)
                    );
                }
                styled = true;
            } else if (transactionStatus == 50) {
                applyPillStyleWithBackground(tvStatus,
                        ApplicationDelegate.getStringResource(StringRes.V8),
                        primaryColor,
                        defaultBgColor

                );
                styled = true;
            } else if (transactionStatus == 40) {
                applyPillStyleWithBackground(tvStatus,
                        ApplicationDelegate.getStringResource(StringRes.j3),
                        primaryColor,
                        defaultBgColor

                );
                styled = true;
            } else if (userRowBinder != null && userRowBinder.isDividerVisible()) {
                applyPillStyleWithBackground(tvStatus,
                        ApplicationDelegate.getStringResource(StringRes.F3),
                        primaryColor,
                        defaultBgColor
                );
                styled = true;
            } else if (userRowBinder != null && userRowBinder.isClickable()) {
                applyPillStyleWithBackground(tvStatus,
                        ApplicationDelegate.getStringResource(StringRes.yn),
                        primaryColor,
                        defaultBgColor
                );
                styled = true;
            } else {
                // No definite status matched, so styled stays false and the cover keeps full
                // opacity; type 75 uses vn, any other type mc, tinted with the view's themed
                // color.
                applyPill(tvStatus,
                        ApplicationDelegate.getStringResource(
                                transaction.getType() == 75 ? StringRes.vn : StringRes.mc),
                        ThemeUtils.resolveViewColor(tvStatus, ColorRes.m)
                );
            }


            // Single-member type 1 rows start with the action button and progress view hidden; the
            // reassign block below may show the button again.
            if (ivActionButton != null) {
                ivActionButton.setVisibility(View.GONE);
            }

            if (mxGroupStepsProgressView != null) {
                mxGroupStepsProgressView.setVisibility(View.GONE);
            }


        } else {
            // Type 2 hides the cover and every other type shows it; the group index is written to
            // the avatar text either way.
            if (type == 2) {
                if (ivCover != null) {
                    ivCover.setVisibility(View.GONE);
                }
            } else if (ivCover != null) {
                ivCover.setVisibility(View.VISIBLE);
            }

            int completedCount;
            viewGroupAvatar.setText(String.valueOf(groupIndex));
            // A summary with several records is drawn as a group row: group cover, summary title,
            // no subtitle, and a completed count that starts from the approved count.
            if (summary.hasMultiple()) {
                CoverImageHelper.setGroupCover(ivCover, summary.getRecords());
                tvTitle.setText(summary.getTitle());
                tvSubtitle.setVisibility(View.GONE);
                // A group row always shows the action button here; the reassign block below leaves
                // it as it is, because summary.hasMultiple() skips that block.
                ivActionButton.setVisibility(View.VISIBLE);
                completedCount = summary.getApprovedCount();


                // An empty statusText after the branches means the progress bar is shown instead
                // of a pill, and bgColor 0 means the tinted pill rather than the filled one.
                int bgColor = 0;
                int textColor = 0;
                String statusText = "";

                // Complete sets the bar to state 100 and leaves no text; marked shows I5 in j0;
                // transaction status 50 or 40 shows a filled pill. On the row's own position the
                // bar gets state 200; other positions only set colors, and with no text the bar is
                // still the thing shown.
                if (summary.isComplete()) {
                    textColor = context.getResources().
                            getColor(ColorResources.h0);
                    if (mxGroupStepsProgressView != null) {
                        mxGroupStepsProgressView.setState(100);
                    }
                } else if (summary.isMarked()) {
                    statusText = context.getString(StringRes.I5);
                    textColor = context.getResources().
                            getColor(ColorResources.j0);
                } else if (transactionStatus == 30) {
                    textColor = context.getResources().
                            getColor(ColorResources.h0);

                    if (mxGroupStepsProgressView != null) {
                        mxGroupStepsProgressView.setState(100);
                    }
                    // Transaction status 30 reports every step as done. Example: 1 approved of 3
                    // would draw 1/3, but here the bar shows 3/3.
                    completedCount = summary.getTotalCount();

                } else if (transactionStatus == 50) {
                    statusText = context.getString(StringRes.V8);
                    textColor = primaryColor;
                    bgColor = defaultBgColor;

                } else if (transactionStatus == 40) {
                    statusText = context.getString(StringRes.F3);
                    textColor = primaryColor;
                    bgColor = defaultBgColor;
                } else {
                    if (position == summary.getPosition()) {
                        if (mxGroupStepsProgressView != null) {
                            mxGroupStepsProgressView.setState(200);
                        }
                    } else {
                        textColor = primaryColor;
                        bgColor = defaultBgColor;

                    }
                }

                // Example: 2 approved of 4 with no status text sets the bar to progress 2, max 4;
                // any status text instead shows the pill and leaves the bar's visibility to the
                // template.
                if (TextUtils.isEmpty(statusText)) {
                    if (mxGroupStepsProgressView != null) {
                        mxGroupStepsProgressView.setVisibility(View.VISIBLE);
                        mxGroupStepsProgressView.setProgressAndMax(completedCount, summary.getTotalCount());
                    }
                } else {
                    if (tvStatus != null) {
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(statusText);
                        if (bgColor == 0) {
                            applyPill(
                                    tvStatus,
                                    statusText,
                                    textColor

                            );
                        } else {
                            applyPillStyleWithBackground(tvStatus,
                                    statusText,
                                    textColor,
                                    bgColor
                            );
                        }
                    }
                }

                // The unread badge appears only when the summary has unread items and the bar is
                // not in state 200, which only the row's own position sets above. Its background
                // is multiplied by color L and drawn at alpha 26 of 255.
                if (summary.hasUnread() && mxGroupStepsProgressView.getState() != 200) {
                    if (tStepUnread != null) {
                        tStepUnread.setVisibility(View.VISIBLE);
                        int strokeColor = context.getResources().
                                getColor(ColorResources.L);
                        Drawable drawable = tStepUnread.getBackground();
                        drawable.setColorFilter(strokeColor, PorterDuff.Mode.MULTIPLY);
                        drawable.setAlpha(26);
                    }
                }


                // Tapping a group row opens StepsFragment in a stack activity with the
                // transaction, the summary's position and this row's position; the lambda-free
                // listener captures the unchanged parameters.
                transactionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8),
                                StepsFragment.class.getName(),
                                StepsFragment.createArguments(transaction, summary.getPosition(), position),
                                StepsFragment.class.getSimpleName());
                    }
                });
                // Group rows always count as styled, so their cover is drawn at 0.6 alpha.
                styled = true;


            } else {
                // A single member outside type 1 is bound the same way as in type 1: the binder if
                // given, else fallback name, host-only subtitle, platform icon and member cover.
                if (userRowBinder != null) {
                    userRowBinder.bindView(groupMembership, ivCover, tvTitle, tvSubtitle, ivPlatformIcon);
                } else {
                    ivPlatformIcon.setVisibility(SessionDisplayUtil.isOwnedByOtherHost(groupMembership) ? View.VISIBLE : View.GONE);

                    CoverImageHelper.setMemberCover(ivCover, groupMembership, false);
                    tvTitle.setText(ActorNameUtils.getUserFallbackName(groupMembership));
                    tvSubtitle.setVisibility(groupMembership.isHost() ? View.VISIBLE : View.GONE);
                }


                String statusText = "";
                int textColor = 0;
                int bgColor = 0;


                // The first matching condition picks the text, in this order: summary complete,
                // marked, transaction status 30, 50, 40, the binder's divider flag, its clickable
                // flag, then a position-based fallback.
                if (summary.isComplete()) {
                    if (transaction.getType() == 20) {
                        statusText = context.getString(StringRes.m);
                    } else if (transaction.getType() == 10) {
                        statusText = context.getString(StringRes.I1);
                    } else if (transaction.getType() == 75) {
                        statusText = context.getString(StringRes.qn);
                    } else if (transaction.getType() == 79) {
                        statusText = context.getString(StringRes.y4);
                    } else {
                        statusText = context.getString(StringRes.y4);
                    }
                    textColor = context.getResources().
                            getColor(ColorResources.h0);
                    styled = true;
                } else if (summary.isMarked()) {
                    statusText = context.getString(StringRes.I5);
                    textColor = context.getResources().
                            getColor(ColorResources.j0);
                    styled = true;
                } else if (transactionStatus == 30) {
                    // For transaction status 30, types 30 and 77 show y4, type 40 shows Z2, and
                    // every other type shows I1.
                    if (transaction.getType() == 30
                            || transaction.getType() == 77) {
                        statusText = context.getString(StringRes.y4);
                    } else if (transaction.getType() == 40) {
                        statusText = context.getString(StringRes.Z2);
                    } else {
                        statusText = context.getString(StringRes.I1);
                    }
                    textColor = context.getResources().
                            getColor(ColorResources.h0);
                    styled = true;
                } else if (transactionStatus == 50) {
                    statusText = context.getString(StringRes.V8);
                    textColor = primaryColor;
                    bgColor = defaultBgColor;
                    styled = true;
                } else if (transactionStatus == 40) {
                    statusText = context.getString(StringRes.F3);
                    textColor = primaryColor;
                    bgColor = defaultBgColor;
                    styled = true;
                } else if (userRowBinder != null && userRowBinder.isDividerVisible()) {
                    statusText = context.getString(StringRes.F3);
                    textColor = primaryColor;
                    bgColor = defaultBgColor;
                    styled = true;
                } else if (userRowBinder != null && userRowBinder.isClickable()) {
                    statusText = context.getString(StringRes.yn);
                    textColor = primaryColor;
                    bgColor = defaultBgColor;
                    styled = true;
                } else {
                    // On the row's own position the pill is tinted with vn for type 75 or mc
                    // otherwise; on any other position it is filled with qE, Rs or Os by type.
                    // This branch never sets styled, so the cover stays fully opaque unless a
                    // later step changes that.
                    if (position == summary.getPosition()) {
                        statusText = context.getString(
                                transaction.getType() == 75 ? StringRes.vn : StringRes.mc);
                        textColor = ThemeUtils.resolveViewColor(tvStatus, ColorRes.m);
                    } else {
                        if (transaction.getType() == 30) {
                            statusText = context.getString(StringRes.qE);
                        } else if (transaction.getType() == 75) {
                            statusText = context.getString(StringRes.Rs);
                        } else {
                            statusText = context.getString(StringRes.Os);
                        }
                        textColor = primaryColor;
                        bgColor = defaultBgColor;
                    }
                }

                // bgColor 0 picks the tinted pill and any other value the filled one; a null
                // status view falls to the else branch, where applyPillStyleWithBackground returns
                // at once, so nothing is drawn.
                if (tvStatus != null && bgColor == 0) {
                    applyPill(tvStatus,
                            statusText,
                            textColor
                    );
                } else {
                    applyPillStyleWithBackground(tvStatus,
                            statusText,
                            textColor,
                            bgColor
                    );
                }

                // The action button starts hidden for single-member rows; only the reassign block
                // below can show it.
                ivActionButton.setVisibility(View.GONE);
            }
        }

        // Running after all branches, a checkable binder replaces whatever pill was set with the
        // filled Rs pill for type 75 or pi otherwise; the filled style resets alpha, so no trace
        // of the earlier pill remains.
        if (userRowBinder != null && userRowBinder.isCheckable()) {
            applyPillStyleWithBackground(tvStatus,
                    ApplicationDelegate.getStringResource(
                            transaction.getType() == 75 ?
                                    StringRes.Rs :
                                    StringRes.pi),
                    primaryColor,
                    defaultBgColor

            );
            styled = true;
        }

        // Single-member rows whose member is inactive or deleted swap the pill for the placeholder
        // text: us when deleted, ts otherwise. Other single-member rows force the pill visible and
        // hide the placeholder.
        boolean styledCover = false;
        if (!summary.hasMultiple()) {
            if (groupMembership != null && (groupMembership.isInactive() || groupMembership.isBoardUserDeleted())) {
                tvStatus.setVisibility(View.GONE);
                tvStatusPlaceHolder.setVisibility(View.VISIBLE);
                String statusText = ApplicationDelegate.getStringResource(StringRes.ts);
                statusText = groupMembership.isBoardUserDeleted() ?
                        ApplicationDelegate.getStringResource(StringRes.us) :
                        statusText;
                tvStatusPlaceHolder.setText(statusText);
                tvStatusPlaceHolder.setTextColor(ThemeUtils.resolveViewColor(tvStatusPlaceHolder, ColorRes.c));
                styledCover = true;
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatusPlaceHolder.setVisibility(View.GONE);
            }
        }

        // Example: a pending step on the row's own position with an active member stays at 1.0; a
        // completed step or an inactive member is drawn at 0.6.
        ivCover.setAlpha((!styled && !styledCover) ? 1.0f : 0.6f);


        // A board is built from the transaction's display id, and its owner serves as the current
        // actor for the reassign permission check.
        Board parentBoard = new Board(transaction.getDisplayId());
        GroupMembership currentActor = parentBoard.getOwner();

        // The summary's first step, kept under the name lastStep, feeds both the completed check
        // and the popup; the summary must hold at least one item or this call throws.
        BinderTransaction.Step lastStep = summary.getItems().get(0);
        // Binder layouts 100 and 101 never get the reassign button.
        boolean specialRow = (userRowBinder != null && (userRowBinder.getLayoutResId() == 100 || userRowBinder.getLayoutResId() == 101));

        // The button is considered only on an editable board. Past drafts, type 78 whose subtype
        // differs from the given string, types 75 and 77, group rows, a completed step and
        // isIxrerexPending all skip it, leaving the button as the branches above set it.
        if (ivActionButton != null && BoardMeetUtil.isEditableChat(parentBoard) && !specialRow) {
            if (transaction.isPastDraft() ||
                    (transaction.getType() == 78
                            && !TextUtils.equals(transaction.getSubType(), "Ixrerex"))
                    || transaction.getType() == 75
                    || transaction.getType() == 77
                    || summary.hasMultiple()
                    || lastStep.isComplete()
                    || isIxrerexPending(transaction)) {

            } else {
                // Only when the current actor may reassign for this creator and member does the
                // button appear with the w2 icon; tapping it opens the popup for the summary's
                // first step.
                if (BinderActionUtil.canReassignAction(currentActor,
                        transaction.getCreator(),
                        groupMembership,
                        true)) {

                    ivActionButton.setVisibility(View.VISIBLE);
                    ivActionButton.setImageResource(DrawableResources.w2);
                    View.OnClickListener listener = v -> showPopupMenu(context,
                            ivActionButton,
                            itemActionListener,
                            lastStep,
                            v);
                    ivActionButton.setOnClickListener(listener);
                }
            }


        }

        // The row was inflated with no parent, so the template root's layout attributes were not
        // applied; addView gives it the container's default layout parameters.
        container.addView(transactionView);
    }

    /**
     * Return a numeric code representing the grouping shape of the supplied progress summaries.
     * 0 = empty or null input;
     * 1 = single progress summary;
     * 2 = all summaries contain more than one step;
     * 3 = all summaries contain only 1 step;
     * 4 = mixed;
     */
    public static int getGroupType(List<ProgressSummary> progressSummaries) {
        final int retValue;
        // A null or empty list gives 0 and a one-entry list gives 1 before any counting, even if
        // that entry holds several steps.
        if (progressSummaries == null || progressSummaries.isEmpty()) {
            retValue = 0;
        } else if (progressSummaries.size() == 1) {
            retValue = 1;
        } else {
            // Each entry counts as single when it holds exactly one step and as multi otherwise.
            // Example: step counts [1,1] give 3, [2,3] give 2, [1,2] give 4.
            int greatOne = 0;
            int singleOne = 0;
            for (ProgressSummary ps : progressSummaries) {
                if (ps.getItems().size() == 1) {
                    singleOne++;
                } else {
                    greatOne++;
                }
            }
            if (singleOne == progressSummaries.size()) {
                retValue = 3;
            } else if (greatOne == progressSummaries.size()) {
                retValue = 2;
            } else {
                retValue = 4;
            }
        }

        return retValue;
    }

    public static boolean isIxrerexPending(final BinderTransaction transaction) {
        // Returns true only for a non-null transaction of type 78 whose first step has action
        // logs; other types, a null transaction and an empty step list all give false.
        if (transaction == null) {
            return false;
        } else {
            boolean ret = false;
            if (transaction.getType() == 78) {
                List<BinderTransaction.Step> steps = transaction.fetchSteps();
                if (steps.isEmpty()) {
                    return false;
                } else if (steps.get(0).hasActionLogs()) {
                    ret = true;
                }
            }

            return ret;
        }
    }


    // For a transaction in status 10: whether the latest host-assigned step order equals the
    // latest step order with status 0, 10 or 50, and that host step still has one of those statuses.
    public static boolean isFinalized(BinderTransaction tx) {
        // Only status 10 can return true; any other status, or an empty step list, gives false.
        if (tx.getStatus() == 10) {
            List<BinderTransaction.Step> steps = tx.fetchSteps();
            if (steps.isEmpty()) {
                return false;
            } else {
                // lastComplete holds the order number of the first step with status 0, 10 or 50.
                // Later matching steps can only set it again to that same number, so it never
                // moves.
                int lastComplete = Integer.MIN_VALUE;
                int lastHost = Integer.MIN_VALUE;
                int completeCounter = 0;
                int hostCounter = 0;

                // completeCounter is the 1-based index of the current step, and hostCounter
                // records the index of the host step accepted so far, 0 before the first.
                for (BinderTransaction.Step step : steps) {
                    ++completeCounter;
                    int status = step.getStatus();
                    if ((status == 0 || status == 10 || status == 50)
                            && (lastComplete == Integer.MIN_VALUE || lastComplete == step.getOrderNumber())) {
                        lastComplete = step.getOrderNumber();
                    }

                    // The first host-assigned step is always accepted. A later host step replaces
                    // it only if the step accepted before has status 20, 30 or 40; otherwise the
                    // loop continues and the earlier host step stays.
                    GroupMembership assign = step.getAssignee();
                    if (assign != null && assign.isHost()) {
                        if (lastHost == Integer.MIN_VALUE) {
                            lastHost = step.getOrderNumber();
                        } else {
                            BinderTransaction.Step lastStep = steps.get(hostCounter - 1);
                            status = lastStep.getStatus();
                            if (status != 20 && status != 30 && status != 40) {
                                continue;
                            }

                            lastHost = step.getOrderNumber();
                        }

                        hostCounter = completeCounter;
                    }
                }

                // Example: steps (order 1, status 20, host) and (order 2, status 10, host).
                // lastComplete becomes 2, the second host step replaces the first, and with status
                // 10 the result is true. With no host step hostCounter stays 0, so the result is
                // false.
                return lastHost == lastComplete && hostCounter >= 1 ?
                        steps.get(hostCounter - 1).getStatus() == 10 ||
                                steps.get(hostCounter - 1).getStatus() == 50 ||
                                steps.get(hostCounter - 1).getStatus() == 0 :
                        false;
            }
        } else {
            return false;
        }
    }

    private static boolean onPopupItemClicked(FeedItemViewHolder.ItemActionListener itemActionListener,
                                              BinderTransaction.Step item,
                                              MenuItem menuItem) {
        // Id 2022 forwards the step to onShowDetails when a listener exists, then falls through to
        // default; every click returns true, which marks the menu event as handled.
        switch (menuItem.getItemId()) {
            case 2022:
                if (itemActionListener != null) {
                    itemActionListener.onShowDetails(item);
                }
            default:
                return true;
        }
    }

    private static void showPopupMenu(Context context, ImageView ivActionButton,
                                      FeedItemViewHolder.ItemActionListener itemActionListener,
                                      BinderTransaction.Step item,
                                      View view) {
        // The popup is anchored to the action button and holds a single item with id 2022 and
        // title sk, which onPopupItemClicked matches.
        PopupMenu popup = new PopupMenu(context, ivActionButton);
        popup.getMenu().add(0, 2022, 0, StringRes.sk);
        popup.setOnMenuItemClickListener(menuItem -> onPopupItemClicked(itemActionListener, item, menuItem));
        popup.show();
    }


    public static List<ProgressSummary> groupRequests(List<BinderTransaction.StepGroupSummary> stepGroupSummaries,
                                                      List<BinderTransaction.Step> items) {
        // Steps are grouped under their order number as a string key. orderNumberList keeps
        // first-seen order, which the HashMap alone would not keep. items must be non-null.
        List<ProgressSummary> groups = new ArrayList<>();
        ArrayList<String> orderNumberList = new ArrayList<>();
        Map<String, List<BinderTransaction.Step>> orderNumberMap = new HashMap<>();

        // Example: steps a, b, c with orders 2, 1, 2 yield two groups, order 2 holding (a, c) and
        // then order 1 holding (b).
        for (final BinderTransaction.Step singleItem : items) {
            final int orderNumber = singleItem.getOrderNumber();
            if (orderNumberMap.containsKey(String.valueOf(orderNumber))) {
                List<BinderTransaction.Step> steps = orderNumberMap.get(String.valueOf(orderNumber));
                steps.add(singleItem);
            } else {
                // new group.
                List<BinderTransaction.Step> steps = new ArrayList<>();
                steps.add(singleItem);
                orderNumberMap.put(String.valueOf(orderNumber), steps);

                orderNumberList.add(String.valueOf(orderNumber));
            }
        }

        // build progress item entry.
        for (final String orderNumber : orderNumberList) {
            // Each group takes the first step group summary with an equal order number; a null
            // list or no match passes null to ProgressSummary.
            BinderTransaction.StepGroupSummary summary = null;
            if (stepGroupSummaries != null) {
                for (BinderTransaction.StepGroupSummary singleSummary : stepGroupSummaries) {
                    if (TextUtils.equals(String.valueOf(singleSummary.getOrderNumber()), orderNumber)) {
                        summary = singleSummary;
                        break;
                    }
                }
            }

            // parseInt reverses the String.valueOf used for the key, so the group gets back its
            // original int order number.
            final ProgressSummary entry = new ProgressSummary(Integer.parseInt(orderNumber),
                    summary,
                    orderNumberMap.get(orderNumber));
            groups.add(entry);
        }

        return groups;
    }


    /**
     * Style the supplied pill-shaped status TextView with the given color:
     * sets text color, updates drawable background tint and sets a low alpha.
     *
     * @param tStatus TextView used as pill background
     * @param statusText Text to display in the pill
     * @param textColor Color to apply to text and background tint
     */
    public static void applyPill(TextView tStatus,
                                 String statusText,
                                 int textColor) {
        // The tinted style: the background takes the same color as the text at alpha 25 of 255,
        // about a tenth, giving a light wash behind strong text. A null view does nothing.
        if (tStatus == null) {
            return;
        }
        tStatus.setVisibility(View.VISIBLE);
        tStatus.setText(statusText);
        tStatus.setTextColor(textColor);
        // The cast requires the status view's background to be a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) tStatus.getBackground();
        drawable.setColor(textColor);
        drawable.setAlpha(25);
    }

    /**
     * Apply a pill-style appearance to the provided status TextView using explicit text and background colors.
     *
     * @param tStatus TextView used as pill background; nothing happens if null
     * @param statusText Text to display in the pill
     * @param textColor Color for the text
     * @param bgColor Color for drawable background
     */
    public static void applyPillStyleWithBackground(TextView tStatus,
                                                    String statusText,
                                                    int textColor,
                                                    int bgColor) {
        // The filled style draws bgColor at full alpha 255. Because each style sets its own alpha,
        // restyling a view replaces the previous look completely, as the checkable override in
        // renderItem relies on.
        if (tStatus == null) {
            return;
        }
        tStatus.setVisibility(View.VISIBLE);
        tStatus.setText(statusText);
        tStatus.setTextColor(textColor);

        // Like the tinted style, this needs a GradientDrawable background; setColor replaces the
        // fill that any earlier call set.
        GradientDrawable drawable = (GradientDrawable) tStatus.getBackground();
        drawable.setColor(bgColor);
        drawable.setAlpha(255);
    }
}
