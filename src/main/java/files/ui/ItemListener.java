/*
 * Callbacks from list rows to their host: tap, choice, hold, double tap, position changes and
 * selection changes, each with its adapter position.
 */
package files.ui;

import android.view.View;

public interface ItemListener {

    void onItemTapped(View view, int position, long id);

    void onItemChosen(View view, int position, long id);

    void onPositionUnselected(int position);

    void onPositionSelected(int position);

    void onItemHeld(View view, int position, long id);

    void onItemDoubleTapped(View view, int position, long id);

    void onItemSelectionChanged(View view, int position, long id, boolean selected);
}
