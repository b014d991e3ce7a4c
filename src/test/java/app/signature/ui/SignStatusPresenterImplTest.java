/*
 * Checks that the sign-status presenter passes signature events to its view only when they concern
 * the file it was bound to. calls[0] counts refreshSignees and calls[1] counts showConfirmDialog.
 */
package app.signature.ui;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.ui.vo.BinderFileVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignStatusPresenterImplTest {

    /**
     * Every file shares object id binder1, so only the item id tells f1 from f2; f2's events being
     * ignored shows that the match depends on the item id.
     */
    private static BinderFileVO file(String itemId) {
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId("binder1");
        vo.setItemId(itemId);
        return vo;
    }

    @Test
    public void onlyEventsOnTheShownFileReachTheView() {
        final int[] calls = new int[2];
        SignStatusPresenterImpl presenter = new SignStatusPresenterImpl();
        presenter.bindModel(file("f1"));
        presenter.attachView(new SignStatusView() {
            public void refreshSignees() { calls[0]++; }
            public void showConfirmDialog() { calls[1]++; }
            public void showProgress() { }
            public void hideProgress() { }
            public void showToast(String msg) { }
        });
        // Attaching the view already refreshes the signees once, so the later counts start from 1.
        assertEquals(1, calls[0]);

        presenter.onSignaturesUpdated(Collections.singletonList(file("f2").toSignatureFile()));
        presenter.onSignaturesDeleted(Collections.singletonList(file("f2").toSignatureFile()));
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);

        presenter.onSignaturesUpdated(Collections.singletonList(file("f1").toSignatureFile()));
        // For the shown file, an update refreshes again (1 to 2) and a delete asks for
        // confirmation (0 to 1).
        presenter.onSignaturesDeleted(Collections.singletonList(file("f1").toSignatureFile()));
        assertEquals(2, calls[0]);
        assertEquals(1, calls[1]);
    }
}
