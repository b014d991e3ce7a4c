package app.search;

import static org.junit.Assert.assertEquals;

import android.view.View;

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
 * Contact search from the Settings tab: the user's contacts listed, the search narrows them by
 * name; a name nobody has shows the empty view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ContactSearchFlowTest {

    @Test
    public void searchContacts() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        // Two colleagues sign up, and Ann takes them on as contacts (the invite screen's request).
        Org.register("bob@example.com", "Bob", "Stone");
        Org.register("carol@example.com", "Carol", "Reed");
        Org.send("CREATE_RELATION", null, "email", "bob@example.com", "first_name", "Bob", "last_name", "Stone");
        Org.send("CREATE_RELATION", null, "email", "carol@example.com", "first_name", "Carol", "last_name", "Reed");
        d.idle();
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("updates_item");
        RecyclerView list = d.view("contact_list");
        String format = d.app.getString(R.string.contact_name_format);
        // In the order the user's relations come (either first).
        assertEquals(Set.of(String.format(format, "Bob Stone"), String.format(format, "Carol Reed")), Set.copyOf(Org.titles(list, R.id.tv_contact_name)));
        d.screenshot("contact_search");

        Toolbar toolbar = d.view("toolbar");
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("car", false);
        d.idle();
        assertEquals(List.of(String.format(format, "Carol Reed")), Org.titles(list, R.id.tv_contact_name));
        d.screenshot("contact_search_car");

        // A name nobody has: the empty view.
        search.setQuery("zed", false);
        d.idle();
        assertEquals(View.VISIBLE, d.view("no_data_view").getVisibility());
    }
}
