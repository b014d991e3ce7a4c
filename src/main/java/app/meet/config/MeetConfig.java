/*
 * Shared store for the meet feature's listeners, settings and flags. They are kept in one lazily
 * created MeetConfig and reached through static methods that all call getInstance first. Most
 * listener fields are only read here through static getters, which return null unless a value has
 * been stored. eventCallback, readOnly and the CallbackHolder are the ones with static setters.
 * getMeetSettings ties this store to the MeetSettings singleton by keeping its reference after
 * first use.
 */
package app.meet.config;

import android.view.View;

import app.model.Board;
import app.model.Folder;

public class MeetConfig {

    private static MeetConfig instance;
    private boolean ready;
    private boolean audioEnabled;
    private StatusListener statusListener;
    private ProgressListener progressListener;
    private BundleListener bundleListener = null;
    private MessageListener messageListener;
    private ActionCallback actionCallback;
    private MeetSettings settings;
    private View.OnClickListener clickListener = null;
    private boolean pendingFlag = false;
    private boolean visible = true;
    /**
     * Starts at SYSTEM, the last ScreenSize constant.
     */
    private ScreenSize screenSize = ScreenSize.SYSTEM;

    private ExtraListener extraListener;

    private BundleCallback meetListener;

    private CodeListener codeListener;
    private MeetEventCallback eventCallback;

    /**
     * Stores the MeetSettings singleton in this instance on the first call, then returns that
     * stored object on every later call.
     */
    public static MeetSettings getMeetSettings() {
        if (getInstance().settings == null) {
            getInstance().settings = MeetSettings.getInstance();
        }

        return getInstance().settings;
    }

    protected MeetConfig() {
    }

    /**
     * Creates the shared instance on first call. Every static accessor goes through here, so none
     * of them reads fields from a null instance.
     */
    protected static MeetConfig getInstance() {
        if (instance == null) {
            instance = new MeetConfig();
        }

        return instance;
    }

    public static StatusListener getStatusListener() {
        return getInstance().statusListener;
    }

    public static ProgressListener getProgressListener() {
        return getInstance().progressListener;
    }

    public static BundleListener getBundleListener() {
        return getInstance().bundleListener;
    }

    public static MessageListener getMessageListener() {
        return getInstance().messageListener;
    }

    public static ActionCallback getActionCallback() {
        return getInstance().actionCallback;
    }

    public static ExtraListener getExtraListener() {
        return getInstance().extraListener;
    }

    public static BundleCallback getMeetListener() {
        return getInstance().meetListener;
    }

    public static CodeListener getCodeListener() {
        return getInstance().codeListener;
    }

    public static MeetEventCallback getEventCallback() {
        return getInstance().eventCallback;
    }

    private ResultListener resultListener;

    public static ResultListener getResultListener() {
        return getInstance().resultListener;
    }

    public static boolean isAudioEnabled() {
        return getInstance().audioEnabled;
    }

    public static boolean isReady() {
        return getInstance().ready;
    }

    private boolean readOnly;

    /** Pages opened without a file viewer presenter are read-only when this is set. */
    public static boolean isReadOnly() {
        return getInstance().readOnly;
    }

    /**
     * Changes the answer of isReadOnly for every caller at once, since the flag lives on the
     * shared instance.
     */
    public static void setReadOnly(boolean readOnly) {
        getInstance().readOnly = readOnly;
    }

    private CallbackHolder callbacks;

    /**
     * Replaces any earlier holder with a new one that wraps both arguments.
     */
    public static void setCallbacks(Board action, Folder progress) {
        getInstance().callbacks = new CallbackHolder(action, progress);
    }

    public static void setEventCallback(MeetEventCallback callback) {
        getInstance().eventCallback = callback;
    }

    public enum ScreenSize {
        SMALL,
        NORMAL,
        LARGE,
        EXTRALARGE,
        SYSTEM
    }

    public static class CallbackHolder {
        Board actionCallback;
        Folder progressCallback;
        public CallbackHolder(Board action, Folder progress) {
            actionCallback = action;
            progressCallback = progress;
        }
    }
}
