/*
 * Signs Ann up, makes a workspace and opens its chat screen, then starts the settings fragment in
 * a stack activity over that screen, handing it the new board as a wrapped BinderObjectVO. Save
 * must stay off for the unchanged title and turn on once it differs. After saving, the settings
 * screen finishes and the main screen's conversation list must show the new name only.
 */
package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.parceler.Parcels;

import app.model.Board;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A workspace's settings (the project screen's workspace item): renamed, the conversation list shows
 * the new name; the same name again keeps Save off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WorkspaceSettingsFlowTest {

    @Test
    public void rename() throws Exception {
        AppDriver d = new AppDriver().start();
        Workspaces.allowWorkspaces(d);
        Workspaces.signUp(d);
        Activity main = d.activity;
        Intent chat = Workspaces.newWorkspace(d, main, "Garden plan");
        d.open(chat);
        Activity screen = d.activity;
        // Its settings, as the project screen's workspace item opens them (hidden there while the
        // workspace has an active owner).
        BinderObjectVO vo = new BinderObjectVO();
        // The board id is read from the UserBinderVO parceled in the chat intent's fragment args,
        // and copyFrom fills the VO from that Board.
        vo.copyFrom(new Board(Parcels.<UserBinderVO>unwrap(chat.getBundleExtra("primary_fragment_args")
                .getParcelable("UserBinderVO")).toUserBinder().getBoardId()));
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(vo));
        // Started from the chat screen so the settings open on top of it; d.follow then makes the
        // new activity the current one.
        UiUtils.startStackActivityWithFragmentClass(screen, MXStackActivity.class, WorkspaceSettingsFragment.class, args);
        d.follow();
        d.screenshot("ws_settings");
        assertEquals("Garden plan", d.text("et_title"));
        View save = d.view("btn_menu");
        assertFalse(save.isEnabled());
        // Retyping the current name must leave Save off, even though the field was edited.
        d.type("et_title", "Garden plan");
        assertFalse(save.isEnabled());
        d.type("et_title", "Garden and pond");
        assertTrue(save.isEnabled());
        save.performClick();
        d.idle();
        assertTrue(d.activity.isFinishing());
        // The conversation list shows the new name.
        d.activity = main;
        d.idle();
        assertTrue(Timeline.titles(d).toString(), Timeline.titles(d).contains("Garden and pond"));
        // The old name must be gone, so the row was renamed rather than a second one added.
        assertFalse(Timeline.titles(d).contains("Garden plan"));
    }
}
