package businesscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.contacts.Org;
import session.ServiceLocator;

/**
 * Business card: Ann's card link (her QR token) opened by Bob shows her card, and Connect makes them
 * relations and opens their chat; a link with a token that names no one shows an invalid QR code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BusinessCardFlowTest {

    @Test
    public void joinByCard() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        // Ann's own QR code (the request her card sends).
        String token = Org.send("CREATE_QR_TOKEN", ServiceLocator.getBinderSdkApi().getUserId()).getString("qr_token");
        d.logOut();
        assertTrue(d.activity instanceof OnBoardingActivity);
        Activity login = d.activity;

        // Logged out, a link whose token names no one.
        d.open(link("no-such-token"));
        assertEquals(d.app.getString(R.string.Invalid_QR_Code), d.text("business_card_text"));

        d.activity = login;
        Org.signUp(d, "bob@example.com", "Bob Stone");
        d.open(link(token));
        assertTrue(d.activity instanceof BusinessCardActivity);
        assertEquals(d.app.getString(R.string.Join_x_on_the_y_Portal, "Ann", "pestdaily"), d.text("business_card_text"));
        d.view("business_card_connect").performClick();
        d.idle();
        // Connected: Ann and Bob are relations, and their chat opens (the chat screen is the conversations' job).
        Intent chat = shadowOf(d.app).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(chat.getBundleExtra("primary_fragment_args").getParcelable("UserBinderVO"));
    }

    private static Intent link(String token) {
        Uri uri = Uri.parse("https://pestdaily.portal.example/groupjoin?action=qr_invite&token=" + token);
        return new Intent(Intent.ACTION_VIEW, uri).setClassName("com.talmelor.pestdaily", MoxoSchemeActivity.class.getName());
    }
}
