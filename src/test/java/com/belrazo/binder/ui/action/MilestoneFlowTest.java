package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.model.Board;
import app.model.WorkflowStep;
import app.util4.BinderActionUtil;

/**
 * Milestones added to a flow conversation (made from the org's template): the milestone editor is
 * reached only through NewFlowStepActivity, which nothing opens (and which lists no milestone row),
 * so the job starts at the code's own entry to it, BinderActionUtil.newMilestone: one after Bob's
 * step, one at the end; both show among the steps on the project screen. One without a name is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MilestoneFlowTest {

    @Test
    public void milestones() throws Exception {
        Actions a = WorkflowStepsFlowTest.projectOfFlow();
        Activity project = a.d.activity;
        String board = ((UserBinderVO) Parcels.unwrap(project.getIntent().getParcelableExtra("UserBinderVO"))).toUserBinder().getBoardId();
        List<WorkflowStep> steps = new Board(board).getWorkflow().getSteps();

        // After Bob's step: no name first, refused.
        BinderActionUtil.newMilestone(project, steps.get(0), 100);
        a.d.follow();
        a.d.screenshot("milestone_new");
        a.d.type("et_description", "Site checked and noted");
        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.Error), Actions.dialogTitle());
        a.d.press(DialogInterface.BUTTON_POSITIVE);
        a.d.type("et_title", "Site checked");
        a.d.click("btn_menu");
        a.d.returnTo(project);

        // The second at the end.
        BinderActionUtil.newMilestone(project, steps.get(1), 300);
        a.d.follow();
        a.d.type("et_title", "Visit closed");
        a.d.click("btn_menu");
        a.d.returnTo(project);

        a.d.screenshot("milestone_steps");
        assertEquals(List.of("Inspect the site", "Site checked", "Approve the plan", "Visit closed"),
                Actions.texts(a.d.view("rvSteps"), android.R.id.text1));
        assertTrue(a.d.view("rvSteps").isShown());
    }
}
