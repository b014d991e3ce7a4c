package com.belrazo.mepsdk.timeline;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepwl.bundle.AppDriver;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import app.res.IdRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import session.ServiceLocator;

/** The signed-in start and the conversation list's rows, for the conversation tests. */
public final class Timeline {
    private Timeline() {
    }

    /** Signs up the users of the emails (first names after the @-less part) and logs in the first; shows the main screen. */
    public static AppDriver signedIn(String... emails) {
        // A user that an earlier test left logged in on the shared client is logged out, as on a fresh device.
        if (ServiceLocator.getBinderSdkApi().getUserId() != null && !ServiceLocator.getBinderSdkApi().getUserId().isEmpty()) {
            send("LOGOUT");
        }
        AppDriver d = new AppDriver().start();
        for (int i = emails.length - 1; i >= 0; i--) {
            String name = emails[i].substring(0, 1).toUpperCase() + emails[i].substring(1, emails[i].indexOf('@'));
            send("REGISTER", "email", emails[i], "passcode", "pw", "first_name", name);
        }
        send("LOGIN", "type", "local_user", "email", emails[0], "password", "pw");
        d.idle();
        MepClientInternal.showMepWindow(d.activity, false, true);
        return d.follow();
    }

    /** Logs out, as the user leaving does: the next test's start finds no session. */
    public static void signOut(AppDriver d) {
        MepClient.unlink(null);
        if (d != null) {
            d.idle();
        }
    }

    public static String send(String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        return String.valueOf(ServiceLocator.getBinderSdkApi().sendRequest(request, null));
    }

    /** The conversation rows of the list, top first. */
    public static List<ChatItemView> rows(AppDriver d) {
        List<ChatItemView> rows = new ArrayList<>();
        collect(d.view("timeline_list"), rows);
        return rows;
    }

    public static List<String> titles(AppDriver d) {
        List<String> titles = new ArrayList<>();
        for (ChatItemView row : rows(d)) {
            titles.add(String.valueOf(((TextView) row.findViewById(IdRes.tv_timeline_chat_title)).getText()));
        }
        return titles;
    }

    private static void collect(View view, List<ChatItemView> rows) {
        if (view instanceof ChatItemView) {
            rows.add((ChatItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }
}
