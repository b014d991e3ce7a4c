/*
 * Stores the given fragment as the view's keyed tag under IdRes.tag_fragment, replacing any
 * earlier value at that key.
 */
package app.view.owner

import android.view.View
import app.res.IdRes
import com.belrazo.binder.ui.action.ActionAssigneesFragment

fun View.setViewOwner(owner: ActionAssigneesFragment) {
    setTag(IdRes.tag_fragment, owner)
}
