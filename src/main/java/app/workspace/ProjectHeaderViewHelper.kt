/*
 * Binds a project header layout: banner image, cover, title, subtitle, share button with red dot,
 * and separate covers for client and internal members. The constructor looks up every view from
 * itemView once and wires the click listeners, and tapping the title or subtitle opens a dialog
 * with the full text when either one is truncated. Banner loading first shows a lazily built
 * translucent placeholder, then replaces it with a downloaded file, a branding URL loaded through
 * Glide, or a default drawable on error. The caller drives cleanup: dismissDialog closes an open
 * dialog and release recycles the placeholder bitmap.
 */
package app.workspace

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.google.android.material.divider.MaterialDivider
import com.belrazo.mepsdk.widget.CoverImageHelper
import com.belrazo.mepsdk.widget.MXCoverView
import branding.BrandingConfig
import theme.ThemeUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.BinderEntity
import app.model.Board
import app.model.UserBinder
import app.model.UserProfile
import app.res.ColorRes
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes

class ProjectHeaderViewHelper(
    private val context: Context,
    itemView: ViewGroup,
    memberClickListener: View.OnClickListener? = null,
) {
    private val bannerView: ImageView = itemView.findViewById(IdRes.banner)
    private val coverView: MXCoverView = itemView.findViewById(IdRes.cover)
    private val titleView: TextView = itemView.findViewById(IdRes.title)
    private val subtitleView: TextView = itemView.findViewById(IdRes.subtitle)
    private val shareButton: Button = itemView.findViewById(IdRes.btn_share)
    private val redDot: View = itemView.findViewById(IdRes.iv_red_dot)
    private val clientsCover: MXCoverView = itemView.findViewById(IdRes.clients_cover)
    private val divider: MaterialDivider = itemView.findViewById(IdRes.divider)
    private val internalCover: MXCoverView = itemView.findViewById(IdRes.internal_cover)
    /**
     * Built on first use only: a 20x20 bitmap filled with the theme placeholder color at alpha 30
     * of 255, about 12% opacity.
     */
    private val placeholderLazy: Lazy<Bitmap> = lazy {
        val placeholder = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        placeholder.setHasAlpha(true)
        val color = ThemeUtils.getColor(bannerView, ColorRes.placeholder_color)
        // translucent version of the same color
        placeholder.eraseColor(
            Color.argb(
                30,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
            )
        )
        placeholder
    }

    /**
     * Dialog showing the full title and subtitle when they are ellipsized.
     */
    private var dialog: AlertDialog? = null

    init {
        // A tap on either text view reacts to truncation in both of them, so a cut-off subtitle
        // also opens the dialog from a title tap.
        titleView.setOnClickListener(this::onTitleClick)
        subtitleView.setOnClickListener(this::onSubtitleClick)
        // The two member covers, the divider and the share button all forward to the same
        // listener, which may be null and then leaves them without a click handler.
        clientsCover.setOnClickListener(memberClickListener)
        internalCover.setOnClickListener(memberClickListener)
        divider.setOnClickListener(memberClickListener)
        shareButton.setOnClickListener(memberClickListener)
    }

    //region Manage Dialog
    private fun isEllipsized(view: TextView): Boolean {
        // NOTE:
        // The layout of textview maybe null.
        view.layout ?: return false

        // The layout is null until the first layout pass, so before that no text counts as
        // truncated. Only the last line is checked: for a layout with 3 lines, getEllipsisCount
        // reads line index 2, and any count above 0 means characters were cut.
        val lines = view.layout.lineCount
        if (lines <= 0) {
            return false
        }

        val ellipsisCount = view.layout.getEllipsisCount(lines - 1)
        return ellipsisCount > 0
    }

    private fun onTitleClick(v: View) {
        if (isEllipsized(v as TextView) || isEllipsized(subtitleView)) {
            Log.d("ProjectHeaderViewHelper", "onCreate: title/subtitle too long.")
            showFullTextDialog()
        }
    }

    private fun onSubtitleClick(v: View) {
        if (isEllipsized(v as TextView) || isEllipsized(titleView)) {
            Log.d("ProjectHeaderViewHelper", "onCreate: title/subtitle too long.")
            showFullTextDialog()
        }
    }

    private fun showFullTextDialog() {
        // Inflated with a null parent, so the dialog hosts the view through setView.
        val messageView: View = LayoutInflater.from(context).inflate(LayoutRes.full_text_dialog, null)
        val textContent: TextView = messageView.findViewById(IdRes.full_text)
        // The title text goes into the dialog body and the subtitle becomes the dialog title; each
        // call stores the new dialog in the field, so dismissDialog only reaches the most recent
        // one.
        textContent.text = titleView.getText().toString()
        dialog = MaterialAlertDialogBuilder(context)
            .setView(messageView)
            .setTitle(subtitleView.getText().toString())
            .setPositiveButton(StringRes.positive_button, null)
            .show()
    }
    //endregion

    private fun getPlaceholderBitmap(): Bitmap? {
        // The lazy delegate hands back the same instance on every call, including after release
        // has recycled it.
        return placeholderLazy.value
    }

    fun release() {
        Log.d("ProjectHeaderViewHelper", "cleanup: ")
        // If the placeholder was never used, this first creates it and then recycles it, so call
        // it only once the header will no longer draw the placeholder.
        getPlaceholderBitmap()?.recycle()
    }

    fun dismissDialog() {
        Log.d("ProjectHeaderViewHelper", "dismissDialogIfNeeded: ")
        // Only a dialog that is still showing is dismissed and cleared; one the user closed keeps
        // its reference until the next showFullTextDialog replaces it.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * Sets the placeholder and calls b once right away, then calls b again only after a downloaded
     * banner file has been decoded and shown; the error path and the branding fallback do not call
     * it again.
     */
    fun showBanner(binderObject: Board, b: (() -> Unit)? = null) {
        bannerView.setImageBitmap(getPlaceholderBitmap())
        b?.invoke()
        if (binderObject.hasBanner()) {
            Log.d("ProjectHeaderViewHelper", "showBanner: downloading banner...")
            binderObject.ensureBannerPath(object :
                    BinderEntity.AssigneeListener {
                // Download progress is ignored; only the final path or an error matters.
                override fun onLongProperty(key: String?, totalBytes: Long, receivedBytes: Long) {
                }

                override fun onIntProperty(key: String?, code: Int, message: String?) {
                    Log.e(
                        "ProjectHeaderViewHelper",
                        "showBanner: code=${code}, message=${message}"
                    )
                    // A failed download falls back to the bundled default banner drawable.
                    bannerView.setImageResource(DrawableResources.default_banner)
                }

                override fun onStringProperty(key: String?, value: String?) {
                    // A null or empty path is ignored, so the placeholder stays visible.
                    if (!TextUtils.isEmpty(value)) {
                        resetBanner()
                        val bitmap = BitmapFactory.decodeFile(value)
                        bannerView.setImageBitmap(bitmap)
                        b?.invoke()
                    }
                }
            })
        } else {
            loadBanner()
        }
    }

    /**
     * Same flow as showBanner but for a template, with no callback, and a download error only
     * logs, leaving the placeholder in place.
     */
    fun showTemplateBanner(template: UserBinder) {
        Log.d("ProjectHeaderViewHelper", "loadBanner: ")
        bannerView.setImageBitmap(getPlaceholderBitmap())
        if (template.hasBanner()) {
            Log.d("ProjectHeaderViewHelper", "showBanner: downloading banner...")
            template.createBannerPath(object :
                    BinderEntity.AssigneeListener {
                override fun onLongProperty(key: String?, totalBytes: Long, receivedBytes: Long) {
                }

                override fun onIntProperty(key: String?, code: Int, message: String?) {
                    Log.e(
                        "ProjectHeaderViewHelper",
                        "showBanner: code=${code}, message=${message}"
                    )
                }

                override fun onStringProperty(key: String?, value: String?) {
                    if (!TextUtils.isEmpty(value)) {
                        resetBanner()
                        val bitmap = BitmapFactory.decodeFile(value)
                        bannerView.setImageBitmap(bitmap)
                    }
                }
            })
        } else {
            loadBanner()
        }
    }

    /**
     * Uses the branding banner URL when one is already known; otherwise asks the branding config
     * to fetch it, then loads the result with Glide or shows the default drawable on error.
     */
    private fun loadBanner() {
        val initialBannerUrl: String? = BrandingConfig.getInstance().bannerUrl
        if (TextUtils.isEmpty(initialBannerUrl)) {
            // try fetching banner from branding config
            BrandingConfig.getInstance().fetchBanner(object :
                    BinderEntity.AssigneeListener {
                override fun onStringProperty(key: String?, value: String?) {
                    // The fetch result can arrive after the Activity is finishing or destroyed,
                    // and Glide refuses to start a load for a destroyed Activity, so the load is
                    // skipped then.
                    if (context is Activity &&
                        (context.isFinishing || context.isDestroyed)
                    ) {
                        Log.i("ProjectHeaderViewHelper", "activity is destroy")
                        return
                    }

                    Glide.with(bannerView)
                        .load(value)
                        .into(bannerView)
                }

                override fun onLongProperty(key: String?, totalBytes: Long, receivedBytes: Long) {}

                override fun onIntProperty(key: String?, code: Int, message: String?) {
                    bannerView.setImageResource(DrawableResources.default_banner)
                }
            })
        } else {
            // Glide signals an invalid host with IllegalArgumentException; here it is only logged,
            // and the view keeps the image it already shows.
            try {
                if (context is Activity &&
                    (context.isFinishing || context.isDestroyed)
                ) {
                    Log.i("ProjectHeaderViewHelper", "activity is destroy")
                    return
                }

                Glide.with(bannerView)
                    .load(initialBannerUrl)
                    .into(bannerView)
            } catch (e: IllegalArgumentException) {
                Log.w("ProjectHeaderViewHelper", "loadBanner: $e")
            }
        }
    }

    fun loadCover(binderObject: Board) {
        Log.d("ProjectHeaderViewHelper", "loadCover: ")
        CoverImageHelper.setChatCoverAuto(coverView, binderObject)
    }

    fun loadCoverFromTemplate(template: UserBinder) {
        Log.d("ProjectHeaderViewHelper", "loadCover: ")
        CoverImageHelper.setBinderCoverDefault(coverView, template)
    }

    fun reloadMembers(members: List<UserProfile>) {
        Log.d("ProjectHeaderViewHelper", "reloadMemberList: ")

        // A member counts as internal only when its userId is absent from the client userIds. For
        // example, A restricted, B, and A unrestricted give clients [A] and internal [B].
        val clientMembers = members.filter { it.isRestricted }
        val internalMembers = members.filter { member ->
            !clientMembers.map { it.userId }.contains(member.userId)
        }

        // The divider ends up visible only when both groups are non-empty, because an empty client
        // list or an empty internal list hides it.
        if (clientMembers.isEmpty()) {
            clientsCover.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            clientsCover.visibility = View.VISIBLE
            CoverImageHelper.setThreeMemberCover(clientsCover, clientMembers)
            divider.visibility = View.VISIBLE
        }

        if (internalMembers.isEmpty()) {
            internalCover.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            // internalCover is shown again here, since an earlier empty list may have hidden it.
            internalCover.visibility = View.VISIBLE
            CoverImageHelper.setThreeMemberCover(internalCover, internalMembers)
        }
    }

    fun resetBanner() {
        Log.d("ProjectHeaderViewHelper", "resetBanner: ")
        bannerView.setImageBitmap(null)
    }

    fun showHeader() {
        Log.d("ProjectHeaderViewHelper", "showHeader: ")
        titleView.visibility = View.VISIBLE
        // The subtitle is left alone here; its visibility is set only by showSubtitle.
        showCoverView(true)
    }

    fun showCoverView(show: Boolean) {
        Log.d("ProjectHeaderViewHelper", "showCoverView: show=${show}")
        // INVISIBLE keeps the cover's space in the layout, unlike GONE.
        coverView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    fun updateShareButton(showShareButton: Boolean, showRedDot: Boolean) {
        // The red dot can show only while the share button is visible, and a hidden button always
        // hides the dot too.
        if (showShareButton) {
            shareButton.visibility = View.VISIBLE
            if (showRedDot) {
                redDot.visibility = View.VISIBLE
            } else {
                redDot.visibility = View.GONE
            }
        } else {
            shareButton.visibility = View.GONE
            redDot.visibility = View.GONE
        }
    }

    fun showSubtitle(subtitle: String?) {
        Log.d("ProjectHeaderViewHelper", "showSubtitle: subtitle=${subtitle}")
        subtitleView.text = subtitle

        // Visibility follows the text, so a null or empty subtitle is hidden.
        if (subtitle.isNullOrEmpty()) {
            subtitleView.visibility = View.GONE
        } else {
            subtitleView.visibility = View.VISIBLE
        }
    }

    fun showTitle(title: String) {
        Log.d("ProjectHeaderViewHelper", "showTitle: title=${title}")
        // Visibility is not changed here; showHeader is what makes the title visible.
        titleView.text = title
    }
}
