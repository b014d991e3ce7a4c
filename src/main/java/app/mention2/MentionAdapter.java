/*
 * Backs a list of mention suggestions whose rows are people (user profiles, including group
 * memberships) or bots, filtered by the typed "@" text. Names for people are resolved against the
 * source entity: the current user's own name for a qualifying membership, otherwise a fallback
 * name chosen by whether the source is a UserBinder or a Board. Each inflated row carries a
 * MentionViewHolder that binding reuses. The same name rules drive filtering and item text. List
 * changes refresh the view unless batching is turned on with setUpdating(false).
 */
package app.mention2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model.Bot;
import app.model.Board;
import app.model.BinderEntity;
import app.model.Group;
import app.model.GroupMembership;
import app.model.OrgTeamGroup;
import app.model.UserBinder;
import app.model.UserProfile;
import app.meet.config.MeetFeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.base.BaseListAdapter;
import app.util4.ActorNameUtils;
import app.util5.SessionDisplayUtil;

public class MentionAdapter<T extends BinderEntity> extends BaseListAdapter<T> {
    /**
     * Should be a UserBinder or a Board; for person rows, any other type fails the Board cast when
     * names are resolved. A null source turns off the own-name case, since isSourceAllowed() then
     * returns false.
     */
    private BinderEntity source;

    /**
     * Caches a row's child views so binding does not search the tree again; newView() creates one
     * for each inflated row.
     */
    public class MentionViewHolder {
        private View itemView;
        private MXCoverView coverView;
        private MXAvatarImageView avatarView;
        private ImageView iconView;
        private TextView nameView;
        private View statusView;
        private int iconWidth;

        public MentionViewHolder(View root) {
            this.itemView = root;
            this.coverView = (MXCoverView) root.findViewById(IdRes.cover_view);
            this.avatarView = (MXAvatarImageView) root.findViewById(IdRes.avatar_view);
            this.iconView = (ImageView) root.findViewById(IdRes.icon_view);
            // The inflated icon width is remembered here, before any binding can zero it, so
            // fitIconWidth() can restore it.
            this.iconWidth = iconView.getLayoutParams().width;
            this.nameView = (TextView) root.findViewById(IdRes.name_view);
            this.statusView = root.findViewById(IdRes.status_view);
        }

        /**
         * A hidden icon also gets zero width, so the name text is not pushed aside. A shown icon
         * gets back the width it was inflated with.
         */
        private void fitIconWidth() {
            ViewGroup.LayoutParams lp = iconView.getLayoutParams();
            lp.width = iconView.getVisibility() == View.GONE ? 0 : iconWidth;
            iconView.setLayoutParams(lp);
        }

        public void bind(T item, Context context) {
            // Person rows show the cover view and bots the avatar view; each branch sets both, so
            // a recycled row that last showed the other kind is reset.
            if (item instanceof UserProfile) {
                UserProfile profile = (UserProfile) item;

                boolean isChat = false;
                boolean isMyself = false;
                // Here isSelf() marks a chat row; the own-name case needs a non-chat membership, a
                // source that passes isSourceAllowed(), and isAvailable().
                if (item instanceof GroupMembership) {
                    GroupMembership membership = (GroupMembership) item;
                    isChat = membership.isSelf();
                    if (!isChat) {
                        boolean isWorkspace = isSourceAllowed();
                        isMyself = isWorkspace && membership.isAvailable();
                    }
                }

                coverView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
                // Chat rows may replace this icon state below; fitIconWidth() runs after each
                // change so the width matches the final visibility.
                iconView.setVisibility(
                        SessionDisplayUtil.isOwnedByOtherHost(profile) ? View.VISIBLE : View.GONE);
                fitIconWidth();
                // The status view needs both the presence feature and a display order of exactly
                // 400.
                statusView.setVisibility(MeetFeatureConfig.isUserPresenceEnabled()
                        && profile.getDisplayOrder() == 400 ? View.VISIBLE : View.GONE);

                String fullName;
                if (isMyself) {
                    fullName = SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName();
                } else if (source instanceof UserBinder) {
                    fullName = ActorNameUtils.getFallbackNameForOwner(profile, (UserBinder) source);
                } else {
                    fullName = ActorNameUtils.getFallbackNameForMode(profile, (Board) source);
                }

                // Disabled people are dimmed to 20% opacity and named through the
                // disabled_name_format string; the else branch restores full opacity on recycled
                // rows.
                if (profile.isDisabled()) {
                    itemView.setAlpha(0.2f);
                    String text = context.getResources().getString(StringRes.disabled_name_format, fullName);
                    nameView.setText(text);
                } else {
                    itemView.setAlpha(1.0f);
                    nameView.setText(fullName);
                }

                // The cover follows the same three cases as the name: chat, own membership, or any
                // other member.
                if (isChat) {
                    CoverImageHelper.setChatCover(coverView, (GroupMembership) profile);

                    iconView.setVisibility(SessionDisplayUtil.isHostNotified(
                            ((GroupMembership) profile).getTally()) ? View.VISIBLE : View.GONE);
                    fitIconWidth();
                } else if (isMyself) {
                    CoverImageHelper.setCurrentUserCover(coverView, true);
                } else {
                    CoverImageHelper.setMemberCover(coverView, profile, false);
                }
            } else if (item instanceof Bot) {
                Bot bot = (Bot) item;
                coverView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                avatarView.showAvatarImage(bot.fetchResolvedUrl(),
                        ActorNameUtils.buildInitials(bot.getName(), null));
                String name = bot.getName();
                // This resets the row's alpha, so a recycled row that last showed a disabled member
                // is drawn at full opacity again.
                itemView.setAlpha(1.0f);
                nameView.setText(name);
            }
        }
    }

    public MentionAdapter(Context context, List<T> items) {
        super(context);
        if (items != null) {
            setItems(items);
        }
    }

    /**
     * Returns the backing list field itself, so changes made through it do not call
     * notifyDataSetChanged().
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Starts true, so each clear(), add() or sort() notifies at once until setUpdating(false) is
     * called.
     */
    private boolean updating = true;

    /**
     * While false, clear, add and sort change the list without telling the view; the caller then
     * calls notifyDataSetChanged once.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void clear() {
        items.clear();
        if (updating) {
            notifyDataSetChanged();
        }
    }

    public void add(T item) {
        items.add(item);
        if (updating) {
            notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        Collections.sort(items, comparator);
        if (updating) {
            notifyDataSetChanged();
        }
    }

    // Whether the current user's own membership is shown under the current user's name.
    private boolean isSourceAllowed() {
        // A UserBinder qualifies when isRegularBoard() is true and a Board when isWorkspace() is
        // true; null or any other source gives false.
        if (source instanceof UserBinder) {
            return ((UserBinder) source).isRegularBoard();
        } else if (source instanceof Board) {
            return ((Board) source).isWorkspace();
        }

        return false;
    }

    private boolean matchesFilter(T item) {
        String name = null;
        if (item instanceof UserProfile) {
            boolean isMyself = false;
            if (item instanceof GroupMembership) {
                isMyself = !((GroupMembership) item).isSelf() && isSourceAllowed()
                        && ((GroupMembership) item).isAvailable();
            }
            if (isMyself) {
                name = SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName();
            } else if (source instanceof UserBinder) {
                name = ActorNameUtils.getFallbackNameForOwner((UserProfile) item,
                        (UserBinder) source);
            } else {
                name = ActorNameUtils.getFallbackNameForMode((UserProfile) item, (Board) source);
            }
        } else if (item instanceof Bot) {
            name = ((Bot) item).getName();
        }

        if (!TextUtils.isEmpty(name)) {
            String prefix = String.format("@%s", name.toLowerCase());
            String spacedPrefix = String.format(" @%s", name.toLowerCase());
            if (prefix.startsWith(filterText.toString().toLowerCase())
                    || spacedPrefix.startsWith(filterText.toString().toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // The tag set in newView() is read back here, so every row view must come from newView().
        T item = super.getItem(position);
        MentionViewHolder holder = (MentionViewHolder) view.getTag();
        holder.bind(item, context);
    }

    @Override
    protected CharSequence getItemText(Object item) {
        // Disabled people get null text; anything that is neither a person nor a bot uses the base
        // class text.
        CharSequence text = null;
        if (item instanceof UserProfile) {
            UserProfile profile = (UserProfile)item;
            if (!profile.isDisabled()) {
                boolean isMyself = false;
                if (item instanceof GroupMembership) {
                    isMyself = !((GroupMembership) item).isSelf() && isSourceAllowed()
                            && ((GroupMembership) item).isAvailable();
                }
                if (isMyself) {
                    text = SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName();
                } else if (source instanceof UserBinder) {
                    text = ActorNameUtils.getFallbackNameForOwner(profile,
                            (UserBinder) source);
                } else {
                    text = ActorNameUtils.getFallbackNameForMode(profile, (Board) source);
                }
            }
        } else if (item instanceof Bot) {
            text = ((Bot) item).getName();
        } else {
            text = super.getItemText(item);
        }

        return text;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int retvalue) {
        // The mention_item layout must hold every view MentionViewHolder looks up, including an
        // icon_view with layout params, since the holder reads its width at construction.
        View rootview = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.mention_item, null);
        rootview.setTag(new MentionViewHolder(rootview));
        return rootview;
    }

    @Override
    protected boolean accept(T item) {
        // An empty or null filter accepts every item.
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        // A chat row also passes when any member of its group matches. Members reach
        // matchesFilter() through an unchecked cast, and only those that are a UserProfile or a
        // Bot can match.
        if (item instanceof GroupMembership) {
            GroupMembership membership = ((GroupMembership) item);
            if (membership.isSelf()) {
                if (matchesFilter(item)) {
                    return true;
                }
                // A missing group or member list leaves only the final check on the row itself.
                Group chat = membership.getTally();
                if (chat != null) {
                    List<OrgTeamGroup> members = chat.getMembers2();
                    if (members != null) {
                        for (OrgTeamGroup member : members) {
                            if (matchesFilter((T) member)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return matchesFilter(item);
    }

    /**
     * Does not refresh rows already drawn; set it before binding so names and the own-name rule
     * use it.
     */
    public void setSource(BinderEntity source) {
        this.source = source;
    }
}
