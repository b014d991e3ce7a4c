/*
 * Shows a single SsoWebFragment for a URI passed in the intent. start puts the URI into the intent
 * under "arg_uri", and onCreate reads it back and adds the fragment under a fixed tag.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import app.ui.base.BaseActivity
import com.talmelor.pestdaily.R

class SSOWebActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso_web)

        val fm = supportFragmentManager
        val fragmentTag = "SSOWebActivity"
        // After recreation the fragment manager restores the fragment under this tag, so this
        // check prevents a second copy.
        if (fm.findFragmentByTag(fragmentTag) == null) {
            val ft = fm.beginTransaction()
            // API 33 and later uses the typed getParcelableExtra; older versions cast instead, so
            // a missing or non-Uri extra yields null.
            val uriData = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(
                    "arg_uri",
                    Uri::class.java
                )
            } else {
                (intent.getParcelableExtra<Parcelable?>("arg_uri") as? Uri?)
            }
            ft.add(
                R.id.fragment_container, SsoWebFragment.newInstance(uriData), fragmentTag
            ).commit()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, uri: Uri) {
            val intent = Intent(context, SSOWebActivity::class.java)
            intent.putExtra("arg_uri", uri)
            context.startActivity(intent)
        }
    }
}
