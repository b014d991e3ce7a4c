/*
 * Collects the signer's name, initials and signature image for a binder's signature file, and
 * enables Done only when all three are present. The signature comes either from the editor
 * activity, as a file path stored as the AnnotationState placeholder, or from a bitmap rendered
 * from the typed name in the font last picked in that editor. Done sends the display name to the
 * presenter; showRenameResult saves any text-rendered bitmap and then the initials, and
 * showUploadSuccess then opens the eSign screen or navigates to signing at the file. The font id
 * survives recreation through Icepick, and each listener and bus registration made in
 * onViewCreated is undone in onDestroyView.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.util.Log;

import app.actionobject.ActionObjectSubscriber;
import app.annotation.AnnotationState;
import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.BaseViewFragment;
import app.kit.ApplicationDelegate;
import app.signature.SignatureModel;

import app.result.contract.ContactPickerContract;

import theme.ThemeUtils;

import esign.SignaturePresenterContract;
import esign.SignatureView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import app.meetings.model.BusEvent;

import icepick.Icepick;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.model.Board;
import app.model.SignatureFile;
import app.model.UserProfile;

import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.meet3.MyProfileInteractorImpl;

import signature.SignatureDialogFragment;
import signature.SignaturePresenter;
import signature.SignaturePresenterImpl;

import app.util4.ImageLoadUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * As the SignatureView, it receives the presenter's show* callbacks. Its own TextWatcher methods
 * serve the initials field only, while the name field uses a separate watcher.
 */
public class SignatureInitialsFragment extends BaseViewFragment implements SignatureView, View.OnClickListener, TextWatcher,
        View.OnFocusChangeListener, BaseFragmentHostActivity.BackInterceptor {
    private static final String TAG = SignatureInitialsFragment.class.getSimpleName();
    /**
     * Created in onCreate, attached to this view in onViewCreated, detached in onDestroyView and
     * destroyed in onDestroy.
     */
    private SignaturePresenterContract signaturePresenter;
    private TextInputEditText initialsEditText;
    private TextInputEditText nameEditText;
    private ImageView signatureImageView;
    private Board binderObject;
    private SignatureFile signatureFile;
    /**
     * Subscribed to the signature file in onViewCreated, then cleaned up and cleared in
     * onDestroyView.
     */
    private ActionObjectSubscriber signatureLoader;
    private MaterialButton doneButton;
    /**
     * Writes the text-rendered bitmap under the app data path and exports it as a file path before
     * upload.
     */
    private SignatureModel signatureBitmapStore;

    /**
     * Time in milliseconds of the last editor launch; openEditSignature ignores taps within 2000
     * ms of it.
     */
    private long lastLaunchTime = 0;

    /**
     * Pushes an exported signature file to the user's stored signature when signing is not
     * anonymous.
     */
    private SignaturePresenter signatureOperator;
    /**
     * Read from the arguments. It decides whether upload success opens the eSign screen, whether
     * back is intercepted, and it suppresses the cancel dialog.
     */
    private boolean signNow;
    /**
     * Signature rendered from the typed name. It is recycled and cleared whenever it is
     * re-rendered, when the editor returns a file and when the view is destroyed.
     */
    private Bitmap textSignatureBitmap;
    /**
     * When true, the initials are not prefilled, no signature path is requested, and an exported
     * text signature becomes only the placeholder instead of being sent through signatureOperator.
     */
    private boolean anonymousSign;

    private void onNavigationClicked(View v) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new BusEvent(222));
        getHostActivity().finish();
    }

    private void showDiscardDialog() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(StringRes.discard_change)
                .setMessage(StringRes.discard_change_msg)
                .setCancelable(false)
                .setPositiveButton(StringRes.Don_t_save, this::onDiscardConfirmed)
                .show();
    }

    // Clean up existing signature bitmap cache
    private void recycleTextSignature() {
        // The hasTextSignature check keeps a missing or already-recycled bitmap from being
        // recycled again. Clearing the field lets later checks see that no text signature exists.
        if (hasTextSignature()) {
            textSignatureBitmap.recycle();
            textSignatureBitmap = null;
        }
    }

    private void showCancelDialog() {
        // When signing now, the cancel dialog is skipped entirely, so showTitle for a non-user
        // binder shows nothing.
        if (signNow) return;

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(StringRes.signature_not_setup_msg,
                        getString(StringRes.product_name)))
                .setMessage(StringRes.please_setup_signature)
                .setNegativeButton(StringRes.Don_t_save, this::finishAfterCancel)
                .show();
    }

    private void finishAfterCancel(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void showErrorDialog(Board object) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // The message is the workspace or binder label, chosen by isUserType, while the title
        // formats the product name into the deleted-binder text.
        String titleRes = getString(object.isUserType() ? StringRes.workspace : StringRes.binder);

        builder.setTitle(getString(StringRes.binder_deleted_msg, getString(StringRes.product_name)))
                .setCancelable(false)
                .setMessage(titleRes)
                .setNegativeButton(StringRes.Don_t_save, this::finishAfterErrorDialog);
        builder.show();
    }

    private void finishAfterErrorDialog(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void showSignatureRequiredDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringRes.accept_request)
                .setMessage(StringRes.unable_open_file)
                .setNegativeButton(StringRes.Don_t_save, this::finishAfterRequired)
                .show();
    }

    private void finishAfterRequired(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /**
     * True only for a bitmap that exists and has not been recycled, since a recycled bitmap can be
     * neither shown nor compressed.
     */
    private boolean hasTextSignature() {
        return textSignatureBitmap != null && !textSignatureBitmap.isRecycled();
    }

    /**
     * Done is enabled only when the trimmed name and initials are both non-empty and a signature
     * exists, either as the placeholder path or as a live text bitmap. A name of "  " counts as
     * empty, and a field that is not yet bound counts as missing.
     */
    private void updateDoneButton() {
        boolean hasName = nameEditText != null && !TextUtils.isEmpty(nameEditText.getText().toString().trim());
        boolean hasInitials = initialsEditText != null && !TextUtils.isEmpty(initialsEditText.getText().toString().trim());
        boolean hasSignature = !TextUtils.isEmpty(AnnotationState.getInstance().getPlaceholder()) || hasTextSignature();

        if (doneButton != null) {
            doneButton.setEnabled(hasInitials && hasSignature && hasName);
        }
    }

    @Override
    public void onClick(View v) {
        // Done only pushes the display name here; the signature and initials are saved in
        // showRenameResult.
        if (v.getId() == IdRes.btn_done) {
            signaturePresenter.setDisplayName(nameEditText.getText().toString());
        } else if (v.getId() == IdRes.tv_signature || v.getId() == IdRes.iv_edit_signature || v.getId() == IdRes.tv_signature_bg) {
            openEditSignature();
        }
    }

    private void createTextSignature(String text) {
        // The old bitmap is recycled before the font check, so typing while no font has been
        // picked (id 0) drops any earlier text signature instead of keeping it.
        recycleTextSignature();

        Log.i(TAG, "createTextSignature: mLastFontId={}", mLastFontId);

        if (mLastFontId == 0) {
            return;
        }

        // An empty name falls back to the presenter's display name, so clearing the field still
        // renders a signature once a font is set.
        if (TextUtils.isEmpty(text) && signaturePresenter != null) {
            text = signaturePresenter.getDisplayName();
        }

        textSignatureBitmap = SignatureModel.createTextBitmap(text,
                ResourcesCompat.getFont(requireContext(), mLastFontId));

        signatureImageView.setImageBitmap(textSignatureBitmap);
    }

    @Override
    public void showTitle(String title) {
        // The title argument is ignored; the dialog shown depends only on whether the binder is a
        // user type.
        if (binderObject.isUserType()) {
            showSignatureRequiredDialog();
        } else {
            showCancelDialog();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Font resource id returned by the editor, where 0 means none has been picked. It has package
     * access so the generated Icepick injector can read and write it.
     */
    int mLastFontId = 0;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit to the initials re-requests the signature path; the return value is not used
        // here.
        if (signaturePresenter != null) {
            signaturePresenter.getSignaturePath();
        }
    }

    private final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change to the name: it re-renders the text signature first, so
            // updateDoneButton sees the new bitmap.
            createTextSignature(nameEditText.getText().toString());
            updateDoneButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /*
     * Handles bus events for the signature file.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent e) {
        // Reacts only to type 227 events whose data is this very SignatureFile instance, compared
        // by reference rather than with equals.
        if (e.getType() == 227 && (SignatureFile) e.getData() == signatureFile) {
            showDiscardDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present, but both value objects are optional; a missing one leaves
        // binderObject or signatureFile null.
        Bundle arg = getArguments();

        BinderObjectVO binderObjectVO = Parcels.unwrap(arg.getParcelable("BinderObjectVO"));
        if (binderObjectVO != null) {
            binderObject = binderObjectVO.toBinderObject();
        }

        BinderFileVO binderFileVO = Parcels.unwrap(arg.getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }

        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymousSign = getArguments().getBoolean("key_anonymous_sign", false);
        // Restores mLastFontId after the arguments are read; with no saved state the injector
        // returns without changing it.
        Icepick.restoreInstanceState(this, savedInstanceState);

        signatureBitmapStore = new SignatureModel(ApplicationDelegate.getDataPath(), false);

        // The presenter is bound to the signature file before initSignatureFiles runs with the
        // binder.
        signaturePresenter = new esign.SignaturePresenter();
        ((esign.SignaturePresenter) signaturePresenter).bindModel(signatureFile);

        signaturePresenter.initSignatureFiles(binderObject);

        signatureOperator = new SignaturePresenterImpl();
        signatureOperator.bindModel(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.dialog_signature_initials, container, false);
        // The touch listener hides the keyboard when a touch lands outside the initials field.
        contentView.setOnTouchListener(this::onFormTouch);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (signaturePresenter != null) {
            signaturePresenter.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each step here reverses a registration from onViewCreated: text watchers, bitmap,
        // presenter view, loader and bus.
        initialsEditText.removeTextChangedListener(this);
        nameEditText.removeTextChangedListener(nameTextWatcher);

        recycleTextSignature();

        if (signaturePresenter != null) {
            signaturePresenter.detachView();
        }

        if (signatureLoader != null) {
            signatureLoader.cleanup();
            signatureLoader = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes mLastFontId through the generated injector so onCreate can restore it.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so each view lifetime has exactly one
        // registration.
        EventBus.getDefault().register(this);

        Toolbar toolbar = view.findViewById(IdRes.tool_bar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        initialsEditText = contentView.findViewById(IdRes.et_initials);
        initialsEditText.addTextChangedListener(this);
        nameEditText = contentView.findViewById(IdRes.et_name);
        nameEditText.addTextChangedListener(nameTextWatcher);
        ConstraintLayout signatureLayout = contentView.findViewById(IdRes.tv_signature_bg);
        try {
            // With a window that is not focused, the layout shows the light rounded rectangle.
            // When focused, it shows the stroked rectangle in the theme's secondary colour. Any
            // exception here, such as the drawable not being a GradientDrawable, is only logged
            // and leaves the layout's default background.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{-android.R.attr.state_window_focused},
                    ApplicationDelegate.getDrawable(DrawableResources.rounded_rect_light));
            GradientDrawable focused = (GradientDrawable) ApplicationDelegate.getDrawable(DrawableResources.rounded_rect_stroke);
            focused.setStroke(ApplicationDelegate.getDimensionPixelSize2(DimenIds.spacing), ThemeUtils.getThemeColor(signatureLayout, ColorRes.colorSecondary));
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
            signatureLayout.setBackground(stateListDrawable);
        } catch (Exception e) {
            Log.e(TAG, "set background error");
        }
        signatureLayout.setOnClickListener(this);
        signatureLayout.setOnFocusChangeListener(this);
        signatureImageView = contentView.findViewById(IdRes.tv_signature);
        signatureImageView.setOnClickListener(this);
        ImageView signatureCaptureImageView = contentView.findViewById(IdRes.iv_edit_signature);
        signatureCaptureImageView.setOnClickListener(this);
        doneButton = contentView.findViewById(IdRes.btn_done);
        doneButton.setOnClickListener(this);

        if (signaturePresenter != null) {
            // The view is attached before the prefill so presenter callbacks such as
            // showSignaturePath have a target. updateDoneButton then sets Done's initial state in
            // both the anonymous and the named case.
            signaturePresenter.attachView(this);

            if (!anonymousSign) {
                setInitialsText(signaturePresenter.getSignatureId());
                signaturePresenter.getSignaturePath();
            }
            updateDoneButton();
        }

        signatureLoader = new ActionObjectSubscriber();
        signatureLoader.subscribe(signatureFile);
    }

    @Override
    public void showUploadSuccess() {
        if (signNow) {
            // Signing now opens the eSign screen with the object id, the file and mode 3;
            // otherwise it opens signing at the file with the page feed sequence argument,
            // defaulting to 0, and finishes the host.
            startActivity(ESignActivity.createIntentBasic(requireContext(), binderObject.getObjectId(), signatureFile, 3));
        } else {
            Navigator.navigateToSignAtFile(getHostActivity(), binderObject, signatureFile, false, getArguments().getLong("file_page_feed_sequence", 0L));
            UiUtils.finishActivity(getHostActivity());
        }
    }

    @Override
    public void showSignatureUpdated() {
        requireActivity().finish();
    }

    @Override
    public void showSignaturePath(String signPath) {
        // The path is stored as the placeholder first, so updateDoneButton counts it as a
        // signature even before the view exists.
        AnnotationState.getInstance().setPlaceholder(signPath);
        if (signatureImageView != null) {
            Glide.with(SignatureInitialsFragment.this).load(signPath).into(signatureImageView);
        }

        updateDoneButton();
    }

    public void setInitialsText(String name) {
        if (initialsEditText != null) {
            initialsEditText.setText(name);

            // Puts the cursor at the end of the prefilled initials; a null or empty name leaves
            // the selection alone.
            if (!TextUtils.isEmpty(name)) {
                initialsEditText.setSelection(name.length());
            }
        }
    }

    @Override
    public void showDocumentChanged() {
        showErrorDialog(binderObject);
    }

    @Override
    public void showError() {
        // A pending signee whose user is not the host gets the error dialog. Every other case gets
        // a toast, including no pending signee or no user.
        if (signatureFile.getPendingSignee() != null) {
            UserProfile userProfile = signatureFile.getPendingSignee().getUser();
            if (userProfile != null && !userProfile.isHost()) {
                showErrorDialog(binderObject);
                return;
            }
        }

        Toast.makeText(ApplicationDelegate.getContext(), StringRes.An_error_occurred, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showRenameResult() {
        // A text-rendered bitmap is saved and exported only when both the store and the operator
        // exist, and the exported path is used only if it names an existing file. Anonymous
        // signing sets that path as the placeholder; otherwise it becomes the user's signature,
        // limited to the profile's max size.
        if (hasTextSignature()) {
            if (signatureBitmapStore != null && signatureOperator != null) {
                // Save signature bitmap to local file
                signatureBitmapStore.saveSignatureImage(textSignatureBitmap);
                // Update signature
                String signPath = signatureBitmapStore.exportSignatureFile();

                if (!TextUtils.isEmpty(signPath)) {
                    File file = new File(signPath);
                    if (file.isFile() && file.exists()) {
                        if (anonymousSign) {
                            AnnotationState.getInstance().setPlaceholder(signPath);
                        } else {
                            signatureOperator.updateUserSignature(signPath, MyProfileInteractorImpl.getInstance().getMaxSize());
                        }
                    }
                }
            }
        }

        // Reached on every branch, so the initials are saved whether or not a text signature was
        // handled above.
        signaturePresenter.saveSignature(initialsEditText.getText().toString(),
                MyProfileInteractorImpl.getInstance().getMaxSize(), anonymousSign);
    }

    @Override
    public void showDisplayName(String name) {

        // An empty name is ignored so the field keeps its text. Setting a name fires
        // nameTextWatcher, which re-renders the text signature.
        if (!TextUtils.isEmpty(name)) {
            nameEditText.setText(name);
        }

    }

    /*
     * Launches the signature editor and receives the chosen signature.
     */
    private final ActivityResultLauncher<Intent> editSignatureLauncher =
            registerForActivityResult(new ContactPickerContract(), this::onEditSignatureResult);

    private void onEditSignatureResult(ActivityResult result) {
        Log.d(TAG, "mEditSignatureLauncher result={}", result);

        // Only RESULT_OK with data is handled. The returned font id defaults to 0, the returned
        // path becomes the placeholder, and the text bitmap is dropped so the editor's file is the
        // signature. Done is only refreshed when the image view exists.
        if (result.getResultCode() == Activity.RESULT_OK) { // RESULT_OK
            Intent data = result.getData();
            if (data != null) {
                mLastFontId = data.getIntExtra("font_id", 0);
                String signPath = data.getStringExtra("KEY_SIGN_FILE_PATH");
                AnnotationState.getInstance().setPlaceholder(signPath);

                // Clean up local signature bitmap cache
                recycleTextSignature();

                if (signatureImageView != null) {
                    ImageLoadUtil.loadImageDefault(signPath, 0, 0,
                            signatureImageView.getWidth(), signatureImageView.getHeight(), signatureImageView);
                    updateDoneButton();
                }
            }
        }
    }

    private void openEditSignature() {
        long currentTime = System.currentTimeMillis();
        // A second tap within 2000 ms does nothing: a launch at t=10000 ignores a tap at 11500 (a
        // difference of 1500) but accepts one at 12001. lastLaunchTime is set only after the
        // launch.
        if (currentTime - lastLaunchTime > 2000) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("isAnonymous", anonymousSign);
            bundle.putString("full_name", nameEditText.getText().toString());

            // The last font and the temporary image are passed only when they exist, so the editor
            // can start from the current text signature.
            if (mLastFontId != 0) {
                bundle.putInt("last_font_id", mLastFontId);
            }

            Uri filePath = createTextSignatureUri();
            if (filePath != null) {
                bundle.putParcelable("temp_text_signature_uri", filePath);
            }

            UiUtils.launchStackActivity(getHostActivity(), editSignatureLauncher, MXSignActivity.class, SignatureDialogFragment.class.getName(), bundle);
            lastLaunchTime = System.currentTimeMillis();
        }
    }

    /**
     * Writes the bitmap as a lossless PNG to one fixed cache file, replacing any earlier content.
     * It returns null only when there is no bitmap; the path is still returned when the bitmap was
     * recycled or the write threw an IOException.
     */
    private Uri createTextSignatureUri() {
        if (textSignatureBitmap == null) {
            Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }

        String fileName = "temp_text_signature.png";
        File file = new File(getContext().getCacheDir(), fileName);
        try {
            if (!file.exists()) file.createNewFile();
            if (!textSignatureBitmap.isRecycled()) {
                FileOutputStream fos = new FileOutputStream(file);
                textSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.parse(file.getAbsolutePath());
    }

    /**
     * Bounds come from the field's screen location: h holds x plus the width and w holds y plus
     * the height. The strict comparisons treat touches on the edge as outside, and an unbound
     * field returns false.
     */
    private boolean isTouchOutsideInput(MotionEvent event) {
        if (initialsEditText != null) {
            int[] l = {0, 0};
            initialsEditText.getLocationOnScreen(l);
            int x = l[0];
            int y = l[1];
            int w = initialsEditText.getHeight() + y;
            int h = initialsEditText.getWidth() + x;
            return !((event.getRawX() > x) && (event.getRawX() < h)
                    && (event.getRawY() > y) && (event.getRawY() < w));
        }
        return false;
    }

    private boolean onFormTouch(View v, MotionEvent event) {
        if (isTouchOutsideInput(event)) {
            UiUtils.hideKeyboard(getHostActivity());
        }

        // Returning false leaves the touch unconsumed, so other handlers still receive it.
        return false;
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        if (signaturePresenter != null) {
            // Confirming the cancel only asks the presenter to sync the signature; nothing here
            // finishes the screen.
            signaturePresenter.syncSignature();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // When signing now, back shows a confirmation and returns true to consume the press;
        // choosing not to cancel just closes the dialog. Otherwise false lets the host handle
        // back.
        if (signNow) {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(StringRes.cancel_eSign_process)
                    .setMessage(StringRes.cancel_eSign_process_details)
                    .setPositiveButton(StringRes.Discard, this::onCancelConfirmed)
                    .setNegativeButton(StringRes.Don_t_cancel, null)
                    .show();
            return true;
        }

        return false;
    }
}
