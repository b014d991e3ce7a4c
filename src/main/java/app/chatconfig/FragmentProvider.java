/*
 * Chat data listener that can also build the fragment showing that data.
 */
package app.chatconfig;

import androidx.fragment.app.Fragment;

public interface FragmentProvider extends ChatDataListener {
    Fragment createFragment();
}
