/*
 * Checks that a file added to the attachment adapter is bound into a row showing the file's name,
 * and that the row's delete button removes it, leaving the adapter with no items.
 */
package app.attachment;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.files.FileInfo;

@RunWith(RobolectricTestRunner.class)
public class AttachmentAdapterTest {
    @Test
    public void showsPickedFileByNameAndRemovesItOnDelete() throws Exception {
        // createTempFile puts a random part in the name, so the expected text is read back from
        // the file rather than written out.
        File file = File.createTempFile("report", ".pdf");
        AttachmentAdapter adapter = new AttachmentAdapter();
        adapter.addFile(FileInfo.fromPath(file.getPath()));

        // The parent's context carries the app theme, so the row's layout is inflated under it and
        // not under the bare application context.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        AttachmentAdapter.AttachmentViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(file.getName(), holder.getNameView().getText().toString());

        holder.getDeleteButton().performClick();
        assertEquals(0, adapter.getItemCount());
    }
}
