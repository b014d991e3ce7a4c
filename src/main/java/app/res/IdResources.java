/*
 * Gathers view ids and font resources into int constants, so code can reach them through this one
 * class.
 */
package app.res;

import com.talmelor.pestdaily.R;

// Resource id constants.
public final class IdResources {
    /**
     * Unlike the fields below, these four are assigned from integer literals in the static
     * initializer rather than from R. That makes them not compile-time constants, and they do not
     * track the generated ids.
     */
    public static final int resourceIdA;
    public static final int resourceIdB;
    public static final int resourceIdC;
    public static final int resourceIdD;

    /**
     * actionLayer and action_layer read two separate R.id fields, so both names are kept.
     */
    public static final int actionLayer = R.id.actionLayer;
    public static final int action_layer = R.id.action_layer;
    public static final int annotation_view = R.id.annotation_view;
    public static final int background_layer = R.id.background_layer;
    public static final int btn_close = R.id.btn_close;
    public static final int btn_switch = R.id.btn_switch;
    public static final int camera_view = R.id.camera_view;
    public static final int fontFour = R.font.font_four;
    public static final int fontOne = R.font.font_one;
    public static final int fontThree = R.font.font_three;
    public static final int fontTwo = R.font.font_two;
    public static final int page_container = R.id.page_container;
    public static final int pager = R.id.pager;
    public static final int play_button = R.id.play_button;
    public static final int progress_bar = R.id.progress_bar;
    public static final int textureView = R.id.textureView;
    public static final int webView = R.id.webView;

    static {
        resourceIdA = 2131296256;
        resourceIdB = 2131296257;
        resourceIdC = 2131296258;
        resourceIdD = 2131296260;
    }
}
