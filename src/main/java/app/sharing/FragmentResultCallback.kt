/*
 * Receives a fragment together with the tag it is known by.
 */
package app.sharing

import androidx.fragment.app.Fragment

interface FragmentResultCallback {
  fun onResult(fragment: Fragment, fragmentTag: String)
}
