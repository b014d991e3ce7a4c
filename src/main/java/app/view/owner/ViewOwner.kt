package app.view.owner

import android.view.View

/**
 * Stores the fragment under a shared tag key, and a later call replaces the previous owner on that
 * view.
 */
fun View.setViewOwner(owner: ActionAssigneesFragment) {
    setTag(AppSession.viewOwnerKey, owner)
}
