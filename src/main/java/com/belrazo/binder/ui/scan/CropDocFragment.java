/*
 * Lets the user adjust crop corners over one saved page image and applies the crop through the
 * activity-scoped DocumentScanner. onCreate reads the page file path from the "crop_file_name"
 * argument, and onResume decodes that file into the CropImageView. The confirm button in the
 * toolbar menu sends the bitmap, the chosen corner points and the same path to queueCrop. The
 * button stays disabled while a crop is queued; onCropFinished re-enables it and navigates up only
 * when the crop succeeded.
 */
package com.belrazo.binder.ui.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.pqpo.smartcropperlib.view.CropImageView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import androidx.navigation.Navigation;

public class CropDocFragment extends Fragment {
    private static final String TAG = CropDocFragment.class.getSimpleName();

    private CropImageView cropImageView;
    private Button confirmButton;

    private DocumentScanner viewModel;

    private String cropFileName;
    /**
     * Built once from a method reference, so every queueCrop call from this fragment passes the
     * same callback object.
     */
    private final DocumentScanner.SaveCallback cropCallback = this::onCropFinished;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_crop_doc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(IdRes.crop_toolbar);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigation.findNavController(v).navigateUp();
                }
            });
        }

        cropImageView = view.findViewById(IdRes.crop_image_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            cropFileName = args.getString("crop_file_name");
        }

        // Scoped to the activity, so this is the same DocumentScanner instance that
        // DocScanActivity and ManageDocFragment obtain with their own ViewModelProvider calls.
        viewModel = new ViewModelProvider(getActivity()).get(DocumentScanner.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.menu_action_button, menu);

        MenuItem item = menu.findItem(IdRes.menu_item_action).setVisible(true);
        confirmButton = item.getActionView().findViewById(IdRes.action_button);
        confirmButton.setText(StringRes.crop_confirm);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        setConfirmEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen reloads the image from disk; with no
        // path argument nothing is loaded.
        if (!TextUtils.isEmpty(cropFileName)) {
            Bitmap bitmap = BitmapFactory.decodeFile(cropFileName);
            cropImageView.setImageToCrop(bitmap);
        }
    }

    /**
     * confirmButton is assigned only in onCreateOptionsMenu, so this must not run before the
     * options menu has been created.
     */
    private void setConfirmEnabled(boolean enable) {
        confirmButton.setEnabled(enable);
    }

    private void onConfirmClicked(View v) {
        // Disabled first so a second tap cannot queue the same crop again while the first is
        // pending.
        setConfirmEnabled(false);
        viewModel.queueCrop(cropImageView.getBitmap(), cropImageView.getCropPoints(),
                cropFileName, cropCallback);
    }

    private void onCropFinished(boolean success) {
        // A crop that finishes after this screen was left (navigated up, or recreated) has no
        // screen to return from.
        if (!isAdded()) {
            return;
        }
        // Re-enabled on failure as well, so the user can adjust the corners and try again; only
        // success leaves the screen.
        setConfirmEnabled(true);
        if (success) {
            navigateBack();
        }
    }

    private void navigateBack() {
        // Finds the nav controller through cropImageView, a view of this fragment, the same way
        // the toolbar's up button uses its clicked view.
        Navigation.findNavController(cropImageView).navigateUp();
    }
}
