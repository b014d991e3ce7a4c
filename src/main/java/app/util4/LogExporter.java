/*
 * Gathers diagnostic logs into one zip and hands it to a listener or to an email chooser. Both
 * public entry points run the same background step. It dumps logcat to log.txt in the files
 * directory, asks the SDK for its log file paths, adds log.txt, and zips them all into
 * ExampleProductionLogs.zip under the data path. Back on the main thread, an empty path shows an
 * "Attachment Error" toast. The zip name is fixed, so each export overwrites the previous one.
 */
package app.util4;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrazo.util.Log;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.kit.ApplicationDelegate;
import app.sdk.BinderSdkApi;
import util.StringUtils;
import app.util2.StringUtil;
import session.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LogExporter {

    private static final String LOG_TAG = "x0";

    /**
     * Called on the main thread with the zip's absolute path and its bare file name.
     */
    public interface LogReadyListener {

        void onLogReady(String logPath, String filename);

    }

    public static void prepareLogAttachment(Context context, LogReadyListener listener) {

        final AsyncTask<Void, Void, String> myTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                File log = new File(context.getFilesDir(), "log.txt");
                try {
                    // A failed dump is only printed. log.txt is still added to the zip list below
                    // whether or not it was written.
                    LogcatDumper.dumpTo(log);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<File> list = fetchLogFiles();
                list.add(log);

                // Returns the absolute path only when the zip exists and is readable. Otherwise it
                // returns null, which onPostExecute reports with the error toast.
                File zip = zipLogs(new File(ApplicationDelegate.getDataPath()), list.toArray(new File[0]));
                if (zip.exists() && zip.canRead()) {
                    return zip.getAbsolutePath();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(LOG_TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = new File(logPath);
                // With a null listener, a successful export ends here and nothing is reported.
                if (file.exists() && listener != null) {
                    listener.onLogReady(logPath, file.getName());
                }
            }

        };

        myTask.execute();
    }

    // Asks the SDK for its own log files and collects their paths into the returned list
    private static ArrayList<File> fetchLogFiles() {
        final ArrayList<File> list = new ArrayList<File>();

        BinderSdkApi api = ServiceLocator.getBinderSdkApi();
        ApiRequest request = new ApiRequest("GET_LOG");
        request.putData("aaa", "bbb");
        // Each request carries a fresh random UUID as its id.
        request.setRequestId(UUID.randomUUID().toString());

        // The callback appends to the same list instance that this method returns.
        api.sendRequest(request, (response, error) -> addFilesFromResponse(list, response, error));

        return list;
    }

    /**
     * Adds paths only when the status is SUCCESS and the response data holds a "files" string
     * list. Any other outcome leaves the list untouched. Each entry is wrapped as a File exactly
     * as given.
     */
    private static void addFilesFromResponse(ArrayList<File> list, JsonResponse response, String error) {
        if (response.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
            return;
        }

        final JsonData data = response.getData();
        if (data == null) {
            return;
        }

        final List<String> files = data.getStringList("files");
        if (files == null) {
            return;
        }

        for (String item : files) {
            list.add(new File(item));
        }
    }

    /**
     * Runs the same background zip as prepareLogAttachment. On success it opens a chooser for an
     * ACTION_SEND of type application/zip, carrying the subject, the body and the zip as a stream
     * URI from FileUriUtils.
     */
    public static void emailLogs(Context context, final String subject, final String body, final String email) {
        final AsyncTask<Void, Void, String> myTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                File log = new File(context.getFilesDir(), "log.txt");
                try {
                    LogcatDumper.dumpTo(log);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<File> list = fetchLogFiles();
                list.add(log);

                File zip = zipLogs(new File(ApplicationDelegate.getDataPath()), list.toArray(new File[0]));
                if (zip.exists() && zip.canRead()) {
                    return zip.getAbsolutePath();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(LOG_TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/zip");
                // A recipient is set only for a non-empty address; otherwise the user fills it in
                // within the chosen app.
                if (!StringUtil.isEmpty(email)) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT,    body);

                File file = new File(logPath);
                // If the zip is gone by now, nothing is launched and no toast is shown.
                if (file.exists()) {
                    intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(ApplicationDelegate.getContext(), file));
                    context.startActivity(Intent.createChooser(intent, "Email Logs.."));
                }
            }

        };

        myTask.execute();
    }

    /**
     * Zips only when logs is non-null and non-empty, yet it always returns
     * path/ExampleProductionLogs.zip. That file may not exist, so callers check exists before
     * using it.
     */
    public static File zipLogs(File path, File[] logs) {
        File zip = new File(path, "ExampleProductionLogs.zip");

        if (logs != null && logs.length > 0) {
            ZipUtil.zipFiles(logs, zip);
        }

        return zip;
    }

}
