/*
 * Holds an Intent extension that gathers the returned content URIs: the data URI first, then each
 * clip item's URI, with duplicates dropped in first-seen order.
 */
package app.result.contract

import android.content.Intent
import android.net.Uri

abstract class GetMultipleContents : ActivityResultContract<String, List<Uri>>() {

    companion object {
        // Collects the intent's data URI and every clip data URI, without duplicates.
        fun Intent.extractUris(): List<Uri> {
            val uris = LinkedHashSet<Uri>()

            data?.let { uris.add(it) }

            val clipData = this.clipData
            // Returns early only when there is neither a data URI nor clip data.
            if (clipData == null && uris.isEmpty()) return emptyList()

            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { uris.add(it) }
                }
            }

            return ArrayList(uris)
        }
    }
}
