/*
 * Holds per-chat display settings and feature switches: colors, an input layout style, boolean
 * flags for forwarding, file sharing, annotations, voice messages and similar features, and a list
 * of actor button styles. Most members are plain getters and setters over private fields with
 * fixed starting values. A few answers instead combine a local flag with process-wide state.
 * Forwarding checks the session's cached org config, then the profile's weblink-upload setting
 * together with feature toggles. File sharing checks only the last two, and isEnabled defers
 * wholly to the meet feature config.
 */
package app.chatconfig;

import android.view.View;

import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

import app.meet.config.MeetFeatureConfig;
import app.meet3.MyProfileInteractorImpl;
import app.model.OrgConfig;
import app.res.FeatureFlags;
import app.sync.SessionManager;
import feature.FeatureToggles;

public class ChatConfig {

    /**
     * Two input bar layouts; each instance starts with STYLE_DEFAULT, and toString prints the
     * chosen constant's name.
     */
    public enum InputLayoutStyle {
        STYLE_DEFAULT,
        STYLE_CLASSIC,
    }

    private boolean mImportFromOtherChatEnabled = true;
    private boolean mTabsEnabled = true;
    private boolean mChatCreationFeedEnabled = true;
    private boolean mVoiceMessageEnabled = true;
    /**
     * All color fields are plain ints starting at 0; several getters below expose them under
     * different names, e.g. getNameTextColor reads mChatActorNameTextColor.
     */
    private int mChatActorNameTextColor = 0;
    private int mChatBackgroundColor = 0;
    private int mIncomingChatMessageBackgroundColor = 0;
    private int mIncomingChatMessageTextColor = 0;
    private int mOutgoingChatMessageBackgroundColor = 0;
    private int mOutgoingChatMessageTextColor = 0;
    private boolean mLocationEnabled = false;
    private ChatConfig.InputLayoutStyle mInputLayout = ChatConfig.InputLayoutStyle.STYLE_DEFAULT;
    private int mSystemMessageTextColor = 0;
    private boolean mEmojiEnabled = false;
    private boolean mReadReceiptEnabled = false;
    /**
     * mModifyExpireTimeValue and mModifyExpireTime are separate fields, both starting at -1, each
     * read by its own getter; toString prints the first under the label mModifyExpireTime.
     */
    private int mModifyExpireTimeValue = -1;
    private boolean mShareFileEnabled = true;
    private boolean mAddFileEnabledValue = true;
    private boolean mAnnotationEnabledValue = true;
    /**
     * mAnnotationToolsConfig and mAnnotationToolsConfigValue are likewise independent, both
     * starting at -1.
     */
    private int mAnnotationToolsConfig = -1;
    private boolean mVoiceMessageEnabledValue = true;
    private boolean mFavoriteEnabled = true;
    private int mModifyExpireTime = -1;
    /**
     * Starts false while mFavoriteEnabled starts true, so by default isFavoriteEnabled and
     * isFavoriteEnabledValue give different answers.
     */
    private boolean mFavoriteEnabledValue = false;
    private boolean mPositionCommentEnabled = true;
    private boolean mFloatingCameraEnabled = true;
    private int mAnnotationToolsConfigValue = -1;
    /**
     * Actor button styles; getChatActorStyles hands out this same list object, so a caller's
     * changes to it are seen here.
     */
    private List<ChatActorStyle> listeners;
    private boolean mAnnotationEnabled = true;
    private int mChildChatTitleBarColor = 0;
    private int mChildChatTitleBarTextColor = 0;
    private boolean mForwardMessageEnabled = true;
    private boolean mFileSharingEnabled = true;
    /**
     * Starts false, and only enableReadOnly writes it, always to true, so read-only cannot be
     * undone on an instance.
     */
    private boolean mReadOnly;
    private boolean mMarkdownEnabled = true;

    public int getAnnotationToolsConfig() {
        return mAnnotationToolsConfig;
    }

    public int getNameTextColor() {
        return mChatActorNameTextColor;
    }

    public int getChatBackgroundColor() {
        return mChatBackgroundColor;
    }

    public int getAnnotationToolsConfigValue() {
        return mAnnotationToolsConfigValue;
    }

    public List<ChatActorStyle> getChatActorStyles() {
        return listeners;
    }

    public int getModifyExpireTime() {
        return mModifyExpireTime;
    }

    /**
     * The incoming "accent" is the incoming message background color.
     */
    public int getIncomingAccentColor() {
        return mIncomingChatMessageBackgroundColor;
    }

    public int getIncomingTextColor() {
        return mIncomingChatMessageTextColor;
    }

    public ChatConfig.InputLayoutStyle getInputLayout() {
        return mInputLayout;
    }

    public int getModifyExpireTimeValue() {
        return mModifyExpireTimeValue;
    }

    /**
     * The outgoing "accent" is the outgoing message background color.
     */
    public int getOutgoingAccentColor() {
        return mOutgoingChatMessageBackgroundColor;
    }

    public int getOutgoingTextColor() {
        return mOutgoingChatMessageTextColor;
    }

    /**
     * Time text uses the system message text color.
     */
    public int getTimeTextColor() {
        return mSystemMessageTextColor;
    }

    /**
     * Both description colors come from the child chat title bar fields.
     */
    public int getDescriptionBackgroundColor() {
        return mChildChatTitleBarColor;
    }

    public int getDescriptionTextColor() {
        return mChildChatTitleBarTextColor;
    }

    /** A read-only binder takes uploads away whatever the add-file setting says. */
    public void enableReadOnly() {
        mReadOnly = true;
    }

    public boolean isUploadAllowed() {
        // Both conditions must hold: with mAddFileEnabledValue at its starting true, the result
        // flips from true to false once enableReadOnly has run.
        return !mReadOnly && mAddFileEnabledValue;
    }

    public boolean isAddFileEnabledValue() {
        return mAddFileEnabledValue;
    }

    public boolean isAnnotationEnabledValue() {
        return mAnnotationEnabledValue;
    }

    public boolean isChatCreationFeedEnabled() {
        return mChatCreationFeedEnabled;
    }

    public boolean isShareFileEnabled() {
        return mShareFileEnabled;
    }

    public boolean isEnabled() {
        // Reads no field of this instance: the answer comes from the global meet feature config,
        // so every ChatConfig object returns the same value.
        return MeetFeatureConfig.isDocumentSharingEnabled();
    }

    public boolean isFavoriteEnabled() {
        return mFavoriteEnabled;
    }

    public boolean isEmojiEnabled() {
        return mEmojiEnabled;
    }

    public boolean isMarkdownEnabled() {
        return mMarkdownEnabled;
    }

    public void setMarkdownEnabled(boolean enabled) {
        this.mMarkdownEnabled = enabled;
    }

    public boolean isFavoriteEnabledValue() {
        return mFavoriteEnabledValue;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    public boolean isVoiceMessageEnabledValue() {
        return mVoiceMessageEnabledValue;
    }

    /**
     * Returns the tabs flag, the one setTabsEnabled writes, not mAddFileEnabledValue;
     * isAddFileEnabledValue reads that other field.
     */
    public boolean isAddFileEnabled() {
        return mTabsEnabled;
    }

    public boolean isFloatingCameraEnabled() {
        return mFloatingCameraEnabled;
    }

    public void setFloatingCameraEnabled(boolean enabled) {
        mFloatingCameraEnabled = enabled;
    }

    public boolean isPositionCommentEnabled() {
        return mPositionCommentEnabled;
    }

    public boolean isReadReceiptEnabled() {
        return mReadReceiptEnabled;
    }

    public boolean isAnnotationEnabled() {
        return mAnnotationEnabled;
    }

    public boolean isVoiceMessageEnabled() {
        return mVoiceMessageEnabled;
    }

    public void setForwardMessageEnabled(boolean enabled) {
        mForwardMessageEnabled = enabled;
    }

    public void setLocationEnabled(boolean enabled) {
        this.mLocationEnabled = enabled;
    }

    public void setReadReceiptEnabled(boolean enabled) {
        this.mReadReceiptEnabled = enabled;
    }

    public void setTabsEnabled(boolean enabled) {
        mTabsEnabled = enabled;
    }

    @Override
    public String toString() {
        // Lists only part of the fields; for the paired flags it prints the ...Value variant under
        // the shorter label, e.g. mAddFileEnabledValue as mAddFileEnabled, so a logged value can
        // differ from what isAddFileEnabled returns.
        StringBuffer buffer = new StringBuffer();
        buffer.append("ChatConfig{");
        buffer.append(", mImportFromOtherChatEnabled=").append(mImportFromOtherChatEnabled);
        buffer.append(", mTabsEnabled=").append(mTabsEnabled);
        buffer.append(", mChatCreationFeedEnabled=").append(mChatCreationFeedEnabled);
        buffer.append(", mVoiceMessageEnabled=").append(mVoiceMessageEnabled);
        buffer.append(", mChatActorNameTextColor=").append(mChatActorNameTextColor);
        buffer.append(", mChatBackgroundColor=").append(mChatBackgroundColor);
        buffer.append(", mIncomingChatMessageBackgroundColor=").append(mIncomingChatMessageBackgroundColor);
        buffer.append(", mIncomingChatMessageTextColor=").append(mIncomingChatMessageTextColor);
        buffer.append(", mOutgoingChatMessageBackgroundColor=").append(mOutgoingChatMessageBackgroundColor);
        buffer.append(", mOutgoingChatMessageTextColor=").append(mOutgoingChatMessageTextColor);
        buffer.append(", mLocationEnabled=").append(mLocationEnabled);
        // name() needs mInputLayout to be non-null; it starts as STYLE_DEFAULT.
        buffer.append(", mInputLayout=").append(mInputLayout.name());
        buffer.append(", mSystemMessageTextColor=").append(mSystemMessageTextColor);
        buffer.append(", mEmojiEnabled=").append(mEmojiEnabled);
        buffer.append(", mReadReceiptEnabled=").append(mReadReceiptEnabled);
        buffer.append(", mModifyExpireTime=").append(mModifyExpireTimeValue);
        buffer.append(", mShareFileEnabled=").append(mShareFileEnabled);
        buffer.append(", mAddFileEnabled=").append(mAddFileEnabledValue);
        buffer.append(", mAnnotationEnabled=").append(mAnnotationEnabledValue);
        buffer.append(", mAnnotationToolsConfig=").append(mAnnotationToolsConfig);
        buffer.append(", mFavoriteEnabled=").append(mFavoriteEnabledValue);
        buffer.append(", mPositionCommentEnabled=").append(mPositionCommentEnabled);
        buffer.append('}');
        return buffer.toString();
    }

    public boolean isForwardMessageEnabled() {
        // Org policy comes first: a cached org config with copy-to disabled forces false whatever
        // the local flag says. A null org config skips this check entirely.
        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        if (orgConfig != null && !orgConfig.isCopyToEnabled()) {
            Log.w("ChatConfig", "isForwardMessageEnabled: disabled in org level");
            return false;
        }
        // With weblink upload on in the profile config, the FORWARD_MESSAGE toggle gates the local
        // flag: toggle off with mForwardMessageEnabled true gives false. With it off,
        // mForwardMessageEnabled alone decides.
        if (MyProfileInteractorImpl.getInstance().getConfig().isWeblinkUploadEnabled()) {
            return (FeatureToggles.getInstance().isEnabled(FeatureFlags.FORWARD_MESSAGE) && mForwardMessageEnabled);
        }
        return mForwardMessageEnabled;
    }

    public boolean isFileSharingEnabled() {
        // The same gating as forwarding but with no org check: with weblink upload on, the
        // FILE_SHARING toggle and mFileSharingEnabled must both be true; otherwise
        // mFileSharingEnabled, which starts true, decides alone.
        if (MyProfileInteractorImpl.getInstance().getConfig().isWeblinkUploadEnabled()) {
            return (FeatureToggles.getInstance().isEnabled(FeatureFlags.FILE_SHARING) && mFileSharingEnabled);
        }
        return mFileSharingEnabled;
    }

    /**
     * Describes one actor button: a label string or label resource, an icon resource, a name that
     * getImage also returns, a color, a size and a click handler.
     */
    public static class ChatActorStyle {
        private String name;
        private String label;
        private int color;
        private int size;
        private int labelRes;
        private int icon;
        private View.OnClickListener clickListener;


        @Override
        public boolean equals(Object other) {
            // Equality looks only at color, size and the click listener, the listener by
            // reference. Two styles that differ only in name, label, labelRes or icon are
            // therefore equal.
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            ChatActorStyle that = (ChatActorStyle) other;
            return getColor() == that.getColor() &&
                    getSize() == that.getSize() &&
                    getClickListener() == that.getClickListener();
        }

        public int getColor() {
            return color;
        }

        /**
         * The same field that getImage returns.
         */
        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public int getSize() {
            return size;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        /** The string resource of the button's label. */
        public int getLabelRes() {
            return labelRes;
        }

        public void setLabelRes(int labelRes) {
            this.labelRes = labelRes;
        }

        /** The drawable resource of the button's icon. */
        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        /**
         * The url of the button's remote image. It is kept under name: quick links set their
         * icon url there (MepClientInternal.getQuickLinksData).
         */
        public String getImage() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the three fields equals compares, so equal styles always share a
            // hash; a null listener is accepted by Objects.hash.
            return Objects.hash(color, size, clickListener);
        }
    }
}
