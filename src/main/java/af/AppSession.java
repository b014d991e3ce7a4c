package af;

import android.view.View;

/**
 * Shows a view once the given delay has passed (at the next frame for a delay of 0).
 */
public final class AppSession {

    private AppSession() {
    }

    public static void showView(final View view, long delayMillis) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        }, delayMillis);
    }
}
