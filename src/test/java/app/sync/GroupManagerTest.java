/*
 * Checks that the group manager fetches the org configuration for the app's base domain. The
 * shared SDK client is shut down and started again with a domain URL built from that domain.
 * retrieveCurrentGroup then reports to a listener that stores either the org or an error text.
 * After the main looper runs, the first result must be an org named after the domain's first
 * label, with an org id and e-sign enabled.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.isdk.BinderSdkConfig;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.config.ServerConfig;
import app.meet3.ResultListener;
import app.model.OrgConfig;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {

    @Test
    public void fetchesTheOrgOfTheAppsDomainFromItsServer() {
        Application app = RuntimeEnvironment.getApplication();
        String domain = app.getString(R.string.moxo_base_domain);
        // The portal screen takes the base domain as it is (an invalid one gets ".portal.example" added).
        assertTrue(AndroidUtils.isValidDomain(domain));
        BinderSdkApi client = ServiceLocator.getBinderSdkApi();
        client.shutdown();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = app.getCacheDir().getPath();
        // The domain URL is the secret of the server config built from the domain, and the same
        // value is passed on to GroupManager.
        config.domainUrl = new ServerConfig(domain).getConfig().getSecret();
        client.init4(app, config);

        List<Object> results = new ArrayList<>();
        new GroupManager(client, config.domainUrl, null).retrieveCurrentGroup(new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig org) {
                results.add(org);
            }

            @Override
            public void onError2(int code, String message) {
                results.add(code + " " + message);
            }
        });
        // The listener is expected to run from queued main-looper work, so the looper is idled
        // before results is read.
        shadowOf(Looper.getMainLooper()).idle();

        // An error leaves a String here, so the cast throws ClassCastException; no callback at all
        // throws IndexOutOfBoundsException.
        OrgConfig org = (OrgConfig) results.get(0);
        // The expected name is everything before the first dot, for example x for a domain x.y.z.
        assertEquals(domain.substring(0, domain.indexOf('.')), org.getName());
        assertFalse(org.getOrgId().isEmpty());
        // No subscription: the billing gate (canceled 200, expired 300) lets it through.
        assertEquals(0, org.getSubscriptionStatus());
        assertTrue(org.isESignEnabled());
    }
}
