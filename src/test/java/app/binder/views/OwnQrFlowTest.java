package app.binder.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;

/**
 * The own QR code screen: the signed-in user's QR code shows, and the link it holds is her card
 * (opened logged out, it asks to join her on the portal). Its back button leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OwnQrFlowTest {

    @Test
    public void ownQrIsTheCard() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        Activity main = d.activity;
        // Opened by nothing in the app: shown the way its siblings are, in the stack activity.
        d.open(new Intent(d.activity, MXStackActivity.class).putExtra("primary_fragment_clazz", TabbedInfoFragment.class.getName()));
        d.screenshot("own_qr");
        assertEquals(d.app.getString(R.string.infoTitle), d.text("infoName"));
        ImageView qr = d.view("infoImage");
        assertTrue(qr.isShown());
        String link = read(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertTrue(link, link.startsWith("https://pestdaily.portal.example/groupjoin?action=qr_invite&token="));

        // Back leaves the screen.
        Activity screen = d.activity;
        com.belrazo.mepsdk.timeline.Timeline.find(d.view("infoToolbar"), android.widget.ImageButton.class).performClick();
        d.idle();
        assertTrue(screen.isFinishing());

        d.activity = main;
        d.logOut();
        d.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(d.app.getPackageName(), MoxoSchemeActivity.class.getName()));
        assertEquals(d.app.getString(R.string.Join_x_on_the_y_Portal, "Ann", "pestdaily"), d.text("business_card_text"));
    }

    /** The text of the QR code drawn in the bitmap. */
    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
