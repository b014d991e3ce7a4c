/*
 * Holds extension helpers that wrap platform calls which differ across Android versions: building
 * a file-picker intent from a WebView's accepted types, reading typed Parcelables from an Intent
 * or Bundle, removing collection elements by predicate, and running a block only when two values
 * are non-null. createFileChooserIntent relies on extractValidMimeTypes to turn accept entries
 * into MIME types.
 */
package com.belrazo.util

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient

fun WebChromeClient.FileChooserParams.createFileChooserIntent(): Intent {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            extractValidMimeTypes(acceptTypes).run {
                when {
                    size == 1 -> type = this[0]
                    size > 1 -> {
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, toTypedArray())
                    }
                }
            }
        }
    } else {
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
    }
}

private fun extractValidMimeTypes(mimeTypes: Array<String>): List<String> {
    val results = ArrayList<String>()
    // A single comma-joined entry such as "image/png, .jpg" is split into separate entries; the
    // trims below remove the spaces left by the split.
    val array = if (mimeTypes.size == 1 && mimeTypes[0].contains(",")) {
        listOf(*mimeTypes[0].split(",".toRegex()).toTypedArray())
    } else {
        listOf(*mimeTypes)
    }
    val mapInstance = MimeTypeMap.getSingleton()
    for (it in array) {
        // Entries starting with "." are file extensions, the rest are MIME types
        if (it.trim().startsWith(".")) {
            // Drops the leading dot so the map receives the bare extension, for example "jpg".
            val extension = it.trim().substring(1)
            val mimeType = mapInstance.getMimeTypeFromExtension(extension)
            if (mimeType != null && !results.contains(mimeType)) {
                results.add(mimeType)
            }
            continue
        }
        val mimeType = it.trim()
        if ((mimeType.endsWith("/*") || mapInstance.getExtensionFromMimeType(mimeType) != null) && !results.contains(mimeType)) {
            results.add(mimeType)
        }
    }
    return results
}

/**
 * On older versions the cast returns null when the stored value is not a T, rather than throwing.
 */
inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? = if (android.os.Build.VERSION.SDK_INT >= 33) {
    this.getParcelableExtra(key, T::class.java)
} else {
    this.getParcelableExtra<Parcelable>(key) as? T
}

inline fun <reified T : Parcelable> Intent.parcelableArrayList(key: String): ArrayList<T>? = if (android.os.Build.VERSION.SDK_INT >= 33) {
    this.getParcelableArrayListExtra(key, T::class.java)
} else {
    // The pre-33 call does not check element types, so the list's contents are not checked against
    // T.
    this.getParcelableArrayListExtra(key)
}

// 辅助函数：兼容移除集合中的元素
fun <E> MutableCollection<E>.removeIfCompatible(filter: (E) -> Boolean): Boolean {
    // removeIf is only available from API 24; older versions remove matches through the iterator.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        this.removeIf(filter)
    } else {
        val iterator = this.iterator()
        var removed = false
        while (iterator.hasNext()) {
            if (filter(iterator.next())) {
                iterator.remove()
                removed = true
            }
        }
        // True if at least one element matched and was removed.
        removed
    }
}

// 辅助函数：正确获取Parcelable数据
inline fun <reified T : Parcelable> Bundle.parcelable(key: String): T? {
    // Same version split as Intent.parcelable, applied to a Bundle.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        this.getParcelable(key, T::class.java)
    } else
    {
        @Suppress("DEPRECATION")
        this.getParcelable<Parcelable>(key) as? T
    }
}

// 辅助函数：正确获取ParcelableArrayList
inline fun <reified T : Parcelable> Bundle.parcelableArrayList(key: String): ArrayList<T>? {
    // As with the Intent version, the pre-33 path does not check that elements are T.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        this.getParcelableArrayList(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        this.getParcelableArrayList(key)
    }
}


/**
 * The block receives both values typed as non-null; if either is null, nothing runs.
 */
inline fun <T1, T2> neitherNull(p1: T1?, p2: T2?, block: (T1, T2) -> Unit) {
    if (p1 != null && p2 != null) {
        block(p1, p2)
    }
}
