/*
 * Runs a web-note editor screen. One of four static start methods packs the mode and the folder,
 * binder or page into the fragment arguments. onCreate unpacks them into mode, title and the
 * starting HTML, and builds a presenter for plain creation alone. onCreateView loads that HTML
 * into an editable page whose script pushes the body markup through EditorBridge into
 * reportedHtml. On Done, save copies that value into html with saveHtmlSync, writes it to a file
 * and finishes with a result that depends on mode; cancel finishes without writing, and
 * onDestroyView unhooks the bridge and destroys the web view.
 */
package com.belrazo.binder.ui.webnote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import app.model.Folder;
import app.model.UserBinder;
import app.res.StringRes;
import app.ui.base.PresenterFragment;

/**
 * Editor of a web note (an HTML page), shown in WebNoteActivity. The note is edited in a
 * content-editable web view that reports its HTML on every change. Done writes the HTML to a file
 * in the cache folder and then, by mode: uploads it into the binder folder (create in a binder),
 * or hands the file back to the caller as the result (create for a flow or a live meet, with the
 * file name; update of a page, with the page).
 */
public class WEditorFragment extends PresenterFragment<WebNotePresenter> implements WebNoteView {
    /**
     * Tag passed to Log when writing the HTML file fails.
     */
    private static final String TAG = "WEditorFragment";

    /**
     * Argument keys read back in onCreate. An update's page instead travels under the literal key
     * "BinderPageVO", which cancel and save read with that same literal.
     */
    private static final String ARG_MODE = "web_note_mode";
    private static final String ARG_TITLE = "web_note_title";
    private static final String ARG_CONTENT = "web_note_content";

    /**
     * Stored under ARG_MODE. onCreate falls back to MODE_CREATE when the argument is absent, and
     * save sends any value other than the first three down the update branch.
     */
    private static final int MODE_CREATE = 0;
    private static final int MODE_CREATE_FOR_FLOW = 1;
    private static final int MODE_CREATE_FOR_LIVE_MEET = 2;
    private static final int MODE_UPDATE = 3;

    /**
     * Item id given to the Done entry and matched in onOptionsItemSelected.
     */
    private static final int MENU_DONE = 1;

    /** True when the flushed HTML differs from the note as it was opened. */
    public boolean dirty;

    /**
     * Created in onCreateView and set to null in onDestroyView; in plain creation, save reads its
     * width and content height for the upload.
     */
    private MXWebView webView;
    private int mode;
    /**
     * The activity title and the base of the saved file name; empty or null means a default string
     * is used for both.
     */
    private String title;
    /**
     * Content handed in for an update, or empty. It is the HTML first loaded into the page and the
     * baseline that dirty compares against.
     */
    private String originalHtml;
    /**
     * The HTML that writeHtmlFile stores; it starts as originalHtml and changes only in
     * saveHtmlSync.
     */
    private String html;
    /** The HTML last reported by the page; saveHtmlSync takes it over. */
    private volatile String reportedHtml;

    /**
     * The three create entries differ only in the mode they store, which later picks save's
     * branch.
     */
    public static void startCreate(Context context, Fragment fragment, int requestCode, Folder folder, UserBinder binder) {
        start(context, fragment, requestCode, createArgs(MODE_CREATE, folder, binder));
    }

    public static void startCreateForFlow(Context context, Fragment fragment, int requestCode, Folder folder, UserBinder binder) {
        start(context, fragment, requestCode, createArgs(MODE_CREATE_FOR_FLOW, folder, binder));
    }

    public static void startCreateForLiveMeet(Context context, Fragment fragment, int requestCode, Folder folder, UserBinder binder) {
        start(context, fragment, requestCode, createArgs(MODE_CREATE_FOR_LIVE_MEET, folder, binder));
    }

    /**
     * An update carries the title and content to edit plus the page, which is handed back
     * unchanged on both save and cancel.
     */
    public static void startUpdate(Context context, Fragment fragment, int requestCode, String title, String content, BinderPageVO page) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, MODE_UPDATE);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        args.putParcelable("BinderPageVO", Parcels.wrap(page));
        start(context, fragment, requestCode, args);
    }

    /**
     * A null folder or binder is simply left out of the bundle; onCreate and save then find
     * nothing and go on with a null binder or folder.
     */
    private static Bundle createArgs(int mode, Folder folder, UserBinder binder) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            args.putParcelable(BinderFolderVO.NAME, Parcels.wrap(folderVO));
        }
        if (binder != null) {
            args.putParcelable(UserBinderVO.NAME, Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        return args;
    }

    /**
     * Gives UiUtils the host activity class, this fragment's class name, the arguments and
     * requestCode.
     */
    private static void start(Context context, Fragment fragment, int requestCode, Bundle args) {
        UiUtils.startStackActivityForResultFromFragmentSimple(context, fragment, requestCode, WebNoteActivity.class,
                WEditorFragment.class.getName(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and there is no Done button.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt(ARG_MODE, MODE_CREATE);
            title = args.getString(ARG_TITLE);
            originalHtml = args.getString(ARG_CONTENT);
        }
        // Create modes pass no content. Turning null into empty keeps buildPage from splicing the
        // word null into the page and gives saveHtmlSync a non-null baseline.
        if (originalHtml == null) {
            originalHtml = "";
        }
        // Both working copies start at the opened content, so Done with no edits writes the
        // original and leaves dirty false.
        html = originalHtml;
        reportedHtml = originalHtml;

        // Only plain creation uploads, so only it builds a presenter here; the other modes return
        // a file to the caller instead.
        if (mode == MODE_CREATE) {
            UserBinder binder = null;
            if (args != null && args.getParcelable(UserBinderVO.NAME) != null) {
                UserBinderVO binderVO = Parcels.unwrap(args.getParcelable(UserBinderVO.NAME));
                binder = binderVO != null ? binderVO.toUserBinder() : null;
            }
            presenter = new WebNotePresenter();
            presenter.bindModel(binder);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code rather than inflated, filling its parent.
        webView = new MXWebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The page's input listener calls into Java only with JavaScript on. The bridge name
        // registered next must match the WebNote name the script in buildPage calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new EditorBridge(), "WebNote");
        // No base URL; the page is inline data whose editable body starts with originalHtml.
        webView.loadDataWithBaseURL(null, buildPage(originalHtml), "text/html", "utf-8", null);
        contentView = webView;
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only create mode has a presenter; it stays attached to this fragment until save hands it
        // off.
        if (presenter != null) {
            presenter.attachView(this);
        }
        if (getActivity() != null) {
            // An empty title shows the add-note string.
            getActivity().setTitle(TextUtils.isEmpty(title) ? getString(StringRes.add_note) : title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Done is shown in the action bar at all times; its id routes the tap to save.
        MenuItem item = menu.add(Menu.NONE, MENU_DONE, 0, StringRes.Done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes over the HTML the page last reported, so html and dirty reflect the latest content.
     */
    public void saveHtmlSync() {
        // The volatile field is read once, so the null check and the assignment see the same
        // value. JavascriptInterface calls arrive on a WebView thread, not the main thread, and
        // may update the field meanwhile.
        String latest = reportedHtml;
        // A null report leaves the previous html in place.
        if (latest != null) {
            html = latest;
        }
        // Example: opened with empty content and never edited, html stays empty and dirty is
        // false; after typing, html differs from the original and dirty becomes true.
        dirty = !TextUtils.equals(html, originalHtml);
    }

    /**
     * Closes the editor without saving. An update hands its page back all the same, so the caller
     * can release the page's editor.
     */
    public void cancel() {
        Intent data = null;
        // Only update mode returns data on cancel; the other modes finish with a null intent.
        if (mode == MODE_UPDATE && getArguments() != null) {
            data = new Intent();
            data.putExtra("BinderPageVO", (Parcelable) getArguments().getParcelable("BinderPageVO"));
        }
        UiUtils.finishActivityWithResultNoTransition(getHostActivity(), Activity.RESULT_CANCELED, data);
    }

    private void save() {
        // Takes the latest reported HTML first; without it the file would hold html as of the last
        // sync, which may still be the opened content.
        saveHtmlSync();
        String name = TextUtils.isEmpty(title) ? getString(StringRes.NOTE) : title;
        File file = writeHtmlFile(name);
        // With no context or on a write error, the screen stays open and shows the save-failed
        // message.
        if (file == null) {
            showError(0, getString(StringRes.save_failed));
            return;
        }
        Intent data = new Intent();
        switch (mode) {
            case MODE_CREATE: {
                Folder folder = null;
                Bundle args = getArguments();
                // The folder is optional; when absent, null goes to insertWebNote.
                if (args != null && args.getParcelable(BinderFolderVO.NAME) != null) {
                    BinderFolderVO folderVO = Parcels.unwrap(args.getParcelable(BinderFolderVO.NAME));
                    folder = folderVO != null ? folderVO.toBinderFolder() : null;
                }
                if (presenter != null) {
                    // The upload outlives this screen: the presenter is handed off and destroys
                    // itself once the note is created or has failed.
                    WebNotePresenter uploader = presenter;
                    // With the field cleared, this fragment no longer refers to the presenter it
                    // has handed off.
                    presenter = null;
                    // The view is detached before the upload starts because the activity finishes
                    // right after.
                    uploader.detachView();
                    // The note's on-screen size goes with the upload: the web view's width in
                    // pixels and its content height from WebView.getContentHeight.
                    uploader.insertWebNote(folder, file.getAbsolutePath(), file.getName(), webView.getWidth(),
                            webView.getContentHeight(), null, 0, false);
                }
                // Plain creation finishes with RESULT_OK and no intent; the file is not passed
                // back in this mode.
                UiUtils.finishActivityWithResultNoTransition(getHostActivity(), Activity.RESULT_OK, null);
                return;
            }
            // Flow and live-meet creation each set their own action and return the file name in
            // extras.
            case MODE_CREATE_FOR_FLOW:
                data.setAction("com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW");
                data.putExtra("file_name", file.getName());
                break;
            case MODE_CREATE_FOR_LIVE_MEET:
                data.setAction("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET");
                data.putExtra("file_name", file.getName());
                break;
            // Update, and any unknown mode, returns the page from the arguments alongside the
            // file.
            default:
                data.setAction("com.belrazo.action.UPDATE_WEB_NOTE");
                if (getArguments() != null) {
                    data.putExtra("BinderPageVO", (Parcelable) getArguments().getParcelable("BinderPageVO"));
                }
                break;
        }
        // Every mode but plain creation carries the cache file's file URI as data.
        data.setData(Uri.fromFile(file));
        UiUtils.finishActivityWithResultNoTransition(getHostActivity(), Activity.RESULT_OK, data);
    }

    /**
     * Writes the note into the cache folder, where callers look the returned file up by its name.
     */
    private File writeHtmlFile(String name) {
        Context context = getContext();
        // With no context there is no cache folder, so null is returned and save stops.
        if (context == null) {
            return null;
        }
        // The check ignores case: "Plan" becomes Plan.html, while "Notes.HTML" is kept as it is.
        String fileName = name.toLowerCase().endsWith(".html") ? name : name + ".html";
        // FileOutputStream truncates, so a second save under the same name replaces the earlier
        // file.
        File file = new File(context.getCacheDir(), fileName);
        // try-with-resources closes the writer on both paths. The bytes are UTF-8, matching the
        // meta charset written into the head.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Wraps the body HTML in a minimal document; unlike the editing page, it has no
            // viewport, script or contenteditable.
            writer.write("<html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>");
        } catch (IOException e) {
            Log.e(TAG, "writeHtmlFile: cannot write {}", file);
            return null;
        }
        return file;
    }

    /**
     * The whole body is contenteditable. On each input event the script sends body.innerHTML to
     * WebNote.onChange, which is the only way edits reach reportedHtml.
     */
    private static String buildPage(String content) {
        return "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body contenteditable=\"true\" style=\"min-height:100%\">" + content + "</body>"
                + "<script>document.body.addEventListener('input', function() {"
                + " WebNote.onChange(document.body.innerHTML); });</script></html>";
    }

    @Override
    public void showError(int errorCode, String message) {
        // Without a context no toast can be shown and the error is dropped; an empty message falls
        // back to the generic error string.
        if (getContext() != null) {
            UiUtils.showCustomToast(getContext(), TextUtils.isEmpty(message) ? getString(StringRes.Error) : message);
        }
    }

    @Override
    public void showAutoSaveError() {
        showError(0, getString(StringRes.save_failed));
    }

    @Override
    public void onEditorTypeUpdated() {
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Removes the bridge before destroying, so the page can no longer reach this fragment;
            // webView is then nulled so a repeat call skips this block.
            webView.removeJavascriptInterface("WebNote");
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /** Receives the page's HTML on every edit. */
    private class EditorBridge {
        /**
         * Since API 17, only methods with this annotation are callable from the page's script.
         */
        @JavascriptInterface
        public void onChange(String content) {
            // Runs on a WebView thread, hence the volatile field; the main thread takes the value
            // over in saveHtmlSync.
            reportedHtml = content;
        }
    }
}
