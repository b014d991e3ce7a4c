/*
 * Stores the user's virtual-background choice in per-member SharedPreferences and applies it to an
 * AVProvider. A choice is saved as a string from a fixed list: entry 0 means none, entry 1 means
 * blur, and the rest are image names looked up in the images folder. applyVirtualBackground does
 * nothing unless a native library file exists in the lib folder. setSelection saves the choice and
 * reapplies it at once when MeetManager has a live video provider. The support check creates an
 * AVProvider instance and releases it again when no session holds one.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.belrazo.mxvideo.AVProvider
import com.belrazo.util.Log
import java.io.File
import app.meet3.MyProfileInteractorImpl

internal object VirtualBackground {
    private val TAG = VirtualBackground::class.java.simpleName

    /**
     * Callers work with indexes into this list, so reordering or inserting entries changes what
     * every index means.
     */
    private val selections = arrayListOf(
                    AVProvider.VideoVBType.None.name,
                    AVProvider.VideoVBType.BigBlur.name,
                    "virtual-background-1.jpg",
                    "virtual-background-2.jpg",
                    "virtual-background-3.jpg",
                    "virtual-background-4.jpg",
                    "virtual-background-5.jpg",
                    "virtual-background-6.jpg",
                    "virtual-background-7.jpg"
    )

    @JvmStatic
    fun applyVirtualBackground(ctx: Context, provider: AVProvider) {
        // If this file is missing, nothing is set on the provider, not even None, so the provider
        // keeps its previous background.
        val file = File(getLibFolder(ctx), "libmxmetalnet.so")
        if (file.exists()) {
            provider.setVVBSoPath(file.path)
            Log.d(TAG, "setLibPath: " + file.path)

            val v = getSavedSelection(ctx)
            if (v == selections[0]) {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
                Log.d(TAG, "setImage: None")
            } else if (v == selections[1]) {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.BigBlur)
                Log.d(TAG, "setImage: Blur")
            } else if (selections.contains(v)) {
                val localFile = File(getImagesFolder(ctx), v)
                if (localFile.exists()) {
                    val uri = Uri.parse("file://" + localFile.path)
                    provider.setBackgroundBitmap(uri, AVProvider.VideoVBType.Image)
                    Log.d(TAG, "setImage: $uri")
                } else {
                    Log.d(TAG, "setImage failed: file[" + localFile.path + "] does not exist")
                }
            } else {
                // Any saved string that is not in the list falls back to no background.
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
                Log.d(TAG, "setImage: None")
            }
        } else {
            Log.w(TAG, "setLibPath failed: file[" + file.path + "] does not exist")
        }
    }

    private fun getSavedSelection(ctx: Context): String {
        // A missing key returns the None entry, so a fresh install reads as index 0.
        val v = getPrefs(ctx).getString("vvb", selections[0])
        Log.d(TAG, "read selection: $v")
        return v!!
    }

    private fun saveSelection(ctx: Context, value: String) {
        val preferences = getPrefs(ctx)
        val editor = preferences.edit()
        editor.putString("vvb", value)
        editor.apply()
        Log.d(TAG, "write selection: $value")
    }

    @JvmStatic
    fun getSelectionIndex(ctx: Context): Int {
        val i = selections.indexOf(getSavedSelection(ctx))
        // An unknown saved string maps to 0, so a stale value reports as None.
        return if (i < 0) 0 else i
    }

    fun setSelection(ctx: Context, idx: Int) {
        val value: String
        // An index out of range, such as -1 or 9 with nine entries, saves None.
        value = if (idx < 0) {
            selections[0]
        } else if (idx < selections.size) {
            selections[idx]
        } else {
            selections[0]
        }

        saveSelection(ctx, value)

        // Outside a session there is no provider, so the choice is only saved and takes effect the
        // next time applyVirtualBackground runs.
        val dl = MeetManager.getInstance().videoProvider ?: return
        val ap = dl.avProvider
        applyVirtualBackground(ctx, ap)
    }

    @JvmStatic
    fun canSupportVirtualBackground2(ctx: Context) : Boolean {
        val support = AVProvider.getInstance(ctx, null).canSupportVirtualBackground()
        if (MeetManager.getInstance().videoProvider != null) {
            Log.d(TAG, "canSupportVideoVirtualBackground(session): {}", support)
        } else {
            // The instance was created only to ask about support, so it is released when no
            // session provider is using it.
            AVProvider.releaseInstance()
            Log.d(TAG, "canSupportVideoVirtualBackground(out of session): {}", support)
        }
        return support
    }

    @JvmStatic
    fun isVirtualBackgroundEnabled(ctx: Context) :Boolean {
        // Blur or any image counts as enabled. Because && short-circuits, the support probe is
        // skipped when None is chosen.
        return getSelectionIndex(ctx) > 0 && canSupportVirtualBackground2(ctx)
    }

    private fun getPrefs(ctx: Context): SharedPreferences {
        // The preferences file name includes the org member alias, so each member keeps a separate
        // choice.
        val prefKey = "user_cfg_" + MyProfileInteractorImpl.getInstance().config.orgMemberAlias
        return ctx.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
    }

    /**
     * Returns the backing list itself rather than a copy, so changes made by callers affect the
     * indexes used here.
     */
    fun getSelections() = selections
}
