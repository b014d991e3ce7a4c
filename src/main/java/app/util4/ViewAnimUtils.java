/*
 * Runs view animations: a cross-fade between two views, and a slide along Y that shows or hides a
 * view. crossFade builds and starts an animator set at once; the slide helpers drive each view's
 * ViewPropertyAnimator, and slideHide supplies a listener that sets the view GONE when its slide
 * ends.
 */
package app.util4;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class ViewAnimUtils {

    public static Animator crossFade(View v1, View v2, long startDelay, Animator.AnimatorListener l) {
        Interpolator timeInterpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 0.1f);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(v1,"alpha", 1f, 0f);
        animator1.setDuration(300);
        animator1.setInterpolator(timeInterpolator);
        animator1.setStartDelay(0);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(v2,"alpha", 0f, 1f);
        animator2.setDuration(300);
        animator2.setInterpolator(timeInterpolator);
        // v2 starts 150 ms into v1's 300 ms fade-out, so the two overlap and the set ends 450 ms
        // after its own start delay; the listener sees the set's end, after both.
        animator2.setStartDelay(150);

        AnimatorSet set  = new AnimatorSet();

        set.setStartDelay(startDelay);
        set.addListener(l);
        set.playTogether(animator1, animator2);
        set.start();

        return set;
    }

    /**
     * Hiding with targetY 0 sets GONE at once without animation, so the listener never runs. Other
     * hides slide over 400 ms and leave visibility to the listener. Showing replaces the listener
     * with null so an earlier hide's listener cannot set the view GONE, then makes it visible
     * immediately.
     */
    public static void slideVisibility(final View v, final int targetY, int targetVisibility, Animator.AnimatorListener l) {
        if (v == null) {
            return;
        }

        if (targetVisibility == View.GONE) {
            if (targetY == 0) {
                v.setVisibility(View.GONE);
            } else {
                v.animate().translationY(targetY).setDuration(400);
                v.animate().setListener(l);
            }
        } else {
            v.animate().translationY(targetY).setDuration(400);
            v.animate().setListener(null);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener only matters for GONE with a non-zero targetY; other cases ignore it.
     */
    public static void slideHide(final View v, final int targetY, int targetVisibility) {
        slideVisibility(v, targetY, targetVisibility, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
    }
}
