/*
 * Shows meeting chat comments in a list, picking one of four row layouts. The choice depends on
 * whether a comment is plain text (type 1) or a file, and on whether its sender reports being
 * host. getItemViewType picks the layout, newView inflates and styles it and stores a ViewHolder
 * as the view's tag, and bindView fills that holder through bindItem. File rows get an action
 * button that is shown only when showActions is set and the host roster reports host. The button's
 * tag carries a BinderItem, and onClick hands it to the ItemActionListener. Avatars not yet cached
 * are loaded in the background, and the whole list is refreshed when one arrives.
 */
package chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.ListItemAdapter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.ParticipantState;

import app.util4.AvatarUtil;
import app.util4.DateFormatter;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Comment;
import app.model.SessionRoster;

import app.res.ColorRes;
import app.res.ColorResources;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.sync.SessionManager;
import app.kit.ApplicationDelegate;
import app.chat.item.ContactInfo;
import app.meet.config.MeetFeatureConfig;

import theme.ThemeUtils;

/**
 * Acts as its own click listener, so every file-row action button wired in newView shares one
 * handler.
 */
public class ChatAdapter extends ListItemAdapter<Comment> implements View.OnClickListener {
    /**
     * Gates the file action button in bindItem. It stays true when the session has no message
     * manager. Otherwise the constructor sets it from document sharing being enabled and download
     * permission.
     */
    boolean showActions = true;
    /**
     * ViewHolder
     */
    private static class ViewHolder {
        /**
         * Each layout fills only the views it has: richText in text rows (types 0 and 1), and
         * nameText and actionButton in file rows (types 2 and 3). That is why bindItem null-checks
         * every field before use.
         */
        FlexibleRichTextView richText;
        TextView nameText;
        MXAvatarImageView avatar;
        public TextView timeText;
        ImageView actionButton;
    }

    /**
     * Kept alongside the base adapter's context; newView reads the text maximum width from its
     * resources.
     */
    private Context context2;
    /**
     * May be null, in which case dispatchAction drops the click.
     */
    private ItemActionListener listener;

    /**
     * Feature and permission state are read once here. Rows bound later keep this showActions
     * value, and a rebind only re-checks the host roster.
     */
    public ChatAdapter(Context context, ItemActionListener listener) {
        super(context);
        this.context2 = context;
        this.listener = listener;
        if (SessionManager.getInstance().getMessageManager() != null) {
            showActions = MeetFeatureConfig.isDocumentSharingEnabled()
                    && SessionManager.getInstance().getMessageManager().canDownload();
        }
    }

    private void dispatchAction(BinderItem item) {
        if (listener != null) {
            listener.onItemAction(item);
        }
    }

    /*
     * Binds view to item
     */
    private void bindItem(ChatAdapter.ViewHolder vh, Comment item, boolean showName) {
        // A null item returns before touching any view, so a recycled row keeps whatever it showed
        // before.
        if (item == null) {
            return;
        }

        // Type 1 and sender-less comments are text rows (see getItemViewType), so their text goes
        // to richText. Any other comment is a file row whose text is shown as the name.
        if (item.getType() == 1 || item.getState() == null) {
            if (vh.richText != null) {
                vh.richText.setText(item.getText());
            }
        } else {
            if (vh.nameText != null)
                vh.nameText.setText(item.getText());
            if (vh.actionButton != null) {
                SessionRoster host = MeetManager.getInstance().getHostRoster();
                // Both conditions are checked on every bind, so a recycled row hides the button
                // again when the host roster stops reporting host.
                if (showActions &&  host != null && host.isHost()) {
                    vh.actionButton.setVisibility(View.VISIBLE);
                    // The tag carries object and item ids for onClick, which reads it back as a
                    // BinderItem.
                    BinderEntity binder3 = new BinderItem();
                    binder3.setObjectId(item.getObjectId());
                    binder3.setItemId(item.getId());
                    vh.actionButton.setTag(binder3);
                } else {
                    vh.actionButton.setVisibility(View.GONE);
                }
            }
        }

        // The sender is cast to SessionRoster and may be null. With showName set and no sender,
        // timeText shows only the time.
        SessionRoster roster = (SessionRoster) item.getState();
        if (vh.timeText != null) {
            // Example: a type-3 file from a non-host sender shows the full name and local time
            // through chat_name_and_time. A host's rows (types 0 and 2) get only the time.
            if (showName) {
                if (roster != null) {
                    vh.timeText.setText(ApplicationDelegate.getFormattedString(StringRes.chat_name_and_time,
                            roster.getFullName(), DateFormatter.formatDateTimeLocal(item.getCreatedTime())));
                } else {
                    vh.timeText.setText(DateFormatter.formatDateTimeLocal(item.getCreatedTime()));
                }
            } else {
                vh.timeText.setText(DateFormatter.formatDateTimeLocal(item.getCreatedTime()));
            }
        }

        // Set avatar
        String _path = null;
        // There are three outcomes: a cached avatar path, a background load that leaves the path
        // null for now, or an initials image URI when the sender has no avatar id. With no sender
        // the path stays null.
        if (roster != null) {
            String avatarId = roster.getAvatarId();
            if (!TextUtils.isEmpty(avatarId)) {
                // get the cached avatar path
                _path = AvatarUtil.getAvatarName(roster);
                if (TextUtils.isEmpty(_path)) {
                    // not available yet, load it and refresh when done
                    AvatarUtil.loadAvatar(roster, new BinderEntity.AssigneeListener() {
                        @Override
                        public void onStringProperty(String taskId,
                                                        String filePath) {
                            // Refreshes the whole list, so this row is bound again and finds the
                            // now-cached path; every other row is rebound too.
                            ChatAdapter.this.notifyDataSetChanged();
                        }

                        @Override
                        public void onLongProperty(String taskId, long total, long current) {
                            //ignore
                        }

                        @Override
                        public void onIntProperty(String taskId, int errCode, String errMsg) {
                            //ignore
                        }
                    });
                }
            } else {
                // make initials
                Uri initials = AvatarUtil.getInitialsAvatarUri(roster);
                if (initials != null) {
                    _path = initials.toString();
                }
            }
        }

        // The sender goes into the avatar's tag. ContactInfo.nameOf receives null when there is no
        // sender.
        if (vh.avatar != null) {
            vh.avatar.setTag(roster);
            vh.avatar.showAvatarImage(_path, ContactInfo.nameOf(roster));

            vh.avatar.setIndicatorVisible(false);
        }
    }

    /*
     * Binds item to view
     */
    @Override
    protected void bindView(View v, Context arg1, int pos) {
        // The ViewHolder tag is set by newView, so this cast assumes the view was created there
        // for the same view type.
        Comment item = super.getItem(pos);

        ChatAdapter.ViewHolder vh = (ChatAdapter.ViewHolder) v.getTag();
        // Types 1 and 3 show the sender's name with the time
        int type = getItemViewType(pos);
        bindItem(vh, item, type == 1 || type == 3);
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie between 0 and this count minus
        // one; the four layouts use 0 through 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 from a host gives 0 and type 1 from others gives 1. Any other type from a host
        // gives 2, and from others 3. A null comment or one without a sender falls back to 1, the
        // plain text row.
        Comment comment = getItem(position);
        if (comment != null) {
            ParticipantState roster = comment.getState();
            if (roster != null) {
                if ( comment.getType() == 1) {
                    return  !roster.isHost() ? 1 : 0 ;
                } else {
                    return roster.isHost() ? 2 : 3;
                }
            }
        }

        return 1;
    }

    /*
     * Creates a new view for an item
     */
    @Override
    protected View newView(Context context, int pos, ViewGroup parent, int arg3) {
        View v = null;

        int type = getItemViewType(pos);
        ChatAdapter.ViewHolder vh = new ChatAdapter.ViewHolder();
        // One corner radius serves all bubbles. The arrays below follow GradientDrawable's order
        // of top-left, top-right, bottom-right and bottom-left radius pairs.
        float bcr = context.getResources().getDimension(DimenIds.chat_bubble_radius);
        switch (type) {
            case 1:
                v = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.chat_item_text,
                        null);

                vh.timeText = v.findViewById(IdRes.chat_time);
                vh.richText = v.findViewById(IdRes.chat_rich_text);
                vh.richText.setTextColor(context.getResources().getColor(ColorResources.chat_text));
                vh.richText.setMaxWidth(context2.getResources().getDimensionPixelSize(DimenIds.chat_text_max_width));
                vh.avatar = v.findViewById(IdRes.chat_avatar);
                GradientDrawable d = (GradientDrawable) v.findViewById(IdRes.chat_bubble).getBackground();
                // Zeros in the last pair square the bottom-left corner, the same shape as the
                // non-host file row (type 3).
                d.setCornerRadii(
                        new float[]{bcr, bcr, bcr, bcr, bcr, bcr, 0, 0});

                break;
            case 2:
                v = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.chat_item_file_host, null);
                vh.timeText = v.findViewById(IdRes.chat_time);
                vh.nameText =  v.findViewById(IdRes.chat_name);
                vh.avatar = v.findViewById(IdRes.chat_avatar);
                vh.nameText.setTextColor(ThemeUtils.resolveColor(vh.nameText, ColorRes.chat_name_color));
                vh.actionButton = v.findViewById(IdRes.chat_action);
                // Only file rows wire the action button, pointing it at this adapter's onClick.
                vh.actionButton.setOnClickListener(this);

                GradientDrawable f = (GradientDrawable) v.findViewById(IdRes.chat_bubble).getBackground();
                f.setColor(context.getResources().getColor(ColorResources.chat_bubble_host));
                f.setStroke(1, context.getResources().getColor(ColorResources.chat_bubble_stroke));
                // Zeros in the third pair square the bottom-right corner, the same shape as the
                // host text row (type 0).
                f.setCornerRadii(
                        new float[]{bcr, bcr, bcr, bcr, 0, 0, bcr, bcr});

                break;
            case 0:
                v = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.chat_item_text_host,
                        null);

                vh.timeText = v.findViewById(IdRes.chat_time);
                vh.richText = v.findViewById(IdRes.chat_rich_text);
                vh.richText.setTextColor(context.getResources().getColor(ColorResources.chat_text));
                // Links are made unclickable only in host text rows; type 1 rows leave the
                // widget's setting as it is.
                vh.richText.setLinkClickable(false);
                vh.richText.setMaxWidth(context2.getResources().getDimensionPixelSize(DimenIds.chat_text_max_width));
                vh.avatar = v.findViewById(IdRes.chat_avatar);

                GradientDrawable e = (GradientDrawable) v.findViewById(IdRes.chat_bubble).getBackground();
                e.setStroke(1, context.getResources().getColor(ColorResources.chat_bubble_stroke));
                e.setCornerRadii(
                        new float[]{bcr, bcr, bcr, bcr, 0, 0, bcr, bcr});

                break;
            case 3:
                v = (RelativeLayout) View.inflate(parent.getContext(), LayoutRes.chat_item_file, null);
                vh.timeText = v.findViewById(IdRes.chat_time);
                // Only the non-host file row forces black time text; the host file row keeps the
                // layout's color.
                vh.timeText.setTextColor(Color.BLACK);
                vh.nameText =  v.findViewById(IdRes.chat_name);
                vh.avatar = v.findViewById(IdRes.chat_avatar);
                vh.nameText.setTextColor(ThemeUtils.resolveColor(vh.nameText, ColorRes.chat_name_color));
                vh.actionButton = v.findViewById(IdRes.chat_action);
                vh.actionButton.setOnClickListener(this);


                GradientDrawable g = (GradientDrawable) v.findViewById(IdRes.chat_bubble).getBackground();
                g.setCornerRadii(
                        new float[]{bcr, bcr, bcr, bcr, bcr, bcr, 0, 0});

                break;
            // getItemViewType returns only 0 to 3, so this branch is not reached from it; it would
            // leave v null and skip the tag.
            default:
                break;
        }

        if (v != null) {
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
            // Only the action button reaches here, and its tag was set by bindItem as a BinderItem.
            if (v.getId() == IdRes.chat_action) {
                    dispatchAction((BinderItem)v.getTag());
            }
    }

    /**
     * Receives the BinderItem built in bindItem, which carries only the comment's object id and
     * item id.
     */
    public interface ItemActionListener {
        void onItemAction(BinderItem file);
    }
}
