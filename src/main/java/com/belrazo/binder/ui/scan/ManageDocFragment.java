/*
 * Reviews the scanned pages held by the activity-scoped DocumentScanner in a ViewPager and offers
 * rename, crop, add, delete and finish. Page events from the view model and onResume both funnel
 * into refreshPages. It reloads the adapter, clamps currentPage and updates the page indicator, or
 * pops back to the scan screen when no pages remain. currentPage is the shared selection that the
 * pager callback, delete, the crop arguments and the indicator all read. Crop and add leave
 * through navigation, and the done button starts PDF creation on the view model.
 */
package com.belrazo.binder.ui.scan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.ui.base.BaseViewFragment;

import androidx.navigation.Navigation;

public class ManageDocFragment extends BaseViewFragment {
    private static final String TAG = ManageDocFragment.class.getSimpleName();

    private ViewPager pager;
    private ImagePagerAdapter pagerAdapter;
    private TextView pageIndicator;
    private ImageButton addPageButton;
    private MaterialButton deleteButton;
    private MaterialButton cropButton;
    private TextView nameText;

    private DocumentScanner viewModel;

    /**
     * -1 means no page chosen yet; refreshPages moves it to 0 on its first non-empty run.
     */
    private int currentPage = -1;

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only asks the view model to remove the page; the pager and currentPage change when
            // refreshPages runs, for example from onPageRemoved or the next onResume.
            viewModel.removePage(pagerAdapter.getPath(currentPage));
        }
    };

    private final DocumentScanner.PageListener pageListener = new DocumentScanner.PageListener() {
        @Override
        public void onPageAdded(String pageName) {
            // A new page scrolls to the end so the user sees it; removal and crop keep the
            // selection, clamped if needed.
            refreshPages(true);
        }

        @Override
        public void onPageRemoved(String pageName) {
            refreshPages(false);
        }

        @Override
        public void onPageCropped(String pageName) {
            refreshPages(false);
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            Log.d(TAG, "onPageSelected: " + position);
            updatePageIndicator();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public View onCreateCustomView(AlertDialogFragment dialog) {
        // Builds the rename view for an alert dialog tagged "dlg_rename"; showRenameDialog
        // builds its own view the same way.
        if ("dlg_rename".equals(dialog.getTag())) {
            final View contentView = requireActivity().getLayoutInflater().inflate(
                    LayoutRes.dialog_rename, null);
            EditText editText = contentView.findViewById(IdRes.rename_edit_text);
            editText.setSingleLine();
            editText.setText(viewModel.getTitle());
            editText.selectAll();
            return contentView;
        }

        return super.onCreateCustomView(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        FragmentActivity context = getActivity();
        if (context != null) {
            viewModel = new ViewModelProvider(context).get(DocumentScanner.class);
            // The listener is set in onCreate and cleared in onDestroy, so callbacks can reach
            // refreshPages while pager is null if this runs before onViewCreated.
            viewModel.setPageListener(pageListener);

            // Created with the fragment rather than the view, so the same adapter is attached to
            // the pager again when the view is recreated.
            pagerAdapter = new ImagePagerAdapter(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(LayoutRes.fragment_manage_doc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(IdRes.manage_toolbar);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Shows the up arrow without the app icon.
                actionBar.setDisplayShowHomeEnabled(false);
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Up does not navigate here; it asks the view model to cancel the scan, and
                    // DocScanActivity's onCanceled is the shown handler that chooses between
                    // finishing and the exit dialog.
                    viewModel.cancelScan();
                }
            });
        }

        nameText = view.findViewById(IdRes.doc_name);
        nameText.setText(viewModel.getTitle());
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        cropButton = view.findViewById(IdRes.btn_crop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop screen reads the current page's path from the "crop_file_name" argument
                // built by createCropArgs.
                Navigation.findNavController(cropButton)
                        .navigate(IdRes.crop_doc_fragment, createCropArgs());
            }
        });

        addPageButton = view.findViewById(IdRes.btn_add_page);
        // Adding a page goes back to the scan screen in the navigation graph.
        addPageButton.setOnClickListener(Navigation.createNavigateOnClickListener(IdRes.doc_scan_fragment));

        deleteButton = view.findViewById(IdRes.btn_delete);
        deleteButton.setOnClickListener(deleteClickListener);

        pageIndicator = view.findViewById(IdRes.page_indicator);

        pager = view.findViewById(IdRes.doc_pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.menu_action_button, menu);

        MenuItem item = menu.findItem(IdRes.menu_item_action).setVisible(true);
        Button button = item.getActionView().findViewById(IdRes.action_button);
        button.setText(StringRes.scan_done);
        button.setOnClickListener(this::onScanClicked);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Refreshed before the page change listener is attached, so setCurrentItem here does not
        // reach onPageSelected, and refreshPages updates the indicator itself.
        refreshPages(false);
        pager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Paired with onResume so the listener is never added twice.
        pager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onDestroy() {
        // Cleared before super so no page event reaches refreshPages after the fragment is gone.
        viewModel.setPageListener(null);
        super.onDestroy();
    }

    private void onScanClicked(View v) {
        // The progress shown here is not hidden in this class; DocScanActivity finishes when its
        // PdfListener receives onPdfCreated.
        showProgress();
        viewModel.createPdf();
    }

    private void onRenameConfirmed(EditText editText, DialogInterface dialog, int which) {
        String title = editText.getText().toString();
        // An empty entry keeps the previous title; the keyboard is hidden either way.
        if (!TextUtils.isEmpty(title)) {
            viewModel.setTitle(title);
            nameText.setText(title);
        }
        UiUtils.hideKeyboardForView(getActivity(), editText);
    }

    private void refreshPages(boolean scrollToLast) {
        List<String> pages = viewModel.getPages();
        int size = pages.size();
        if (size == 0) {
            // With no pages left this screen has nothing to show, so the back stack is popped to
            // the scan screen, keeping that screen because inclusive is false.
            Navigation.findNavController(pager).popBackStack(IdRes.doc_scan_fragment, false);

        } else {
            Log.d(TAG, "onPagesUpdated, pages count = " + size);

            pagerAdapter.setPages(pages);
            // notifyDataSetChanged makes the pager re-query the adapter before setCurrentItem uses
            // the new page range.
            pagerAdapter.notifyDataSetChanged();

            if (currentPage < 0) {
                currentPage = 0;
            }

            // Examples: three pages with page 2 selected and one removed gives size 2, so
            // currentPage becomes 1; after an add with size 4, scrollToLast moves it to 3.
            if (scrollToLast || currentPage >= size) {
                currentPage = size - 1;
            }

            // Without animation, so a refresh jumps straight to the page.
            pager.setCurrentItem(currentPage, false);
            Log.d(TAG, "onPagesUpdated, scroll to page " + currentPage);

            updatePageIndicator();
        }
    }

    private Bundle createCropArgs() {
        Bundle args = new Bundle();
        // Uses the currently selected page; the key must match what CropDocFragment reads in
        // onCreate.
        args.putString("crop_file_name", pagerAdapter.getPath(currentPage));
        return args;
    }

    private void updatePageIndicator() {
        int pageTotal = pagerAdapter.getCount();
        // Shown one-based: currentPage 0 of 3 pages reads as page 1 of 3, and an empty adapter
        // shows 0 of 0.
        int pageIndex = currentPage + 1;
        if (pageTotal == 0) {
            pageIndex = 0;
        }

        pageIndicator.setText(getString(StringRes.page_indicator_format, pageIndex, pageTotal));
    }

    private void showRenameDialog() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }

        // Null root, because the dialog attaches the view through setView.
        View contentView = requireActivity().getLayoutInflater().inflate(LayoutRes.dialog_rename, null);

        EditText editText = contentView.findViewById(IdRes.rename_edit_text);
        editText.setSingleLine();
        editText.setText(viewModel.getTitle());
        editText.selectAll();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // The lambda keeps this editText, so the confirm handler reads the text typed into this
        // dialog's view.
        builder.setTitle(StringRes.rename)
                .setView(contentView)
                .setPositiveButton(StringRes.rename, (dialog, which) -> onRenameConfirmed(editText, dialog, which))
                .setNegativeButton(StringRes.cancel, null);
        builder.show();
    }
}
