package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.model.Base;
import app.model.WorkflowTask;

@RunWith(RobolectricTestRunner.class)
public class BinderTodoListInteractorTest {
    @Test
    public void listsTheOpenTodosOnceOneIsMarkedDone() {
        SignedInUser user = new SignedInUser("gil@example.com");
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.subscribeTodos(user.newBoard("Shed"), null);
        todos.createTodoFull("Paint", null, null, -1, -1, false, user.keep());
        todos.createTodoFull("Sand", null, null, -1, -1, false, user.keep());
        // Index 0 is Paint's answer, since it was created first.
        WorkflowTask paint = (WorkflowTask) user.results.get(0);

        TodoProfileInteractor profile = new TodoProfileInteractor();
        profile.bindSessionListener(paint, null);
        // The test expects this call on Paint's profile to mark Paint complete, as the isCompleted
        // check below shows.
        profile.setNotificationsEnabled(true, user.keep());
        todos.retrieveOpenedTodoList2(user.keep());

        assertTrue(paint.isCompleted());
        // Index 3: the two creates took 0 and 1, the profile call 2, and the open-list call 3.
        List<Base> open = (List<Base>) user.results.get(3);
        assertEquals(1, open.size());
        assertEquals("Sand", open.get(0).getName());
    }
}
