package app.invites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Set;

import app.contacts.Org;

/**
 * Pending invites from the Settings tab: the two clients Ann invited who have not joined are
 * listed (Bob, who has an account, is not); one invitation is sent again; a name no one pending
 * has shows the empty view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PendingInvitesFlowTest {

    @Test
    public void pendingInvites() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        Org.register("bob@example.com", "Bob", "Stone");
        // The invite screen's requests: Bob, who has an account, and two who have none yet.
        for (String[] who : new String[][]{{"bob@example.com", "Bob", "Stone"}, {"dan@example.com", "Dan", "Field"}, {"eve@example.com", "Eve", "Moss"}}) {
            String relation = Org.send("CREATE_RELATION", null, "email", who[0], "first_name", who[1], "last_name", who[2]).getString("relation_id");
            Org.send("CONFIRM_RELATION", null, "relation_id", relation);
        }
        d.idle();
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("pending_invites_item");
        RecyclerView list = d.view("list");
        assertEquals(Set.of("Dan Field", "Eve Moss"), Set.copyOf(names(list)));
        d.screenshot("pending_invites");

        // Dan's invitation sent again from his detail: by email, Done; back on the list his row says so.
        Activity pending = d.activity;
        int dan = names(list).indexOf("Dan Field") + 1;
        Org.row(list, dan).findViewById(R.id.action_button).performClick();
        d.idle();
        android.content.Intent detail = shadowOf(pending).getNextStartedActivityForResult().intent;
        d.open(detail);
        assertEquals("Dan Field", d.text("tv_name_title"));
        d.click("rb_email");
        d.screenshot("resend_invite");
        Toolbar bar = d.view("toolbar");
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_done, 0));
        d.idle();
        Activity resend = d.activity;
        assertTrue(resend.isFinishing());
        shadowOf(pending).receiveResult(detail, shadowOf(resend).getResultCode(), shadowOf(resend).getResultIntent());
        d.returnTo(pending);
        d.idle();
        assertEquals(d.app.getString(R.string.invite_sent), ((TextView) Org.row(list, dan).findViewById(R.id.action_button)).getText().toString());

        Toolbar toolbar = d.view("toolbar");
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("eve", false);
        d.idle();
        assertEquals(List.of("Eve Moss"), names(list));
        // A name no one pending has: the empty view.
        search.setQuery("zed", false);
        d.idle();
        assertEquals(View.VISIBLE, d.view("no_data_view").getVisibility());
    }

    /** The rows' names (past the header row outside a search). */
    private static List<String> names(RecyclerView list) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = Org.row(list, i).findViewById(R.id.name_text);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
