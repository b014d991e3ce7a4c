/*
 * Hosts the scan screens and turns the shared DocumentScanner's PDF events into the activity
 * result. The view model is scoped to this activity, so its fragments obtain the same instance.
 * The PdfListener registered in onCreate returns the PDF file name under "file_name" with
 * RESULT_OK and finishes. A cancel or back press finishes at once when no pages exist and
 * otherwise asks for confirmation first.
 */
package com.belrazo.binder.ui.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProvider;

import app.ui.base.BaseFragmentHostActivity;

import app.res.LayoutRes;
import app.res.StringRes;

import com.belrazo.binder.ui.common.AlertDialogFragment;

public class DocScanActivity extends BaseFragmentHostActivity {
    private static final String TAG = "DocScanActivity";

    private DocumentScanner viewModel;

    private final DocumentScanner.PdfListener scanListener = new DocumentScanner.PdfListener() {
        @Override
        public void onPdfCreated(String pdfFileName) {
            // An empty name still finishes the activity, only without setting RESULT_OK.
            if (!TextUtils.isEmpty(pdfFileName)) {
                Intent data = new Intent();
                data.putExtra("file_name", pdfFileName);
                setResult(Activity.RESULT_OK, data);
            }
            finish();
        }

        @Override
        public void onCanceled() {
            if (viewModel.getPages().isEmpty()) {
                finish();
            } else {
                showExitDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_doc_scan);

        viewModel = new ViewModelProvider(this).get(DocumentScanner.class);
        viewModel.setPdfListener(scanListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared because the view model outlives the activity; a recreated activity registers its
        // own listener in onCreate.
        viewModel.setPdfListener(null);
    }

    private void showExitDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(StringRes.exit_dialog_title).setMessage(StringRes.exit_dialog_message)
                .setNegativeButton(StringRes.exit_dialog_cancel).setPositiveButton(StringRes.exit_dialog_confirm, this);
        super.showDialogFragment(builder.build(), TAG);
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dlg) {
        super.onPositiveButtonClick(dlg);

        // TAG is also the exit dialog's tag, so a positive click from any other dialog does not
        // finish.
        if (TAG.equals(dlg.getTag())) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (viewModel.getPages().isEmpty()) {
            finish();
        } else {
            showExitDialog();
        }
    }
}
