/*
 * Runs a chat input bar that switches between a text field with a send button and a voice recorder
 * driven by gestures on the voice button. attach() looks up the views and wires every listener.
 * Touch events on the voice button go to a GestureDetectorCompat: a long press starts a held
 * recording, a double tap starts a locked one, and a single tap shows a hint. The flags recording,
 * pressHeld, locked, tapped and recordClicked are shared by the touch code, the timerHandler
 * messages and the start/stop methods, which must keep them consistent. create() then attach()
 * must come before the setters that touch views.
 */
package app.actionobject;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.chat.VoiceRecorder;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import app.kit.ApplicationDelegate;
import app.mention2.MentionAdapter;
import app.meet.config.MeetFeatureConfig;
import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.StringRes;
import app.sync.SessionManager;
import util.StringUtils;
import theme.ThemeUtils;
import app.time.TimeFormat;
import util.MentionUtils;

public class VoiceInputBar {
    /**
     * Tag used for every log call in this class.
     */
    private static final String TAG = "u";

    /**
     * Milliseconds the tap hint stays up before MSG_TIMER_HINT leaves record mode.
     */
    private final static int TIME_SHOW_HINT = 3000;
    /**
     * Delay after a held press is released before MSG_TIMER_CANCEL ends the recording; the handler
     * skips the message if locked is true when it arrives.
     */
    private final static int TIME_NO_CANCEL = 300;
    private final static int MSG_TIMER_COUNT = 0;
    private final static int MSG_TIMER_HINT = 3;
    private final static int MSG_TIMER_CANCEL = 4;

    /**
     * Callbacks the host implements; every call site checks listener for null, and
     * hasRecordPermission gates both the long press and the double tap through canRecord().
     */
    public interface Listener {

        void onSendText(String text);
        void onRecordStart();
        /**
         * Receives the recorder's output path before onRecordStart; the path may be null, which is
         * only logged.
         */
        void onRecordPath(String filePath);
        /**
         * Receives the file path and its duration in milliseconds as read from the file's
         * metadata.
         */
        void onRecordUploaded(String path, long duration);
        void onRecordStop();
        void onRecordCancel();
        void onInputFocused();
        void onVoiceClick(View v);
        void onTouchRelease();
        boolean hasRecordPermission();
    }

    private Activity activity;
    private MentionAdapter mentionAdapter;
    private Listener listener;

    private ImageView pulseImage;
    private LinearLayout inputContainer;
    private TextView hintText;
    private RelativeLayout slideLayout;
    private MaterialButton voiceButton;
    private MaterialButton sendButton;
    private MaterialButton keyboardButton;
    private TextView timerText;
    private EmojiconAutoMentionedTextView inputText;
    /**
     * Created in initViews rather than found in the layout, and added to the window's decor view
     * so it can float above the bar while a held recording is dragged.
     */
    private ImageView floatingIcon;

    /**
     * True from beginRecording until stopRecording or cancelRecording; the timer loop reschedules
     * itself only while this holds.
     */
    private boolean recording;
    /**
     * Set by a double tap that starts a hands-free recording; while true, a long press is ignored
     * and a single tap ends the recording.
     */
    private boolean locked = false;
    /**
     * Set by a long press; only then do voice-button moves drag the button, and releasing
     * schedules MSG_TIMER_CANCEL.
     */
    private boolean pressHeld;
    /**
     * Set by the first confirmed single tap and cleared by every end path; further single taps are
     * ignored while it is set, and it decides whether setRecordingState(true) shows the hint.
     */
    private boolean tapped = false;
    /**
     * Holds the last argument given to setRecordingState while voiceButton exists, so a long press
     * or double tap does not re-enter record mode.
     */
    private boolean recordClicked = false;

    private boolean showKeyboardButton = false;
    private boolean voiceEnabled = false;
    private boolean ready = true;

    /**
     * Resting x positions captured on the first touch of the voice button; 0 means not captured
     * yet, and resetButtons moves the views back to them.
     */
    private float voiceButtonX = 0, slideLayoutX = 0;
    /**
     * Reused buffer for getLocationInWindow in updateFloatingIcon.
     */
    private int[] location = new int[2];
    /**
     * A new animation is created on each beginRecording, and the stop and cancel paths cancel it.
     */
    private AlphaAnimation blinkAnimation;

    /**
     * Moves both views by their offset from the saved origin, e.g. voice button at x 300 with
     * origin 400 gives a distance of -100 and a target of 300 - (-100) = 400.
     */
    private void resetButtons() {
        moveButtons(voiceButton.getX() - voiceButtonX, slideLayout.getX() - slideLayoutX);
        // Animates both scales to 1.0 over 500 ms, so the button ends at its normal size.
        ObjectAnimator scaleButtonX = ObjectAnimator.ofFloat(voiceButton, "scaleX", 1.0f, 1.0f);
        ObjectAnimator scaleButtonY = ObjectAnimator.ofFloat(voiceButton, "scaleY", 1.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleButtonX, scaleButtonY);
        animatorSet.setDuration(500);
        animatorSet.start();

        // Re-centres the floating icon on the button's restored position before hiding it.
        updateFloatingIcon();
        floatingIcon.setVisibility(View.GONE);
    }

    private boolean canRecord() {
        return listener != null && listener.hasRecordPermission();
    }

    /**
     * Set to 0 by beginRecording, so the first MSG_TIMER_COUNT tick becomes the start time.
     */
    private long recordStartTime = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so all
     * messages run on that thread.
     */
    private Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            String text = null;
            switch (msg.what) {
                case MSG_TIMER_COUNT: {
                    long current = System.currentTimeMillis();
                    if (recordStartTime == 0) recordStartTime = current;
                    long elapsed = current - recordStartTime;

                    // With ticks every 200 ms, the recording stops at the first tick at or past
                    // 59.8 seconds; stopRecording then goes through stopIfRecording to leave
                    // record mode.
                    if (elapsed >= 59800L) { // stop voice recording in case of exceed limit.
                        stopRecording();
                    } else {
                        if (recording) {
                            if (timerText != null) {
                                text = TimeFormat.format(elapsed, "m:ss");
                                timerText.setText(text);
                            }
                            // Reschedules only while recording, so the loop ends on the first tick
                            // after recording turns false, without needing removeMessages.
                            sendMessageDelayed(obtainMessage(MSG_TIMER_COUNT), 200);
                        }
                    }
                    break;
                }
                case MSG_TIMER_HINT:
                    // Because the flags are cleared just above, the check below always passes and
                    // this message always returns the bar to text mode.
                    timerHandler.removeMessages(MSG_TIMER_HINT);
                    pressHeld = false;
                    locked = false;
                    tapped = false;
                    // long delay no touch, should hide hint
                    if (!(pressHeld) && !(locked)) {
                        setRecordingState(false);
                    }
                    break;
                case MSG_TIMER_CANCEL:
                    timerHandler.removeMessages(MSG_TIMER_CANCEL);
                    // A recording locked by a double tap keeps running; otherwise the held
                    // recording is stopped, kept and record mode is left.
                    if (locked) return;
                    endRecording();
                    break;
            }
        }
    };

    /**
     * Derives the send button and margin from the text and permissions, e.g. empty text with voice
     * usable hides and disables send and reserves voiceButtonMargin at the end of the input; with
     * text and screen sharing allowed, send is shown and enabled.
     */
    private void updateSendButton() {
        boolean hasText = !TextUtils.isEmpty(inputText.getText());

        boolean hasVoice = !hasText && canUseVoice();
        if (sendButton != null) {
            // Sharing is allowed when no message manager exists.
            boolean canShareScreen = true;

            if (SessionManager.getInstance().getMessageManager() != null) {
                canShareScreen = SessionManager.getInstance().getMessageManager().canShareScreen();
            }

            if (hasVoice || !canShareScreen) {
                sendButton.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.VISIBLE);
            }

            if (!hasText || !canShareScreen) {
                sendButton.setEnabled(false);
            } else {
                sendButton.setEnabled(true);
            }

            // Rebuilt on every call, so margins from setRecordingState are replaced here.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (!hasVoice) {
                lp.setMargins(0, 0, 0, 0);
            } else {
                lp.setMargins(0, 0, activity.getResources().getDimensionPixelSize(DimenIds.voiceButtonMargin), 0);
            }

            inputContainer.setLayoutParams(lp);
        }
    }

    /**
     * Ends the recording without reporting it: passes true to the recorder, where stopRecording
     * passes false, and ends with onRecordCancel instead of onRecordUploaded.
     */
    private void cancelRecording() {
        VoiceRecorder.getInstance().stopRecording(true);
        // The keep-screen-on flag is left alone on API 26, matching beginRecording and
        // stopRecording.
        if (Build.VERSION.SDK_INT != 26) {
            AndroidUtils.setKeepScreenOn(false, activity);
        }
        recording = false;
        pressHeld = false;
        locked = false;
        showRecordingUi(false);
        setRecordingState(false);
        blinkAnimation.cancel();
        if (listener != null) listener.onRecordCancel();
    }

    /**
     * Voice needs all three: setVoiceEnabled(true), annotation allowed (true when no message
     * manager exists) and the fallback feature enabled.
     */
    private boolean canUseVoice() {
        boolean canAnnotate = SessionManager.getInstance().getMessageManager() == null ||
                SessionManager.getInstance().getMessageManager().canAnnotate();
        return voiceEnabled && canAnnotate && MeetFeatureConfig.isFallbackEnabled();
    }

    /**
     * Views must be found before setRecordingState(false) below, which uses voiceButton,
     * inputContainer and hintText.
     */
    private void initViews(View v) {
        keyboardButton = v.findViewById(IdRes.keyboardButton);
        keyboardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an unselected keyboard button hides the soft keyboard; the click is
                // forwarded in both cases.
                if (!v.isSelected()) {
                    focusInput(false);
                }

                if (listener != null) {
                    listener.onVoiceClick(v);
                }
            }
        });
        inputContainer = v.findViewById(IdRes.inputContainer);
        hintText = v.findViewById(IdRes.hintText);
        timerText = v.findViewById(IdRes.timerText);
        slideLayout = v.findViewById(IdRes.slideLayout);
        pulseImage = v.findViewById(IdRes.pulseImage);
        voiceButton = v.findViewById(IdRes.voiceButton);

        sendButton = v.findViewById(IdRes.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = inputText.getText().toString();
                // Text made only of spaces and newlines is ignored and left in the field; other
                // text is sent untrimmed.
                if (TextUtils.isEmpty(text)
                        || TextUtils.isEmpty(text.replaceAll(" ", "").replaceAll("\n", ""))) {
                    return;
                }

                // Clearing the field before sending fires onTextChanged, which hides send and may
                // show the voice button again.
                inputText.setText("");

                if (!TextUtils.isEmpty(text) && listener != null) {
                    listener.onSendText(text);
                }
            }
        });

        inputText = v.findViewById(IdRes.inputText);
        inputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit recomputes the send button, voice button and keyboard button from
                // whether any text remains.
                boolean hasText = !TextUtils.isEmpty(s);

                updateSendButton();
                updateVoiceVisibility(!hasText);

                if (keyboardButton != null) {
                    updateKeyboardButton(!hasText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (activity == null) return;

                // The soft input mode is ADJUST_RESIZE either way; only gaining focus notifies the
                // listener.
                if (hasFocus) {
                    if (listener != null) {
                        listener.onInputFocused();
                    }
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });
        inputText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onInputFocused();
                }
                focusInput(true);
                // Returning false leaves the long click unconsumed, so the view's default
                // long-click handling still runs.
                return false;
            }
        });

        inputText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInputFocused();
                }
            }
        });

        // Optional view; everything below is skipped when the layout has none.
        TextView keyboard = v.findViewById(IdRes.keyboardText);
        setRecordingState(false);

        if (keyboard != null) {
            // From API 29, dark mode tints its compound drawables white; otherwise any tint is
            // cleared.
            if (Build.VERSION.SDK_INT >= 29) {
                if(AndroidUtils.isDarkMode(app.kit.ApplicationDelegate.getContext())) {
                    ColorStateList colorStateList = ColorStateList.valueOf(
                            Color.WHITE);
                    TextViewCompat.setCompoundDrawableTintList(keyboard, colorStateList);
                }else {
                    TextViewCompat.setCompoundDrawableTintList(keyboard, null);
                }
            }

            keyboard.setOnTouchListener(new View.OnTouchListener() {
                // startX is the previous pointer x for deltas; lastX is the gesture anchor, set
                // only while it is 0.
                float startX = 0, lastX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getRawX();
                            if (lastX == 0) {
                                lastX = event.getRawX();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (recording && locked) {
                                float dis = startX - event.getRawX();
                                moveSlideLayout(dis);
                                startX = event.getRawX();
                                // Cancels once the finger is more than a third of the screen width
                                // left of the anchor, e.g. on a 1080 px screen the limit is 360,
                                // so anchor 900 and finger 530 gives -370 and cancels.
                                if (event.getRawX() - lastX < -(UiUtils.getScreenSize(activity).first / 3)) {
                                    cancelRecording();
                                    if (lastX != 0) {
                                        lastX = 0;
                                        resetButtons();
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (lastX != 0) {
                                lastX = 0;
                                resetButtons();
                            }
                            break;
                    }
                    // Consumes every event on this view.
                    return true;
                }
            });
        }

        if (voiceButton != null) {
            final GestureDetectorCompat detector = new GestureDetectorCompat
                    (activity, new GestureDetector.OnGestureListener() {

                        @Override
                        public boolean onDown(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public void onShowPress(MotionEvent e) {
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            return false;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            // A long press during a locked recording does nothing.
                            if (locked) return;

                            if (!canRecord()) {
                                return;
                            }

                            timerHandler.removeMessages(MSG_TIMER_HINT);
                            pressHeld = true;
                            locked = false;
                            tapped = false;

                            // Enters record mode only if a tap has not done so already.
                            if (!recordClicked) {
                                setRecordingState(true);
                            }
                            updateVoiceIcon(VOICEICON_PRESSED);
                            startRecording();
                            updateFloatingIcon();
                            // Shows the floating icon centred over the button so it follows later
                            // drags.
                            floatingIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            return false;
                        }
                    });
            detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // Only the first single tap acts until an end path, a long press or a double
                    // tap clears tapped.
                    if (tapped) {
                        return false;
                    } else {
                        tapped = true;
                    }
                    if (locked) {
                        endRecording();
                    } else {
                        // Enters record mode with tapped set, so the hint appears and
                        // MSG_TIMER_HINT is posted 3000 ms later.
                        setRecordingState(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent arg0) {
                    return false;
                }

                // Toggles a locked recording: stops and keeps a running one, or starts a new one.
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!canRecord()) {
                        return false;
                    }

                    if (recording) {
                        // Flags are cleared before stopRecording so its closing stopIfRecording
                        // does not call endRecording again.
                        pressHeld = false;
                        locked = false;
                        tapped = false;
                        stopRecording();
                        setRecordingState(false);
                        return true;
                    } else {
                        // Drops a pending hint timeout so it cannot leave record mode while
                        // locked.
                        timerHandler.removeMessages(MSG_TIMER_HINT);
                        pressHeld = false;
                        locked = true;
                        tapped = false;

                        if (!recordClicked) {
                            setRecordingState(true);
                        }
                        updateVoiceIcon(VOICEICON_LOCKED);
                        startRecording();
                        return true;
                    }
                }
            });
            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                // Unlike the keyboardText listener, startX is the anchor and lastX is the previous
                // pointer x.
                float startX = 0, lastX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Captures the resting positions on the first touch, before any drag moves the
                    // views.
                    if (voiceButtonX == 0) {
                        voiceButtonX = voiceButton.getX();
                    }
                    if (slideLayoutX == 0) {
                        slideLayoutX = slideLayout.getX();
                    }

                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // A new gesture resets its previous x only when nothing is recording, so a
                        // drag during a recording continues from the same anchor.
                        if (!recording) {
                            lastX = event.getRawX();
                            if (startX == 0) {
                                startX = event.getRawX();
                            }
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (recording) {
                            if (pressHeld) {
                                // A positive distance means the finger moved left, which moves the
                                // views left by the same amount.
                                float dis = lastX - event.getRawX();
                                dragVoiceButton(dis);
                                lastX = event.getRawX();
                                // Same third-of-screen rule as the keyboardText listener, measured
                                // from the anchor.
                                if (event.getRawX() - startX < -(UiUtils.getScreenSize(activity).first / 3)) {
                                    cancelRecording();
                                    if (startX != 0) {
                                        startX = 0;
                                        resetButtons();
                                    }
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (listener != null) {
                            listener.onTouchRelease();
                        }
                        // Stop the held recording after a short delay
                        if (pressHeld) {
                            // The held recording ends 300 ms after release unless a double tap has
                            // locked it by then.
                            timerHandler.sendEmptyMessageDelayed(MSG_TIMER_CANCEL, TIME_NO_CANCEL);
                            if (startX != 0) {
                                startX = 0;
                                resetButtons();
                            }
                        }
                        floatingIcon.setVisibility(View.GONE);
                    }
                    // Every event also reaches the gesture detector, which fires the long press,
                    // tap and double tap callbacks above.
                    detector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d(TAG, "setTextOrVoiceButtonClick(), mTextOrVoiceButton is null.");
        }

        // An 88 dp square view on the window's decor view, positioned only by translation in
        // updateFloatingIcon.
        floatingIcon = new ImageView(activity);
        floatingIcon.setImageResource(DrawableResources.voiceIcon);
        floatingIcon.setScaleType(ImageView.ScaleType.CENTER);

        Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), DrawableResources.floatingBackground,null);
        // The multiplier's colour channels are zero, so the drawable's colours are replaced by the
        // overlay colour, keeping its own alpha.
        drawable.setColorFilter(new LightingColorFilter(0xFF000000, ThemeUtils.getColor(activity, ColorRes.overlayColor, 0)));
        floatingIcon.setBackground(drawable);
        floatingIcon.setColorFilter(ThemeUtils.getColor(activity, ColorRes.tintColor, 0));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(floatingIcon,
                UiUtils.dpToPx(activity, 88),
                UiUtils.dpToPx(activity, 88));
        floatingIcon.setVisibility(View.GONE);

        // Initial permissions; unlike canUseVoice, voice is allowed here without checking
        // voiceEnabled or, when no message manager exists, the fallback feature.
        boolean canShareScreen = true;
        boolean canSendAnnotation = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            canShareScreen = SessionManager.getInstance().getMessageManager().canShareScreen();
            canSendAnnotation = SessionManager.getInstance().getMessageManager().canAnnotate();
            canSendAnnotation &= MeetFeatureConfig.isFallbackEnabled();
        }
        sendButton.setEnabled(canShareScreen && !TextUtils.isEmpty(inputText.getText().toString()));
        sendButton.setVisibility(canShareScreen ? View.VISIBLE : View.GONE);

        if (voiceButton != null) {
            voiceButton.setEnabled(canSendAnnotation);
            voiceButton.setVisibility(canSendAnnotation ? View.VISIBLE : View.GONE);
        }

        // Without screen sharing the text field is hidden and cannot take focus.
        inputText.setFocusable(canShareScreen);
        inputText.setEnabled(canShareScreen);
        inputText.setVisibility(canShareScreen ? View.VISIBLE : View.GONE);
    }

    private void setRecordingState(boolean cilcked) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + cilcked);
        if (voiceButton != null) {
            recordClicked = cilcked;
            // Text mode: cancels the hint timeout, restores a full-width input with room for a
            // visible voice button, and hides the hint.
            if (!cilcked) {
                timerHandler.removeMessages(MSG_TIMER_HINT);

                inputContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (voiceButton.isShown()) {
                    lp.setMarginEnd(activity.getResources().getDimensionPixelSize(DimenIds.voiceButtonMargin));
                }
                inputContainer.setLayoutParams(lp);
                updateVoiceIcon(VOICEICON_GENERAL);
                hintText.setVisibility(View.GONE);
            } else {
                // During a meet with active audio only a message is shown and the record-mode
                // layout is not applied.
                if(MeetManager.isMeetInProgress() && MeetManager.getInstance().isAudioActive()){
                    String title = app.kit.ApplicationDelegate.getString(StringRes.recordDuringMeetMessage);
                    MXAlertDialog.showMessage(app.kit.ApplicationDelegate.getContext(), title, null);
                    return;
                }
                inputContainer.setVisibility(View.VISIBLE);
                // A 1 x 1 px container keeps the input VISIBLE but collapses it, leaving the bar
                // to the recording views.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                inputContainer.setLayoutParams(lp);
                updateVoiceIcon(VOICEICON_DOUBLE_TAPPED);
                // The hint and its 3000 ms timeout apply only when a single tap entered record
                // mode.
                if (tapped) {
                    timerHandler.sendEmptyMessageDelayed(MSG_TIMER_HINT, TIME_SHOW_HINT);
                }
                hintText.setVisibility(tapped ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void startRecording() {
        // The output file is prepared before its path is read, and the path goes to the listener
        // before onRecordStart.
        VoiceRecorder.getInstance().prepareOutputFile();
        String recordAbsPath = VoiceRecorder.getInstance().getOutputPath();
        if (recordAbsPath == null) {
            Log.e(TAG, "getRecordAbsPath() returns null");
        }
        showRecordingUi(true);
        if (listener != null) listener.onRecordPath(recordAbsPath);
        beginRecording();
    }


    /**
     * Centres the floating icon over the button in window coordinates, e.g. a 48 px button at
     * (100, 1800) has centre (124, 1824), and a 264 px icon gets translation (-8, 1692).
     */
    private void updateFloatingIcon() {
        voiceButton.getLocationInWindow(location);
        int centerX = location[0] + voiceButton.getWidth() / 2;
        int centerY = location[1] + voiceButton.getHeight() / 2;
        Log.i(TAG, "centerX: " + centerX + "centerY: " + centerY);
        float translationX = centerX - floatingIcon.getWidth() / 2f;
        float translationY = centerY - floatingIcon.getHeight() / 2f;
        floatingIcon.setTranslationX(translationX);
        floatingIcon.setTranslationY(translationY);
    }

    private void updateKeyboardButton(boolean isButtonVisibleNeeded) {
        // Shown only when the host asked for it and the caller reports no text.
        if (isButtonVisibleNeeded && showKeyboardButton) {
            keyboardButton.setVisibility(View.VISIBLE);
        } else {
            keyboardButton.setVisibility(View.GONE);
        }
    }

    private final static int VOICEICON_PRESSED = 103,
            VOICEICON_LOCKED = 104,
            VOICEICON_GENERAL = 101,
            VOICEICON_DOUBLE_TAPPED = 102;

    private void updateVoiceIcon(int id) {
        if (voiceButton == null) return;
        switch (id) {
            // Both general and double-tapped states remove the background and show the plain voice
            // icon; the pressed state changes only the icon and keeps the background.
            case VOICEICON_DOUBLE_TAPPED:
            case VOICEICON_GENERAL: {
                voiceButton.setBackgroundDrawable(null);
                voiceButton.setIconResource(DrawableResources.voiceIcon);
                break;
            }
            case VOICEICON_PRESSED: {
                voiceButton.setIconResource(DrawableResources.voiceIcon);
                break;
            }

            case VOICEICON_LOCKED: {
                voiceButton.setIconResource(DrawableResources.voiceLockedIcon);
                break;
            }
        }
    }

    private void startBlink() {
        // Fades the pulse image from opaque to clear over 700 ms and back, a 1400 ms cycle that
        // repeats until stop or cancel.
        blinkAnimation = new AlphaAnimation(1f, 0f);
        blinkAnimation.setDuration(700L);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        pulseImage.startAnimation(blinkAnimation);
    }

    /**
     * Recording shows the slide layout; otherwise the hint text is shown and the slide layout
     * hidden.
     */
    private void showRecordingUi(boolean show) {
        if (show) {
            hintText.setVisibility(View.GONE);
            slideLayout.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.VISIBLE);
            slideLayout.setVisibility(View.GONE);
        }
    }

    private void updateVoiceVisibility(boolean isVisible) {
        // Visible only when the caller asks for it and canUseVoice() allows it.
        if (isVisible && canUseVoice()) {
            voiceButton.setVisibility(View.VISIBLE);
        } else {
            voiceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the voice button and slide layout by the same delta and keeps the floating icon on the
     * button.
     */
    private void dragVoiceButton(float distanceX) {
        moveButtons(distanceX, distanceX);
        updateFloatingIcon();
        floatingIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The voice button is clamped to [0, screen width - button width]; the slide layout is not
     * clamped, e.g. screen 1080, width 120, x 980, distance -50 gives 1030, clamped to 960.
     */
    private void moveButtons(float vdistanceX, float sdistanceX) {
        float voiceButtonTargetX = voiceButton.getX() - vdistanceX;
        float slideLayoutTargetX = slideLayout.getX() - sdistanceX;

        if (voiceButtonTargetX < 0) {
            voiceButtonTargetX = 0;
        } else if (voiceButtonTargetX > UiUtils.getScreenSize(activity).first - voiceButton.getWidth()) {
            voiceButtonTargetX = UiUtils.getScreenSize(activity).first - voiceButton.getWidth();
        }

        ObjectAnimator translateLayoutX = ObjectAnimator.ofFloat(slideLayout, "x", slideLayout.getX(), slideLayoutTargetX);
        ObjectAnimator translateButtonX = ObjectAnimator.ofFloat(voiceButton, "x", voiceButton.getX(), voiceButtonTargetX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateButtonX, translateLayoutX);
        // Zero duration applies the new positions at once, so drags track the finger.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void moveSlideLayout(float disX) {
        float slideLayoutTargetX = slideLayout.getX() - disX;

        ObjectAnimator translateLayoutX = ObjectAnimator.ofFloat(slideLayout, "x", slideLayout.getX(), slideLayoutTargetX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateLayoutX);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Reports onRecordStop first; uploadRecording may then cancel a short clip, so the listener
     * can get onRecordStop followed by onRecordCancel.
     */
    private void stopRecording() {
        if (listener != null) listener.onRecordStop();
        VoiceRecorder.getInstance().stopRecording(false);
        if (Build.VERSION.SDK_INT != 26) {
            AndroidUtils.setKeepScreenOn(false, activity);
        }
        recording = false;
        uploadRecording();
        showRecordingUi(false);
        blinkAnimation.cancel();
        // Leaves record mode when a gesture flag is still set, such as after the 59.8-second
        // auto-stop; callers that clear the flags first end record mode themselves.
        stopIfRecording();
    }

    private void uploadRecording() {
        String filePath = VoiceRecorder.getInstance().getOutputPath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (activity == null) {
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream inputStream = null;
        long mediaLength = 0;
        try {
            inputStream = new FileInputStream(filePath);
            // Reads metadata through the file descriptor of a stream opened on the output path.
            retriever.setDataSource(inputStream.getFD());
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!StringUtils.isEmpty(durationStr)) {
                mediaLength = Long.parseLong(durationStr);
            }
        } catch (Throwable t) {
            Log.e(TAG, "uploadRecording()", t);
            return;
        } finally {
            IOUtilsCompat.closeQuietly(inputStream);
            try {
                // The retriever is closed with close() from API 29 and with release() before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    retriever.close();
                } else {
                    retriever.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // mediaLength / 1000 is long division, so only clips of at least 1000 ms pass, e.g. 950 ms
        // gives 0 and is cancelled, 1500 ms gives 1 and is reported; a missing duration stays 0
        // and is cancelled.
        if (mediaLength / 1000 > 0.8) { // Discard recordings that are too short
            if (listener != null) listener.onRecordUploaded(filePath, mediaLength);
        } else {
            cancelRecording();
            return;
        }
    }

    /**
     * Builds an unattached bar; attach() must follow before any setter that uses views.
     */
    public static VoiceInputBar create() {
        return new VoiceInputBar();
    }

    /**
     * Stores the activity first because initViews uses it for resources, gestures and the floating
     * icon.
     */
    public VoiceInputBar attach(Activity activity, View view) {
        this.activity = activity;
        initViews(view);
        return this;
    }

    public VoiceInputBar setHint(int res) {
        // Needs attach() first, since inputText is found in initViews.
        inputText.setHint(res);
        return this;
    }

    public VoiceInputBar setListener(Listener listener) {
        // May be set before or after attach, since every listener call checks for null.
        this.listener = listener;
        return this;
    }

    public void stopIfRecording() {
        // Acts only while a long press or double tap mode is active; otherwise nothing changes.
        if (pressHeld || locked) {
            endRecording();
        }
    }

    /** Clears the gesture flags, stops and keeps a running recording, and leaves record mode. */
    private void endRecording() {
        // Flags are cleared before stopRecording so its stopIfRecording call finds none set and
        // does not re-enter.
        pressHeld = false;
        locked = false;
        tapped = false;
        if (recording) {
            stopRecording();
        }
        setRecordingState(false);
    }

    public void setKeyboardSelected(boolean selected) {
        // Changes the state only when it differs; the keyboard button's click reads it to decide
        // whether to hide the keyboard.
        if (keyboardButton != null && keyboardButton.isSelected() != selected) {
            keyboardButton.setSelected(selected);
        }
    }

    public VoiceInputBar setShowKeyboard(boolean showKeyboard) {
        // Stored so later text changes can show the button again when the field empties.
        this.showKeyboardButton = showKeyboard;
        updateKeyboardButton(showKeyboard);
        return this;
    }

    public VoiceInputBar setMentionAdapter(MentionAdapter adapter) {
        // Stored even without an attached view, but the mention listener is installed only after
        // attach.
        this.mentionAdapter = adapter;

        if (inputText != null) {
            inputText.setAdapter(adapter);
            inputText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {

                @Override
                public void onQuery(CharSequence constraint) {
                    if (mentionAdapter != null) {
                        // Each mention query re-filters the adapter with the typed text.
                        mentionAdapter.getFilter().filter(constraint.toString());
                    }
                }

                @Override
                public void onShow() {
                    if (mentionAdapter != null) {
                        MentionUtils.clearAdapter(mentionAdapter);
                    }
                }
            });
        }

        return this;
    }

    public VoiceInputBar setVoiceEnabled(boolean isVoiceEnabled) {
        this.voiceEnabled = isVoiceEnabled;
        // Visibility follows the flag alone here, and updateSendButton then hides send and
        // reserves the voice margin when the field is empty.
        updateVoiceVisibility(isVoiceEnabled);
        updateSendButton(); // make sure hide voice button if voice feature not support.
        return this;
    }

    protected void focusInput(boolean moveFocus) {
        // True focuses the field and shows the keyboard; false, or a null field, hides the
        // keyboard and clears focus.
        if (moveFocus && inputText != null) {
            inputText.requestFocus();
            AndroidUtils.showSoftKeyboard(activity, inputText);
        } else {
            AndroidUtils.hideSoftKeyboard(activity, inputText);
            if (inputText != null) {
                inputText.clearFocus();
            }
        }
    }

    /**
     * Sets recording before starting the recorder and the tick loop, so the first MSG_TIMER_COUNT
     * tick sees it and reschedules.
     */
    public void beginRecording() {
        recording = true;
        if (listener != null) listener.onRecordStart();
        if (Build.VERSION.SDK_INT != 26) {
            AndroidUtils.setKeepScreenOn(true, activity);
        }
        VoiceRecorder.getInstance().startRecording();
        recordStartTime = 0;
        // Runs the first tick immediately, which records the start time and shows 0 elapsed.
        timerHandler.sendEmptyMessage(MSG_TIMER_COUNT);
        startBlink();
    }

    public void reset() {
        // Cancels any recording without reporting it and drops the pending tick, then hides the
        // keyboard.
        if (recording) {
            cancelRecording();
            if (timerHandler != null)
                timerHandler.removeMessages(MSG_TIMER_COUNT);
        }
        focusInput(false);
    }
}
