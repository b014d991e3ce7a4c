/*
 * Lets the user turn note auto-save on or off with two radio buttons and commit the choice.
 * onCreate takes its starting value from a page unwrapped from the launch intent, or else from a
 * boolean extra, and stores it both as the baseline and as the current choice. Radio changes
 * update the current choice, and the Save action is enabled only while it differs from the
 * baseline. Saving returns the choice to the caller when there is no page, or else sends it
 * through PageManager. The activity finishes on success and offers a retry dialog on error.
 */
package com.belrazo.binder.ui.pageview

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar
import app.ui.base.BaseFragmentHostActivity
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.util.Log
import app.meet3.PageManager
import app.meet3.ResultListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.Page
import org.parceler.Parcels
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes

class NoteAutoSaveSettingsActivity : BaseFragmentHostActivity() {
    private lateinit var radioGroup: RadioGroup
    private lateinit var enableRadioButton: AppCompatRadioButton
    private lateinit var disableRadioButton: AppCompatRadioButton
    private lateinit var saveButton: Button
    private var binderPage: Page? = null
    /**
     * Current selection, updated by radio changes and read when saving.
     */
    private var autoSaveEnabled = true
    /**
     * Baseline fixed in onCreate, which both radio buttons start from and the Save button is
     * compared against.
     */
    private var initialAutoSaveSettings = true

    /**
     * The positive button runs the whole save again through onSaveConfirmed. The negative button
     * only dismisses the dialog and leaves the activity open.
     */
    private fun showRetryDialog() {
        MaterialAlertDialogBuilder(this).setTitle(StringRes.save_failed).setMessage(StringRes.save_failed_message)
            .setPositiveButton(StringRes.retry, { dialog, which -> onSaveConfirmed(dialog, which) })
            .setNegativeButton(StringRes.cancel, null).show()
    }

    /**
     * Returns null when the intent has no wrapped BinderPageVO. Otherwise it converts the VO to a
     * Page.
     */
    private fun getBinderPageFromIntent(intent: Intent): Page? {
        val binderPageVO: BinderPageVO? = Parcels.unwrap(intent.getParcelableExtra("BinderPageVO"))
        return if (binderPageVO == null) null else binderPageVO.toBinderPage()
    }

    /**
     * Any other id leaves the selection unchanged. Example: with a baseline of true, checking
     * rb_disable gives false, which differs from true, so Save is enabled. Checking rb_enable
     * again disables it.
     */
    private fun onAutoSaveRadioChanged(radioGroup: RadioGroup, checkedId: Int) {
        if (checkedId == IdRes.rb_enable) {
            autoSaveEnabled = true
        } else if (checkedId == IdRes.rb_disable) {
            autoSaveEnabled = false
        }
        // The listener can fire before onCreateOptionsMenu has created the button. The guard
        // avoids touching the uninitialized lateinit, and onCreateOptionsMenu then sets the
        // enabled state itself.
        if (::saveButton.isInitialized) {
            saveButton.isEnabled = autoSaveEnabled != initialAutoSaveSettings
        }
    }

    private fun updateAutoSaveSettings() {
        Log.d(TAG, "updateNoteAutoSaveSettings()")
        val page = binderPage
        if (page == null) {
            // Without a page the choice is handed back to the caller
            val intent = Intent()
            intent.putExtra("initial_auto_save_settings", autoSaveEnabled)
            // -1 is Activity.RESULT_OK. The choice travels under the same extra key that
            // createIntent uses for input.
            setResult(-1, intent)
            finish()
        } else PageManager().setBoardPinned(
            page,
            autoSaveEnabled, object : ResultListener<Void?> {
                override fun onSuccess(param: Void?) {
                    // On success the activity finishes without setting a result.
                    finish()
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        TAG,
                        "updateNoteAutoSaveSettings() onError, errorCode={}, message={}",
                        Integer.valueOf(errorCode),
                        message
                    )
                    showRetryDialog()
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_note_auto_save_settings)
        val toolBar = findViewById<Toolbar>(IdRes.toolbar)
        setSupportActionBar(toolBar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        toolBar.setNavigationIcon(DrawableResources.ic_close)
        toolBar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        if (intent != null) {
            binderPage = getBinderPageFromIntent(intent)
            initialAutoSaveSettings = intent.getBooleanExtra("initial_auto_save_settings", true)
        }
        val page = binderPage
        // A page's own setting takes precedence over the value passed in the intent
        initialAutoSaveSettings = if (page != null) page.isAutoSaveNote else initialAutoSaveSettings
        autoSaveEnabled = initialAutoSaveSettings
        radioGroup = findViewById(IdRes.group)
        enableRadioButton = findViewById(IdRes.rb_enable)
        // Both buttons are set explicitly so exactly one is checked. This happens before the
        // listener is attached, so these initial checks do not run onAutoSaveRadioChanged.
        enableRadioButton.setChecked(initialAutoSaveSettings)
        disableRadioButton = findViewById(IdRes.rb_disable)
        disableRadioButton.setChecked(!initialAutoSaveSettings)
        radioGroup.setOnCheckedChangeListener(
            RadioGroup.OnCheckedChangeListener { radioGroup, i ->
                onAutoSaveRadioChanged(
                    radioGroup,
                    i
                )
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.menu_save, menu)
        val actionView = menu.findItem(IdRes.menu_save).setVisible(true).actionView
        // The menu_save item must carry an action view that contains btn_menu. Otherwise the !! or
        // the cast throws.
        saveButton = actionView!!.findViewById(IdRes.btn_menu) as Button
        saveButton.text = getText(StringRes.save)
        saveButton.setOnClickListener { view -> onSaveClick(view) }
        // Save is enabled only while the selection differs from initialAutoSaveSettings.
        saveButton.isEnabled = autoSaveEnabled != initialAutoSaveSettings
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.action_save) {
            updateAutoSaveSettings()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onSaveConfirmed(dialog: DialogInterface?, which: Int) {
        updateAutoSaveSettings()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onSaveClick(view: View) {
        updateAutoSaveSettings()
    }

    companion object {
        private const val TAG = "NoteAutoSaveSettingsActivity"

        @JvmStatic
        fun createIntent(context: Context?, page: Page?): Intent {
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            if (page != null) {
                val vo = BinderPageVO()
                vo.copyFrom(page)
                intent.putExtra("BinderPageVO", Parcels.wrap(vo))
            }
            return intent
        }

        @JvmStatic
        fun createIntent(context: Context, isAutoSaveEnabled: Boolean): Intent {
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            intent.putExtra("initial_auto_save_settings", isAutoSaveEnabled)
            return intent
        }
    }
}
