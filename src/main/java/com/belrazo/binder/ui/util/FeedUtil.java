/*
 * Builds the text and rows that a binder's activity feed shows for transactions, signatures,
 * to-dos and workflow steps. addParticipantView inflates one participant row and fills its avatar,
 * name and order. It then picks the status text, icon and greyed colours from whether the flow is
 * closed, the step's status and the transaction's status, and attaches the row to the given
 * parent. getFeedMessage and getTransactionContent each switch on the feed's numeric type, resolve
 * an actor name (often swapped for the localized you text), and format a string resource.
 * Sub-types they do not list go to ActionFactories or StatusMessages, and types they do not handle
 * give an empty string. Smaller helpers show a fixed alert, test a feed's age against the server
 * clock, check whether a feed can take a reminder or a link, or fetch its task's base object.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;
import app.kit.ApplicationDelegate;
import app.feed.message.ActionFactories;
import app.feed.message.FeedItemType;
import app.feed.message.TaskType;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.WorkflowStep;
import app.model.SignDocument;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.SignatureRequest;
import app.model.Task;
import app.model.UserProfile;
import app.model.WorkflowTask;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;
import app.util4.DateFormatter;
import app.util4.DateTimeUtils;
import app.meet3.MyProfileInteractorImpl;
import app.util4.PageListUtils;
import app.util4.StatusMessages;
import app.util4.BoardMeetUtil;

/**
 * Has no fields, so calls share no state and can be made in any order. All text comes from Context
 * or ApplicationDelegate string lookups.
 */
public class FeedUtil {
    /**
     * Inflates one participant row for a transaction step and appends it to parent. Text and state
     * are chosen in a fixed order. The assignee comes first. When isCloasd is true, the next
     * checks are whether the step has action logs and then the transaction status. Otherwise the
     * step's own status is checked, then the transaction status, and last the step's position.
     * stepPos is the row's index, and currentStepOrder is compared with the step's order number to
     * mark the active step.
     */
    public static void addParticipantView(Context context, ViewGroup parent, BinderTransaction transaction,
                                    BinderTransaction.Step step, int currentStepOrder, int stepsSize, int stepPos,boolean isCloasd) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root means the layout root's own layout parameters are not applied
        // here. The plain addView at the end gives the row the parent's default parameters
        // instead.
        View participantView = inflater.inflate(LayoutRes.participant_item, null, false);
        MXAvatarImageView avatar = participantView.findViewById(IdRes.avatar);
        ImageView stepIcon = participantView.findViewById(IdRes.step_icon);
        TextView statusTxt = participantView.findViewById(IdRes.status);
        TextView orderTxt = participantView.findViewById(IdRes.order);
        TextView nameTxt = participantView.findViewById(IdRes.name);
        // The caller passes each row's own group sequence number in stepsSize.
        orderTxt.setText(String.valueOf(stepsSize));

        // Name and avatar are filled only when the step has an assignee. With none, those views
        // keep what the layout defines, while the status handling below still runs.
        GroupMembership assignee = step.getAssignee();
        if (assignee != null) {
            String avatarUrl = AvatarUtil.getAvatarName(assignee);
            avatar.showAvatarImage(avatarUrl, ActorNameUtils.getAvatarInitials(assignee));
            // The avatar is enabled here and disabled again by each done, rejected, completed,
            // declined or canceled branch below, which is how finished rows look inactive.
            avatar.setEnabled(true);
            nameTxt.setText(ActorNameUtils.getUserFallbackName(assignee));
        }

        // On a closed flow the step icon is always hidden. A step with any action log counts as
        // done. A step without logs takes its wording from the transaction status: 50 gives the
        // declined text, 40 the canceled text, and anything else the upcoming text.
        if(isCloasd){
            stepIcon.setVisibility(View.GONE);
            List<BinderTransaction.ActionLog> actionLogs = step.getActionLogs();
            if (actionLogs != null && !actionLogs.isEmpty()) {
                statusTxt.setText(context.getString(StringRes.step_status_done));
                avatar.setEnabled(false);
                statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
            }else{
                if(transaction.getStatus()==50){
                    statusTxt.setText(context.getString(StringRes.transaction_declined));
                    stepIcon.setVisibility(View.GONE);
                    avatar.setEnabled(false);
                    statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                }else if(transaction.getStatus()==40){
                    statusTxt.setText(context.getString(StringRes.transaction_canceled));
                    stepIcon.setVisibility(View.GONE);
                    avatar.setEnabled(false);
                    statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                }else{
                    // This closed-flow upcoming case is the only closed branch that keeps the
                    // default text colours and leaves the avatar enabled.
                    statusTxt.setText(context.getString(StringRes.step_upcoming));
                }
            }
        }else{
            // On an open flow the step's own status is checked first. Status 20 shows the done
            // icon and status 30 the rejected icon, and both grey the row; either one wins over
            // any transaction status. Example: a step with status 30 in a transaction with status
            // 50 shows rejected, not declined.
            switch (step.getStatus()) {
                case 20:
                    stepIcon.setVisibility(View.VISIBLE);
                    stepIcon.setImageResource(DrawableResources.ic_step_done);
                    statusTxt.setText(context.getString(StringRes.step_status_done));
                    avatar.setEnabled(false);
                    statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    break;
                case 30:
                    stepIcon.setVisibility(View.VISIBLE);
                    stepIcon.setImageResource(DrawableResources.ic_step_rejected);
                    statusTxt.setText(context.getString(StringRes.step_status_rejected));
                    avatar.setEnabled(false);
                    statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    break;
                default:
                    // The status text is made visible explicitly only in this branch; the done and
                    // rejected cases rely on the visibility the layout gives it.
                    statusTxt.setVisibility(View.VISIBLE);
                    // For a step that is neither done nor rejected, the transaction status
                    // decides: 30 gives completed, 50 declined and 40 canceled. Each of these
                    // hides the icon and greys the row, while any other transaction status leaves
                    // the icon untouched.
                    if(transaction.getStatus()==30){
                        statusTxt.setText(context.getString(StringRes.transaction_completed));
                        stepIcon.setVisibility(View.GONE);
                        avatar.setEnabled(false);
                        statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                        nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                        orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    }else if(transaction.getStatus()==50){
                        statusTxt.setText(context.getString(StringRes.transaction_declined));
                        stepIcon.setVisibility(View.GONE);
                        avatar.setEnabled(false);
                        statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                        nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                        orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    }else if(transaction.getStatus()==40){
                        statusTxt.setText(context.getString(StringRes.transaction_canceled));
                        stepIcon.setVisibility(View.GONE);
                        avatar.setEnabled(false);
                        statusTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                        nameTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                        orderTxt.setTextColor(context.getResources().getColor(ColorResources.inactive_text));
                    }else{
                        // The order-number check runs before the position check, so an active last
                        // step reads in progress. Example: with currentStepOrder 3 and an order
                        // number of 3, the row is in progress even when stepPos equals stepsSize -
                        // 1. With order number 4, stepPos 2 and stepsSize 3, it gets the final
                        // text.
                        if (currentStepOrder == step.getOrderNumber()) { // in progress
                            statusTxt.setText(context.getString(StringRes.step_in_progress));
                        } else if (stepPos == stepsSize - 1) { // final step
                            statusTxt.setText(context.getString(StringRes.step_final));
                        } else { // upcoming
                            statusTxt.setText(context.getString(StringRes.step_upcoming));
                        }
                    }
                    break;
            }
        }
        // A null parent skips attaching. The method returns nothing, so in that case the built row
        // is not reachable by the caller.
        if (parent != null) {
            parent.addView(participantView);
        }
    }

    /**
     * Maps a feed to a one-line summary by its numeric type, starting from an empty string that at
     * most one case fills in. The text stays empty in these cases: an unlisted type, a null
     * signature file on 1200, an unhandled signature status, or a workflow update action other
     * than UPDATE_STEP or ADD_STEP. userName is resolved once up front, and several cases
     * overwrite it with the localized you text when the feed's actor is available.
     */
    public static String getFeedMessage(Feed feed) {
        String userName = ActorNameUtils.getFeedActorName(feed);
        String chatNameTxt = "";
        WorkflowStep workflowStep;
        String actionName;
        // Several types share wording: 104, 262 and 611 all use the generic actor text, 1202
        // reuses the 270 text, and 602 and 1207 reuse workflow step update strings.
        switch (feed.getType()) {
            case 104:
            case 262:
            case 611:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_actor_generic, userName);
                break;
            case 230:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_230, userName);
                break;
            case 240:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_240, userName);
                break;
            case 270:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_270, userName);
                break;
            case 602:
                if (feed.isActorAvailable()) {
                    userName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                // Type 602 gives the same text as a type 60 or 74 workflow step update in case
                // 1331.
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_60, userName);
                break;
            case 604:
                // Type 604 looks at the first affected user. If that user has a non-empty full
                // name, the text is the added-you message when the user is the host, or names the
                // actor otherwise. Without such a user it falls back to naming userName. actorName
                // comes from the same lookup as userName, so both name the feed's actor.
                GroupMembership effectedUser = feed.getFirstEffectedUser();
                String actorName = ActorNameUtils.getFeedActorName(feed);
                if (effectedUser != null && !StringUtils.isEmpty(effectedUser.getFullName())) {
                    if (effectedUser.isHost()) {
                        chatNameTxt = ApplicationDelegate.getStringResource(StringRes.member_added_you);
                    } else {
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.member_added_by_actor, actorName);
                    }
                } else {
                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.member_added_fallback, userName);
                }
                break;
            case 1231:
                // The second argument is what getFirstPageText returns for the transaction
                // reference. Cases 606 and 1206 use the same format with the to-do and signature
                // references.
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_actor_with_reference, userName, PageListUtils.getFirstPageText(feed.getTransactionReference()));
                break;
            case 1331:
                if (feed.isActorAvailable()) {
                    userName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                // In type 1331 the workflow step's type picks a pair of strings, and the update
                // action picks which one of the pair. Types 60 and 74 share one pair. Example:
                // step type 40 with action ADD_STEP gives step_added_40, while any action other
                // than the two listed gives no text.
                workflowStep = feed.getWorkflowStep();
                String sourceEvent = feed.getWorkflowUpdateAction();
                // The actor swap above happens before the step type is checked, so every string in
                // this switch gets the you text when the actor is available.
                switch (workflowStep.getType()) {
                    case 60:
                    case 74:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) { // step updated
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_60, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) { // step added
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_60, userName);
                        }
                        break;
                    case 30:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_30, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_30, userName);
                        }
                        break;
                    case 31:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_31, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_31, userName);
                        }
                        break;
                    case 20:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_20, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_20, userName);
                        }
                        break;
                    case 40:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_40, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_40, userName);
                        }
                        break;
                    case 41:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_41, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_41, userName);
                        }
                        break;
                    case 50:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_50, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_50, userName);
                        }
                        break;
                    case 70:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_70, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_70, userName);
                        }
                        break;
                    case 72:
                        if (TextUtils.equals(sourceEvent, "UPDATE_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_72, userName);
                        } else if (TextUtils.equals(sourceEvent, "ADD_STEP")) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_added_72, userName);
                        }
                        break;
                    default:
                        // Step types without their own strings are handed to ActionFactories: the
                        // type code becomes a FeedItemType, and that action's feed summary
                        // supplies the text.
                        chatNameTxt = ActionFactories.INSTANCE.forFeedType(
                                FeedItemType.fromCode(workflowStep.getType()))
                                .forFeedSummary(MepClientInternal.getAppContext(), feed).getText();
                        break;
                }
                break;
            case 1400:
                String statusName = StatusMessages.getActorName(MepClientInternal.getAppContext(), feed);
                String userNameTemp = StatusMessages.getEffectedUserName(MepClientInternal.getAppContext(), feed);
                String objectType = feed.getReassignObjectType();
                // A switch on a String compares with equals, so the object type must match these
                // lowercase values exactly. Values that match none of them go to ActionFactories
                // through TaskType.fromValue.
                switch (objectType) {
                    case "launch_web_app":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_launch_web_app, statusName, userNameTemp);
                        break;
                    case "form":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_form, statusName, userNameTemp);
                        break;
                    case "todo":
                    case "transaction_todo":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_todo, statusName, userNameTemp);
                        break;
                    case "acknowledge":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_acknowledge, statusName, userNameTemp);
                        break;
                    case "signature":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_signature, statusName, userNameTemp);
                        break;
                    case "approval":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_approval, statusName, userNameTemp);
                        break;
                    case "meet_request":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_meet_request, statusName, userNameTemp);
                        break;
                    case "file_request":
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.reassigned_file_request, statusName, userNameTemp);
                        break;
                    default:
                        chatNameTxt = ActionFactories.INSTANCE.forMessageType(
                                TaskType.fromValue(objectType))
                                .forFeedSummary(MepClientInternal.getAppContext(), feed).getText();
                        break;
                }
                break;
            case 606:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_actor_with_reference, userName, PageListUtils.getFirstPageText(feed.getTodoReference()));
                break;
            case 607:
                // activity to do
                WorkflowTask task = feed.getActivityTodo();
                long due = 0;
                if (task != null) {
                    due = task.getDueDate();
                }

                if (feed.isActorAvailable()) {
                    userName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                // A due value of 0 gives the removed message. Otherwise a date that is today shows
                // as the localized today word, and any other date goes through formatDateOrTime.
                // When the actor is available, the you-specific format takes only the date, so the
                // you text put into userName is used only in the removed message.
                if (due == 0) {
                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.due_date_removed, userName);
                } else {
                    String date;
                    if (DateFormatter.isToday(due)) {
                        date = ApplicationDelegate.getStringResource(StringRes.today);
                    } else {
                        date = DateTimeUtils.formatDateOrTime(due, false);
                    }
                    if (feed.isActorAvailable()) {
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.you_set_due_date, date);
                    } else {
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.actor_set_due_date, userName, date);
                    }
                }

                break;
            case 608:
                if (feed.isActorAvailable()) {
                    userName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_608, userName);
                break;
            case 609:
                if (feed.isActorAvailable()) {
                    userName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_609, userName);
                break;
            case 610:
                // Type 610 reads the to-do due date straight from the feed. The formatted date is
                // built only when the date is not today, since the due-today wording takes no
                // argument.
                long dueDate = feed.getTodoDueDate();
                boolean todayOrNot = DateFormatter.isToday(dueDate);
                String dueDateStr = null;
                if (!todayOrNot) {
                    dueDateStr = DateTimeUtils.formatDateOrTime(dueDate, false);
                }
                if (todayOrNot) {
                    chatNameTxt = ApplicationDelegate.getStringResource(StringRes.todo_due_today);
                } else {
                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.todo_due_on, dueDateStr);
                }
                break;
            case 801:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_801, userName);
                break;
            case 802:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_802, userName);
                break;
            case 803:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_803, userName);
                break;
            case 804:
                chatNameTxt = ApplicationDelegate.getStringResource(StringRes.feed_type_804);
                break;
            case 805:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_805, userName);
                break;
            case 806:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_806, userName);
                break;
            case 1200:
                String signerName;
                // signerName is either the you text or the feed actor's name. It fills the signed
                // and declined messages, while the waiting messages name signees instead.
                if (feed.isActorAvailable()) {
                    signerName = ApplicationDelegate.getStringResource(StringRes.you);
                } else {
                    signerName = userName;
                }
                SignDocument file = feed.getFeedSignatureFile();
                // Without a signature file the error is logged and the method returns the empty
                // string.
                if (file == null) {
                    Log.e("BinderFlowUtil", "feed get signature file is null");
                    break;
                }
                // The file's status2 picks the message, and statuses other than 0, 20, 30 and 40
                // leave the text empty. Status 0 gives text only once the feed's signee has
                // submitted.
                switch (file.getStatus2()) {
                    case 0:
                        if (feed.getFeedSignatureSignee().hasBeenSubmitted()) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.actor_signed, signerName);
                        }
                        break;
                    case 20:
                        // Outside a flow binder, status 20 gives a generic
                        // actor-with-signature-object line. Inside a flow binder it says which
                        // signees are being waited on.
                        if (BoardMeetUtil.isFlowBinder(feed.getRoom())) {
                            // When signing by order, the signee list is read at index 0 with no
                            // size check, so a by-order file needs at least one signee. A host
                            // signee shows as the you-assignee text, anyone else by fallback name.
                            if (file.isSignByOrder()) {
                                // only the first signee is named when signing in order
                                UserProfile signee = file.getSignees().get(0).getActor();
                                String signeeName = signee.isHost() ? ApplicationDelegate.getStringResource(StringRes.you_assignee)
                                        : ActorNameUtils.getFallbackName(signee);
                                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee, signeeName);
                            } else {
                                // For unordered signing, every signee's user is collected, and
                                // hasHost records whether any of them is the host. The name shown
                                // is you-assignee if the host is anywhere in the list, otherwise
                                // the first user's fallback name. The list size then chooses
                                // between the one, two, and more-than-two formats.
                                List<SignatureRequest> signees = file.getSignees();
                                List<UserProfile> users = new ArrayList<>();
                                boolean hasHost = false;
                                for (SignatureRequest signee : signees) {
                                    UserProfile user = signee.getUser();
                                    users.add(user);
                                    if (user.isHost()) {
                                        hasHost = true;
                                    }
                                }
                                UserProfile firstUser = users.get(0);
                                String signeeName;
                                if (hasHost) {
                                    signeeName = ApplicationDelegate.getStringResource(StringRes.you_assignee);
                                } else {
                                    signeeName = ActorNameUtils.getFallbackName(firstUser);
                                }
                                if (users.size() == 1) {
                                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee, signeeName);
                                } else if (users.size() == 2) {
                                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee_and_one, signeeName);
                                } else {
                                    // users.size() - 1 counts everyone besides the person named,
                                    // even when that person is the host found later in the list.
                                    // Example: three signees with the host second gives the others
                                    // format with you-assignee and 2.
                                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee_and_others, signeeName, users.size() - 1);
                                }
                            }
                        } else {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.actor_with_object, userName, ApplicationDelegate.getStringResource(StringRes.signature_object));
                        }
                        break;
                    case 30:
                        // Status 30 names the signer only when the feed says the actor signed;
                        // otherwise it shows a fixed status text.
                        if (feed.isSignedByActor()) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.actor_signed, signerName);
                        } else {
                            chatNameTxt = ApplicationDelegate.getStringResource(StringRes.signature_status_30);
                        }
                        break;
                    case 40:
                        // Status 40 names signerName as the one who declined when the file has
                        // signees. A null or empty signee list gives the generic declined text.
                        if (file.getSignees() != null && !file.getSignees().isEmpty()) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.signature_declined_by_actor, signerName);
                        } else {
                            chatNameTxt = ApplicationDelegate.getStringResource(StringRes.signature_declined);
                        }
                        break;
                }
                break;
            case 1201:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_1201, userName);
                break;
            case 1202:
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_type_270, userName);
                break;
            case 1204:
                // Type 1204 follows the same pattern as 607 but takes the due date from the
                // signature file; a missing file counts as a removed date.
                SignDocument file1 = feed.getFeedSignatureFile();
                long dueTime = 0;
                if (file1 != null) {
                    dueTime = file1.getDueDate();
                }

                if (feed.isActorAvailable()) {
                    userName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                if (dueTime == 0) {
                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.due_date_removed, userName);
                } else {
                    String date;
                    if (DateFormatter.isToday(dueTime)) {
                        date = ApplicationDelegate.getStringResource(StringRes.today);
                    } else {
                        date = DateTimeUtils.formatDateOrTime(dueTime, false);
                    }
                    if (feed.isActorAvailable()) {
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.you_set_due_date, date);
                    } else {
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.actor_set_due_date, userName, date);
                    }
                }
                break;
            case 1205:

                SignDocument file2 = feed.getFeedSignatureFile();
                long dueDate1 = 0;
                if (file2 != null) {
                    dueDate1 = file2.getDueDate();
                }
                // For 1205 there is no removed-date branch: a missing file leaves dueDate1 at 0,
                // and that value goes through isToday and formatDateOrTime like any other date.
                boolean todayOrNot1 = DateFormatter.isToday(dueDate1);
                String content = null;
                if (!todayOrNot1) {
                    content = DateTimeUtils.formatDateOrTime(dueDate1, false);
                }
                if (todayOrNot1) {
                    chatNameTxt = ApplicationDelegate.getStringResource(StringRes.signature_due_today);
                } else {
                    chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.signature_due_on, content);
                }
                break;
            case 1206:
                actionName = PageListUtils.getFirstPageText(feed.getSignatureReference());
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.feed_actor_with_reference, userName, actionName);
                break;
            case 1207:
                if (feed.isActorAvailable()) {
                    userName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.step_updated_50, userName);
                break;
            case 1208:
                // Type 1208 builds the same waiting-for-signee text as status 20 inside a flow
                // binder in case 1200, but without the flow-binder check. A null file leaves the
                // empty string.
                SignDocument signedFile = feed.getFeedSignatureFile();
                if (signedFile != null) {
                    if (signedFile.isSignByOrder()) {
                        UserProfile signee = signedFile.getSignees().get(0).getActor();
                        String signeeName = signee.isHost() ? ApplicationDelegate.getStringResource(StringRes.you_assignee)
                                : ActorNameUtils.getFallbackName(signee);
                        chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee, signeeName);
                    } else {
                        List<SignatureRequest> signees = signedFile.getSignees();
                        List<UserProfile> users = new ArrayList<>();
                        boolean hasHost = false;
                        for (SignatureRequest signee : signees) {
                            UserProfile user = signee.getUser();
                            users.add(user);
                            if (user.isHost()) {
                                hasHost = true;
                            }
                        }
                        UserProfile firstUser = users.get(0);
                        String signeeName;
                        if (hasHost) {
                            signeeName = ApplicationDelegate.getStringResource(StringRes.you_assignee);
                        } else {
                            signeeName = ActorNameUtils.getFallbackName(firstUser);
                        }
                        if (users.size() == 1) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee, signeeName);
                        } else if (users.size() == 2) {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee_and_one, signeeName);
                        } else {
                            chatNameTxt = ApplicationDelegate.getFormattedString(StringRes.waiting_for_signee_and_others, signeeName, users.size() - 1);
                        }
                    }
                }
                break;
        }
        // Still the initial empty string when no branch assigned the text.
        return chatNameTxt;
    }

    /**
     * Summarizes a transaction-related feed by its type. Unlike getFeedMessage, most cases return
     * from inside the switch. A null transaction in 1220, 1222, 1225 or 1232, or any unlisted
     * type, reaches the final empty string. 1234 passes the feed content through unchanged.
     */
    public static String getTransactionContent(Feed feed) {
        int transactionType;
        boolean isRepresentee;
        GroupMembership assignee;
        UserProfile n_actor;
        String actor;

        String firstStepName = "";

        List<BinderTransaction.Step> steps;
        BinderTransaction transaction;
        switch (feed.getType()) {
            case 1220:
                // Type 1220 takes the type from getTransaction() but the steps from
                // getActivityTransaction(). A null transaction ends in the empty string, while a
                // null activity transaction only leaves the first-step assignee unset.
                transaction = feed.getTransaction();
                if (transaction != null) {
                    assignee = null;
                    // The steps come from getActivityTransaction(), which may be null.
                    steps = feed.getActivityTransaction() != null ? feed.getActivityTransaction().fetchSteps() : null;
                    if (steps != null && !steps.isEmpty()) {
                        assignee = steps.get(0).getAssignee();
                    }
                    // With no steps or no first assignee, isRepresentee is false and firstStepName
                    // stays empty, so the assignee formats get an empty name.
                    if (assignee != null) {
                        firstStepName = ActorNameUtils.getUserFallbackName(assignee);
                        isRepresentee = assignee.isHost();
                    } else {
                        isRepresentee = false;
                    }

                    transactionType = transaction.getType();
                    // Types 10, 20 and 75 take their text from StatusMessages.formatAction in
                    // brief mode. Types 30, 50 and 77 use the you variant when the first step's
                    // assignee is the host, and otherwise name that assignee. Any other type asks
                    // ActionFactories for its feed summary. Example: type 50 with a host as first
                    // assignee returns transaction_50_assignee_you.
                    if (transactionType == 10 ||
                            transactionType == 20 ||
                            transactionType == 75) {
                        return StatusMessages.formatAction(feed, StatusMessages.MODE_BRIEF);
                    } else if (transactionType == 30) {
                        if (isRepresentee) {
                            return ApplicationDelegate.getStringResource(StringRes.transaction_30_assignee_you);
                        } else {
                            return ApplicationDelegate.getFormattedString(StringRes.transaction_30_assignee, firstStepName);
                        }
                    } else if (transactionType == 50) {
                        if (isRepresentee) {
                            return ApplicationDelegate.getStringResource(StringRes.transaction_50_assignee_you);
                        } else {
                            return ApplicationDelegate.getFormattedString(StringRes.transaction_50_assignee, firstStepName);
                        }
                    } else if (transactionType == 77) {
                        if (isRepresentee) {
                            return ApplicationDelegate.getStringResource(StringRes.transaction_77_assignee_you);
                        } else {
                            return ApplicationDelegate.getFormattedString(StringRes.transaction_77_assignee, firstStepName);
                        }
                    } else {
                        return ActionFactories.INSTANCE.forType(transactionType)
                                .forFeedSummary(MepClientInternal.getAppContext(), feed).getText();
                    }
                }
                break;
            case 1222:
                transaction = feed.getTransaction();
                if (transaction != null) {
                    boolean isPending = feed.isTransactionPending();
                    String todoCreator;
                    if (feed.isActorAvailable()) {
                        todoCreator = ApplicationDelegate.getStringResource(StringRes.you);
                    } else {
                        todoCreator = StatusMessages.getFallbackName(feed);
                    }
                    String message = "";
                    int type = transaction.getType();
                    if (type == 10) {
                        if (isPending) {
                            message = ApplicationDelegate.getFormattedString(StringRes.step_updated_40, todoCreator);
                        } else {
                            // When not pending, a non-empty step list on the feed names its first
                            // assignee as the next one, or you-assignee for the host. Without
                            // steps, transaction status 30 or 40 picks the completed or canceled
                            // text, and any other status falls through to return message, which is
                            // still empty.
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                n_actor = feed.getActivityTransactionSteps().get(0).getAssignee();
                                actor = n_actor.isHost() ? ApplicationDelegate.getStringResource(StringRes.you_assignee)
                                        : ActorNameUtils.getFallbackName(n_actor);
                                return ApplicationDelegate.getFormattedString(StringRes.transaction_10_next_assignee, actor);
                            }
                            if (transaction.getStatus() == 30) {
                                return ApplicationDelegate.getStringResource(StringRes.transaction_10_completed);
                            }
                            if (transaction.getStatus() == 40) {
                                return ApplicationDelegate.getStringResource(StringRes.transaction_10_canceled);
                            }
                        }
                    } else if (type == 20) {
                        if (isPending) {
                            message = ApplicationDelegate.getFormattedString(StringRes.step_updated_41, todoCreator);
                        } else {
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                n_actor = feed.getActivityTransactionSteps().get(0).getAssignee();
                                actor = n_actor.isHost() ? ApplicationDelegate.getStringResource(StringRes.you_assignee)
                                        : ActorNameUtils.getFallbackName(n_actor);
                                return ApplicationDelegate.getFormattedString(StringRes.transaction_20_next_assignee, actor);
                            }
                            // Type 20 has no status check: with no next step it always returns the
                            // done text.
                            return ApplicationDelegate.getStringResource(StringRes.transaction_20_done);
                        }
                    } else if (type == 30) {
                        if (isPending) {
                            message = ApplicationDelegate.getFormattedString(StringRes.step_updated_30, todoCreator);
                        } else {
                            // Types 30 and 77 only test whether steps remain and name no assignee.
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                return ApplicationDelegate.getStringResource(StringRes.transaction_30_next_step);
                            }
                            return ApplicationDelegate.getStringResource(StringRes.transaction_30_done);
                        }
                    } else if (type == 50) {
                        if (isPending) {
                            message = ApplicationDelegate.getFormattedString(StringRes.step_updated_20, todoCreator);
                        } else {
                            // Type 50, when not pending, returns the done text without looking at
                            // steps.
                            return ApplicationDelegate.getStringResource(StringRes.transaction_50_done);
                        }
                    } else if (type == 75) {
                        if (isPending) {
                            message = ApplicationDelegate.getFormattedString(StringRes.step_updated_70, todoCreator);
                        } else {
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                n_actor = feed.getActivityTransactionSteps().get(0).getAssignee();
                                actor = n_actor.isHost() ? ApplicationDelegate.getStringResource(StringRes.you_assignee)
                                        : ActorNameUtils.getFallbackName(n_actor);
                                return ApplicationDelegate.getFormattedString(StringRes.transaction_75_next_assignee, actor);
                            }
                            if (transaction.getStatus() == 30) {
                                return ApplicationDelegate.getStringResource(StringRes.transaction_75_completed);
                            }
                            if (transaction.getStatus() == 40) {
                                return ApplicationDelegate.getStringResource(StringRes.transaction_75_canceled);
                            }
                        }
                    } else if (type == 77) {
                        if (isPending) {
                            message = ApplicationDelegate.getFormattedString(StringRes.step_updated_72, todoCreator);
                        } else {
                            if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {
                                return ApplicationDelegate.getStringResource(StringRes.transaction_77_next_step);
                            }
                            return ApplicationDelegate.getStringResource(StringRes.transaction_77_done);
                        }
                    } else {
                        message = ActionFactories.INSTANCE.forType(type)
                                .forFeedSummary(MepClientInternal.getAppContext(), feed).getText();
                    }
                    // This return is reached for pending feeds, for types handled by
                    // ActionFactories, and for types 10 and 75 whose status matched no check; in
                    // that last case the message is empty.
                    return message;
                }
                break;
            case 1225:
                transaction = feed.getTransaction();
                if (transaction != null) {
                    String todoCreator = StatusMessages.getFallbackName(feed);
                    if (feed.isActorAvailable()) {
                        todoCreator = ApplicationDelegate.getStringResource(StringRes.you);
                    }
                    if (transaction.getType() != 0) {
                        return StatusMessages.formatStatusAction(feed, StatusMessages.MODE_BRIEF);
                    }
                    // The positional placeholders join the creator and StatusMessages' comment
                    // with a single space, creator first.
                    return String.format("%1$s %2$s", todoCreator, StatusMessages.getComment(feed));
                } else {
                    Log.w("###", "getTransFeedContent: invalid transaction!");
                }
                break;
            case 1227:
                transaction = feed.getTransaction();
                // expiration starts empty, so a null transaction returns the empty string.
                String expiration = "";
                if (transaction != null) {
                    int type = transaction.getType();
                    long expirationDate = feed.getTransactionExpirationDate();
                    // The date is formatted only when it is not today, and that text becomes the
                    // argument of the type's due-on string; a date that is today uses the
                    // due-today string, which takes no argument. Example: type 20 with an
                    // expiration on another day gives transaction_20_due_on filled with
                    // formatDateOrTime's output.
                    boolean isToday = DateFormatter.isToday(expirationDate);
                    if (!isToday) {
                        expiration = DateTimeUtils.formatDateOrTime(expirationDate, false);
                    }
                    if (type == 10) {
                        if (isToday) {
                            expiration = ApplicationDelegate.getStringResource(StringRes.transaction_10_due_today);
                        } else {
                            expiration = ApplicationDelegate.getFormattedString(StringRes.transaction_10_due_on, expiration);
                        }
                    } else if (type == 20) {
                        if (isToday) {
                            expiration = ApplicationDelegate.getStringResource(StringRes.transaction_20_due_today);
                        } else {
                            expiration = ApplicationDelegate.getFormattedString(StringRes.transaction_20_due_on, expiration);
                        }
                    } else if (type == 30) {
                        if (isToday) {
                            expiration = ApplicationDelegate.getStringResource(StringRes.transaction_30_due_today);
                        } else {
                            expiration = ApplicationDelegate.getFormattedString(StringRes.transaction_30_due_on, expiration);
                        }
                    } else if (type == 50) {
                        if (isToday) {
                            expiration = ApplicationDelegate.getStringResource(StringRes.transaction_50_due_today);
                        } else {
                            expiration = ApplicationDelegate.getFormattedString(StringRes.transaction_50_due_on, expiration);
                        }
                    } else if (type == 75) {
                        if (isToday) {
                            expiration = ApplicationDelegate.getStringResource(StringRes.transaction_75_due_today);
                        } else {
                            expiration = ApplicationDelegate.getFormattedString(StringRes.transaction_75_due_on, expiration);
                        }
                    } else if (type == 77) {
                        if (isToday) {
                            expiration = ApplicationDelegate.getStringResource(StringRes.transaction_77_due_today);
                        } else {
                            expiration = ApplicationDelegate.getFormattedString(StringRes.transaction_77_due_on, expiration);
                        }
                    } else {
                        // Types not listed discard the formatted date and use the ActionFactories
                        // summary instead.
                        expiration = ActionFactories.INSTANCE.forType(type)
                                .forFeedSummary(MepClientInternal.getAppContext(), feed).getText();
                    }
                }
                return expiration;
            case 1229:
                String creatorName = StatusMessages.getFallbackName(feed);
                // Type 1229 names you when the actor is available, otherwise the feed's fallback
                // name from StatusMessages.
                return ApplicationDelegate.getFormattedString(StringRes.feed_type_1229,
                        feed.isActorAvailable() ? ApplicationDelegate.getStringResource(StringRes.you) : creatorName);
            case 1230:
                String todoName = StatusMessages.getFallbackName(feed);
                // Type 1230 follows the same removed, today or dated pattern as the due-date cases
                // in getFeedMessage, but uses the transaction's expiration date. Both inner
                // branches return, so control never reaches case 1232.
                long due = feed.getTransactionExpirationDate();

                if (feed.isActorAvailable()) {
                    todoName = ApplicationDelegate.getStringResource(StringRes.you);
                }
                if (due == 0) {
                    return ApplicationDelegate.getFormattedString(StringRes.due_date_removed, todoName);
                } else {
                    String date;
                    if (DateFormatter.isToday(due)) {
                        date = ApplicationDelegate.getStringResource(StringRes.today);
                    } else {
                        date = DateTimeUtils.formatDateOrTime(due, false);
                    }
                    if (feed.isActorAvailable()) {
                        return ApplicationDelegate.getFormattedString(StringRes.you_set_due_date, date);
                    } else {
                        return ApplicationDelegate.getFormattedString(StringRes.actor_set_due_date, todoName, date);
                    }
                }
            case 1232:
                // Type 1232 uses the same assignment logic as 1220, but reads both the type and
                // the steps from the activity transaction.
                transaction = feed.getActivityTransaction();
                if (transaction != null) {
                    assignee = null;
                    steps = transaction.fetchSteps();
                    if (steps != null && !steps.isEmpty()) {
                        assignee = steps.get(0).getAssignee();
                    }
                    if (assignee != null) {
                        firstStepName = ActorNameUtils.getUserFallbackName(assignee);
                        isRepresentee = assignee.isHost();
                    } else {
                        isRepresentee = false;
                    }

                    transactionType = transaction.getType();
                    if (transactionType == 10 ||
                            transactionType == 20 ||
                            transactionType == 75) {
                        return StatusMessages.formatAction(feed, StatusMessages.MODE_BRIEF);
                    } else if (transactionType == 30) {
                        if (isRepresentee) {
                            return ApplicationDelegate.getStringResource(StringRes.transaction_30_assignee_you);
                        } else {
                            return ApplicationDelegate.getFormattedString(StringRes.transaction_30_assignee, firstStepName);
                        }
                    } else if (transactionType == 50) {
                        if (isRepresentee) {
                            return ApplicationDelegate.getStringResource(StringRes.transaction_50_assignee_you);
                        } else {
                            return ApplicationDelegate.getFormattedString(StringRes.transaction_50_assignee, firstStepName);
                        }
                    } else if (transactionType == 77) {
                        if (isRepresentee) {
                            return ApplicationDelegate.getStringResource(StringRes.transaction_77_assignee_you);
                        } else {
                            return ApplicationDelegate.getFormattedString(StringRes.transaction_77_assignee, firstStepName);
                        }
                    } else {
                        return ActionFactories.INSTANCE.forType(transactionType)
                                .forFeedSummary(MepClientInternal.getAppContext(), feed).getText();
                    }
                }
                break;
            case 1234:
                return feed.getContent();
        }
        return "";
    }
    /** Whether the feed was created within timeLimit of the server time; -1 means no limit. */
    public static boolean isWithinTimeLimit(Feed feed, long timeLimit) {
        // A null feed is never within the limit. The server time from the profile config is
        // compared with the feed's creation time by absolute difference, so a feed created after
        // that time also counts. Example: server time 10000, created 9200 and limit 500 gives a
        // difference of 800, so false. A limit of -1 returns true without comparing.
        if (feed == null) return false;
        long serverTime = MyProfileInteractorImpl.getInstance().getConfig().getAppproxyServerTime();
        return (timeLimit == -1) || (Math.abs(serverTime - feed.getCreatedTime()) <= timeLimit);
    }

    public static void showAlertDialog(Context context) {
        // Shows a titled alert built from fixed string resources. The callback's onDone is empty,
        // so closing the dialog triggers nothing more from here.
        MXAlertDialog.showTitledAlert(context, context.getString(StringRes.alert_title), context.getString(StringRes.alert_message), StringRes.alert_button, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDone() {

            }
        });

    }

    /** A reminder can be set only on a feed the server holds: not on one still offline, nor on a deleted one. */
    public static boolean supportsReminder(Feed feed) {
        // The checks run left to right, so a null feed returns false before any method is called
        // on it.
        return feed != null && feed.isServerFeed() && !feed.isDeleted();
    }

    /** A link points at the feed's sequence, so only a feed the server has given one can be linked. */
    public static boolean supportsLink(Feed feed) {
        // The sequence must be positive: 0 or a negative value gives false even for a server feed.
        return feed != null && feed.isServerFeed() && feed.getFeedSequence() > 0;
    }

    /** The object the feed's task acts on (the task's base object); null when the feed has no task. */
    public static BinderEntity getTarget(Feed feed) {
        // A null feed or a feed with no task short-circuits to null, and getBaseObject is never
        // called.
        Task flow = feed == null ? null : feed.getFlow();
        return flow == null ? null : flow.getBaseObject();
    }
}
