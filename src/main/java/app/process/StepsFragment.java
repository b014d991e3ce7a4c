/*
 * Hosts the screen for one order group of a transaction's approval steps: a header with the group
 * number, name and counts, a progress or status area, an optional footer and the step list.
 * onCreate reads the arguments built by createArguments and builds a StepsPresenterImpl.
 * onViewCreated finds the views, wires the StepAdapter and then attaches the presenter, which
 * immediately pushes the summary, one display state and the items back through the StepsView
 * methods. onDestroyView detaches the presenter so it stops calling into views that no longer
 * exist. Each state method sets which of the progress bars, the content area and the footer are
 * visible.
 */
package app.process;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;

import java.util.Collection;

import app.kit.ApplicationDelegate;
import app.model.BinderTransaction;
import app.res.ColorResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.BaseViewFragment;

public class StepsFragment extends BaseViewFragment implements StepsView {
    private int duration = 300;

    private TextView orderNumberView;
    private TextView nameView;
    private TextView countView;
    private MXGroupStepsProgressView progressView;
    private View contentView4;
    private MXGroupStepsProgressView secondaryProgressView;
    private TextView stateView;
    private TextView footerView;

    private StepAdapter adapter;

    private StepsPresenter presenter;

    /**
     * Packs the transaction's card and id, plus the group's order number and the current order
     * number, under the keys that onCreate reads back.
     */
    public static Bundle createArguments(
            BinderTransaction order, int orderNumber, int currentOrderNumber) {
        Bundle args = new Bundle();
        args.putString("object_id", order.getCard());
        args.putString("item_id", order.getId());
        args.putInt("order_number", orderNumber);
        args.putInt("current_order_number", currentOrderNumber);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        // The presenter is built only when arguments are present; the transaction is recreated
        // from its card and id, with defaults for missing keys.
        if (data != null) {
            BinderTransaction order = BinderTransaction.create(
                    data.getString("object_id", ""),
                    data.getString("item_id", ""));
            int orderNumber = data.getInt("order_number", -1);
            int currentOrderNumber = data.getInt("current_order_number", -1);
            presenter = new StepsPresenterImpl(order, orderNumber, currentOrderNumber);
        }

        // Created before any view exists, so the same adapter instance is set on the list each
        // time onViewCreated runs.
        adapter = new StepAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching drops the presenter's view reference and its registry listener, so a later
        // removal event cannot call close or touch views that are gone.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press while
        // a host activity exists.
        if (android.R.id.home == id) {
            Activity activity = getHostActivity();
            if (activity != null) {
                activity.onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.stepsFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Casts the host to AppCompatActivity to install the layout's toolbar as the action bar,
        // with the up arrow shown and the title hidden.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(IdRes.stepsToolbar);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // Enabling the options menu is what lets onOptionsItemSelected receive the up
                // arrow.
                setHasOptionsMenu(true);
            }
        }

        orderNumberView = view.findViewById(IdRes.stepsOrderNumber);
        nameView = view.findViewById(IdRes.stepsName);
        countView = view.findViewById(IdRes.stepsCount);
        progressView = view.findViewById(IdRes.stepsProgress);
        contentView4 = view.findViewById(IdRes.stepsContent);
        secondaryProgressView = view.findViewById(IdRes.stepsSecondaryProgress);
        stateView = view.findViewById(IdRes.stepsState);
        footerView = view.findViewById(IdRes.stepsFooter);
        applyFooterStyle();

        RecyclerView itemsView = view.findViewById(IdRes.stepsList);
        itemsView.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsView.setAdapter(adapter);

        // Attach must come last: the presenter immediately calls showSummary, a state method and
        // showItems, and these use the view fields and the adapter assigned above.
        presenter.attachView(this);
    }

    /**
     * Requires the footer background to be a GradientDrawable, which is tinted with the footer
     * color at alpha 25 of 255 while the text keeps the full color.
     */
    private void applyFooterStyle() {
        int color = ApplicationDelegate.getColor2(ColorResources.footerColor);
        footerView.setText(StringRes.footerLabel);
        footerView.setTextColor(color);
        GradientDrawable drawable = (GradientDrawable) footerView.getBackground();
        drawable.setColor(color);
        drawable.setAlpha(25);
    }

    @Override
    public void showSummary(int orderNumber, String title, int pageNumber, int itemNumber) {
        orderNumberView.setText(ApplicationDelegate.getFormattedString(
                StringRes.orderNumberFormat, orderNumber));
        nameView.setText(title);
        countView.setText(ApplicationDelegate.getFormattedString(
                StringRes.countFormat, itemNumber, pageNumber));
    }

    @Override
    public void showWaiting(boolean isMarked) {
        // Same layout as showReady but with the waiting label and color; the footer shows only
        // when a host assignee is in the group.
        progressView.setVisibility(View.GONE);
        contentView4.setVisibility(View.VISIBLE);
        secondaryProgressView.setVisibility(View.GONE);
        showStatus(StringRes.waitingStatus, ColorResources.waitingColor);
        footerView.setVisibility(isMarked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showProgress(int progress, int total) {
        // The only state that hides the content area and the footer; it shows the main bar filled
        // to progress of total with state 200.
        contentView4.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgressAndMax(progress, total);
        progressView.setState(200);
    }

    @Override
    public void close() {
        Activity activity = getHostActivity();
        // Skips finish when the activity is gone or already finishing, since the presenter may
        // call close once for each matching removed item.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void showNextProgress(int total, boolean isMarked) {
        progressView.setVisibility(View.GONE);
        contentView4.setVisibility(View.VISIBLE);
        secondaryProgressView.setVisibility(View.VISIBLE);
        // The secondary bar is drawn full (total of total) with state 100; the status label keeps
        // whatever visibility an earlier call left.
        secondaryProgressView.setProgressAndMax(total, total);
        secondaryProgressView.setState(100);
        footerView.setVisibility(isMarked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCompleted(int total, boolean isMarked) {
        progressView.setVisibility(View.GONE);
        contentView4.setVisibility(View.VISIBLE);
        secondaryProgressView.setVisibility(View.VISIBLE);
        // The secondary bar is drawn empty (0 of total) with state 300, and the status label is
        // hidden.
        secondaryProgressView.setProgressAndMax(0, total);
        secondaryProgressView.setState(300);
        stateView.setVisibility(View.GONE);
        footerView.setVisibility(isMarked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showReady(boolean isMarked) {
        progressView.setVisibility(View.GONE);
        contentView4.setVisibility(View.VISIBLE);
        secondaryProgressView.setVisibility(View.GONE);
        showStatus(StringRes.readyStatus, ColorResources.readyColor);
        footerView.setVisibility(isMarked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showItems(Collection<BinderTransaction.Step> items) {
        adapter.setItems(items);
    }

    /**
     * text and color are resource ids; the color is resolved once and used for the label text and
     * for its GradientDrawable background at alpha 25.
     */
    private void showStatus(int text, int color) {
        stateView.setVisibility(View.VISIBLE);
        stateView.setText(text);

        color = ApplicationDelegate.getColor2(color);
        stateView.setTextColor(color);

        GradientDrawable drawable = (GradientDrawable) stateView.getBackground();
        drawable.setColor(color);
        drawable.setAlpha(25);
    }
}
