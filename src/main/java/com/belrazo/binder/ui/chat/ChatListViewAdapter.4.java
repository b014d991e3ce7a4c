package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import app.chat.item.DecoratedFeed;
import app.feed.message.ActivityTextFactory;
import app.feed.message.IconKind;
import app.kit.ApplicationDelegate;
import app.kit.ConverterProvider;
import app.media2.MediaUtils;
import app.model.docs.DocumentList;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.StringRes;
import theme.ThemeUtils;
import app.ui.base.ActionSpan;
import app.ui.base.BaseListAdapter;
import app.util4.BinderUtil2;
import app.util4.DateFormatter;
import app.util4.DateTimeUtils;
import app.util4.DurationFormatter;
import app.util4.PageDrawUtils;
import app.util4.StatusMessages;
import app.util4.BinderActionUtil;
import java.util.HashMap;
import java.util.List;
import app.model.Binder3;
import app.model.Binder4;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.Page;
import app.model.Resource;
import app.model.UserBinder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
	private ColorFilter iconFilter;
	private GroupMembership binder;
	private Bitmap firstIconBitmap;
	private Bitmap secondIconBitmap;
	private OnActionListener actionListener;
	private Bitmap thirdIconBitmap;
	private Bitmap fourthIconBitmap;
	private BitmapDrawable iconDrawable;
	private int ownTextColor = 0;
	private int leftPadding = 0;
	private int ownAccentColor = 0;
	private int defaultColor = 0;
	private int otherTextColor = 0;
	private int bubbleMinWidth = 0;
	private int otherAccentColor = 0;
	HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
	private boolean selectionEnabled = false;
	private int currentUnitCount = 0;
	private Context context;
	private ColorFilter grayFilter;
	protected ChatListener chatListener;
	private List<Boolean> checkedStates;

	enum IconType {
		QUOTE, FILE, MEET, TODO, TRANSACTION
	}

	/**
	 * Binds a transaction-backed attachment card. Header views are reset first, then the icon,
	 * subject, preview block and expiry line are set only when the feed has a transaction. With no
	 * transaction, every view keeps whatever the recycled holder last showed apart from what
	 * bindHeader hides.
	 */
	private void bindAttachmentPreview(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		bindHeader(holder, feedObject, context);

		// fetch transaction
		BinderTransaction transaction = feedObject.getFeed().getTransaction();
		if (transaction != null) {
			bindTransactionProgress(holder, feedObject);

			// Integration transactions load their own logo. Every other type uses the static
			// workflow icon, passed as the load source, placeholder and error image, so a failed
			// load still shows the same icon.
			if (ActivityTextFactory.isIntegration(transaction)) {
				ActivityTextFactory.loadLogo(this.context, transaction, holder.playIcon, IconKind.ACTION_ICON);
			} else {
				int workflowIconResId = BinderActionUtil.getTransactionTypeIconRes(transaction);
				Glide.with(context).load(workflowIconResId).j0(workflowIconResId).q(workflowIconResId)
						.into(holder.playIcon);
			}
			holder.subjectText.setText(BinderActionUtil.getTransactionDisplayName(transaction, true));

			int type = transaction.getType();
			// transaction type 75 keeps its documents in its JSON data
			if (type == 75) {
				JSONObject obj = transaction.getDocuSignData();
				if (obj != null) {
					try {
						// The "documents" array is wrapped as {"data": [...]} so Gson can map it
						// onto DocumentList's data list. A missing array makes putOpt skip the
						// key, which leaves getData() null and takes the hidden branch.
						JSONArray docArray = obj.optJSONArray("documents");
						JSONObject docObj = new JSONObject();
						docObj.putOpt("data", docArray);
						Gson gson = new Gson();
						DocumentList list = gson.fromJson(docObj.toString(), DocumentList.class);
						// An empty or unparsable document list hides all four preview views. This
						// keeps a recycled row from showing an earlier item's thumbnail or count.
						if (list == null || list.getData() == null || list.getData().size() <= 0) {
							holder.thumbnailImage.setVisibility(View.GONE);
							holder.footerText.setVisibility(View.GONE);
							holder.countText.setVisibility(View.GONE);
							holder.selectionOverlay.setVisibility(View.GONE);
						} else {
							holder.thumbnailImage.setVisibility(View.VISIBLE);
							holder.footerText.setVisibility(View.VISIBLE);
							String displayText = list.getData().get(0).getName();

							holder.footerText.setText(displayText);

							// The badge counts the documents beyond the first one shown. For
							// example, 3 documents give "+2" and 10 give "+9". Anything above 10
							// is capped at "9+", which is the same label 10 produces.
							if (list.getData().size() > 1) {
								holder.countText.setVisibility(View.VISIBLE);
								if (list.getData().size() > 10) {
									holder.countText.setText("9+");
								} else {
									holder.countText.setText(String.format("+%d", list.getData().size() - 1));
								}
							} else {
								holder.countText.setVisibility(View.GONE);
							}

						}
					} catch (Exception e) {
						holder.thumbnailImage.setVisibility(View.GONE);
						holder.footerText.setVisibility(View.GONE);
						holder.countText.setVisibility(View.GONE);
						holder.selectionOverlay.setVisibility(View.GONE);
					}

				} else {
					holder.thumbnailImage.setVisibility(View.GONE);
					holder.footerText.setVisibility(View.GONE);
					holder.countText.setVisibility(View.GONE);
					holder.selectionOverlay.setVisibility(View.GONE);
				}
			} else {
				List<Binder4> refs = transaction.getTransactionReferences();
				// Type 30 never shows a file preview, even when it has references. Only the first
				// reference's first file is previewed. The overlay becomes visible here even if
				// that reference has no file.
				if (refs.isEmpty() || type == 30) {
					holder.thumbnailImage.setVisibility(View.GONE);
					holder.footerText.setVisibility(View.GONE);
					holder.countText.setVisibility(View.GONE);
					holder.selectionOverlay.setVisibility(View.GONE);
				} else {
					holder.selectionOverlay.setVisibility(View.VISIBLE);
					List<BinderEntity> fileList = refs.get(0).fetchReferenceFiles();
					BinderEntity binderObject = (fileList != null && !fileList.isEmpty()) ? fileList.get(0) : null;
					// With no first file, the thumbnail and footer keep their earlier visibility,
					// while the count badge below is still updated from refs.
					if (binderObject != null) {
						Page page = null;
						String displayText = null;
						if (binderObject instanceof Binder3) {
							Binder3 notebook = (Binder3) binderObject;
							page = notebook.getFirstPage();
							displayText = notebook.getName();
						} else if (binderObject instanceof Page) {
							page = (Page) binderObject;
							displayText = page.getName();
						}

						// With no name, page type 60 is labelled by its URL host and other pages
						// by their type label. This step dereferences page. page is null when the
						// entity is neither a Binder3 nor a Page.
						if (TextUtils.isEmpty(displayText)) {
							if (page.getPageType() == 60) {
								displayText = Uri.parse(page.getUrl()).getHost();
							} else {
								displayText = PageDrawUtils.getTypeLabel(page);
							}
						}

						holder.thumbnailImage.setVisibility(View.VISIBLE);
						holder.footerText.setVisibility(View.VISIBLE);
						holder.footerText.setText(displayText);
					}

					// The same count rule as above, applied to the references. For example, 4 refs
					// give "+3" and 11 or more give "9+".
					if (refs.size() > 1) {
						holder.countText.setVisibility(View.VISIBLE);
						if (refs.size() > 10) {
							holder.countText.setText("9+");
						} else {
							holder.countText.setText(String.format("+%d", refs.size() - 1));
						}
					} else {
						holder.countText.setVisibility(View.GONE);
					}
				}
			}

			// A status of 30 or higher switches the expiry line from a relative time to a date.
			// The line is only visible while expiryDate > 0 and the date form is not in use. The
			// text is still set when it stays hidden, so the view holds the current value.
			int transStatus = transaction.getStatus();
			boolean showDate = transStatus >= 30;
			final long expiryDate = transaction.getExpirationDate();

			if (holder.quoteText != null) {
				holder.quoteText.setVisibility(expiryDate > 0 && !showDate ? View.VISIBLE : View.GONE);
			}

			if (expiryDate > 0 && holder.quoteText != null) {
				holder.quoteText.setTextColor(ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0));
				holder.quoteText.setText(DateTimeUtils.formatLastSeen(this.context, expiryDate, showDate));
			}
		}
	}

	/**
	 * Binds an email-style item. Its subject is written into timeText, and the step list is bound
	 * only when attachments exist. Otherwise recycleViews clears the holder so earlier attachment
	 * rows do not carry over.
	 */
	private void bindContent3(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		if (feedObject == null || holder == null) {
			return;
		}
		if (holder.timeText != null) {
			holder.timeText.setText(feedObject.getFeed().getEmailSubject());
		}
		onItemTap(holder, feedObject);

		bindAvatar(holder, feedObject);

		List<Resource> attachments = feedObject.getFeed().fetchEmailAttachmentFiles();
		if (attachments == null || attachments.isEmpty()) {
			recycleViews(holder);
		} else {
			bindStepList(feedObject, holder);
		}

		applyColors(feedObject, holder);
	}

	/**
	 * Binds the quoted reference line only when the feed has a transaction reference. With no
	 * reference, the holder is left unchanged.
	 */
	private void bindReply(ViewHolder holder, DecoratedFeed feedObject) {
		if (feedObject == null) {
			return;
		}
		Binder4 ref4 = feedObject.getFeed().getTransactionReference();
		if (ref4 != null) {
			bindRelatedText(holder, ref4, ref4.isDeleted(), feedObject.isRestricted());
		}
	}

	/**
	 * Builds the one-line activity text with its timestamp suffix. Types 603, 805, 1200 and 1221
	 * are built here around an inline icon and return early. Every other type is built by
	 * chatListener.
	 */
	private void bindSpannableText(ViewHolder holder, DecoratedFeed feedObject, Context context) {

		Feed feed = feedObject.getFeed();
		String timeString = " - " + DateFormatter.formatDateTimeLocal(feedObject.getFeed().getTimestamp());
		int type = feed.getType();

		// todo and meet messages show an icon before their title
		if (type == 603 || type == 805) {
			String displayName = StatusMessages.getDisplayName(feed);
			IconType iconType = null;
			String msgContent = null;
			if (type == 603) {
				iconType = IconType.TODO;
				// "[ICONTAG]" is a 9-character placeholder that the icon span later covers. For
				// that reason the +9 offsets below must match its length. indexOf finds the first
				// occurrence, so a title that itself contains "[ICONTAG]" after the tag does not
				// move the span.
				String label = "[ICONTAG] " + feed.getActivityTodo().getTitle();
				msgContent = ApplicationDelegate.getFormattedString(StringRes.actorItemFormat, displayName, label);

			} else if (type == 805) {
				iconType = IconType.MEET;
				String label = "[ICONTAG] " + feed.getMeetTopic();
				msgContent = ApplicationDelegate.getFormattedString(StringRes.actorMeetFormat, displayName, label);

			}

			String msg = msgContent + timeString;
			SpannableString spanMsg = new SpannableString(msg);
			// For other types inside this branch, iconType stays null and msgContent stays null,
			// giving the text "null - time" with no tag. indexOf then returns -1.
			spanMsg.setSpan(getIconSpan(feedObject, iconType), msg.indexOf("[ICONTAG]"), msg.indexOf("[ICONTAG]") + 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (holder.timeText != null) {
				holder.timeText.setText(spanMsg);
			}

			return;
		} else if (type == 1200) {
			// create anchored message.
			String topic = MediaUtils.getMediaTitle(feed);
			String label = "[ICONTAG] " +  topic;
			String formatStr = ApplicationDelegate.getFormattedString(StringRes.fileSharedFormat, label);
			IconType iconType = IconType.FILE;
			String msg = formatStr + timeString;
			SpannableString spanMsg = new SpannableString(msg);
			spanMsg.setSpan(getIconSpan(feedObject, iconType), msg.indexOf("[ICONTAG]"), msg.indexOf("[ICONTAG]") + 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The topic text is made clickable and reports ActionType.SIGN with this feed.
			// LinkMovementMethod must be set on timeText for the span to receive taps.
			ActionSpan actionSpan = new ActionSpan(currentUnitCount, new ActionSpan.Listener() {
				@Override
				public void onClick(View view, ActionSpan span) {

					if (actionListener != null) {
						actionListener.onItemAction(ActionType.SIGN, feedObject, holder.timeText, null);
					}
				}

			});
			// The click span covers the first occurrence of the topic. If the format string puts
			// the same text before the label, the span lands on that earlier text instead.
			spanMsg.setSpan(actionSpan, msg.indexOf(topic), msg.indexOf(topic) + topic.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (holder.timeText != null) {
				holder.timeText.setText(spanMsg);
				holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
			}

			return;
		} else if (type == 1221) {
			String displayName = StatusMessages.getDisplayName(feed);
			IconType iconType = null;
			String label = null;
			String workflowName = feed.getTitle();
			// A null title becomes "" so the label reads "[ICONTAG] " and not "[ICONTAG] null".
			if (workflowName == null) {
				workflowName = "";
			}
			label = "[ICONTAG] " + workflowName;
			String msgContent = ApplicationDelegate.getFormattedString(StringRes.actorItemFormat, displayName, label);
			iconType = IconType.TRANSACTION;
			String msg = String.format("%s%s", msgContent, timeString);
			SpannableString spanMsg = new SpannableString(msg);
			spanMsg.setSpan(getIconSpan(feedObject, iconType), msg.indexOf("[ICONTAG]"), msg.indexOf("[ICONTAG]") + 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (holder.timeText != null) {
				holder.timeText.setText(spanMsg);
				holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
			}

			return;
		}

		SpannableStringBuilder builder = chatListener.buildSpannableMessage(context, feedObject);

		builder.append(timeString);

		int status = feed.getDisplayStatus();
		// Both branches set the same text and movement method. Only the first one checks timeText
		// for null, so other statuses need the view to exist.
		if (status == 10 || status == 20 || status == 30) {

			if (holder.timeText != null) {
				holder.timeText.setText(builder);
				holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
			}

		} else {
			holder.timeText.setText(builder);
			holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	/**
	 * Hides the optional header views first so a recycled row starts clean. The title and subtitle
	 * are then filled in only when a transaction exists. An empty subtitle hides the description
	 * view instead of showing a blank line.
	 */
	private void bindHeader(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		BinderTransaction transaction = feedObject.getFeed().getTransaction();
		// hide all views.
		if (holder.signerText != null) {
			holder.signerText.setVisibility(View.GONE);
		}

		if (holder.transactionStatus != null) {
			holder.transactionStatus.setVisibility(View.GONE);
		}
		if (holder.quoteText != null) {
			holder.quoteText.setVisibility(View.GONE);
		}
		if (holder.highlightView != null) {
			holder.highlightView.setVisibility(View.GONE);
		}
		if (holder.separatorView != null) {
			holder.separatorView.setVisibility(View.GONE);
		}

		if (transaction != null) {
			if (holder.titleText != null) {
				holder.titleText.setText(transaction.getTitle());
			}
			String description = transaction.getSubTitle();
			if (TextUtils.isEmpty(description)) {
				if (holder.descriptionText != null) {
					holder.descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (holder.descriptionText != null) {
					holder.descriptionText.setVisibility(View.VISIBLE);
					holder.descriptionText.setText(description);
				}
			}
		}
	}

	/**
	 * Binds a meet status row. The first block resets every optional view to its default, because
	 * holders are reused across feed types. The feed type then decides between the icon-text
	 * layout, the plain title, the join layout and the recording layout.
	 */
	private void bindStatusLayout(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		if (feedObject == null) {
			return;
		}
		if (holder.sentText != null) {
			holder.sentText.setVisibility(View.GONE);
		}
		if (holder.timeText != null) {
			holder.timeText.setVisibility(View.GONE);
			holder.timeText.setMaxLines(1);
			holder.timeText.setTypeface(holder.timeText.getTypeface(), Typeface.ITALIC);
		}
		if (holder.titleText != null) {
			holder.titleText.setVisibility(View.GONE);
			holder.titleText.setTextColor(ThemeUtils.resolveViewColor(holder.titleText, ColorRes.primaryTextColor));
		}
		if (holder.joinContainer != null) {
			holder.joinContainer.setVisibility(View.GONE);
		}
		if (holder.footerContainer != null) {
			holder.footerContainer.setVisibility(View.VISIBLE);
		}
		if (holder.commentContainer != null) {
			holder.commentContainer.setVisibility(View.GONE);
		}
		if (holder.bubbleContainer != null) {
			holder.bubbleContainer.setVisibility(View.VISIBLE);
		}
		if (holder.noteText != null) {
			holder.noteText.setVisibility(View.GONE);
		}
		if (holder.typeText != null) {
			holder.typeText.setVisibility(View.GONE);
		}
		if (holder.spacer != null) {
			holder.spacer.setVisibility(View.VISIBLE);
		}
		if (holder.shareIcon != null) {
			holder.shareIcon.clearColorFilter();
		}

		Feed activity = feedObject.getFeed();
		StatusMessages.getFallbackName(activity);
		UserBinder meet = activity.getMeet();
		// The meet's display name takes priority. The meet topic is used when that name is missing
		// or empty.
		String displayName = meet != null ? meet.getDisplayName() : null;
		if (TextUtils.isEmpty(displayName)) {
			displayName = activity.getMeetTopic();
		}

		// handle deleted meet
		if (activity.isMeetDeleted()) {
			String title = activity.getMeetTopic();
			if (holder.noteText != null) {
				holder.noteText.setVisibility(View.VISIBLE);
			}

			if (holder.titleText != null) {
				holder.titleText.setText(title);
				holder.titleText.setTextColor(ThemeUtils.resolveViewColor(holder.titleText, ColorRes.mutedTextColor));
				holder.titleText.setVisibility(View.VISIBLE);
			}

			holder.shareIcon.setImageResource(DrawableResources.meetDeletedIcon);
			holder.shareIcon.setVisibility(View.GONE);
			if (holder.spacer != null) {
				holder.spacer.setVisibility(View.GONE);
			}
			return;
		}

		holder.noteText.setVisibility(View.GONE);

		// add colors.
		int stateColor = 0;
		int stateTextColor = 0;
		int stateAccentColor = 0;
		// Restricted items take the own-side colors and others take the other-side colors. The
		// third value is read from leftPadding or bubbleMinWidth and is used below as a text
		// color. A value of 0 means "no override" throughout this method.
		if (feedObject.isRestricted()) {
			stateColor = ownTextColor;
			stateAccentColor = ownAccentColor;
			stateTextColor = leftPadding;
		} else {
			stateColor = otherTextColor;
			stateAccentColor = otherAccentColor;
			stateTextColor = bubbleMinWidth;
		}

		// check which layout to load.
		int timeIconString = 0;
		boolean showIconText = false;
		boolean useAccentShareIcon = false;
		boolean showTimeIcon = false;

		int type = activity.getType();
		switch (type) {

		case 802:
			// Type 802 shows the join layout only while the last status is 20 and this start is
			// not older than the meet's current start time. Otherwise it shows as a "started"
			// line. meet must be non-null on this path.
			if (activity.getMeetLastStatus() != 20 || activity.getMeetStartedTime() < meet.getStartTime()) {
				if (holder.footerContainer != null) {
					holder.footerContainer.setVisibility(View.VISIBLE);
				}
				if (holder.commentContainer != null) {
					holder.commentContainer.setVisibility(View.GONE);
				}
				timeIconString = StringRes.meetStartedFormat;
				showIconText = true;
				useAccentShareIcon = true;
			} else {
				// show the join layout.
				if (holder.footerContainer != null) {
					holder.footerContainer.setVisibility(View.GONE);
				}
				if (holder.commentContainer != null) {
					holder.commentContainer.setVisibility(View.VISIBLE);
				}

				if (holder.actionButton != null) {
					holder.actionButton.setTag(feedObject);
					// The button offers a return to the meet when its session key is the current
					// meet, and a join otherwise. The feed is stored as the tag for the click
					// handler.
					if (MeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
						holder.actionButton.setText(StringRes.returnToMeet);
					} else {
						holder.actionButton.setText(StringRes.joinMeet);
					}
				}

				if (holder.sizeText != null) {
					String text = ApplicationDelegate.getFormattedString(StringRes.meetInProgressFormat, displayName);
					holder.sizeText.setText(text);
				}
			}
			showTimeIcon = true;
			break;

		case 803:
			timeIconString = StringRes.meetEndedFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		case 800:
			showTimeIcon = true;
			break;

		// Recording rows hide the bubble and use the join container, which carries the feed as its
		// tag. They allow two lines of text and show no schedule time.
		case 804:
			timeIconString = StringRes.meetRecordingFormat;
			if (holder.bubbleContainer != null) {
				holder.bubbleContainer.setVisibility(View.GONE);
			}
			if (holder.joinContainer != null) {
				holder.joinContainer.setVisibility(View.VISIBLE);
				holder.joinContainer.setTag(feedObject);
			}

			if (holder.emailText != null) {
				if (activity.getSessionRecordingName() != null) {
					holder.emailText.setText(activity.getSessionRecordingName());
				}
			}

			if (holder.timeText != null) {
				holder.timeText.setMaxLines(2);
			}

			showIconText = true;
			useAccentShareIcon = true;
			break;

		case 805:
			timeIconString = StringRes.meetScheduledFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		case 806:
			timeIconString = StringRes.meetChangedFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		case 801:
			timeIconString = StringRes.meetStatusFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		default:
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		}

		// Colors are applied after the switch so that state colors override the defaults set
		// during the reset. A zero color leaves the theme color in place.
		if (holder.titleText != null && stateColor != 0) {
			holder.titleText.setTextColor(stateColor);
		}
		if (holder.timeText != null && stateAccentColor != 0) {
			holder.timeText.setTextColor(stateAccentColor);
		}

		// show correct fields.
		if (showIconText && holder.timeText != null) {
			boolean emptyTopic = TextUtils.isEmpty(displayName);
			// The leading space before the tag separates it from the format text. The topic color
			// span starts right after the 9-character tag and runs to the end of the string, so it
			// also covers any format text that follows.
			String info = ApplicationDelegate.getFormattedString(timeIconString, " [ICONTAG] " + displayName);
			SpannableString spannable = new SpannableString(info);
			spannable.setSpan(getIconSpan(feedObject, IconType.MEET), info.indexOf("[ICONTAG]"),
					info.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// colorize the topic differently.
			if (!emptyTopic) {
				if (stateTextColor != 0) {
					spannable.setSpan(new ForegroundColorSpan(stateTextColor), info.indexOf("[ICONTAG]") + 9,
							info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (type == 804 || type == 801) {
					spannable.setSpan(new ForegroundColorSpan(
							ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0)),
							info.indexOf("[ICONTAG]") + 9, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			holder.timeText.setText(spannable);
			holder.timeText.setVisibility(View.VISIBLE);
		} else {
			if (holder.titleText != null) {
				holder.titleText.setText(displayName);
				holder.titleText.setVisibility(View.VISIBLE);
			}
		}

		if (showTimeIcon) {
			if (holder.typeText != null) {
				holder.typeText.setVisibility(View.VISIBLE);
				// 802 shows its actual start time and 803 its end time. All other types show the
				// scheduled start plus the duration from the scheduled start to the scheduled end.
				// For example, a one-hour meeting formats 3,600,000 ms.
				if (type != 802 && type != 803) {
					// scheduled start time and duration
					String startPart = DateUtils.formatDateTime(getContext(), activity.getMeetScheduleStartTime(),
							AndroidUtils.getTimeFormat(getContext()) | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

					long startTime = activity.getMeetScheduleStartTime();
					long endTime = activity.getMeetScheduleEndTime();
					String endPart = DurationFormatter.formatDuration(getContext(), endTime - startTime);
					holder.typeText.setText(String.format("%s - %s", startPart, endPart));
				} else if (type == 802) {
					String startPart = DateUtils.formatDateTime(getContext(), activity.getMeetStartedTime(),
							AndroidUtils.getTimeFormat(getContext()) | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
					holder.typeText.setText(startPart);
				} else {
					String endPart = DateUtils.formatDateTime(getContext(), activity.getMeetEndedTime(),
							AndroidUtils.getTimeFormat(getContext()) | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
					holder.typeText.setText(endPart);
				}
			}
		} else {
			if (holder.typeText != null) {
				holder.typeText.setVisibility(View.GONE);
			}
		}

		if (showTimeIcon) {
			if (holder.sentText != null) {
				holder.sentText.setVisibility(View.GONE);
				// The repeat line appears only when the meet's rule resolves to a non-zero
				// frequency. An end type of 4 is shown as "no end" in place of a date.
				// rEntity.getEndDate() must be non-null for any other end type.
				if (type != 802 && type != 803) {

					ConverterProvider provider = ApplicationDelegate.getInstance().getServerHelper();
					if (provider != null && meet != null) {
						RepeatEntity rEntity = provider.getConverter().findRepeatEntity(meet.getRrule());
						if (rEntity != null) {
							String seriesString = ApplicationDelegate.getStringResource(StringRes.repeatLabel) + " ";
							if (rEntity.getFreqType() != 0) {
								seriesString = seriesString + BinderUtil2.formatRepeatRule(rEntity);
								holder.sentText.setVisibility(View.VISIBLE);
							}

							String endDate = "";
							if (rEntity.getEndType() != 4) {
								endDate = DateUtils.formatDateTime(this.context, rEntity.getEndDate().getTime(),
										DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
												| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
												| DateUtils.FORMAT_ABBREV_MONTH);
							} else {
								endDate = this.context.getString(StringRes.repeatNoEnd);
							}
							seriesString += " \n" + this.context.getString(StringRes.repeatEndLabel) + ": " + endDate;

							holder.sentText.setText(seriesString);
						}
					}
				}
			}
		} else {
			if (holder.sentText != null) {
				holder.sentText.setVisibility(View.GONE);
			}
		}
		if (holder.shareIcon != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int textColor = 0;
			int footerColor = 0;
			// The accent icon aligns to the top and falls back to the primary text color. The
			// plain icon centers and falls back to the accent color. In each case a non-zero state
			// color wins.
			if (useAccentShareIcon) {
				holder.shareIcon.setImageResource(DrawableResources.meetAccentIcon);
				holder.shareIcon.setColorFilter(ThemeUtils.resolveViewColor(holder.shareIcon, ColorRes.accentColor));
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				textColor = stateColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.primaryTextColor, 0)
						: stateColor;
				footerColor = stateColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.primaryTextColor, 0)
						: stateColor;
			} else {
				holder.shareIcon.setImageResource(DrawableResources.meetIcon);
				holder.shareIcon.setColorFilter(grayFilter);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				textColor = stateTextColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0)
						: stateTextColor;
				footerColor = stateTextColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0)
						: stateTextColor;
			}

			holder.shareIcon.setLayoutParams(params);
			holder.shareIcon.setVisibility(View.VISIBLE);
			// A non-zero accent replaces the earlier filter. LightingColorFilter(BLACK, c) zeroes
			// the source RGB and adds c, so every pixel takes the accent color while its alpha is
			// kept.
			if (stateAccentColor != 0) {

				ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, stateAccentColor);
				holder.shareIcon.setColorFilter(colorFilter);
			}

			if (holder.typeText != null) {
				holder.typeText.setTextColor(textColor);
			}

			if (holder.sentText != null) {
				holder.sentText.setTextColor(footerColor);
			}

		}

	}

}
