/*
 * Runs a camera screen that scans for documents: preview frames go to the activity-scoped
 * DocumentScanner view model, and each scan result draws a border and tip on DocDetectView. In
 * auto mode every result asks for exactly one more preview frame, so frames are scanned one at a
 * time, until the scanner flags a frame for capture. Manual capture goes from takePicture to
 * onPictureTaken to queueAddPage. Both paths disable the capture button until a save or crop
 * callback enables it again. On success, the page count view animates and then navigates to the
 * manage screen.
 */
package com.belrazo.binder.ui.scan;

import af.AppSession;

import android.graphics.Point;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.res.AnimRes;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.PluralRes;
import app.res.StringRes;
import app.ui.base.BaseViewFragment;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.util.Log;

import androidx.core.view.ViewCompat;
import androidx.navigation.Navigation;

public class ScanDocFragment extends BaseViewFragment {
    private static final String TAG18 = ScanDocFragment.class.getSimpleName();
    private DocScanFlashView flashView;
    private ImageButton albumButton;
    private TextView autoButton;
    private DocumentScanner viewModel;
    private CameraView cameraView;
    private TextView countText;
    private ImageButton captureButton;
    private DocDetectView detectView;
    private CaptureFeedback feedback;

    /**
     * If takePicture throws, the feedback and the disabling are skipped, so the button stays
     * usable.
     */
    private final View.OnClickListener captureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                cameraView.takePicture();
                feedback.showFeedback();
                captureButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cancelling goes through the view model; this fragment does nothing else for it.
     */
    private final View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewModel.cancelScan();
        }
    };

    private final View.OnClickListener countClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateCountView();
        }
    };

    /**
     * setAutoMode has already stored the flipped value, so the check reads the new mode: turning
     * auto on requests a first frame to start the scan loop, and turning it off hides the border
     * overlay.
     */
    private final View.OnClickListener autoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setAutoMode(!viewModel.isAutoCapture());

            if (viewModel.isAutoCapture()) {
                stopPreview();
            } else {
                detectView.hide();
            }
        }
    };

    private final DocumentScanner.ScanCallback scanCallback = new DocumentScanner.ScanCallback() {
        // Maps a scan result code to a tip string; codes other than 2, 3 and 4, including 0, get
        // the default tip.
        private int stringFor(int result) {
            switch (result) {
                case 2:
                    return StringRes.scanTipShaking;
                case 4:
                    return StringRes.scanTipReady;
                case 3:
                    return StringRes.scanTipAdjust;
                default:
                    return StringRes.scanTipDefault;
            }
        }

        @Override
        public void onScanResult(int result, Point[] corners, boolean isTakePicture) {
            if (getContext() == null) {
                return;
            }

            if (!viewModel.isAutoCapture()) {
                detectView.hide();
                return;
            }
            // 0: no document border detected
            if (result == 0) {
                // Clearing the corners lets the detect view show the tip without a border.
                corners = null;
            }
            int borderColor = 4 == result ? ColorResources.scanBorderReady : ColorResources.scanBorderDefault;
            int res = stringFor(result);

            Log.d(TAG18, "onScanned: points={}, text={}", corners, getString(res));
            detectView.show(corners, borderColor, getString(res));
            if (isTakePicture) {
                cameraView.stop();
                feedback.showFeedback();
                captureButton.setEnabled(false);
            } else {
                stopPreview();
            }
        }

        @Override
        public void onCropResult(boolean success) {
            if (success) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        feedback.hideFeedback();
                        animateCountView();
                    }
                }, 1000);
            } else {
                cameraView.start();
            }

            captureButton.setEnabled(true);
        }

    };

    private final CameraView.PreviewCallback previewCallback =
            new CameraView.PreviewCallback() {
                @Override
                public void onDataAvailable(byte[] data, int format, int width, int height,
                                            int displayOrientation) {
                    // Frames that are null, or whose format code is not 1, are logged and dropped;
                    // no further frame is requested for them.
                    if (data == null) {
                        Log.w(TAG18, "onDataAvailable, data is null!");
                        return;
                    }
                    if (format != 1) {
                        Log.w(TAG18, "onDataAvailable, unsupported camera type: {}", format);
                        return;
                    }
                    Size imageSize = new Size(width, height);
                    // The frame size in camera pixels and the view size in screen pixels are
                    // passed together with displayOrientation, so the scanner can relate the two.
                    Size viewSize = new Size(cameraView.getWidth(), cameraView.getHeight());
                    Log.d(TAG18, "onDataAvailable, imageSize={}, viewSize={}, displayOrientation={}", imageSize, viewSize, displayOrientation);
                    viewModel.queueScan(data, imageSize, viewSize, displayOrientation, scanCallback);
                }

            };

    /**
     * Handles the result of queueAddPage for a manual capture: a saved page leads to the count
     * animation and navigation, and a failed save restarts the camera. Either way the capture
     * button is enabled again.
     */
    private final DocumentScanner.SaveCallback pictureCallback = new DocumentScanner.SaveCallback() {
        @Override
        public void onResult(boolean success) {
            if (getView() == null) {
                return;
            }
            if (success) {
                animateCountView();
            } else {
                cameraView.start();
            }

            captureButton.setEnabled(true);
        }
    };

    private final CameraView.Callback cameraCallback =
            new CameraView.Callback() {
                @Override
                public void onCameraOpened(CameraView view) {
                    Log.d(TAG18, "onCameraOpened");
                    // The preview callback is attached only while the camera is open and removed
                    // in onCameraClosed, so no frame reaches the scanner from a closed camera.
                    cameraView.setManualPreviewCallback(previewCallback);
                }

                @Override
                public void onPictureTaken(CameraView view, byte[] data) {
                    Log.d(TAG18, "onPictureTaken");
                    viewModel.queueAddPage(data, pictureCallback);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posting the stop lets it run after this callback has returned, not
                            // inside it.
                            cameraView.stop();
                        }
                    });
                }

                @Override
                public void onCameraClosed(CameraView view) {
                    cameraView.setManualPreviewCallback(null);
                }
            };

    private final DocScanFlashView.OnFlashModeChangedListener flashChangeListener = new DocScanFlashView.OnFlashModeChangedListener() {
        @Override
        public void onFlashModeChanged(int newMode) {
            // The mode is stored in the view model so that onResume can restore it on the flash
            // view.
            viewModel.setMode(newMode);
            cameraView.setFlash(newMode);
        }
    };

    /**
     * Built without a Looper argument, this Handler uses the looper of the thread that constructs
     * the fragment, and all posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate; it only decides whether the count text is shown and what it says.
     */
    private int pageCount = 0;

    /**
     * Posts a request for one more preview frame, delivered through previewCallback, but only
     * while the camera is open.
     */
    private void stopPreview() {
        if (cameraView.isCameraOpened()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraView.requestPreviewFrame();
                }
            });
        }
    }

    private void setAutoMode(boolean auto) {
        // changed is used only in the log; the button is restyled even when the mode is unchanged.
        boolean changed = viewModel.isAutoCapture() != auto;
        viewModel.setAutoCapture(auto);
        autoButton.setBackgroundResource(auto ? DrawableResources.autoButtonOnBackground : DrawableResources.autoButtonOffBackground);
        int color = getResources().getColor(auto ? ColorResources.autoButtonOnText : ColorResources.autoButtonOffText);
        autoButton.setTextColor(color);
        Log.d(TAG18, "changed={}, auto={}, open={}", changed, auto, cameraView.isCameraOpened());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Scoping the view model to the activity keeps pages, flash mode and auto mode across
            // fragment recreation.
            viewModel = new ViewModelProvider(getActivity()).get(DocumentScanner.class);
            pageCount = viewModel.getPages().size();
        }
        Log.d(TAG18, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG18, "onCreateView");
        return inflater.inflate(LayoutRes.fragmentScanDoc, container, false);
    }

    @Override
    public void onPause() {
        Log.d(TAG18, "onPause");
        super.onPause();
        // The camera is released while the fragment is paused; onResume starts it again.
        cameraView.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the shutter sound. onViewCreated builds a new CaptureFeedback if the view is
        // created again.
        feedback.release();
    }

    @Override
    public void onResume() {
        Log.d(TAG18, "onResume");
        super.onResume();
        // Restores the stored flash mode on the flash view before the camera starts.
        flashView.setFlashMode(viewModel.getMode());
        if (!cameraView.isCameraOpened()) {
            try {
                cameraView.start();
            } catch (Exception e) {
                Log.w(TAG18, "Open Camera failed!", e);
                // If the camera cannot be opened, the scan is cancelled instead of leaving a blank
                // preview.
                viewModel.cancelScan();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG18, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        flashView = view.findViewById(IdRes.scanFlashView);
        flashView.setOnFlashModeChangedListener(flashChangeListener);
        autoButton = view.findViewById(IdRes.scanAutoButton);
        autoButton.setOnClickListener(autoClickListener);
        cameraView = view.findViewById(IdRes.scanCameraView);
        detectView = view.findViewById(IdRes.scanDetectView);
        detectView.setTextView(view.findViewById(IdRes.scanDetectText));
        captureButton = view.findViewById(IdRes.scanCaptureButton);
        captureButton.setOnClickListener(captureClickListener);
        albumButton = view.findViewById(IdRes.scanAlbumButton);
        albumButton.setOnClickListener(albumClickListener);
        cameraView.addCallback(cameraCallback);
        countText = view.findViewById(IdRes.scanCountText);
        countText.setOnClickListener(countClickListener);
        if (pageCount > 0) {
            countText.setVisibility(View.VISIBLE);
            // The plural string takes pageCount both to pick the form and as its argument, so a
            // count of 3 chooses the plural form and shows 3.
            countText.setText(getResources().getQuantityString(PluralRes.scannedPageCount, pageCount, pageCount));
        } else {
            countText.setVisibility(View.GONE);
        }
        feedback = new CaptureFeedback(
                view.findViewById(IdRes.scanHintView),
                view.findViewById(IdRes.scanFlashOverlay)
        );
        // Runs last because it needs autoButton and cameraView, so the button shows the stored
        // mode whenever the view is created.
        setAutoMode(viewModel.isAutoCapture());
    }

    private void animateCountView() {
        // The pages taken so far are reviewed on the manage screen.
        ViewCompat.animate(countText)
                .withEndAction(() -> Navigation.findNavController(countText).navigate(IdRes.manage_doc_fragment))
                .start();
    }

    /**
     * Groups the capture feedback: a shutter sound, the hint view and a flash overlay, all shown
     * together and hidden together.
     */
    private class CaptureFeedback {
        private View hintView;
        private View flashOverlay;
        private MediaActionSound sound = new MediaActionSound();

        CaptureFeedback(@NonNull View hintView, @NonNull View flashOverlay) {
            this.hintView = hintView;
            this.flashOverlay = flashOverlay;
        }

        void showFeedback() {
            // One MediaActionSound is reused for every capture until the view is destroyed.
            if (sound != null) {
                sound.play(MediaActionSound.SHUTTER_CLICK);
            }

            AppSession.showView(hintView, 0L);
            // The overlay is made visible before its animation starts and stays visible until
            // hideFeedback.
            flashOverlay.setVisibility(View.VISIBLE);
            Animation flash =
                    AnimationUtils.loadAnimation(getActivity(), AnimRes.captureFlash);
            flashOverlay.startAnimation(flash);
        }

        void hideFeedback() {
            // In this fragment, hideFeedback is called only after a successful crop. Animations
            // are cleared before the views are hidden, so none keeps running on a gone view.
            hintView.clearAnimation();
            flashOverlay.clearAnimation();
            hintView.setVisibility(View.GONE);
            flashOverlay.setVisibility(View.GONE);
        }

        void release() {
            if (sound != null) {
                sound.release();
                // Setting the sound to null makes later showFeedback calls silent and makes a
                // second release do nothing.
                sound = null;
            }
        }

    }
}
