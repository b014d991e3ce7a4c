/*
 * The action ids and titles are kept in the fragment arguments rather than in fields, so they
 * survive recreation. onCreateView builds a vertical LinearLayout, and refreshState fills it with
 * one button per id and title pair. The listener is looked up only when a button is clicked, with
 * the parent fragment preferred over the activity. The sheet is dismissed whether or not a
 * listener is found.
 */
package actionsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet listing actions, one button each. A click reports the action id to the parent
 * fragment (or activity) when it listens, then closes the sheet.
 */
public class ActionSheetFragment extends BottomSheetDialogFragment {
    private static final String ARG_IDS = "action_ids";
    private static final String ARG_TITLES = "action_titles";

    private LinearLayout container;

    public interface OnActionClickListener {
        void onActionClicked(int actionId);
    }

    public static ActionSheetFragment newInstance(int[] actionIds, String[] titles) {
        ActionSheetFragment fragment = new ActionSheetFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_IDS, actionIds);
        args.putStringArray(ARG_TITLES, titles);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new LinearLayout(inflater.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        refreshState();
        return container;
    }

    /**
     * Builds the action buttons again from the arguments, so the sheet matches its host after a
     * configuration change.
     */
    public void refreshState() {
        // Before onCreateView the container is null, so an early call does nothing, and the next
        // onCreateView builds the buttons instead.
        if (container == null || getArguments() == null) {
            return;
        }
        container.removeAllViews();
        int[] ids = getArguments().getIntArray(ARG_IDS);
        String[] titles = getArguments().getStringArray(ARG_TITLES);
        if (ids == null || titles == null) {
            return;
        }
        // When the arrays differ in length, the shorter one wins: three ids with two titles give
        // two buttons, and the third id is never shown.
        for (int i = 0; i < ids.length && i < titles.length; i++) {
            // Copied to a final local so each lambda captures its own id, since the loop index
            // cannot be captured.
            final int actionId = ids[i];
            Button button = new Button(container.getContext());
            button.setText(titles[i]);
            button.setOnClickListener(v -> onActionClicked(actionId));
            container.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void onActionClicked(int actionId) {
        OnActionClickListener listener = null;
        if (getParentFragment() instanceof OnActionClickListener) {
            listener = (OnActionClickListener) getParentFragment();
        } else if (getActivity() instanceof OnActionClickListener) {
            listener = (OnActionClickListener) getActivity();
        }
        if (listener != null) {
            listener.onActionClicked(actionId);
        }
        dismiss();
    }
}
