package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import app.kit.ApplicationDelegate;
import app.res.IdRes;
import app.sdk.client.BinderSdkClient;
import com.belrazo.isdk.BinderSdkConfig;
import session.ServiceLocator;

/** The signed-up start and the conversation list's rows, for the conversation tests. */
public final class Timeline {
    private Timeline() {
    }

    /** Starts the program and signs up a new user through its screens; ends on the main screen. */
    public static AppDriver signUp(String email, String name) {
        AppDriver d = new AppDriver().start();
        d.signUp(email, name);
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        return d;
    }

    /** Another user signs up on another device: a second client of the same server; that client. */
    public static BinderSdkClient signsUpElsewhere(AppDriver d, String email, String firstName) {
        return signsUpElsewhere(d, ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), email, firstName);
    }

    /** Another user signs up on another device, on the portal of that domain; that client. */
    public static BinderSdkClient signsUpElsewhere(AppDriver d, String domain, String email, String firstName) {
        BinderSdkClient other = device(d, domain);
        ApiRequest request = new ApiRequest("REGISTER");
        request.setRequestId("REGISTER");
        request.putData("email", email);
        request.putData("passcode", "Secret#2026y");
        request.putData("first_name", firstName);
        assertTrue(other.sendRequest(request, null).isSuccess());
        return other;
    }

    /** Another device on the portal of that domain, no one signed in there: its client. */
    public static BinderSdkClient device(AppDriver d, String domain) {
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = d.app.getCacheDir().getPath();
        config.domainUrl = domain;
        BinderSdkClient other = new BinderSdkClient();
        other.init4(d.app, config);
        return other;
    }

    /** The user of that client signs in there. */
    public static void logsIn(BinderSdkClient client, String email) {
        ApiRequest request = new ApiRequest("LOGIN");
        request.setRequestId("LOGIN");
        request.putData("email", email);
        request.putData("password", "Secret#2026y");
        assertTrue(client.sendRequest(request, null).isSuccess());
    }

    /** Sends a request as the signed-in user's device does. */
    public static String send(String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        return String.valueOf(ServiceLocator.getBinderSdkApi().sendRequest(request, null));
    }

    /** Makes a conversation of that name with the users of those emails as its members (editors); its id. */
    public static String conversation(String name, String... emails) {
        return conversation(ServiceLocator.getBinderSdkApi(), name, emails);
    }

    /** The user of that client makes a conversation of that name with those members (editors); its id. */
    public static String conversation(app.sdk.BinderSdkApi client, String name, String... emails) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.setRequestId("CREATE_BOARD");
        create.putData("name", name);
        String board = client.sendRequest(create, null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setRequestId("BOARD_INVITE");
        invite.setObjectId(board);
        invite.putData("emails", java.util.Arrays.asList(emails));
        invite.putData("access_type", 200);
        assertTrue(client.sendRequest(invite, null).isSuccess());
        return board;
    }

    /** From the list: the conversation's settings (long-press, Open chat). */
    public static void settings(AppDriver d, String title) {
        rows(d).get(titles(d).indexOf(title)).performLongClick();
        d.idle();
        pick(d, "Open chat");
    }

    /** The list of the popup menu shown last. */
    public static android.widget.ListView popupList(AppDriver d) {
        android.view.WindowManager windows = (android.view.WindowManager) d.activity.getSystemService(android.content.Context.WINDOW_SERVICE);
        List<View> roots = org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowWindowManagerImpl>extract(windows).getViews();
        return find(roots.get(roots.size() - 1), android.widget.ListView.class);
    }

    /** Picks the item of that title from the popup menu shown last. */
    public static void pick(AppDriver d, String title) {
        android.widget.ListView menu = popupList(d);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = menu.getChildAt(i).findViewById(androidx.appcompat.R.id.title);
            if (item != null && title.contentEquals(item.getText())) {
                menu.performItemClick(menu.getChildAt(i), i, 0);
                d.follow();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The first view of that type in the tree, else null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
