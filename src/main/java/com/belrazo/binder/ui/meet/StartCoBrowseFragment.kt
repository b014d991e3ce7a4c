/*
 * Lets the user type a URL and either start a co-browsing session or, in open-URL mode, pass the
 * URL to the current co-browse provider's rename. The mode comes from the fragment arguments in
 * onCreate and picks the toolbar title and the button label. A tap normalizes and checks the URL,
 * sets loading, and hands one shared callback to the meet manager. Success finishes the host
 * activity with RESULT_OK, while errors go to an inline field error or a dialog. The fragment
 * listens on MeetEventBus between onViewCreated and onDestroyView, and can show a deferred
 * unavailable tip when event 531 arrives.
 */
package com.belrazo.binder.ui.meet

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import app.ui.base.BaseViewFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.AlertDialogFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.meetsdk.Callback
import com.belrazo.meetsdk.ListItem
import com.belrazo.meetsdk.MeetView
import com.belrazo.meetsdk.MeetView.MeetConfig
import com.belrazo.util.Log
import theme.ThemeUtils
import app.util4.ActorNameUtils
import org.greenrobot.eventbus.Subscribe
import com.talmelor.pestdaily.R

class StartCoBrowseFragment : BaseViewFragment() {
    private lateinit var urlGroup: TextInputLayout
    private lateinit var urlEditText: TextInputEditText
    private lateinit var startButton: Button
    private lateinit var progressBar: ProgressBar
    /**
     * Read once in onCreate; true switches the screen from starting a session to opening a URL in
     * the current one.
     */
    private var openUrl: Boolean = false
    /**
     * Holds "error_tip_cb_share" after showUnavailableDialog found no specific message to show,
     * and is empty otherwise; showCacheErrorTip reads it.
     */
    private var mCacheErrorTip = ""
    /**
     * The setter drives the button and the spinner, so it must only be set after onViewCreated has
     * bound those views. When it turns false, the button is enabled only if the trimmed URL is
     * non-empty.
     */
    private var loading: Boolean = false
        set(value) {
            field = value
            if (loading) {
                startButton.text = ""
                startButton.isEnabled = false
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
                startButton.setText(if (openUrl) R.string.Cobrowsing_OpenUrl else R.string.Cobrowsing_Start)
                startButton.isEnabled = !TextUtils.isEmpty(trimmedUrl)
            }

        }
    /**
     * Trims every character up to and including the space, so "  example.com\n" becomes
     * "example.com"; null text gives an empty string.
     */
    private val trimmedUrl: String
        get() = urlEditText.text?.toString()?.trim { it <= ' ' } ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to false, the start-session mode.
        this.openUrl = arguments?.getBoolean(EXTRA_OPEN_URL, false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_co_browsing_url, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so the bus stops delivering events once
        // the views are gone.
        MeetEventBus.unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: MeetEventBus.QuadEvent) {
        val event = event.getType()
        Log.d(TAG, "StartCoBrowseFragment onSubscribeEvent = {}", event)
        // Event 529 cancels and closes the host activity only in open-URL mode; 531 shows any
        // cached unavailable tip; other types are ignored.
        when (event) {
            529 -> {
                if (openUrl) {
                    val act: Activity? = getHostActivity()
                    act?.setResult(Activity.RESULT_CANCELED)
                    act?.finish()
                }

            }
            531 -> {
                showCacheErrorTip()
            }
        }

    }

    /**
     * 展示开启共享由当前界面缓存错误信息的Tips
     */
    private fun showCacheErrorTip() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", mCacheErrorTip)
        // Acts only when showUnavailableDialog earlier found no specific reason and cached the
        // marker.
        if (TextUtils.equals(mCacheErrorTip, "error_tip_cb_share")) {
            showUnavailableDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MeetEventBus.register(this)
        view.findViewById<Toolbar>(R.id.start_cobrowse_toolbar).apply {
            setTitle(if (openUrl) R.string.Open_Url else R.string.Start_Co_Browsing)
            setNavigationOnClickListener {
                val act: Activity? = this@StartCoBrowseFragment.getHostActivity()
                act?.setResult(Activity.RESULT_CANCELED)
                act?.finish()
            }
        }

        urlGroup = view.findViewById(R.id.start_cobrowse_url_group)
        urlEditText = view.findViewById(R.id.start_cobrowse_url)
        startButton = view.findViewById(R.id.start_cobrowse_start)
        progressBar = view.findViewById(R.id.start_cobrowse_progress)
        // While loading, the watcher leaves the button disabled; any edit clears the inline URL
        // error.
        urlEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!loading) {
                    startButton.isEnabled = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                }
                urlGroup.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Any: the same callback takes start's MeetView and rename's Void.
        val startBrowsingCallback = object : Callback<Any?> {
            // Success in either mode closes the host with RESULT_OK.
            override fun onCompleted(result: Any?) {
                val act: Activity? = this@StartCoBrowseFragment.getHostActivity()
                act?.setResult(Activity.RESULT_OK)
                act?.finish()
            }

            override fun onError(error: ListItem) {
                // Index 2051 marks the URL field, 2052 goes to the unavailable dialog and any
                // other index to the general dialog; loading is then cleared so the button can be
                // used again.
                when (error.getIndex()) {
                    2051 -> showUrlError()
                    2052 -> showUnavailableDialog()
                    else -> showGeneralErrorDialog()
                }

                loading = false
            }
        }
        startButton.setText(if (openUrl) R.string.Cobrowsing_OpenUrl else R.string.Cobrowsing_Start)
        startButton.setOnClickListener {
            var url = trimmedUrl
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "https://$url"
            }
            // A request is sent only when the URL matches Android's WEB_URL pattern; otherwise the
            // field shows the invalid-URL error.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                // Set before the call so the button stays disabled while the request is pending.
                loading = true
                if (openUrl) {
                    MeetManager.getInstance().getCoBrowseProvider()
                            ?.rename(url, startBrowsingCallback as Callback<Void>)
                } else {
                    // The config carries the fallback name of the user's roster entry, the theme's
                    // primary color and the normalized URL.
                    val config = MeetConfig.createWithUrl(ActorNameUtils.getFallbackName(MeetManager.getInstance().getMyRoster()), ThemeUtils.getColorEx(requireContext(), R.color.colorPrimary, 0), url)
                    @Suppress("UNCHECKED_CAST")
                    MeetManager.getInstance().startCoBrowse(config, startBrowsingCallback as Callback<MeetView>)
                }
            } else {
                showUrlError()
            }
        }

        urlEditText.requestFocus()
    }

    private fun showGeneralErrorDialog() {
        Log.d(TAG, "showGeneralErrorDialog")
        // Without a host activity no dialog is shown.
        val act = this@StartCoBrowseFragment.getHostActivity() ?: return
        AndroidUtils.showAlertDialog(act, R.string.Oops, R.string.meet_error_title_happened, R.string.Close, null, 0, null, false)
    }

    private fun showUrlError() {
        // The error stays until the next edit, when the text watcher turns it off.
        urlGroup.error = getString(R.string.Invalid_URL)
        urlGroup.isErrorEnabled = true
    }

    private fun showUnavailableDialog() {
        Log.d(TAG, "showUnavailableDialog")
        val msg: String
        val meetManager = MeetManager.getInstance()
        // The first true check picks the message: TalvaVia first, then an active screen share,
        // then an ongoing co-browse.
        if (meetManager.isTalvaVia) {
            msg = getString(R.string.meet_error_cb_file_present)
        } else if (meetManager.isScreenShareActive) {
            msg = getString(R.string.meet_error_cb_screen_share)
        } else if (meetManager.isCoBrowsing) {
            msg = getString(R.string.meet_error_cb_repeat_cb)
        } else {
            // With no specific reason, the tip is cached rather than shown, so a later event 531
            // can retry it through showCacheErrorTip.
            mCacheErrorTip = "error_tip_cb_share"
            return
        }
        // Clearing the cache here keeps a later event 531 from showing the dialog a second time.
        mCacheErrorTip = ""
        val dialog = AlertDialogFragment.Builder(getHostActivity())
                .setMessage(msg)
                .setPositiveButton(R.string.OK, this)
                .create()
        showDialogFragment(dialog, "start_co_browsing_warning_dlg")
    }

    companion object {
        private val TAG = StartCoBrowseFragment::class.java.simpleName
        private const val EXTRA_OPEN_URL = "open_url"
    }
}
