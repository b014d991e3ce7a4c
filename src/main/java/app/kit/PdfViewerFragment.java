/*
 * Full-screen PDF viewer: reads a file path, a display name and an optional password from the
 * fragment arguments, titles the toolbar with the name and loads the file into a PDFView. The
 * toolbar's navigation button hands back-navigation to the host activity. The layout is inflated
 * in onCreateView, and the views are looked up in onViewCreated, which runs after it.
 */
package app.kit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseViewFragment;

public class PdfViewerFragment extends BaseViewFragment {

    private final static String TAG = PdfViewerFragment.class.getSimpleName();

    private PDFView pdfView;

    /**
     * Each argument getter returns null when the fragment has no arguments or the key is absent.
     */
    private String getPdfPath() {
        final Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("PDFPath");
    }

    private String getPdfName() {
        final Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("PDFName");
    }

    private String getPdfPassword() {
        final Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("PDFPwd");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(IdRes.pdf_toolbar);
        toolbar.setTitle(getPdfName());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check skips the back press when there is no host activity.
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        pdfView = view.findViewById(IdRes.pdf_view);

        final String path = getPdfPath();
        // With an empty or missing path nothing is loaded and the viewer stays blank.
        if (!TextUtils.isEmpty(path)) {
            File pdfFile = new File(path);
            // The password is passed through as given, null included; annotations are rendered
            // too, and document or per-page errors are only printed.
            pdfView.fromFile(pdfFile)
                    .password(getPdfPassword())
                    .enableAnnotationRendering(true)
                    .onError(new com.github.barteksc.pdfviewer.listener.OnErrorListener() {
                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    })
                    .onPageError(new com.github.barteksc.pdfviewer.listener.OnPageErrorListener() {

                        @Override
                        public void onPageError(int page, Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    })
                    .load();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is also kept in the base class's contentView field.
        contentView = inflater.inflate(LayoutRes.fragment_pdf_viewer, container, false);
        return contentView;
    }
}
