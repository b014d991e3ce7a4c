/*
 * Maps the app's animation resource IDs to static fields, so code reads them under these names
 * instead of through the generated R class directly.
 */
package app.res;

import com.talmelor.pestdaily.R;

/** Animation resources of the app, under the names the code reads. */
public final class AnimRes {
    public static final int blink = R.anim.blink;
    public static final int captureFlash = R.anim.capture_flash;
    public static final int enterAnim = R.anim.enter_anim;
    public static final int exitAnim = R.anim.exit_anim;
    public static final int fade_in = R.anim.fade_in;
    public static final int fade_out = R.anim.fade_out;
    /**
     * fragmentEnter and fragment_enter hold the same ID, as do fragmentExit and fragment_exit, so
     * either name loads one resource.
     */
    public static final int fragmentEnter = R.anim.fragment_enter;
    public static final int fragmentExit = R.anim.fragment_exit;
    public static final int fragment_enter = R.anim.fragment_enter;
    public static final int fragment_exit = R.anim.fragment_exit;
    public static final int slide_in = R.anim.slide_in;
    public static final int slide_out = R.anim.slide_out;
}
