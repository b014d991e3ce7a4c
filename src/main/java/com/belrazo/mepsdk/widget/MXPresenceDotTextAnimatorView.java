/*
 * Shows presence as a dot with text by stacking two MXPresenceDotTextView children in one frame,
 * with one visible outside a crossfade. setStatus normally writes the new status into the hidden
 * child and crossfades to it. When the view is off screen, it instead sets both children directly
 * and shows the first. When both the old and new status are recently accessed, it updates the
 * visible child in place. lastStatus keeps the previous status for that comparison, and animator
 * keeps the last crossfade so it can be ended before the next change.
 */
package com.belrazo.mepsdk.widget;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.meet3.PresenceInteractor;
import app.util4.ViewAnimUtils;

/**
 * The view shows presence dot + text
 * and animate when the presence status is changed.
 */
public class MXPresenceDotTextAnimatorView extends FrameLayout {
    private MXPresenceDotTextView currentView;
    private MXPresenceDotTextView nextView;

    public MXPresenceDotTextAnimatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Both children get the same XML attributes and share one layout params object. Each is a
     * single ellipsized line at 12dp text size, and the second starts hidden.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        currentView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentView.setLayoutParams(params);
        currentView.setId(0);
        currentView.setEllipsize(TextUtils.TruncateAt.END);
        currentView.setMaxLines(1);
        currentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        currentView.setVisibility(VISIBLE);

        nextView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        nextView.setLayoutParams(params);
        nextView.setId(0);
        nextView.setEllipsize(TextUtils.TruncateAt.END);
        nextView.setMaxLines(1);
        nextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        nextView.setVisibility(GONE);

        addView(currentView);
        addView(nextView);
    }

    public void setStatus(@NonNull PresenceInteractor.PresenceData presence) {
        // isShown() is false when this view or an ancestor is hidden or the view is detached. With
        // nothing to animate, any running crossfade is ended and both children are reset, with the
        // first visible at full alpha.
        if (!isShown()) {
            if (this.animator != null &&
                    this.animator.isRunning()) {
                this.animator.end();
            }
            currentView.setVisibility(VISIBLE);
            currentView.setAlpha(1);
            nextView.setVisibility(GONE);
            nextView.setAlpha(0);
            currentView.setStatus(presence);
            nextView.setStatus(presence);
        } else if (lastStatus != null &&
                lastStatus.isRecentlyAccessed() &&
                presence.isRecentlyAccessed()) {
            // Two recently accessed states differ only in their relative time text, so the visible
            // child is updated without a crossfade.
            if (currentView.isShown()) {
                currentView.setStatus(presence);
            } else if (nextView.isShown()) {
                nextView.setStatus(presence);
            }
        } else {
            // The currentView and nextView fields never swap roles. The visible child is faded
            // out, and the other one receives the new status before it fades in.
            if (currentView.isShown()) {
                final View outView = currentView;
                final View inView = nextView;
                // Ending the running animator fires its end callback, so the previous transition
                // settles before the new one starts.
                if (this.animator != null &&
                        this.animator.isRunning()) {
                    this.animator.end();
                }

                nextView.setStatus(presence);

                crossfade(outView, inView, 0);
            } else if (nextView.isShown()) {
                final View outView = nextView;
                final View inView = currentView;
                if (this.animator != null &&
                        this.animator.isRunning()) {
                    this.animator.end();
                }
                currentView.setStatus(presence);

                crossfade(outView, inView, 0);
            }
        }

        // Recorded in every branch, including while off screen, so the next call compares against
        // the latest status.
        lastStatus = presence;
    }

    private Animator animator;
    private PresenceInteractor.PresenceData lastStatus;

    /**
     * The listener makes the incoming view visible at alpha 0 when the animation starts. At the
     * end it sets that view to full alpha and sets the outgoing view to GONE, which is the state
     * isShown() checks on the next setStatus call.
     */
    private void crossfade(final View outView, final View inView, long duration) {
         animator = ViewAnimUtils.crossFade(outView, inView, duration, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                inView.setAlpha(0);
                inView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                inView.setAlpha(1);
                outView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }
}
