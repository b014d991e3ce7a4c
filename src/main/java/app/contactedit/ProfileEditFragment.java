/*
 * Lets the user edit a member's display name, title and avatar, and hands the save to an
 * AccountPresenter. The presenter built in the constructor is attached in onViewCreated, which
 * calls back into showAccount to fill the fields and decide which parts are editable. Avatar
 * changes pass through onActivityResult: a camera or gallery result leads to a crop, and the crop
 * result leads to setAvatarBitmap, which keeps three compressed images until save. Text edits and
 * avatar changes both end in updateSaveBtnState, which enables the toolbar save item only while
 * hasChanges sees a difference from the presenter's member. The presenter reports back through
 * onSuccess or showUpdateError, and onSuccess passes the outcome on to the EditListener.
 */
package app.contactedit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.files.FileInfo;
import app.kit.ApplicationDelegate;
import app.model.BinderEntity;
import app.model.Member;
import app.model.OrgConfig;
import app.res.IdRes;
import app.res.IntegerRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.base.PresenterFragment;
import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;
import app.util4.ImageRecycler;
import app.util4.BitmapUtil;
import app.util4.CameraIntents;
import app.util4.FileHelper;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;
import app.util5.SessionDisplayUtil;
import permission.PermissionRequester;

public class ProfileEditFragment extends PresenterFragment<AccountPresenter> implements AccountView {
    private static final String TAG = ProfileEditFragment.class.getSimpleName();
    private MenuItem menuItemSave;
    private MXAvatarImageView ivAvatar;
    private TextInputEditText etName;
    private TextInputEditText etTitle;
    private EditText etOrgName;
    private View nameEdit;
    private View orgEdit;
    private View txOrgHint;
    private TextWatcher nameWatcher;
    private EditListener listener;
    /**
     * The three avatar fields are always set together by setAvatarBitmap and passed unchanged to
     * updateCredentials; while all are null the presenter sends no avatar request.
     */
    private String mediumAvatarPile;
    private String largeAvatarPile;
    private String thumbnailAvatarPile;

    /**
     * Set when a cropped image reaches setAvatarBitmap and never cleared, so after any image is
     * applied save stays enabled unless the name field is empty.
     */
    private boolean isImageChange = false;
    /**
     * Degrees to rotate the cropped bitmap: reset to 0 on each avatar tap, set from the camera
     * file in the camera branch, and on API 24+ replaced by the crop output's own rotation.
     */
    private int mRotation = 0;

    public ProfileEditFragment() {
        this.presenter = new ProfileEditPresenterImpl();
    }

    /**
     * The success and error callbacks both show initials from the first and last name, but only
     * success passes a file path; progress callbacks are ignored, and nothing loads while ivAvatar
     * is unbound.
     */
    private void loadAvatar(Member assignee) {
        String firstName = assignee.getFirstName();
        String lastName = assignee.getLastName();
        if (this.ivAvatar != null) {
            AvatarUtil.loadAvatarSmall(assignee, new BinderEntity.AssigneeListener() {
                public void onStringProperty(String binderId, String filePath) {
                    ProfileEditFragment.this.ivAvatar.showAvatarPlaceholder(filePath, ActorNameUtils.buildInitials(firstName, lastName));
                }

                public void onLongProperty(String binderId, long current, long total) {
                }

                public void onIntProperty(String binderId, int errorCode, String errorMessage) {
                    ProfileEditFragment.this.ivAvatar.showAvatarPlaceholder(null, ActorNameUtils.buildInitials(firstName, lastName));
                }
            });
        }

    }

    /**
     * Anchors the options popup to the avatar; returning true consumes the click even for an id
     * that matches neither item.
     */
    private void showAvatarMenu() {
        PopupMenu popupMenu = new PopupMenu(this.getContext(), this.ivAvatar);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == IdRes.menu_take_photo) {
                    ProfileEditFragment.this.takePhoto();
                } else if (id == IdRes.menu_pick_photo) {
                    ProfileEditFragment.this.pickPhotoFromGallery();
                }

                return true;
            }
        });
        popupMenu.inflate(MenuRes.avatar_options);
        popupMenu.show();
    }

    /**
     * The 400 by 400 figures in the message are the same bounds the gallery branch passes to
     * isLargeEnough.
     */
    private void showSmallImageError() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getActivity());
        builder.setTitle(StringRes.image_too_small_title)
                .setMessage(ApplicationDelegate.getFormattedString(StringRes.image_too_small_message, new Object[]{400, 400}))
                .setPositiveButton(StringRes.small_image_dialog_button, null);
        builder.show();
    }

    /**
     * The dialog can't be cancelled, so it closes only through the button, which puts focus back
     * in the name field for correction.
     */
    private void showNameTooLongError() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(StringRes.name_too_long_title)
                .setMessage(StringRes.name_too_long_message)
                .setPositiveButton(StringRes.error_dialog_button, (dialog, which) -> etName.requestFocusFromTouch())
                .setCancelable(false);
        builder.show();
    }

    /**
     * Request code 2 is the one onActivityResult routes to the gallery branch; nothing happens
     * while the fragment is detached.
     */
    private void pickPhotoFromGallery() {
        Log.d(TAG, "clickOnPickPhoto");
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            permissionHelper.requestForCode(activity, 20151, new PermissionRequester.PermissionCallback() {
                public void onPermissionResult(int permission) {
                    FileHelper.openImagePicker(ProfileEditFragment.this, 2, false);
                }
            });
        }

    }

    /**
     * Request code 3 is matched in onActivityResult, which then looks for taken_picture.jpg under
     * the app data path.
     */
    private void takePhoto() {
        Log.d(TAG, "clickOnTakePhoto()");
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            permissionHelper.requestForCode(activity, 20170, new PermissionRequester.PermissionCallback() {
                public void onPermissionResult(int permission) {
                    CameraIntents.takePicture(ProfileEditFragment.this, 3);
                }
            });
        }

    }

    /**
     * Null and empty count as equal. For example, origin null with current "" gives false, origin
     * "A" with current "" gives true, and origin null with current "B" gives true.
     */
    private boolean isValueChanged(String origin, String current) {
        if (!TextUtils.isEmpty(origin)) {
            return !origin.equals(current);
        } else if (!TextUtils.isEmpty(current)) {
            return !current.equals(origin);
        } else {
            return false;
        }
    }

    /**
     * An empty trimmed name always disables save, even if the title or avatar differ; otherwise
     * the name is checked, then the title, and the avatar flag decides only when both match.
     */
    private boolean hasChanges() {
        String inputName = this.etName.getText().toString().trim();
        Member member = this.presenter.getAccount();
        if (TextUtils.isEmpty(inputName)) {
            return false;
        } else if (this.isValueChanged(member.getFullName(), inputName)) {
            return true;
        } else if (this.isValueChanged(member.getTitle(), this.etTitle.getText().toString().trim())) {
            return true;
        }
        return this.isImageChange;
    }

    /**
     * Saves nothing: it only tells the listener to cancel, whatever edits are pending.
     */
    private void onNavigationClick(View view) {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    private boolean onSaveMenuClick(MenuItem item) {
        if (item.getItemId() == IdRes.menu_save) {
            Editable editable = this.etName.getText();
            // The untrimmed length is checked against max_name_length here because the input
            // filter from showAccount can allow more when the stored name is already longer.
            if (editable != null && editable.length() > this.getResources().getInteger(IntegerRes.max_name_length)) {
                this.showNameTooLongError();
                return true;
            }
            // The name is trimmed but the title is not, so the presenter compares the raw title
            // text with the stored one.
            String name = this.etName.getText().toString().trim();
            this.presenter.updateCredentials(name, this.etTitle.getText().toString(), this.thumbnailAvatarPile, this.mediumAvatarPile, this.largeAvatarPile);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each tier needs both sides to exceed its bound (400, 200, 100), and at each lower tier one
     * more size, from large to medium to thumbnail, falls back to compressToTempFile(bitmap,
     * true). Example: a 300x500 crop fails 400 but passes 200, so thumbnail and medium are
     * compressed and large is a temp file.
     */
    private void setAvatarBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (width > 400 && height > 400) {
                this.thumbnailAvatarPile = BitmapUtil.compressSmall(bitmap);
                this.mediumAvatarPile = BitmapUtil.compressMedium(bitmap);
                this.largeAvatarPile = BitmapUtil.compressLarge(bitmap);
            } else if (width > 200 && height > 200) {
                this.thumbnailAvatarPile = BitmapUtil.compressSmall(bitmap);
                this.mediumAvatarPile = BitmapUtil.compressMedium(bitmap);
                this.largeAvatarPile = BitmapUtil.compressToTempFile(bitmap, true);
            } else if (width > 100 && height > 100) {
                this.thumbnailAvatarPile = BitmapUtil.compressSmall(bitmap);
                this.mediumAvatarPile = BitmapUtil.compressToTempFile(bitmap, true);
                this.largeAvatarPile = BitmapUtil.compressToTempFile(bitmap, true);
            } else {
                this.thumbnailAvatarPile = BitmapUtil.compressToTempFile(bitmap, true);
                this.mediumAvatarPile = BitmapUtil.compressToTempFile(bitmap, true);
                this.largeAvatarPile = BitmapUtil.compressToTempFile(bitmap, true);
            }

            // The preview prefers the medium image and falls back to large, then thumbnail, if a
            // compressor returned empty.
            if (!TextUtils.isEmpty(this.mediumAvatarPile)) {
                this.ivAvatar.setAvatarPicture(this.mediumAvatarPile);
            } else if (!TextUtils.isEmpty(this.largeAvatarPile)) {
                this.ivAvatar.setAvatarPicture(this.largeAvatarPile);
            } else if (!TextUtils.isEmpty(this.thumbnailAvatarPile)) {
                this.ivAvatar.setAvatarPicture(this.thumbnailAvatarPile);
            }

            // The bitmap is recycled only after all compressions have read it, and it must not be
            // used after this.
            ImageRecycler.recycleBitmap(bitmap);
            this.isImageChange = true;
            this.updateSaveBtnState();
        }

    }

    /**
     * One watcher serves both the name and the title, so a change in either one re-evaluates the
     * save item.
     */
    private void addTextWatchers() {
        this.nameWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ProfileEditFragment.this.updateSaveBtnState();
            }

            public void afterTextChanged(Editable s) {
            }
        };
        this.etName.addTextChangedListener(this.nameWatcher);
        this.etTitle.addTextChangedListener(this.nameWatcher);
    }

    /**
     * Reached through the presenter's attachView during onViewCreated, before addTextWatchers, so
     * the setText calls here don't trigger updateSaveBtnState.
     */
    public void showAccount(Member member) {
        loadAvatar(member);
        boolean isExternal = member.isRestricted();
        OrgConfig config = SessionManager.getInstance().getMessageCache().getOrgConfig();
        // The limit never drops below the stored name's length, so setText doesn't cut an existing
        // name short. For example, a 70-character name with a limit of 64 gets a filter of 70.
        int maxLength = Math.max(member.getFullName().length(), this.getResources().getInteger(IntegerRes.max_name_length));
        this.etName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        this.etName.setText(member.getFullName());
        // For restricted members, name editing is turned off if the org disables client name edits
        // or the member has contact info, and the avatar and org views keep their current state.
        if (isExternal) {
            boolean hasPhoneOrEmail = SessionDisplayUtil.hasContactInfo(member);

            boolean isFirstOrLastNameEditingEnabled = !(config.isClientNameEditingDisabled() || hasPhoneOrEmail);
            this.nameEdit.setEnabled(isFirstOrLastNameEditingEnabled);

        } else {
            // Reads a stored Boolean that defaults to false; SSO sign-in locks the name even when
            // the org allows personal-info edits.
            boolean isSSOLogin = (Boolean) SharedPrefsUtil.getValue(this.getContext(), "tag_sso_login", false);
            boolean isEditEnabled = config.isInternalPersonalInfoEditable();
            this.ivAvatar.setEnabled(isEditEnabled);
            this.nameEdit.setEnabled(!(!isEditEnabled || isSSOLogin));
            this.orgEdit.setEnabled(isEditEnabled);
        }

        this.etTitle.setText(member.getTitle());

        // The org row is hidden for restricted members, and the hint shows only for members who
        // aren't restricted and have a branded org name.
        this.orgEdit.setVisibility(isExternal ? View.GONE : View.VISIBLE);

        String brandedOrgName = member.getBrandedOrgName();

        this.etOrgName.setText(brandedOrgName);

        this.txOrgHint.setVisibility(TextUtils.isEmpty(brandedOrgName) || isExternal ? View.GONE : View.VISIBLE);
    }

    /**
     * Results other than -1 (Activity.RESULT_OK) are ignored. The camera (3) and gallery (2)
     * branches each start a crop, and the 6709 branch decodes the cropped output, rotates it and
     * passes it to setAvatarBitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);
        if (resultCode == -1) {
            File file;
            if (requestCode == 3) {
                file = new File(ApplicationDelegate.getDataPath(), "taken_picture.jpg");
                if (file.exists()) {
                    // Rotation is read from the camera file before cropping; below API 24 this is
                    // the value applied to the cropped bitmap.
                    mRotation = AndroidUtils.getImagePathRotation(file.getAbsolutePath());
                    CameraIntents.cropImageFromPath(getActivity(), this, file.getAbsolutePath());
                }
            } else if (requestCode == 2) {
                // A picked image must have a jpg, jpeg or png name and pass isLargeEnough at
                // 400x400 before cropping; otherwise a snackbar or dialog appears and the avatar
                // stays as it was.
                if (this.getActivity() != null) {
                    // Only the name's ending is checked, ignoring case, so "photo.JPG" is
                    // accepted.
                    String photoName = FileInfo.fromUri(this.getActivity(), data.getData()).getName();
                    Log.d(TAG, "onActivityResult(), pick \"{}\"", photoName);

                    if (photoName != null && (photoName.toLowerCase(Locale.ROOT).endsWith("jpg") || photoName.toLowerCase(Locale.ROOT).endsWith("jpeg") || photoName.toLowerCase(Locale.ROOT).endsWith("png"))) {
                        if (BitmapUtil.isLargeEnough(this.getActivity(), data.getData(), 400, 400)) {
                            CameraIntents.cropImage(this.getActivity(), this, data.getData());
                        } else {
                            this.showSmallImageError();
                        }
                    } else {
                        SnackbarUtils.showStringResAtBottom(this.ivAvatar, StringRes.unsupported_image_type, Snackbar.LENGTH_SHORT);
                    }
                }
            } else if (requestCode == 6709) {
                Log.d(TAG, "crop completed");
                try {
                    // On API 24 and above the rotation is read from the cropped image itself
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Uri resultImageUri = Crop.getOutput(data);
                        mRotation = AndroidUtils.getImageRotation(getContext(), resultImageUri);
                    }
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), Crop.getOutput(data));
                    // Gallery picks never set mRotation, and the avatar tap resets it to 0, so
                    // below API 24 they are not rotated.
                    if (mRotation != 0) {
                        bitmap = AndroidUtils.rotateBitmap(mRotation, bitmap);
                    }
                    this.setAvatarBitmap(bitmap);
                } catch (IOException e) {
                    Log.e(TAG, "Error when get bitmap from data.", e);
                }
            }

        }
    }

    /**
     * Detaches the shared watcher from the name field before the base class tears down the view.
     */
    @Override
    public void onDestroyView() {
        if (this.etName != null) {
            this.etName.removeTextChangedListener(this.nameWatcher);
        }

        super.onDestroyView();
    }

    /**
     * The order matters: the save item and every field are bound before attachView, because
     * attachView calls showAccount, which uses them; the watchers are added last.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar myAccountPage = (MaterialToolbar) view.findViewById(IdRes.toolbar);

        myAccountPage.setNavigationOnClickListener(view1 -> onNavigationClick(view1));

        myAccountPage.setOnMenuItemClickListener(item -> onSaveMenuClick(item));

        this.menuItemSave = myAccountPage.getMenu().findItem(IdRes.menu_save);
        this.menuItemSave.setEnabled(false);
        this.ivAvatar = view.findViewById(IdRes.avatar);

        // Stops system force-dark from recoloring the avatar picture on API 29 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ivAvatar.setForceDarkAllowed(false);
        }

        this.ivAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clearing the rotation on every tap keeps a previous camera rotation from
                // carrying over to a later gallery pick.
                mRotation = 0;
                ProfileEditFragment.this.showAvatarMenu();
            }
        });
        this.etName = view.findViewById(IdRes.name_input);
        this.etTitle = (TextInputEditText) view.findViewById(IdRes.title_input);
        this.etOrgName = (EditText) view.findViewById(IdRes.org_name_input);
        this.nameEdit = view.findViewById(IdRes.name_edit);
        this.orgEdit = view.findViewById(IdRes.org_edit);
        this.txOrgHint = view.findViewById(IdRes.org_hint);
        presenter.attachView(this);
        this.addTextWatchers();
    }

    /**
     * Calls onCancel and then onFinish on the listener; with no listener set, nothing happens.
     */
    public void onSuccess() {
        if (this.listener != null) {
            this.listener.onCancel();
            this.listener.onFinish();
        }

    }

    /**
     * Returns without showing anything when detached. Code 3000 gets its own texts, 400 reuses the
     * name-too-long texts, and any other code gets the generic update error; the fragment is the
     * button listener in all three.
     */
    public void showUpdateError(int code) {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        if (code == 3000) {
            builder.setTitle(StringRes.update_error_3000_title)
                    .setMessage(StringRes.update_error_3000_message)
                    .setPositiveButton(StringRes.error_dialog_button, this);
        } else if (code == 400) {
            builder.setTitle(StringRes.name_too_long_title)
                    .setMessage(StringRes.name_too_long_message)
                    .setPositiveButton(StringRes.error_dialog_button, this);
        } else {
            builder.setTitle(StringRes.update_error_title)
                    .setMessage(StringRes.update_error_message)
                    .setPositiveButton(StringRes.error_dialog_button, this);
        }

        super.showDialogFragment(builder.build(), "error");
    }

    /**
     * Called from the text watcher and from setAvatarBitmap, so menuItemSave must already be bound
     * by onViewCreated.
     */
    private void updateSaveBtnState() {
        this.menuItemSave.setEnabled(this.hasChanges());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the inflated layout in the inherited contentView field as well as returning it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (contentView = inflater.inflate(LayoutRes.fragment_profile_edit, container, false));
    }

    /**
     * A null listener makes navigation and success no-ops.
     */
    public void setEditListener(ProfileEditFragment.EditListener listener) {
        this.listener = listener;
    }

    /**
     * On a successful save onCancel is called first and then onFinish; navigation calls only
     * onCancel.
     */
    public interface EditListener {
        void onCancel();

        void onFinish();
    }
}
