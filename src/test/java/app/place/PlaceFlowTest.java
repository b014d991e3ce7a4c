package app.place;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AddPlaceRequest;
import com.google.android.libraries.places.compat.Places;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.contacts.Org;

/**
 * The place search a flow's Location entry opens: the search field's text brings the Places
 * service's suggestions; the one picked becomes the screen's place. Searching with an empty field
 * starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlaceFlowTest {

    @Test
    public void pickPlace() throws Exception {
        AppDriver d = Org.signUp("ann@example.com", "Ann Lee");
        // The Places service knows these places (as added to it by their owners).
        for (String[] p : new String[][]{{"Harbour Depot", "1 Quay St"}, {"Harbour Cafe", "9 Quay St"}, {"Mill Farm", "Old Rd"}}) {
            Places.getGeoDataClient(d.app).addPlace(new AddPlaceRequest(p[0], new LatLng(51.5, -0.1), p[1], null, null));
        }
        // A flow's Location entry (FlowShareFileHelper.openLocation3) opens the place search so; the
        // entry is offered only where the chat's config turns location on (a workspace project).
        UiUtils.startStackActivityWithName(d.activity, Navigator.getActivityClass(8), PlaceSearchFragment.class.getName(), null, null);
        d.follow();

        // An empty search starts nothing.
        AutoCompleteTextView field = d.view("place_search_field");
        d.click("place_search_field");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        d.idle();
        assertEquals(View.GONE, d.view("place_progress").getVisibility());

        // "harbour" brings the two harbour places; the second is picked.
        field.requestFocus();
        d.type("place_search_field", "harbour");
        ListAdapter suggestions = suggestions(d, field);
        assertEquals(List.of("Harbour Depot, 1 Quay St", "Harbour Cafe, 9 Quay St"), texts(suggestions));
        d.screenshot("place_search");
        // The drop-down's second row tapped.
        field.getOnItemClickListener().onItemClick(null, null, 1, 1);
        d.idle();
        assertEquals("Harbour Cafe", d.text("place_title"));
        d.screenshot("place_picked");
    }

    /** The field's suggestions, once the filter (on its own thread) has answered. */
    private static ListAdapter suggestions(AppDriver d, AutoCompleteTextView field) throws InterruptedException {
        for (int i = 0; i < 50 && field.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            d.idle();
        }
        return field.getAdapter();
    }

    private static List<String> texts(ListAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(String.valueOf(adapter.getItem(i)));
        }
        return texts;
    }
}
