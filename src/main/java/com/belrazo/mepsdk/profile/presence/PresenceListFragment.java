/*
 * Shows the list of presence statuses with an add button and a hint line, backed by a
 * PresenceStatusPresenter created in the constructor from the profile config. Row actions pass
 * through itemListener: edit goes to the host Listener, select goes to presenter.addMember, and
 * delete opens a confirmation dialog. That dialog's positive button rebuilds the status from the
 * dialog extras and calls presenter.removeMember. onLoadStarted reloads the rows from the
 * presenter, showPresence updates the current status and hint, and showCount shows an error
 * dialog. The view is attached at the end of onViewCreated and detached in onDestroyView, and the
 * presenter is destroyed in onDestroy.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.model.Member;
import app.contacts.mvp.PresenceListPresenter;
import app.contacts.mvp.PresenceListView;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.res.ColorResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.BaseViewFragment;

/**
 * Fragment displays the list of presence statuses.
 */
public class PresenceListFragment extends BaseViewFragment implements PresenceListView {
    private final PresenceListPresenter presenter;
    private PresenceStatusAdapter adapter;
    private TextView statusText;
    private Listener listener;
    /**
     * Field initializers run before the constructor body, so this is already set when the
     * presenter is built.
     */
    private final Member session = MyProfileInteractorImpl.getInstance().getConfig();
    private final PresenceStatusAdapter.StatusListener itemListener = new PresenceStatusAdapter.StatusListener() {
        @Override
        public void onEdit(PresenceMessage status) {
            if (listener != null) {
                listener.onEditClick(status);
            }
        }

        @Override
        public void onDelete(PresenceMessage status) {
            showDeleteDialog(status);
        }

        @Override
        public void onSelect(PresenceMessage status) {
            presenter.addMember(status);
        }
    };

    /**
     * Presenter and adapter are built once per fragment instance, so they survive view recreation;
     * only the view wiring is redone in onViewCreated.
     */
    public PresenceListFragment() {
        presenter = new PresenceStatusPresenter(session);
        adapter = new PresenceStatusAdapter(itemListener);
    }

    /**
     * Decides whether the hint is hidden. Null data and busy data keep it visible; otherwise it is
     * hidden when the code is not 200 or the status is customized. For example, code 200 and not
     * customized returns false, which shows the default hint, while code 300 returns true and
     * hides it.
     */
    private static boolean isErrorResponse(PresenceInteractor.PresenceData data) {
        if (data == null) {
            return false;
        }
        if (data.isBusy()) {
            return false;
        }
        return (data.status != 200)
                || data.isCustomized;
    }

    /**
     * Applies the same paddings as the edit screen but returns the insets unchanged instead of
     * consuming them, so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(AppBarLayout actionBar, ViewGroup main, View view, WindowInsetsCompat windowInsets) {
        final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // Apply the insets paddings
        actionBar.setPadding(actionBar.getPaddingLeft(), insets.top, actionBar.getPaddingRight(), actionBar.getPaddingBottom());
        main.setPadding(main.getPaddingLeft(), main.getPaddingTop(), main.getPaddingRight(), insets.bottom);
        // Return insets
        return windowInsets;
    }

    /**
     * The status travels as a bundle under "entity" in the dialog extras. The tag lets
     * onPositiveButtonClick tell this dialog apart from the "error" dialog.
     */
    private void showDeleteDialog(PresenceMessage status) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (status == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        builder.setTitle(StringRes.delete_presence_title).setMessage(StringRes.delete_presence_message).setPositiveButton(StringRes.delete, this, ApplicationDelegate.getColor2(ColorResources.delete_button_color)).setNegativeButton(StringRes.cancel, this);

        Bundle args = new Bundle();
        args.putBundle("entity", status.toBundle());
        builder.setExtras(args);
        super.showDialogFragment(builder.create(), "delete_presence_status");
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data) {
        hideProgress();
        adapter.setStatus(data);
        // For null data the hint stays visible and keeps whatever text it already had, because
        // neither branch below sets text.
        statusText.setVisibility(isErrorResponse(data) ? View.GONE : View.VISIBLE);
        if (data != null && data.isBusy()) {
            statusText.setText(StringRes.presence_busy_hint);
        } else if (data != null && data.status == 200 && !data.isCustomized) {
            statusText.setText(StringRes.presence_default_hint);
        }
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        Bundle args = dialog.getArguments();
        // Clicks on a dialog without arguments are ignored; only the delete tag leads to removal.
        if (args == null) {
            return;
        }
        if ("delete_presence_status".equals(tag)) {
            PresenceMessage status = PresenceMessage.fromBundle(args.getBundle("entity"));
            presenter.removeMember(status);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The up arrow is routed to the host Listener instead of the activity's default
            // handling.
            case android.R.id.home:
                if (listener != null) {
                    listener.onClose();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The toolbar becomes the activity's support action bar. The options menu is enabled
            // only when that action bar exists, which is what delivers the home item to
            // onOptionsItemSelected.
            activity.setSupportActionBar(view.findViewById(IdRes.presence_list_toolbar));
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        RecyclerView list = (RecyclerView) view.findViewById(IdRes.presence_list);
        list.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        view.findViewById(IdRes.add_presence_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddClick();
                }
            }
        });

        statusText = (TextView) view.findViewById(IdRes.presence_status_text);

        ViewGroup mainGroup = (ViewGroup) view.findViewById(IdRes.main_container);
        AppBarLayout appBar = (AppBarLayout) view.findViewById(IdRes.app_bar);
        ViewCompat.setOnApplyWindowInsetsListener(mainGroup, (v, insets) -> applyWindowInsets(appBar, mainGroup, v, insets));

        presenter.attachView(this);
    }

    @Override
    public void showCount(final int code) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        // Code 3000 gets its own title and message; every other code gets the generic error texts.
        switch (code) {
            case 3000:
                builder.setTitle(StringRes.presence_error_3000_title).setMessage(StringRes.presence_error_3000_message).setPositiveButton(StringRes.ok, this);
                break;
            default:
                builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message).setPositiveButton(StringRes.ok, this);
                break;
        }
        super.showDialogFragment(builder.create(), "error");
    }

    @Override
    public void onLoadStarted() {
        // Reloads the full list, presets plus templates, each time the presenter signals a change.
        adapter.setItems(presenter.getMembers());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_presence_list, container, false);
    }

    /**
     * Until a listener is set, edit, add and close actions do nothing.
     */
    void setListener9(Listener listener) {
        this.listener = listener;
    }

    interface Listener {
        void onClose();

        void onAddClick();

        void onEditClick(PresenceMessage status);
    }
}
