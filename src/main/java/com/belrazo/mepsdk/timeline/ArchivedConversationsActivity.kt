/*
 * Hosts the archived-conversations screen, turning off system-window fitting before super.onCreate
 * so the layout is drawn edge to edge behind the system bars.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import androidx.core.view.WindowCompat
import app.ui.base.BaseFragmentHostActivity
import com.talmelor.pestdaily.R

class ArchivedConversationsActivity : BaseFragmentHostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_conversations)
    }
}
