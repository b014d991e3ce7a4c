/*
 * Has the org's admin set a solid orange PNG as the square logo, signs a user up and opens the
 * last tab, then waits for the image view to hold a decoded bitmap and checks that the view is
 * visible and its centre pixel is that same orange.
 */
package app.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import app.contacts.Org;

/** Branding: the org's logo, as its admin set it, shows in the Settings tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BrandingFlowTest {

    @Test
    public void orgLogo() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (web console): an orange square logo.
        Bitmap logo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // One flat colour means every pixel is the same, so the centre pixel still matches after
        // any scaling the loader applies.
        logo.eraseColor(Color.rgb(0xFF, 0x88, 0x00));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the colour survives the round trip exactly; the quality of 100 has
        // no effect on PNG.
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The setting takes the PNG bytes as a single Base64 line; NO_WRAP leaves out the line
        // breaks the default flags would add.
        Org.admin(d, "branding_main_color_square_logo", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));

        d.signUp("ann@example.com", "Ann Lee");
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        ImageView shown = d.view("qr_code_view");
        // The image loader decodes the saved logo off the main thread.
        for (int i = 0; i < 50 && !(shown.getDrawable() instanceof BitmapDrawable); i++) {
            // Up to 50 rounds 100 ms apart, about five seconds at most, each running pending
            // main-thread work; if no BitmapDrawable arrives by then, the cast below fails the
            // test.
            Thread.sleep(100);
            d.idle();
        }
        d.screenshot("branding_settings");
        assertEquals(View.VISIBLE, shown.getVisibility());
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(Color.rgb(0xFF, 0x88, 0x00), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }
}
