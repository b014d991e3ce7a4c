/*
 * Holds process-wide feature switches as static state and hands them out through static getters,
 * several of which log the value they return. Some switches sit in ObservableField<Boolean>
 * holders that Android data binding can observe, and others in plain booleans or boxed integers.
 * The out-of-office and presence checks and the save-files setter pass straight through to
 * MeetFeatureConfig. Every default is set once in the static initializer on first use of the
 * class, so callers need no setup call before reading.
 */
package app.res;

import androidx.databinding.ObservableField;

import app.meet.config.MeetFeatureConfig;

import com.belrazo.util.Log;

public class FeatureConfig {
    static ObservableField<Boolean> saveMeetFilesSetting;
    static ObservableField<Boolean> renameChatSetting;
    /**
     * A plain boolean read by isLeaveChatEnabled. It is separate from leaveChatSetting, so
     * changing that observable field does not change what the getter returns.
     */
    static boolean leaveChatEnabled;
    static ObservableField<Boolean> leaveChatSetting;
    static ObservableField<Boolean> chatNotificationsSetting;
    /**
     * Shared by isMemberRemovalEnabled and isDefaultOnFlag, so changing it flips both answers
     * together.
     */
    static boolean defaultOnFlag;
    /**
     * Returned by isSettingsDisabled, so the default of false means settings stay enabled.
     */
    static boolean defaultOffFlag;
    private static boolean meetFilesBlocked;
    /**
     * Boxed so that it can be null. It starts as null and getBrandingColor returns it unchanged.
     */
    private static Integer lastIntValue;
    private static Integer secondaryValue;
    private static int retryLimit;
    static ObservableField<Boolean> inactiveRelationChatSetting;

    static {
        // Runs once when the class is first used. Each ObservableField starts with a non-null
        // Boolean, which the getters rely on when they unbox with booleanValue().
        FeatureConfig.renameChatSetting = new ObservableField<Boolean>(Boolean.valueOf(true));
        FeatureConfig.inactiveRelationChatSetting = new ObservableField<Boolean>(Boolean.valueOf(false));
        FeatureConfig.chatNotificationsSetting = new ObservableField<Boolean>(Boolean.valueOf(false));
        FeatureConfig.leaveChatEnabled = true;
        FeatureConfig.leaveChatSetting = new ObservableField<Boolean>(Boolean.valueOf(true));
        FeatureConfig.defaultOnFlag = true;
        FeatureConfig.defaultOffFlag = false;
        FeatureConfig.saveMeetFilesSetting = new ObservableField<Boolean>(Boolean.valueOf(true));
        FeatureConfig.meetFilesBlocked = false;
        FeatureConfig.lastIntValue = null;
        FeatureConfig.secondaryValue = null;
        FeatureConfig.retryLimit = 3;
    }

    public static boolean isChatNotificationsSettingHidden() {
        // get() returns the last Boolean set on the field. If the field held null, booleanValue()
        // would throw a NullPointerException here.
        boolean booleanValue = FeatureConfig.chatNotificationsSetting.get().booleanValue();
        Log.d("FeatureConfig", "isChatNotificationsSettingHidden: {}", booleanValue);
        return booleanValue;
    }

    public static boolean isInactiveRelationChatHidden() {
        boolean booleanValue = FeatureConfig.inactiveRelationChatSetting.get().booleanValue();
        Log.d("FeatureConfig", "isInactiveRelationChatHidden={}", booleanValue);
        return booleanValue;
    }

    public static boolean isLeaveChatEnabled() {
        // Reads the plain field, not leaveChatSetting. The value is boxed only for the log call.
        Log.d("FeatureConfig", "isLeaveChatEnabled: {}", Boolean.valueOf(FeatureConfig.leaveChatEnabled));
        return FeatureConfig.leaveChatEnabled;
    }

    public static boolean isRenameChatEnabled() {
        boolean booleanValue = FeatureConfig.renameChatSetting.get().booleanValue();
        Log.d("FeatureConfig", "isRenameChatEnabled={}", booleanValue);
        return booleanValue;
    }

    public static boolean isShowOooOnly() {
        // The result is not cached: each call asks MeetFeatureConfig again, so it follows any
        // change made there.
        boolean showOOOOnly = MeetFeatureConfig.isShowOOOOnly();
        Log.d("FeatureConfig", "isShowOOOOnly: {}", showOOOOnly);
        return showOOOOnly;
    }

    public static boolean isUserPresenceEnabled() {
        boolean enabled = MeetFeatureConfig.isUserPresenceEnabled();
        Log.d("FeatureConfig", "isUserPresenceEnabled={}", enabled);
        return enabled;
    }

    public static void setSaveMeetFilesEnabled(boolean enabled) {
        Log.i("FeatureConfig", "setSaveMeetFilesEnabled: {}", enabled);
        // Only forwards to MeetFeatureConfig. saveMeetFilesSetting and meetFilesBlocked in this
        // class are left unchanged.
        MeetFeatureConfig.setOverrideEnabled(enabled);
    }

    public static Integer getBrandingColor() {
        // Returns null while the value is unset, so unboxing the result straight into an int would
        // throw.
        return lastIntValue;
    }

    public static int getRetryLimit() {
        return retryLimit;
    }

    public static boolean isSettingsDisabled() {
        return defaultOffFlag;
    }

    public static boolean isMemberRemovalEnabled() {
        return defaultOnFlag;
    }

    public static boolean isMeetFilesBlocked() {
        return meetFilesBlocked;
    }

    public static boolean isDefaultOnFlag() {
        return defaultOnFlag;
    }

}
