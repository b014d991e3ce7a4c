/*
 * Fills RecyclerView rows with signer profiles: a title, a status subtitle, a cover with a colored
 * ring and, in selection mode, a badge and a 1-based index. Each profile is matched by user id
 * against the memberships given to setSigners, and a matching signed or declined member is
 * recorded in filledIds while binding. filledIds is cleared whenever items are added or replaced,
 * so hasFilledItems reports only members bound since the last such change. setSigners and
 * setSelectionMode notify nothing, so their effect shows on the next bind.
 */
package esign;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.kit.ApplicationDelegate;

import app.model.GroupMembership;
import app.model.UserProfile;

import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.IntRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.util4.ActorNameUtils;
import app.util4.PhoneFormatter;
import app.util4.TextValidator;

import app.util5.SessionDisplayUtil;

import com.google.android.material.color.MaterialColors;

public class SignerListAdapter extends RecyclerView.Adapter<SignerListAdapter.SignerViewHolder> {
    private List<UserProfile> items = new ArrayList<>();

    private boolean selectionMode = false;

    private List<GroupMembership> selectedSigners = new ArrayList<>();

    /**
     * Keys are user ids of signed or declined members; values are always true, so only presence
     * matters.
     */
    private HashMap<String, Boolean> filledIds = new HashMap<>();

    /**
     * Color strings for the cover rings, read once when the adapter is built and parsed on each
     * bind.
     */
    private String[] colors = ApplicationDelegate.getContext().getResources().getStringArray(IntRes.cover_colors);

    public void addItem(UserProfile signer) {
        items.add(signer);
        filledIds.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<UserProfile> signers) {
        items.clear();
        items.addAll(signers);
        filledIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Moves an item by adjacent swaps so the items between shift by one place: moving 1 to 3 in
     * [a, b, c, d] gives [a, c, d, b]. Exceptions from out-of-range positions are caught and
     * logged.
     */
    public void moveItem(int oldPos, int newPos) {
        try {
            if (oldPos < newPos) {
                for (int i = oldPos; i < newPos; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = oldPos; i > newPos; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        notifyItemMoved(oldPos, newPos);
    }

    @Override
    public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_signer, parent, false);

        return new SignerViewHolder(rowView);
    }

    /**
     * Linear search by user id; null means the row falls back to the profile's own data.
     */
    private GroupMembership findSignerFor(UserProfile user) {
        for (GroupMembership signee : selectedSigners) {
            if (signee.getUserId().equals(user.getUserId())) {
                return signee;
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(SignerViewHolder holder, int position) {
        final UserProfile fieldValue = items.get(position);
        // Null entries are skipped, so the recycled row keeps whatever it showed before.
        if (fieldValue == null) {
            return;
        }

        final GroupMembership signee = findSignerFor(fieldValue);

        holder.badgeView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        // Without a full name, the status text fills both lines.
        if (TextUtils.isEmpty(fieldValue.getFullName())) {
            holder.titleView.setText(TextValidator.toDisplayText(fieldValue.getStatusText()));
            holder.subtitleView.setText(fieldValue.getStatusText());
        } else {
            String firstName = SessionDisplayUtil.getEmail(fieldValue);
            String lastName = SessionDisplayUtil.getPhoneNumber(fieldValue);

            // Profiles without a user id are titled by the first non-empty value among email,
            // formatted phone number and first name.
            if (TextUtils.isEmpty(fieldValue.getUserId())) {
                if (!TextUtils.isEmpty(firstName)) {
                    holder.titleView.setText(TextValidator.toDisplayText(firstName));
                } else if (!TextUtils.isEmpty(lastName)) {
                    holder.titleView.setText(PhoneFormatter.format(lastName));
                } else {
                    holder.titleView.setText(fieldValue.getFirstName());
                }
            } else {
                holder.titleView.setText(ActorNameUtils.getDisplayName(fieldValue));
            }

            // A finished member shows signed or declined; anyone else gets a subtitle built from
            // the membership if found, else from the profile.
            if (signee != null && (signee.isSigned() || signee.isDeclined())) {
                holder.subtitleView.setText(signee.isSigned() ? StringRes.signer_status_signed : StringRes.signer_status_declined);
            } else {
                holder.subtitleView.setText(SessionDisplayUtil.getSubtitle(signee != null ? signee : fieldValue));
            }
        }

        // filledIds grows only here, so rows never bound are not counted.
        if (signee != null && (signee.isSigned() || signee.isDeclined())) {
            filledIds.put(signee.getUserId(), true);

            holder.titleView.setTextColor(MaterialColors.getColor(holder.titleView, ColorRes.completedTextColor));
            holder.subtitleView.setTextColor(MaterialColors.getColor(holder.titleView, ColorRes.completedTextColor));
        } else {
            holder.titleView.setTextColor(MaterialColors.getColor(holder.titleView, ColorRes.primaryTextColor));
            holder.subtitleView.setTextColor(MaterialColors.getColor(holder.titleView, ColorRes.secondaryTextColor));
        }

        holder.indexView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.indexView.setText(String.valueOf(position + 1));

        // Ring colors cycle by position: with 5 colors, position 7 uses index 2. The color follows
        // the row, not the signer.
        final int color = Color.parseColor(colors[position % colors.length]);

        holder.coverView.setTag(fieldValue.getUserId());

        // The layout's cover background must be a GradientDrawable for this cast; only its stroke
        // is changed.
        GradientDrawable circle = (GradientDrawable) holder.coverView.getBackground();
        circle.setStroke(ApplicationDelegate.getDimensionPixelSize(DimenIds.outline_size), color);

        // The membership is passed when one matches, otherwise the profile.
        CoverImageHelper.setMemberCover(holder.coverView,
                signee != null ? signee : fieldValue, false);
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored; a removed user's id also leaves filledIds, and the
        // whole list is rebound.
        if (position >= 0 && position < items.size()) {
            UserProfile field = items.get(position);
            if (filledIds.containsKey(field.getUserId())) {
                filledIds.remove(field.getUserId());
            }

            items.remove(position);

            notifyDataSetChanged();
        }
    }

    public void setSigners(List<GroupMembership> signers) {
        selectedSigners.clear();
        selectedSigners.addAll(signers);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list, so edits by the caller change the data without a notify call.
     */
    public List<UserProfile> getItems() {
        return items;
    }

    public boolean hasFilledItems() {
        return !filledIds.isEmpty();
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView badgeView;

        private MXCoverView coverView;

        private TextView titleView;

        private TextView subtitleView;

        private TextView indexView;

        public SignerViewHolder(View view) {
            super(view);

            badgeView = (ImageView) view.findViewById(IdRes.signer_badge);
            coverView = (MXCoverView) view.findViewById(IdRes.signer_cover);
            titleView = (TextView) view.findViewById(IdRes.signer_title);
            subtitleView = (TextView) view.findViewById(IdRes.signer_subtitle);
            indexView = (TextView) view.findViewById(IdRes.signer_index);
        }
    }
}
