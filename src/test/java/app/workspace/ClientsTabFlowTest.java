package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contacts.Org;

/**
 * The clients tab: in an org on the free plan (workspaces) its owners get the Clients tab in place of
 * the overview, listing the org's clients and not its own people.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ClientsTabFlowTest {

    @Test
    public void ownersSeeTheirClients() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would: the free plan (workspaces).
        Org.admin(d, "group_caps", new JSONObject().put("is_freemium", true));
        // Two clients and a colleague on the org.
        for (String[] client : new String[][]{{"dan@example.com", "Dan", "Ford"}, {"eve@example.com", "Eve", "Hill"}}) {
            Org.send("REGISTER", null, "email", client[0], "passcode", "Secret#2026x", "first_name", client[1],
                    "last_name", client[2], "user_type", 120);
        }
        Org.register("bob@example.com", "Bob", "Stone");
        Org.signUp(d, "ann@example.com", "Ann Lee");

        TabLayout tabs = d.view("main_tabs");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(Arrays.asList(d.app.getString(R.string.V4), d.app.getString(R.string.l4), d.app.getString(R.string.p3), d.app.getString(R.string.g)), titles);
        tabs.getTabAt(1).select();
        d.idle();
        d.screenshot("clients_tab");
        RecyclerView list = (RecyclerView) Org.shown(d, "contact_list");
        List<String> names = Org.titles(list, R.id.txv_title);
        assertEquals(Arrays.asList("Dan Ford", "Eve Hill"), names);
        assertFalse(names.contains("Bob Stone"));
    }
}
