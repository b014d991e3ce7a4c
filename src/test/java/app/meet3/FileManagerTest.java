package app.meet3;

import static org.junit.Assert.assertEquals;

import com.belrazo.isdk.BinderSdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import app.model.Binder3;
import app.model.Board;
import app.model.Folder;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final List<Object> results = new ArrayList<>();

    private <T> ResultListener<T> keep() {
        return new ResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError2(int code, String message) {
                results.add(code);
            }
        };
    }

    private static String send(BinderSdkApi client, String type, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        return client.sendRequest(request, null).getData().getString("id");
    }

    @Test
    public void listsAndDeletesTheFilesOfAFolder() {
        BinderSdkApi client = ServiceLocator.getBinderSdkApi();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);
        send(client, "REGISTER", "email", "ed@example.com", "passcode", "pw");
        send(client, "LOGIN", "type", "local_user", "email", "ed@example.com", "password", "pw");
        Board board = new Board(send(client, "CREATE_BOARD", "name", "Plans"));
        FileManager files = new FileManager();
        files.init(board, false, null, null);
        files.createFolder("Roof", null, keep());
        Folder folder = (Folder) results.remove(0);
        FileUploadManager uploads = new FileUploadManager();
        uploads.setBinder(board);
        uploads.createClipFile2(folder, "/clips/roof.mp4", "Ridge", 640, 480, null, null, 9000, false, null, keep());
        uploads.createClipFile2(null, "/clips/yard.mp4", "Yard", 640, 480, null, null, 9000, false, null, keep());
        results.clear();

        files.subscribeSubFiles4(folder, keep());
        List<Binder3> inFolder = (List<Binder3>) results.remove(0);
        assertEquals(1, inFolder.size());
        assertEquals("Ridge", inFolder.get(0).getName());
        assertEquals(folder, inFolder.get(0).getParent());
        files.deleteFiles(inFolder, keep());
        files.subscribeSubFiles4(folder, keep());
        assertEquals("[null, []]", results.toString());
    }
}
