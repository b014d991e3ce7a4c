package app.contacts;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import app.kit.ApplicationDelegate;
import session.ServiceLocator;

/** The org's people for the flow tests: a user signed up through the screens, others through the same requests, and reading lists. */
public class Org {
    /** A new user signs up through the sign-up screens and reaches the main screen. */
    public static AppDriver signUp(String email, String name) {
        return signUp(new AppDriver().start(), email, name);
    }

    /** From the login screen, a new user signs up through the sign-up screens and reaches the main screen. */
    public static AppDriver signUp(AppDriver d, String email, String name) {
        d.signUp(email, name);
        assertTrue(d.activity instanceof MainActivity);
        return d;
    }

    /** Another user signs up on the org (the sign-up screens' request). */
    public static String register(String email, String first, String last) {
        return send("REGISTER", null, "email", email, "passcode", "Secret#2026x", "first_name", first, "last_name", last)
                .getString("user_id");
    }

    /**
     * The org's admin (made so by the vendor) sets the org's settings, UPDATE_GROUP's keys and values, from
     * the admin's own device: a second client, signed in.
     */
    public static void admin(AppDriver d, Object... settings) {
        adminOn(d, ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), settings);
    }

    /** The same for the org of the portal of that domain. */
    public static void adminOn(AppDriver d, String domain, Object... settings) {
        SecondDevice admin = new SecondDevice(d, domain, "admin@example.com", "Ada", "Admin");
        MxBinderSdkCoreWrapper.setOrgAdmin(domain, "admin@example.com");
        ApiRequest r = new ApiRequest("UPDATE_GROUP");
        r.setRequestId(UUID.randomUUID().toString());
        r.setObjectId(admin.send("RETRIEVE_PROPERTY", admin.userId, "property", "org_id").getString("org_id"));
        for (int i = 0; i < settings.length; i += 2) {
            r.putData((String) settings[i], settings[i + 1]);
        }
        assertTrue(admin.client.sendRequest(r, null).isSuccess());
    }

    public static JsonData send(String type, String objectId, Object... data) {
        ApiRequest r = new ApiRequest(type);
        r.setRequestId(UUID.randomUUID().toString());
        r.setObjectId(objectId);
        for (int i = 0; i < data.length; i += 2) {
            r.putData((String) data[i], data[i + 1]);
        }
        return ServiceLocator.getBinderSdkApi().sendRequest(r, null).getData();
    }

    /** The row at the position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the rows' title views, in order. */
    public static List<String> titles(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(list, i).findViewById(titleId);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    public static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The shown view of that id (a screen may hold several, as the main screen's and its tab's menu rows). */
    public static View shown(AppDriver d, String idName) {
        int id = d.app.getResources().getIdentifier(idName, "id", d.app.getPackageName());
        View found = find(d.activity.getWindow().getDecorView(), id);
        if (found == null) {
            throw new AssertionError("no shown view " + idName);
        }
        return found;
    }

    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
