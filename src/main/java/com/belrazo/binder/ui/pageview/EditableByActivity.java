/*
 * Lets the user choose between editor type 0 and editor type 10, then saves that choice in one of
 * two ways. When the activity is started with a wrapped page, the page's own editor type seeds the
 * choice. Saving then hands the selected type to a PageManager, which finishes the activity on
 * success or shows a retry dialog on error. When the activity is started with only a type extra,
 * saving returns the selected type to the caller as an activity result. The radio listener and the
 * save menu share selectedEditorType and initialEditorType, and save stays disabled until the two
 * differ.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import app.ui.base.BaseFragmentHostActivity;

import app.model.Page;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.meet3.BoardInteractor;
import app.meet3.PageManager;
import app.meet3.ResultListener;

public class EditableByActivity extends BaseFragmentHostActivity {
    private static final String TAG = "EditableByActivity";
    /**
     * Key for the Parceler-wrapped BinderPageVO; whether it is present decides which save path
     * performSave takes.
     */
    private static final String EXTRA_BINDER_PAGE = "BinderPageVO";
    /**
     * The same key carries the incoming initial type and the selected type in the result intent.
     */
    private static final String EXTRA_INITIAL_EDITOR_TYPE = "initial_editor_type";

    private RadioGroup editorTypeGroup;
    private AppCompatRadioButton typeZeroButton;
    private AppCompatRadioButton typeTenButton;
    /**
     * Null until onCreateOptionsMenu runs, which comes after onCreate, so setSaveEnabled has to
     * tolerate null.
     */
    private MenuItem saveMenuItem;

    private Page binderPage;
    /**
     * The baseline the selection is compared against; save is enabled only while
     * selectedEditorType differs from it.
     */
    private int initialEditorType;
    private int selectedEditorType;
    private Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_editable_by);
        toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(DrawableResources.navigation_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getIntent() != null) {
            binderPage = getBinderPageFromIntent(getIntent());
            // Defaults to 0 when the extra is absent.
            initialEditorType = getIntent().getIntExtra(EXTRA_INITIAL_EDITOR_TYPE, 0);
        }

        if (binderPage != null) {
            // A page's stored type takes precedence over any type extra in the intent.
            initialEditorType = binderPage.getEditorType();
        }
        selectedEditorType = initialEditorType;

        editorTypeGroup = findViewById(IdRes.editor_type_group);
        typeZeroButton = findViewById(IdRes.type_zero_button);
        typeTenButton = findViewById(IdRes.type_ten_button);

        // An initial type other than 0 or 10 leaves both buttons unchecked.
        typeZeroButton.setChecked(initialEditorType == 0);
        typeTenButton.setChecked(initialEditorType == 10);

        editorTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // For example, with initial type 0, tapping the ten button sets the selection to
                // 10 and enables save, and tapping the zero button again disables it. Any other id
                // keeps the previous selection.
                if (checkedId == IdRes.type_zero_button) {
                    selectedEditorType = 0;
                } else if (checkedId == IdRes.type_ten_button) {
                    selectedEditorType = 10;
                }
                setSaveEnabled(selectedEditorType != initialEditorType);
            }
        });
    }

    private void setSaveEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            // The action view is the MenuButton installed in onCreateOptionsMenu, so enabling it,
            // not the item, is what governs taps.
            saveMenuItem.getActionView().setEnabled(enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.save_menu, menu);
        saveMenuItem = menu.findItem(IdRes.menu_save);
        MenuButton menuBtn = new MenuButton(this);
        menuBtn.setText(getString(StringRes.save));
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSave();
            }
        });
        saveMenuItem.setActionView(menuBtn);
        // Starts disabled regardless of the current selection.
        setSaveEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reached when the item itself is selected rather than its action view button.
        if (item.getItemId() == IdRes.menu_save) {
            performSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void performSave() {
        Log.d(TAG, "performSave: ");
        // With no page there is nothing to update here, so the choice goes back to the caller
        // under the same extra key that was used for input.
        if (binderPage == null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_INITIAL_EDITOR_TYPE, selectedEditorType);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            // A fresh manager is built on every attempt, including retries from the dialog.
            BoardInteractor pageManager = new PageManager();
            pageManager.bindListener(binderPage, null);
            pageManager.fetchBoardsByType(selectedEditorType, new ResultListener<Void>() {
                @Override
                public void onCompleted(Void result) {
                    // The activity closes only after success; on error it stays open so the user
                    // can retry or cancel.
                    Log.d(TAG, "updateEditorType: success");
                    finish();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "updateEditorType: errorCode={}, message={}", errCode, errMsg);
                    showRetryDialog();
                }
            });
        }
    }

    private void showRetryDialog() {
        // Cancel only dismisses the dialog, keeping the activity open with its current selection.
        new MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.error_title)
                .setMessage(StringRes.error_message)
                .setPositiveButton(StringRes.retry, (dialog, which) -> retrySave(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    private void retrySave(DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; a retry repeats the whole save with the
        // current selectedEditorType.
        performSave();
    }

    private Page getBinderPageFromIntent(Intent intent) {
        // Yields null when the unwrapped value object is null, and that null page is what routes
        // performSave to the result path.
        BinderPageVO binderPageVO = (BinderPageVO) Parcels.unwrap(intent.getParcelableExtra(EXTRA_BINDER_PAGE));
        return binderPageVO != null ? binderPageVO.toBinderPage() : null;
    }

    /**
     * Launches the result path: no page is attached, so the chosen type comes back through
     * setResult.
     */
    public static Intent createEditorTypeIntent(Context context, int editorType) {
        Intent intent = new Intent(context, EditableByActivity.class);
        intent.putExtra(EXTRA_INITIAL_EDITOR_TYPE, editorType);
        return intent;
    }

    /**
     * Launches the page path; the page is copied into a BinderPageVO so it can travel in the
     * intent as a Parcelable.
     */
    public static Intent createIntentForPage(Context context, Page binderPage) {
        Intent intent = new Intent(context, EditableByActivity.class);
        // Starting an activity from a non-activity context needs a new task
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        BinderPageVO binderPageVO = new BinderPageVO();
        binderPageVO.copyFrom(binderPage);
        intent.putExtra(EXTRA_BINDER_PAGE, Parcels.wrap(binderPageVO));
        return intent;
    }
}
