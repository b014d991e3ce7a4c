package businesscard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import app.contacts.Org;
import app.qrmodule.QrScanActivity;
import session.ServiceLocator;

/**
 * The login screen's Scan: the QR scanner module starts the camera's view finder, and the code read
 * is routed as a link. Ann's card code shows her card; a code whose token names no one shows an
 * invalid QR code (the org's admin having changed another of its settings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class QrScanFlowTest {

    @Test
    public void scanCardFromLogin() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        // The org's admin turns another setting on: its others (clients may sign themselves up) stay.
        Org.admin(d, "group_settings", new JSONObject().put("enable_flow_template_library", true));
        String token = Org.send("CREATE_QR_TOKEN", ServiceLocator.getBinderSdkApi().getUserId()).getString("qr_token");
        d.logOut();
        assertTrue(d.activity instanceof OnBoardingActivity);
        Activity login = d.activity;
        // The device has a back camera, and the user lets the app use it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);

        // A code whose token names no one.
        assertEquals(d.app.getString(R.string.Invalid_QR_Code), scan(d, login, card("no-such-token")).text("business_card_text"));

        // Ann's card code: logged out, her card shows on the login screens.
        d.activity.finish();
        scan(d, login, card(token));
        assertTrue(d.activity != login && d.activity instanceof OnBoardingActivity);
        d.screenshot("qr_scan_card");
        assertEquals(d.app.getString(R.string.Join_x_on_the_y_Portal, "Ann", "pestdaily"), d.text("business_card_text"));
    }

    /** Presses Scan on the login screen; the view finder opens and reads the code of that text. */
    private static AppDriver scan(AppDriver d, Activity login, String code) throws Exception {
        d.activity = login;
        d.click("unlocking_scan_group");
        Intent finder = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), finder.getComponent().getClassName());
        d.open(finder);
        d.screenshot("qr_scan");
        // As the view finder hands back what it read.
        d.activity.finish();
        shadowOf(login).receiveResult(finder, Activity.RESULT_OK, new Intent().putExtra("result", code));
        d.activity = login;
        return d.follow();
    }

    private static String card(String token) {
        return "https://pestdaily.portal.example/groupjoin?action=qr_invite&token=" + token;
    }
}
