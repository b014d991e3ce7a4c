package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import api.json.ApiRequest;
import app.kit.ApplicationDelegate;
import app.sdk.client.BinderSdkClient;
import app.sync.SessionManager;

/**
 * The billing gate: once billing cancels the org's subscription, a client's update of the org does not lift it,
 * a login is refused (80000) and, with the org read again, the billing-expired dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {

    @Test
    public void canceledSubscriptionShowsTheGate() {
        AppDriver d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        assertEquals(null, ((FragmentActivity) d.activity).getSupportFragmentManager().findFragmentByTag("BillingExpiredDialog"));
        d.logOut();

        // Billing's word, not the app's: the org's subscription is canceled.
        String domain = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        MxBinderSdkCoreWrapper.setSubscriptionStatus(domain, "GROUP_CANCELED_SUBSCRIPTION");
        // A client with no one signed in can't lift it: its update of the org is refused.
        BinderSdkClient other = Timeline.device(d, domain);
        ApiRequest lift = new ApiRequest("UPDATE_GROUP");
        lift.setRequestId("lift");
        lift.setObjectId(SessionManager.getInstance().getMessageCache().getOrgConfig().getOrgId());
        lift.putData("status", "GROUP_NORMAL_SUBSCRIPTION");
        assertFalse(other.sendRequest(lift, null).isSuccess());
        // A day on, the app's org record (kept for a day) is read again.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(d.activity instanceof OnBoardingActivity); // not let in
        BillingExpiredDialog gate = (BillingExpiredDialog) ((FragmentActivity) d.activity).getSupportFragmentManager()
                .findFragmentByTag("BillingExpiredDialog");
        assertNotNull(gate);
        assertEquals(d.app.getString(R.string.Sj), ((TextView) gate.requireView().findViewById(R.id.vz)).getText().toString());
    }
}
