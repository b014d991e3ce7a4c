/*
 * Static yes/no gates for meet features. Each one is built from some mix of branding config, the
 * tri-state tags from MeetTagSettings.loadSettings(), the local switches in MeetSettings, user
 * capability checks, feature toggles and the session controller's MeetSessionState, which is
 * looked up in KeyValueCache under MeetManager's current session key. Most tag checks follow one
 * rule: tag 2 leaves the other inputs to decide, tag 0 keeps them, and any other value forces
 * false. A present controller's answer is usually ANDed in, but some gates replace the local value
 * with it outright. Several gates chain: audio and unmute need isMeetSessionAllowed, video needs
 * isVoipAllowed, annotation needs isMeetTelephonyAllowed, and the invite gates build on
 * isMeetParticipantAllowed.
 */
package app.meet.config;

import androidx.databinding.ObservableField;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.util4.UserCapUtil;

import app.res.FeatureConfig;

import app.res.FeatureFlags;

import app.meet3.MyProfileInteractorImpl;

import app.sync.SessionManager;

import app.core.KeyValueCache;

import app.meet.impl.MeetUiCallbacks;

import app.resource.AddFileEntryOptions;

import branding.BrandingConfig;

import feature.FeatureToggles;

public class MeetFeatureConfig {

    private static final String TAG = "MXUIFeatureConfig";

    /**
     * defaultEnabled and fallbackEnabled are assigned only here, so their getters return true.
     * overrideEnabled changes only through setOverrideEnabled.
     */
    private static boolean defaultEnabled = true;
    private static boolean overrideEnabled = false;
    private static boolean fallbackEnabled = true;

    /**
     * Public observable switch that starts true. isUserPresenceEnabled ANDs it with the session's
     * presence support, so setting it cannot enable presence where the session lacks support.
     */
    public static final ObservableField<Boolean> userPresenceFlag = new ObservableField<>(Boolean.TRUE);
    /**
     * Starts false, and isShowOOOOnly returns its current value as is.
     */
    public static final ObservableField<Boolean> showOnlyFlag = new ObservableField<>(Boolean.FALSE);

    /**
     * Created on the first getStateHolder call, and that same object is returned afterwards.
     */
    private static AddFileEntryOptions stateHolder;
    /**
     * Common gate for isDocumentSharingEnabled: while it is false, document sharing is off for
     * every kind of user.
     */
    private static boolean featureEnabled = true;

    public static boolean isUserPresenceEnabled() {
        boolean enabled = (SessionManager.getInstance().getMessageCache().getUserSession().isPresenceSupported() && userPresenceFlag.get());
        Log.d(TAG, "isUserPresenceEnabled: {}", enabled);
        return enabled;
    }

    public static boolean isShowOOOOnly() {
        boolean flag = showOnlyFlag.get();
        Log.d(TAG, "isShowOOOOnly: {}", flag);
        return flag;
    }

    /**
     * Owner status is checked first, so a user flagged both owner and external is judged only by
     * ENABLE_FOR_INTERNAL_USER. Owners and external users each need their toggle plus
     * featureEnabled, and anyone else needs only featureEnabled. Example: an external user with
     * ENABLE_FOR_CLIENT_USER off gets false even with featureEnabled true.
     */
    public static boolean isDocumentSharingEnabled() {
        boolean b;
        if (MyProfileInteractorImpl.getInstance().getConfig().isOwner()) {
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.ENABLE_FOR_INTERNAL_USER) || !featureEnabled) {
                b = false;
            } else {
                b = true;
            }
        } else if (MyProfileInteractorImpl.getInstance().getConfig().isExternal()) {
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.ENABLE_FOR_CLIENT_USER) || !featureEnabled) {
                b = false;
            } else {
                b = true;
            }
        } else {
            b = featureEnabled;
        }
        return b;
    }

    /**
     * This and the next four checks return false whatever the state, so nothing gated on them is
     * switched off by this class.
     */
    public static boolean isWhiteboardDisabled() {
        return false;
    }

    public static boolean isLiveStreamDisabled() {
        return false;
    }

    public static boolean isPollDisabled() {
        return false;
    }

    public static boolean isQnaDisabled() {
        return false;
    }

    public static boolean isCallRecordingDisabled() {
        return false;
    }

    /**
     * Uses exactly the owner, external and toggle logic of isDocumentSharingEnabled.
     */
    public static boolean isOooSharingEnabled() {
        return isDocumentSharingEnabled();
    }

    public static boolean isMeetBrandingEnabled() {
        return BrandingConfig.getInstance().isMeetBrandingEnabled();
    }

    /**
     * Unlike isDocumentSharingEnabled, the owner and external checks here are independent, so a
     * user who is both must pass both toggles. Each refusal is logged with the toggle that caused
     * it.
     */
    public static boolean canAddFile() {
        if (MyProfileInteractorImpl.getInstance().getConfig().isOwner()) {
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.ADD_FILE_FOR_INTERNAL_USER)) {
                Log.d(TAG, "canAddFile: enable_add_file_for_internal_user is false!");
                return false;
            }
        }
        if (MyProfileInteractorImpl.getInstance().getConfig().isExternal()) {
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.ADD_FILE_FOR_CLIENT_USER)) {
                Log.d(TAG, "canAddFile: enable_add_file_for_client_user is false!");
                return false;
            }
        }

        // With no message manager the add is allowed. The null test short-circuits before
        // isAddFileAllowed is called.
        return SessionManager.getInstance().getMessageManager() == null || SessionManager.getInstance().getMessageManager().isAddFileAllowed();
    }

    public static AddFileEntryOptions getStateHolder() {
        if (stateHolder == null) {
            stateHolder = new AddFileEntryOptions();
        }

        return stateHolder;
    }

    public static void setOverrideEnabled(boolean enabled) {
        overrideEnabled = enabled;
    }

    public static boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public static boolean isOverrideEnabled() {
        return overrideEnabled;
    }

    public static boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    /**
     * Starts from session branding, lets the controller veto, then applies videoTag. Example:
     * branding true, controller true and videoTag 1 give false, while videoTag 0 or 2 gives true.
     * Outside a meet, videoTag itself mirrors the controller's isMeetSessionAllowed.
     */
    public static boolean isMeetSessionAllowed() {
        boolean result;
        boolean bs = BrandingConfig.getInstance().isSessionBranded();
        int settings = MeetTagSettings.getInstance().loadSettings().videoTag;
        // Null when no MeetUiCallbacks is cached under the current session key, and then the
        // controller's answer is left out.
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            bs = bs && callbackHolder.getDialog().isMeetSessionAllowed();
        }
        if (settings == 2) {
            result = bs;
        } else {
            result = bs && (settings == 0);
        }
        return result;
    }

    /**
     * Gated on isMeetSessionAllowed first. Only attendeeVideoTag 1 refuses; 0 and 2 both pass, and
     * the controller can still veto.
     */
    public static boolean isMeetAudioAllowed(){
        if (!isMeetSessionAllowed()){
            return false;
        }
        boolean bs;
        int callbackHolder = MeetTagSettings.getInstance().loadSettings().attendeeVideoTag;
        bs = callbackHolder != 1;
        MeetUiCallbacks callback = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callback){
            bs = bs && callback.getDialog().isMeetAudioAllowed();
        }
        return bs;
    }

    /**
     * Defaults to true, and a present controller replaces that value instead of combining with it.
     */
    public static boolean isParticipantListAllowed(){
        boolean result = true;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            result = callbackHolder.getDialog().isParticipantListAllowed();
        }
        return result;
    }

    /**
     * Stays false unless telephony is allowed and a controller exists and agrees, so with no
     * controller cached this returns false.
     */
    public static boolean isMeetAnnotationAllowed(){
        boolean result = false;

        if (isMeetTelephonyAllowed()) {
            MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if(null != callbackHolder){
                result = callbackHolder.getDialog().isMeetAnnotationAllowed();
            }
        }

        return result;
    }

    // Annotation by attendees: tag setting combined with the local switch
    public static boolean isAttendeeAnnotateAllowed() {
        int settings = MeetTagSettings.getInstance().loadSettings().attendeeAnnotateTag;
        boolean enabled = MeetSettings.getInstance().getSettings().enableAnnotateOfParticipants;
        // Example: with the switch true, tag 2 or 0 returns true and tag 1 returns false. With the
        // switch false the result is false.
        if (settings == 2) {
            return enabled;
        }
        return enabled && settings == 0;
    }

    /**
     * Returns false at once if VoIP is not allowed. Otherwise the VoIP result is dropped and the
     * answer is rebuilt from video branding, the controller and autoJoinAudioTag, using the usual
     * tag rule. Outside a meet that tag mirrors the controller's isMeetVideoAllowed.
     */
    public static boolean isMeetVideoAllowed() {
        boolean result;
        boolean bs = isVoipAllowed();

        if (!bs){
            return false;
        }
        bs = !BrandingConfig.getInstance().isVideoDisabledByBranding();
        int settings = MeetTagSettings.getInstance().loadSettings().autoJoinAudioTag;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            bs = bs && callbackHolder.getDialog().isMeetVideoAllowed();
        }
        if (settings == 2) {
            result = bs;
        } else {
            result = bs && (settings == 0);
        }
        return result;
    }

    /**
     * False unless the session is allowed and a controller exists and reports unmute as allowed.
     */
    public static boolean isMeetUnmuteAllowed(){
        boolean result = false;
        if (isMeetSessionAllowed()) {
            MeetUiCallbacks callbackHolder = (MeetUiCallbacks) KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
            if (null != callbackHolder) {
                result = callbackHolder.getDialog().isMeetUnmuteAllowed();
            }
        }
        return result;
    }

    /**
     * Defaults to true, and a present controller's answer replaces it.
     */
    public static boolean isMeetInviteAllowed(){
        boolean result = true;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            result = callbackHolder.getDialog().isMeetInviteAllowed();
        }
        return result;
    }

    /**
     * Needs isMeetParticipantAllowed and the inviteForAttendee switch, then applies
     * attendeeInviteTag. Outside a meet that tag stays 2, so the first two inputs decide.
     */
    public static boolean isMeetInviteAttendeeAllowed(){
        boolean result;

        int settings = MeetTagSettings.getInstance().loadSettings().attendeeInviteTag;
        if (settings == 2) {
            result = isMeetParticipantAllowed() && MeetSettings.getInstance().getSettings().inviteForAttendee;
        } else {
            result = isMeetParticipantAllowed() && MeetSettings.getInstance().getSettings().inviteForAttendee && (settings == 0);
        }
        return result;
    }

    /**
     * The controller's answer replaces the default true, then inviteTag applies the usual rule.
     * Outside a meet inviteTag mirrors the same controller answer.
     */
    public static boolean isMeetParticipantAllowed(){
        boolean result;
        int settings = MeetTagSettings.getInstance().loadSettings().inviteTag;
        boolean bs = true;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            bs = callbackHolder.getDialog().isMeetParticipantAllowed();
        }
        if (settings == 2) {
            result = bs;
        } else {
            result = bs && (settings == 0);
        }
        return result;
    }

    /**
     * Requires participant permission, an allowed meet link and the inviteViaSMS switch together.
     */
    public static boolean isMeetParticipantListAllowed(){
        boolean result = false;
        if (isMeetParticipantAllowed()) {
            result = isMeetLinkAllowed() && MeetSettings.getInstance().getSettings().inviteViaSMS;
        }
        return result;
    }

    /**
     * Defaults to true, and a present controller's answer replaces it.
     */
    public static boolean isMeetEnterMutedAllowed(){
        boolean result = true;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            result = callbackHolder.getDialog().isMeetEnterMutedAllowed();
        }
        return result;
    }

    /**
     * The meetLinkEnabled switch only matters when no controller is cached, because a present
     * controller's answer overwrites it.
     */
    public static boolean isMeetLinkAllowed() {
        boolean result = MeetSettings.getInstance().getSettings().meetLinkEnabled;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            result = callbackHolder.getDialog().isMeetLinkAllowed();
        }
        return result;
    }

    /**
     * Returns false early when the user session is not call ready. After that, the result is
     * replaced by the global recording capability, narrowed by the per-meet capability while a
     * meet is in progress, then ANDed with the controller.
     */
    public static boolean isMeetTelephonyAllowed() {
        boolean result = SessionManager.getInstance().getMessageCache().getUserSession().isCallReady();
        if (!result){
            return result;
        }
        result = UserCapUtil.isMeetRecordingAllowedGlobal();
        if (MeetManager.isMeetInProgress()){
            result = result && UserCapUtil.isMeetRecordingAllowed();
        }
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            result = result && callbackHolder.getDialog().isMeetTelephonyAllowed();
        }
        return result;
    }

    /**
     * participantPanelDisabled works inverted: true turns the feature off. participantTag then
     * applies, and outside a meet it stays 2, so only the switch decides.
     */
    public static boolean isMeetChatAllowed() {
        boolean result;
        int settings = MeetTagSettings.getInstance().loadSettings().participantTag;
        boolean bs = MeetSettings.getInstance().getSettings().participantPanelDisabled;
        if (settings == 2) {
            result = !bs;
        } else {
            result = !bs && (settings == 0);
        }
        return result;
    }

    /**
     * Combines shareFileTag, the shareDocumentEnabled switch and isParticipantListAllowed. Outside
     * a meet shareFileTag stays 2.
     */
    public static boolean isMeetSmsAllowed() {
        boolean result;
        int settings = MeetTagSettings.getInstance().loadSettings().shareFileTag;
        boolean bs = MeetSettings.getInstance().getSettings().shareDocumentEnabled;
        if (settings == 2) {
            result = bs && isParticipantListAllowed();
        } else {
            result = (settings == 0) && bs && isParticipantListAllowed();
        }
        return result;
    }

    /**
     * Combines file-save branding, sharingTag and the shareScreenEnabled switch. Outside a meet
     * sharingTag stays 2, leaving branding and the switch to decide.
     */
    public static boolean isMeetFileSaveAllowed() {
        boolean result;
        boolean bs = BrandingConfig.getInstance().isFileSaveBranded();
        int settings = MeetTagSettings.getInstance().loadSettings().sharingTag;
        if (settings == 2) {
            result = bs && MeetSettings.getInstance().getSettings().shareScreenEnabled;
        } else {
            result = bs && (settings == 0) && MeetSettings.getInstance().getSettings().shareScreenEnabled;
        }
        return result;
    }

    /**
     * The DISABLE_TELEPHONY toggle is checked before anything else, so while it is on this returns
     * false without reading tags or logging.
     */
    public static boolean isTelephonyAllowed() {
        boolean result = false;
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DISABLE_TELEPHONY))
            return result;

        boolean branding = BrandingConfig.getInstance().isTelephonyBranded();
        int settings = MeetTagSettings.getInstance().loadSettings().audioTag;
        // The global capability is narrowed by the per-meet capability only while a meet is in
        // progress.
        boolean bizPkg = UserCapUtil.isMeetTelephonyAllowedGlobal();
        if (MeetManager.isMeetInProgress()){
            bizPkg = bizPkg && UserCapUtil.isMeetTelephonyAllowed();
        }
        result = bizPkg && branding;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            result = result && callbackHolder.getDialog().isTelephonyEnabled();
        }
        // Logged before the tag is applied, so the logged result can be true while the returned
        // one is false.
        Log.i(TAG, "hasTelephony bizPkg = " + bizPkg + " branding = " + branding + " tagSetting = " + settings + " result = " + result);
        // When the tag is set, the result keeps the session controller's answer and also requires
        // the tag to allow.
        if (settings == 2) {
            return result;
        } else {
            // the session controller's answer is part of this check
            result = result && (settings == 0);
        }
        return result;
    }

    /**
     * Unlike most gates, only tag 0 passes here, so an unset tag (2) also refuses. The tag is
     * attendeeMuteOnEntryTag: inside a meet a stored "1" for MEET_ATTENDEE_AUDIO_MUTEONENTRY maps
     * to 0, and outside a meet it mirrors the controller's isMeetRecordingAllowed.
     */
    public static boolean isMeetRecordingAllowed() {
        boolean allowed = (MeetTagSettings.getInstance().loadSettings().attendeeMuteOnEntryTag == 0);
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            allowed = allowed && callbackHolder.getDialog().isMeetRecordingAllowed();
        }
        return allowed;
    }

    /**
     * Only attendeeUnmuteTag 1 refuses; 0 and 2 pass on to the controller's veto.
     */
    public static boolean isMeetRingCallAllowed() {
        int settings = MeetTagSettings.getInstance().loadSettings().attendeeUnmuteTag;
        boolean bs =  (settings != 1);
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            bs = bs && callbackHolder.getDialog().isMeetRingCallAllowed();
        }
        return bs;
    }

    /**
     * Built like isTelephonyAllowed but without the feature toggle: VoIP capability, narrowed
     * during a meet, ANDed with VoIP branding and the controller, logged, then the audioTag rule.
     */
    public static boolean isVoipAllowed() {
        boolean result;

        boolean bs = BrandingConfig.getInstance().isVoipBranded();
        int settings = MeetTagSettings.getInstance().loadSettings().audioTag;

        boolean bizPkg = UserCapUtil.isMeetVoipAllowedGlobal();
        if (MeetManager.isMeetInProgress()){
            bizPkg = bizPkg && UserCapUtil.isMeetVoipAllowed();
        }
        result = bizPkg && bs;
        MeetUiCallbacks callbackHolder = (MeetUiCallbacks)KeyValueCache.getInstance().get(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if(null != callbackHolder){
            result = result && callbackHolder.getDialog().isVoipEnabled();
        }
        Log.i(TAG, "hasVOIP bizPkg = " + bizPkg + " branding = " + bs + " tagSetting = " + settings + " result = " + result);
        if (settings == 2) {
            return result;
        } else {
            result = result && (settings == 0);
        }
        return result;
    }
    // Unmuting attendees by the host: tag setting combined with the local switch
    public static boolean isHostUnmuteEnabled() {
        int settings = MeetTagSettings.getInstance().loadSettings().hostUnmuteAllTag;
        boolean enabled = MeetSettings.getInstance().getSettings().unMuteAttendeeForHostEnabled;
        // The switch defaults to false in MeetSettings, so this returns false until a caller turns
        // it on.
        if (settings == 2) {
            return enabled;
        }
        return enabled && settings == 0;
    }

    // Unmuting attendees by the presenter: tag setting combined with the local switch
    public static boolean isPresenterUnmuteEnabled() {
        int settings = MeetTagSettings.getInstance().loadSettings().presenterUnmuteAllTag;
        boolean enabled = MeetSettings.getInstance().getSettings().unMuteAttendeeForPresenter;
        // Same rule as isHostUnmuteEnabled, using the presenter tag and switch, which also
        // defaults to false.
        if (settings == 2) {
            return enabled;
        }
        return enabled && settings == 0;
    }

    //calculation for the first bit flag.
    public static boolean hasFirstFeatureFlag() {
        // Example: a value of 3 sets both bits, so this and hasSecondFeatureFlag are true, while 2
        // makes only the second true.
        return (FeatureConfig.getRetryLimit() & 1) == 1;
    }

    /**
     * Tests bit 1 (value 2) of the same number that hasFirstFeatureFlag reads.
     */
    public static boolean hasSecondFeatureFlag() {
        return (FeatureConfig.getRetryLimit() & 2) == 2;
    }
}
