/*
 * Builds Material snackbars at bottom center with 8 dp side and bottom margins, optionally lifted
 * by an extra pixel offset, given a progress icon on the action button, or holding a custom child
 * view. Each public method creates the snackbar with Snackbar.make, then positions it through
 * setGravityAndMargins or setGravityAndOffset, which rewrite the snackbar view's layout params.
 * showText and showSnackbar return the snackbar unshown for the caller to show; the other public
 * methods call show() themselves.
 */
package app.util4;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;
import com.google.android.material.snackbar.Snackbar;

import app.kit.ApplicationDelegate;
import app.res.IdRes;
import app.res.StyleResources;

public class SnackbarUtils {

    /**
     * Uses the application context's display density and rounds, e.g. 8 dp at density 2.75 gives
     * 22 px.
     */
    private static int dpToPx(float dp) {
        float density = ApplicationDelegate.getContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Returns without calling show(). With isSending the snackbar gets a progress icon and keeps
     * its default placement; otherwise it is centered at the bottom with margins.
     */
    public static Snackbar showSnackbar(
            final Context context,
            @NonNull final View view,
            @NonNull String text,
            final int duration,
            boolean isSending) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        if (isSending) {
            return applyIcon(context, snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, isSending);
        } else {
            return setGravityAndMargins(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Only called from showSnackbar with isSending true, so the margin branch is not taken from
     * there. The spinner becomes the action button's icon before its text and the button is made
     * visible; if that view is not a MaterialButton the snackbar is returned unchanged.
     */
    private static Snackbar applyIcon(Context context, Snackbar snackBar, int gravity, boolean isSending) {
        if (isSending) {
            Snackbar.SnackbarLayout snackbarLayout =
                    (Snackbar.SnackbarLayout) snackBar.getView();
            Button button =
                    snackbarLayout.findViewById(IdRes.snackbar_action);
            if (button instanceof MaterialButton) {
                IndeterminateDrawable<CircularProgressIndicatorSpec> circleDrawable =
                        IndeterminateDrawable.createCircularDrawable(context,
                                new CircularProgressIndicatorSpec(context, null, 0, StyleResources.snackbar_progress_style));
                MaterialButton materialButton = (MaterialButton) button;
                materialButton.setIcon(circleDrawable);
                materialButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                button.setVisibility(View.VISIBLE);
            }

        } else {
            setGravityAndMargins(snackBar, gravity);
        }
        return snackBar;
    }

    // region ===show with view===
    public static Snackbar showStringRes(final View view, @StringRes int resStringId,
                                         final int duration) {
        String text = view.getContext().getResources().getString(resStringId);
        return showTextAndShow(view, text, duration);
    }
    // endregion

    private static Snackbar setGravityAndMargins(final Snackbar snackBar, int gravity) {
        ViewGroup.LayoutParams params = snackBar.getView().getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) params;
            p.gravity = gravity;
            p.bottomMargin = dpToPx(8f);
            p.leftMargin = dpToPx(8f);
            p.rightMargin = dpToPx(8f);
            snackBar.getView()
                    .setLayoutParams(params);
        } else {
            final FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(params.width, params.height);
            lp.gravity = gravity;
            lp.bottomMargin = dpToPx(8f);
            lp.leftMargin = dpToPx(8f);
            lp.rightMargin = dpToPx(8f);
            snackBar.getView().setLayoutParams(lp);
        }
        return snackBar;
    }

    /**
     * Works like setGravityAndMargins, but the pixel offset is added to the 8 dp bottom margin,
     * e.g. offset 100 at density 2 gives 116 px.
     */
    private static Snackbar setGravityAndOffset(final Snackbar snackBar, int gravity, int offset) {
        ViewGroup.LayoutParams params = snackBar.getView().getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) params;
            p.gravity = gravity;
            p.bottomMargin = dpToPx(8f) + offset;
            p.leftMargin = dpToPx(8f);
            p.rightMargin = dpToPx(8f);
            snackBar.getView()
                    .setLayoutParams(params);
        } else {
            final FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(params.width, params.height);
            lp.gravity = gravity;
            lp.bottomMargin = dpToPx(8f) + offset;
            lp.leftMargin = dpToPx(8f);
            lp.rightMargin = dpToPx(8f);
            snackBar.getView().setLayoutParams(lp);
        }
        return snackBar;
    }

    public static Snackbar showStringResAtBottom(final View view, @StringRes int resStringId,
                                                 final int duration) {
        String text = view.getContext().getResources().getString(resStringId);
        return showTextAndShow(view, text, duration);
    }

    public static Snackbar showWithOffset(final View view, @StringRes int resStringId,
                                          final int duration, int offset) {
        String text = view.getContext().getResources().getString(resStringId);
        Snackbar snackBar = Snackbar.make(view, text, duration);
        setGravityAndOffset(snackBar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, offset);
        snackBar.show();
        return snackBar;
    }

    /**
     * Creates an empty-text snackbar and adds view1 as an extra child after the built-in content;
     * view1 must have no parent yet, since addView rejects a child that already has one.
     */
    public static Snackbar showWithCustomView(final View view, final int duration, int offset, View view1) {
        Snackbar snackBar = Snackbar.make(view, "", duration);
        setGravityAndOffset(snackBar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, offset);
        Snackbar.SnackbarLayout snackbarLayout =
                (Snackbar.SnackbarLayout) snackBar.getView();
        snackbarLayout.addView(view1);
        snackBar.show();
        return snackBar;
    }

    private static Snackbar showSnackbarWithGravity(
            @NonNull final Snackbar snackBar, int gravity) {
        setGravityAndMargins(snackBar, gravity);
        snackBar.show();
        return snackBar;
    }

    /**
     * Positions but does not show; the caller must call show().
     */
    public static Snackbar showText(final View view, String text, final int duration) {
        Snackbar snackBar = Snackbar.make(view, text, duration);
        return setGravityAndMargins(snackBar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static Snackbar showTextAndShow(final View view, String text, final int duration) {
        Snackbar snackBar = Snackbar.make(view, text, duration);
        return showSnackbarWithGravity(snackBar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }
}
