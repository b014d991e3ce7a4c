/*
 * Resolves folders under the app's private files directory: a "vvb" root plus its "images" and
 * "8.9.1" subfolders. Each call rebuilds the File from the context and creates nothing on disk.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import java.io.File

internal fun getVvbFolder(context: Context): File {
    return buildVvbFolder(context)
}

internal fun getImagesFolder(context: Context): File {
    return buildImagesFolder(context)
}

internal fun getLibFolder(context: Context): File {
    return buildLibFolder(context)
}

/**
 * Both other folders are built from this one, so changing its name moves all three.
 */
private fun buildVvbFolder(context: Context): File {
    return File(context.filesDir, "vvb")
}

private fun buildImagesFolder(context: Context): File {
    return File(buildVvbFolder(context), "images")
}

private fun buildLibFolder(context: Context): File {
    return File(buildVvbFolder(context), "8.9.1")
}
