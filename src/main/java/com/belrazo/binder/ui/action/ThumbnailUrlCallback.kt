/*
 * Puts a page thumbnail into one ImageView with Glide; ActionDetailsFragment passes the absolute
 * path of the downloaded file as the url argument.
 */
package com.belrazo.binder.ui.action

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import app.kit.ApplicationDelegate
import com.talmelor.pestdaily.R

internal class ThumbnailUrlCallback(
    private val imageView: ImageView
) : (String) -> Unit {

    override fun invoke(url: String) {
        val options: RequestOptions =
            RequestOptions().apply {
                // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped
                // image, not on the original.
                transform(
                    CenterCrop(),
                    RoundedCorners(
                        ApplicationDelegate.getDimensionPixelSize(R.dimen.thumbnail_corner_radius)
                    )
                )
            }

        Glide.with(ApplicationDelegate.getAppContext())
            .load(url)
            .apply(options)
            .into(imageView)
    }
}
