/*
 * Hosts an in-app browser that lets the user load pages and then either bookmark the current URL
 * or clip an image of a selected area or of the whole page. Toolbar clicks go to onClick. The clip
 * button adds a SelectionOverlay, whose onRectSelected callback shows a popup whose buttons route
 * back into onClick. Captures are drawn by captureFullPage, cropped if needed, and written to JPEG
 * files by saveWebClip. The result is then either returned to the caller when the "action_type"
 * argument names a live-meet or flow clip, or saved through the presenter after a confirmation
 * dialog. onCreate must run first so that binderFolder and presenter exist, and the last web URL
 * is kept in preferences across launches.
 */
package com.belrazo.binder.ui.webclip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.kit.ApplicationDelegate;
import app.model.Folder;
import app.model.UserBinder;
import app.res.ColorResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;
import app.util4.BitmapUtil;
import app.util4.BitmapUtils;
import util.ImageUtils;
import app.util4.SoftKeyboardListener;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import java.net.URISyntaxException;

import meet.config.ProxyConfig;

public class WebClipFragment extends PresenterFragment<WebClipPresenter> implements View.OnClickListener, SelectionOverlay.OnRectSelectedListener {
    private static final String TAG = WebClipFragment.class.getSimpleName();

    private MXClipWebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageView clipButton;
    private ImageView bookmarkButton;

    private EditText urlInput;
    private ProgressBar progressBar;
    private SelectionOverlay selectionOverlay;

    private WebClipPresenter presenter;
    private FrameLayout overlayContainer;
    /**
     * Last rectangle reported by SelectionOverlay, in overlay coordinates; the snap-area branch of
     * onClick accepts it inverted (left > right or top > bottom).
     */
    private Rect selectionRect;
    /**
     * Replaced by a new popup on each onRectSelected; dismissed by removeSelectionOverlay,
     * onSelectionCancelled, the snap buttons and onDestroyView.
     */
    private PopupWindow popupWindow;
    private SoftKeyboardListener visibilityHelper;
    /**
     * Target folder unwrapped from the "BinderFolderVO" argument in onCreate; stays null when
     * show2 got no folder or the screen was opened by startForResult.
     */
    private Folder binderFolder = null;
    /**
     * Root of the inflated layout; WebChromeClient.onShowCustomView adds full-size views such as
     * fullscreen video here, over the browser.
     */
    private ViewGroup customViewContainer;

    /**
     * Binds the views, configures cookies, JavaScript and DOM storage, installs the page and
     * chrome clients, reloads the saved URL and hides the action buttons while the soft keyboard
     * is up.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutRes.fragment_web_clip, container, false);
        // initializing webview
        webView = view.findViewById(IdRes.web_view);
        customViewContainer = (ViewGroup) view;
        progressBar = view.findViewById(IdRes.progress_bar);
        clipButton = view.findViewById(IdRes.btn_clip);
        bookmarkButton = view.findViewById(IdRes.btn_bookmark);
        backButton = view.findViewById(IdRes.btn_back);
        forwardButton = view.findViewById(IdRes.btn_forward);
        refreshButton = view.findViewById(IdRes.btn_refresh);
        urlInput = view.findViewById(IdRes.et_url);
        overlayContainer = view.findViewById(IdRes.clip_container);
        clipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // Bookmarking stays off until a page finishes loading or a URL is submitted, and is
        // switched off again by load errors.
        setButtonEnabled(bookmarkButton, false);

        // CookieManager is process-wide, so this affects every WebView in the app; third-party
        // cookies can only be enabled per view from API 21.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.d(TAG, "onPageFinished, url={}, webView url={}", url, WebClipFragment.this.webView.getUrl());
                // Mirrors the final URL into the address field, so redirects show where the page
                // actually ended up.
                setButtonEnabled(bookmarkButton, true);
                urlInput.setText(url);
                AndroidUtils.hideSoftKeyboard2(urlInput.getContext(), urlInput);
                // Only web URLs are saved, so an intent: or other non-web page is never reloaded
                // on the next launch.
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    PrefsHelper.putString("WEB_CLIP_LAST_URL", url);
                }
                super.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted(), url={}, webView url={}", url, WebClipFragment.this.webView.getUrl());
                // Shows the target URL as soon as loading begins, before the page finishes.
                urlInput.setText(url);
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are sent only when the challenge comes from the configured proxy
                // host. Other challenges are cancelled.
                if (ProxyConfig.getInstance().getProxy() != null &&
                        TextUtils.equals(ProxyConfig.getInstance().getProxy().proxy, host)) {
                    handler.proceed(ProxyConfig.getInstance().getProxy().name, ProxyConfig.getInstance().getProxy().pass);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                // Returning false lets the WebView load the URL itself.
                if (url == null) {
                    return false;
                }

                // Navigating to the page already shown clears the cache, including disk files,
                // before the WebView reloads it.
                if (url.equalsIgnoreCase(view.getUrl())) {
                    webView.clearCache(true);
                    return false;
                }

                // Web schemes are loaded explicitly and reported as handled; any other scheme goes
                // to handleExternalUrl, which reports it handled so the WebView never loads it.
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return handleExternalUrl(view, url);
                }
            }

            // On API 23+ this overload also fires for sub-resources, so a failed image or script
            // disables bookmarking as well.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The base class forwards main-frame errors to the legacy overload below; the
                // opposite version checks keep one error from being handled twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    if (error != null && !TextUtils.isEmpty(error.getDescription())) {
                        showClearTextError(error.getDescription().toString());
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    showClearTextError(description);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // The fullscreen view currently shown and its callback; both are null when none is
            // shown.
            private View customView;
            private CustomViewCallback callback;

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                // Supplies a blank 50x50 poster so video elements always have one to draw.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onHideCustomView() {
                Log.d(TAG,"onHideCustomView...");
                super.onHideCustomView();
                // Removes the view and notifies the page only once; nulling both fields makes a
                // repeated hide a no-op.
                if (customView != null) {
                    customViewContainer.removeView(customView);
                    customView = null;
                    if (callback != null) {
                        callback.onCustomViewHidden();
                        callback = null;
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // A new load after reaching 100 shows the bar again on its first progress update.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(TAG,"onShowCustomView...");
                super.onShowCustomView(view, callback);
                // While a view is already showing, the new request is dismissed at once through
                // its own callback, so at most one custom view is ever attached.
                if (this.callback != null) {
                    callback.onCustomViewHidden();
                } else {
                    customView = view;
                    customViewContainer.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    this.callback = callback;
                }
            }
        });

        // An empty default means the first launch loads nothing until the user enters a URL.
        String saveUrl = PrefsHelper.getString("WEB_CLIP_LAST_URL", "");
        if (!TextUtils.isEmpty(saveUrl)) {
            urlInput.setText(saveUrl);
            Log.d(TAG, "onCreateView, load saveUrl={}", saveUrl);
            webView.loadUrl(saveUrl);
        }

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String loadUrl = v.getText().toString();
                if (!loadUrl.toLowerCase().trim().startsWith("http")) {
                    loadUrl = "https://" + loadUrl;
                }
                Log.d(TAG, "onCreateView, onEditorAction, loadUrl={}", loadUrl);
                // Bookmarking is enabled before the load completes; a later error disables it
                // again.
                setButtonEnabled(bookmarkButton, true);
                webView.loadUrl(loadUrl);
                AndroidUtils.hideSoftKeyboard2(v.getContext(), v);
                return true;
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Hides clip and bookmark while the keyboard is open, so they don't float above it; the
        // listener is detached in onDestroyView.
        visibilityHelper = SoftKeyboardListener.attach(getHostActivity(), new SoftKeyboardListener.KeyboardEventListener() {
            @Override
            public void onKeyboardShow2(int height) {
                clipButton.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHide2(int height) {
                clipButton.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }

    /**
     * Shows a blocking dialog only when the error text contains the platform's
     * CLEARTEXT_NOT_PERMITTED code, raised when plain http is refused; other errors are only
     * logged.
     */
    private void showClearTextError(String description) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (!TextUtils.isEmpty(description) && description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getContext());
            String strMsg = getResources().getString(StringRes.cleartext_error_message);
            alertBuilder.setTitle(StringRes.cleartext_error_title)
                    .setMessage(strMsg)
                    .setPositiveButton(android.R.string.ok, WebClipFragment::doNothing);
            alertBuilder.setCancelable(false);
            alertBuilder.show();
        }
    }

    /**
     * Listener for the OK button; the dialog closes itself when a button is pressed, so nothing
     * else is needed.
     */
    private static void doNothing(DialogInterface di, int i) {

    }

    @Override
    public void onDestroy() {
        // The WebView is released here rather than in onDestroyView, which runs before this.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching the keyboard listener and dismissing the popup keeps neither tied to a view
        // hierarchy that no longer exists.
        super.onDestroyView();
        if (visibilityHelper != null) {
            visibilityHelper.detach();
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Changes state only when it differs. The filter multiplies colour channels by zero and adds
     * disabled_tint, so a disabled icon is drawn in that solid tint; enabling removes the filter.
     */
    private void setButtonEnabled(ImageView button, boolean enabled) {
        if (button.isEnabled() != enabled) {
            button.setEnabled(enabled);
            LightingColorFilter c = new LightingColorFilter(0xff000000, ApplicationDelegate.getColor2(ColorResources.disabled_tint));
            button.setColorFilter(enabled ? null : c);
        }
    }

    /**
     * Returns false for anything starting with "http" or "ftp", so the WebView loads it. Every
     * other URL is reported as handled, whether or not an activity was started.
     */
    private boolean handleExternalUrl(WebView view, String url) {
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
            try {
                // Parses intent: and other URIs into an Intent. The component and selector are
                // cleared and the browsable category is added, so the URI cannot name a specific
                // app component, and only browsable activities resolve. A
                // parse failure or a missing handler is logged, and the URL still counts as
                // handled, so the WebView never tries to load it.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                this.getContext().startActivity(intent);
            } catch (URISyntaxException e) {
                Log.e(TAG,  "URISyntaxException: " + e.getLocalizedMessage());
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        // The toolbar's navigation icon acts like the system back key; the null check covers a
        // fragment already detached from its activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
    }


    /**
     * Converts the models into Parceler-wrapped value objects under the keys onCreate reads back.
     * It sets no "action_type", so clips and bookmarks go through the presenter.
     */
    public static void show2(UserBinder userBinder, Folder binderFolder) {
        Bundle argument = new Bundle();
        if (binderFolder != null) {
            BinderFolderVO binderFolderVO = new BinderFolderVO();
            binderFolderVO.copyFrom(binderFolder);
            argument.putParcelable("BinderFolderVO", Parcels.wrap(binderFolderVO));
        }
        if (userBinder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            argument.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }
        UiUtils.startStackActivityWithFragmentName(ApplicationDelegate.getContext(), Navigator.getActivityClass(9), WebClipFragment.class.getName(), argument);
    }

    /**
     * Passes only "action_type". When it equals one of the two action strings checked in
     * saveWebClip and onClick, the caller receives RESULT_OK with a "web_clip_path" or "web_url"
     * extra.
     */
    public static void startForResult(Fragment fragment, int requestCode, String action_type) {
        Bundle argument = new Bundle();
        argument.putString("action_type", action_type);
        UiUtils.startStackActivityForResultFromFragment(ApplicationDelegate.getContext(), fragment, requestCode, Navigator.getActivityClass(9),
                WebClipFragment.class.getName(), argument, "WebClipFragment");
    }

    /**
     * The popup is dismissed before the overlay is detached, and the field is nulled so later
     * calls do nothing.
     */
    private void removeSelectionOverlay() {
        if (selectionOverlay != null) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            overlayContainer.removeView(selectionOverlay);
            selectionOverlay = null;
        }
    }

    private void showSelectionOverlay() {
        // Clears any earlier overlay, so repeated taps on clip leave exactly one.
        removeSelectionOverlay();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
       selectionOverlay = new SelectionOverlay(getHostActivity());
       overlayContainer.addView(selectionOverlay, params);
       selectionOverlay.setOnRectSelectedListener(this);
        // Limits selection to the WebView's frame in its parent's coordinates.
        Rect bounds = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
        selectionOverlay.setBounds(bounds);
        selectionOverlay.startSelection();
    }

    /**
     * Draws the whole page into one bitmap, one view-height slice at a time, then restores the
     * original scroll. getContentHeight times getScale converts content height to view pixels; for
     * example 2500 tall with a 1000 view gives slices at 1500, 500 and 0, each clipped to [y,
     * y+1000), so the last overlaps the middle one.
     */
    private Bitmap captureFullPage(WebView webView) {
        int top = webView.getScrollY();
        int captureHeight = (int) (webView.getContentHeight() * webView.getScale());
        // A zero height (page not laid out yet) and a zero width fall back to values from
        // AndroidUtils.getScreenSize.
        if (captureHeight == 0) {
            captureHeight = AndroidUtils.getScreenSize(getHostActivity())[0];
        }
        int captureWidth = (webView.getWidth() == 0)?AndroidUtils.getScreenSize(getHostActivity())[1]:webView.getWidth();
        int screenHeight = webView.getHeight();


        // ARGB_8888 takes four bytes per pixel, so a 1080x10000 page needs about 43 MB.
        Bitmap result = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int scrollYValue = captureHeight;
        // Draw the page slice by slice, scrolling upward from the bottom
        while (scrollYValue > 0) {
            if (scrollYValue < screenHeight) {
                scrollYValue = 0;
            } else {
                scrollYValue -= screenHeight;
            }
            canvas.save();
            canvas.clipRect(0, scrollYValue,
                    captureWidth, scrollYValue+screenHeight);
            webView.scrollTo(0, scrollYValue);
            webView.draw(canvas);
            canvas.restore();
        }

        webView.scrollTo(0, top);
        return result;
    }

    private void returnResult(Intent data) {
        // A null Intent reports RESULT_CANCELED; otherwise RESULT_OK with the extras.
        UiUtils.finishActivityWithResultNoTransition(getHostActivity(), data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /**
     * Writes the bitmap twice, as a full JPEG and as an upload-compressed thumbnail, both named
     * from the current date and time. It then returns the path to the caller or asks for
     * confirmation and saves through the presenter. The bitmap is recycled only on those two
     * paths, so callers must not recycle it.
     */
    private void saveWebClip(Bitmap result) {
        int timeFlags = 0;
        timeFlags |= DateUtils.FORMAT_ABBREV_ALL;
        timeFlags |= DateUtils.FORMAT_SHOW_DATE;
        timeFlags |= DateUtils.FORMAT_SHOW_YEAR;
        timeFlags |= DateUtils.FORMAT_SHOW_TIME;
        // Adds the locale's 12- or 24-hour flag to the abbreviated date-time format.
        timeFlags |= AndroidUtils.getTimeFormat(getHostActivity());
        final String date = DateUtils.formatDateTime(getHostActivity(), System.currentTimeMillis(), timeFlags);
        final String filePath = BitmapUtil.compressToFile(result, false, Bitmap.CompressFormat.JPEG, ImageUtils.createJpegFile(date));
        final String wxThumbPath = BitmapUtil.compressForUpload(result, 0, ImageUtils.createJpegFile("Thumb_" + DateUtils.formatDateTime(getHostActivity(), System.currentTimeMillis(), timeFlags)));
        // If either file could not be written, the user sees a toast and nothing is saved or
        // returned.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(wxThumbPath)) {
            Log.e(TAG, "Can't process the bitmap for webclip.");
            Toast.makeText(getHostActivity(), StringRes.error_processing_web_clip, Toast.LENGTH_LONG).show();
            return;
        }

        // Result mode: only the full-size path is handed back, with no confirmation and no
        // presenter call.
        if (this.getActionType() != null && (this.getActionType().equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET")
                || this.getActionType().equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW"))) {
            Intent data = new Intent();
            data.putExtra("web_clip_path", filePath);
            result.recycle();
            returnResult(data);
            return;
        }

        AndroidUtils.confirmBeforeAction(getContext(), true, getUserBinder(), binderFolder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (presenter != null) {
                    // Size is read back from the written file and passed as width and height.
                    final Pair<Integer, Integer> imageSize = BitmapUtils.readImageSize(filePath);
                    presenter.saveClip(binderFolder, filePath, null, imageSize.first, imageSize.second, wxThumbPath, null);
                }
                result.recycle();
                UiUtils.finishActivity(getHostActivity());
            }
        });
    }

    /**
     * Null when there are no arguments or no "action_type" key, which is the case for screens
     * opened by show2.
     */
    private String getActionType() {
        String actionType = null;
        if (super.getArguments() == null) {
            return actionType;
        }

        return super.getArguments().getString("action_type");
    }

    /**
     * Reads the user binder from the arguments again on each call, converting it back to the model
     * when present.
     */
    private UserBinder getUserBinder() {
        final Parcelable p = super.getArguments().getParcelable("UserBinderVO");
        final UserBinderVO userBinderVO = Parcels.unwrap(p);
        if (userBinderVO != null) {
            return userBinderVO.toUserBinder();
        }
        return null;
    }

    /**
     * Single dispatcher for the toolbar buttons and for the snap buttons of the popup built in
     * onRectSelected.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.btn_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == IdRes.btn_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (id == IdRes.btn_refresh) {
            Log.d(TAG, "onClick: refresh loadUrl={}", webView.getUrl());
            webView.loadUrl(webView.getUrl());
        } else if (id == IdRes.btn_clip) {
            Log.d(TAG, "clip now");
            showSelectionOverlay();
        } else if (id == IdRes.btn_bookmark) {
            Log.d(TAG, "bookmark: " + webView.getUrl());
            // Result mode: the current URL is returned as "web_url" without confirmation.
            if (this.getActionType() != null && (this.getActionType().equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET")
                || this.getActionType().equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW"))) {
                Intent data = new Intent();
                data.putExtra("web_url", webView.getUrl());
                returnResult(data);
                return;
            }

            AndroidUtils.confirmBeforeAction(getContext(), true, getUserBinder(), binderFolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (presenter != null) {
                        // Every bookmark gets the same name from a string resource.
                        presenter.bookmarkUrl(webView.getUrl(), binderFolder, ApplicationDelegate.getStringResource(StringRes.web_bookmark_name));
                    }
                    UiUtils.finishActivity(getHostActivity());
                }
            });

        } else if (id == IdRes.btn_snap_area) {
            Log.d(TAG,"Snap Area");
            Bitmap wvSs = captureFullPage(webView);
            // Converts the selection to page coordinates of the full capture, taking the smaller
            // edge if inverted. For example, rect (300,200)-(100,50) with WebView left 0 and
            // scrollY 400 gives left 100, top 450 and size 200x150.
            int left = selectionRect.left - webView.getLeft();
            if (selectionRect.left > selectionRect.right) {
                left = selectionRect.right - webView.getLeft();
            }
            int top = selectionRect.top + webView.getScrollY();
            if (selectionRect.top > selectionRect.bottom) {
                top = selectionRect.bottom + webView.getScrollY();
            }
            Bitmap result = null;
            try {
                result = Bitmap.createBitmap(wvSs, left, top , Math.abs(selectionRect.width()), Math.abs(selectionRect.height()));
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "onClick: error={}", e.getMessage());
                result = Bitmap.createBitmap(Math.abs(selectionRect.width()), Math.abs(selectionRect.height()), Bitmap.Config.ARGB_8888);
                result.eraseColor(Color.WHITE);
            }
            if (result != null) {
                Log.d(TAG, "onClick: save bitmap");
                saveWebClip(result);
            }
            // Only the crop is kept; the full capture is freed here.
            if (wvSs != null) {
                Log.d(TAG, "onClick: recycle source image");
                wvSs.recycle();
            }
            removeSelectionOverlay();
            popupWindow.dismiss();
        } else if (id == IdRes.btn_snap_page) {
            Log.d(TAG,"Snap Page");
            // The whole capture is saved, and saveWebClip recycles it.
            Bitmap result = captureFullPage(webView);
            if (result != null) {
                // Save the page
                saveWebClip(result);
            }
            removeSelectionOverlay();
            popupWindow.dismiss();
        } else if (id == IdRes.btn_snap_cancel) {
            removeSelectionOverlay();
            popupWindow.dismiss();
        }
    }

    @Override
    public void onSelectionCancelled() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onRectSelected(Rect selection) {
        Log.d(TAG, "Rect = " + selection);
        selectionRect = selection;
        // A new popup is built for every selection. Being non-focusable, it never takes key focus
        // from the page.
        popupWindow = new PopupWindow(getHostActivity());
        View customView = getHostActivity().getLayoutInflater().inflate(LayoutRes.popup_web_clip_snap, null);
        popupWindow.setContentView(customView);

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);

        // Measuring with UNSPECIFIED gives the popup's natural size, which the placement below
        // needs.
        customView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Center the popup window in the rect
        int x = (selection.right + selection.left - customView.getMeasuredWidth())/ 2;
        int y = (selection.top - selectionOverlay.handleSize / 2 < customView.getMeasuredHeight() / 2)?customView.getMeasuredHeight() / 2:selection.top - selectionOverlay.handleSize / 2;

        popupWindow.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, x, y);
        // The snap buttons route to this fragment's onClick.
        customView.findViewById(IdRes.btn_snap_area).setOnClickListener(WebClipFragment.this);
        customView.findViewById(IdRes.btn_snap_page).setOnClickListener(WebClipFragment.this);
        customView.findViewById(IdRes.btn_snap_cancel).setOnClickListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinder userBinder = null;
        if (super.getArguments() != null) {
            final Parcelable p = super.getArguments().getParcelable("BinderFolderVO");
            final BinderFolderVO binderFolderVO = Parcels.unwrap(p);
            if (binderFolderVO != null) {
                binderFolder = binderFolderVO.toBinderFolder();
            }
            final Parcelable p2 = super.getArguments().getParcelable("UserBinderVO");
            final UserBinderVO userBinderVO = Parcels.unwrap(p2);
            if (userBinderVO != null) {
                userBinder = userBinderVO.toUserBinder();
            }
        }

        presenter = new WebClipPresenterImpl();
        presenter.bindModel(userBinder);
    }



}
