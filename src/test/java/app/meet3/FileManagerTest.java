/*
 * Checks that FileManager lists only the files inside a folder and that deleting them leaves the
 * folder empty. A folder is made, one clip is uploaded into it and one to the board's root, then
 * the folder is listed, its file deleted and the folder listed again; clip() writes a small
 * temporary .mp4 file as the upload's source.
 */
package app.meet3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Test
    public void listsAndDeletesTheFilesOfAFolder() throws Exception {
        SignedInUser user = new SignedInUser("ed@example.com");
        Board board = user.newBoard("Plans");
        FileManager files = new FileManager();
        files.init(board, false, null, null);
        files.createFolder("Roof", null, user.keep());
        // remove(0) takes the folder out, so later answers start again at index 0.
        Folder folder = (Folder) user.results.remove(0);
        FileUploadManager uploads = new FileUploadManager();
        uploads.setBinder(board);
        uploads.createClipFile2(folder, clip("roof"), "Ridge", 640, 480, null, null, 9000, false, null, user.keep());
        // This clip has a null folder, so it must not appear in the folder's listing, which is why
        // one file is expected below.
        uploads.createClipFile2(null, clip("yard"), "Yard", 640, 480, null, null, 9000, false, null, user.keep());
        // Drops the upload answers so the listing's result is at index 0.
        user.results.clear();

        files.subscribeSubFiles4(folder, user.keep());
        List<BinderItem> inFolder = (List<BinderItem>) user.results.remove(0);
        assertEquals(1, inFolder.size());
        assertEquals("Ridge", inFolder.get(0).getName());
        assertEquals(folder, inFolder.get(0).getParent());
        files.deleteFiles(inFolder, user.keep());
        files.subscribeSubFiles4(folder, user.keep());
        // The delete answers null and the second listing an empty list; an error would have been
        // kept as its int code instead.
        assertEquals("[null, []]", user.results.toString());
    }

    /** A recorded clip's file on the device (the server keeps what is uploaded). */
    public static String clip(String name) throws Exception {
        // createTempFile adds a unique part to the name, so repeated calls with one name never
        // clash.
        File file = File.createTempFile(name, ".mp4");
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        return file.getPath();
    }
}
