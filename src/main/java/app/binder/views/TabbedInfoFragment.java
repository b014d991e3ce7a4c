/*
 * Info screen with a toolbar, a name, an avatar image and two content pages. The presenter is
 * created in onCreate. onViewCreated makes the toolbar the action bar with an up button, sets the
 * first page's visibility from presenter.isVisible, sets the title and finally attaches the
 * fragment as the view. The BinderInfoView methods showImage, openSupport and confirmExit are the
 * entry points for the presenter; up navigation and the exit confirmation both end in the
 * activity's onBackPressed.
 */
package app.binder.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.base.BaseViewFragment;

import app.util5.AppHelper;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class TabbedInfoFragment extends BaseViewFragment implements BinderInfoView {

    private BinderInfoPresenter presenter;
    private View firstPage;
    private View secondPage;
    private TextView nameView;
    private ImageView avatarView;
    private TabLayout tabLayout;

    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                firstPage.setVisibility(View.VISIBLE);
                secondPage.setVisibility(View.GONE);
            } else {
                firstPage.setVisibility(View.GONE);
                secondPage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public void openSupport() {
        AppHelper.showInfoDialog(getContext());
    }

    @Override
    public void confirmExit() {
        // The fragment may already be detached when this runs, and then nothing is shown.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Back is pressed only after the user completes the alert through its done callback, and
        // it uses the activity captured above.
        AndroidUtils.showOperationFailedAlert(activity, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDone() {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created before any view exists, since onViewCreated reads from it.
        presenter = new QrScanPresenter();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow, enabled in onViewCreated, acts as back. It is reported as handled even
        // when no activity is present.
        if (item.getItemId() == android.R.id.home) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(IdRes.infoToolbar);
        // Without an activity the toolbar stays a plain view and no up button appears.
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar exists, and that is what
                // routes the up arrow to onOptionsItemSelected.
                setHasOptionsMenu(true);
            }
        }

        firstPage = view.findViewById(IdRes.infoFirstPage);
        boolean visible = presenter.isVisible();
        // The first page's initial visibility comes from the presenter, separately from any tab
        // selection.
        firstPage.setVisibility(visible ? View.VISIBLE : View.GONE);

        nameView = view.findViewById(IdRes.infoName);
        avatarView = view.findViewById(IdRes.infoImage);

        presenter.getDescription();
        presenter.getName();

        // The name view shows a fixed title string resource, not the presenter's name.
        nameView.setText(StringRes.infoTitle);

        // Attaching last means callbacks such as showImage find avatarView already assigned.
        presenter.attachView(this);
    }

    @Override
    public void showImage(Bitmap avatar) {
        // Needs onViewCreated to have run, since avatarView is assigned there.
        avatarView.setImageBitmap(avatar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentTabbedInfo, container, false);
    }
}
