/*
 * Holds a singleton that hands out service objects and refreshes organisation term files of text
 * replacements. TermReplacementTask picks term file names from the client, internal and workspace
 * terms, and downloads each only when it is newer than the copy under the app's files/terms
 * directory. It then compares file times with those saved in preferences. When anything changed,
 * it merges every file's module maps, pushes them into ActionAssigneesFragment and saves the new
 * times. The listener is told when the task finishes.
 */
package app.core;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.ui.common.PrefsHelper;
import com.belrazo.util.Log;

import app.terms.ActionAssigneesFragment;
import org.apache.commons.io.IOUtils;

import app.branding.OrgBranding;
import app.kit.ApplicationDelegate;
import app.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.meet3.AuthApiClient;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderInteractorImpl;
import app.meet3.BinderService;
import app.meet3.BinderTodoListInteractor;
import app.meet3.BoardApi;
import app.meet3.CallLogInteractor;
import app.meet3.CallLogInteractorImpl;
import app.meet3.EntryStore;
import app.meet3.FileApi;
import app.meet3.FileManager;
import app.meet3.FileUploadManager;
import app.meet3.MeetingService;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.RoutingChannelRepo;
import app.meet3.TodoDetailInteractor;
import app.meet3.TodoInteractor;
import app.meet3.TodoProfileInteractor;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;
import app.meet3.WorkspaceListLoader;

public class TermsManager {

    private static volatile TermsManager instance;

    private AuthApiClient termsLoader;
    private CallLogInteractorImpl repository;

    /**
     * Double-checked locking; the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static TermsManager getInstance() {
        if (instance == null) {
            synchronized (TermsManager.class) {
                if (instance == null) {
                    instance = new TermsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Created on first call without a lock. The AuthApiClient gets a listener whose success result
     * is itself a listener: each success starts a non-offline TermReplacementTask that reports to
     * it, and errors are ignored.
     */
    public FileApi getTermsLoader() {
        if (termsLoader == null) {
            ResultListener<ResultListener<Void>> listener = new ResultListener<ResultListener<Void>>() {

                @Override
                public void onSuccess(ResultListener<Void> result) {
                    TermReplacementTask task = new TermReplacementTask(false, result);
                    task.execute();
                }

                @Override
                public void onError2(int errorCode, String reason) {

                }
            };
            termsLoader = new AuthApiClient(listener);
        }
        return termsLoader;
    }

    /**
     * Lazily created on first call and reused afterwards.
     */
    public CallLogInteractor getTermsRepository() {
        if (repository == null) {
            repository = new CallLogInteractorImpl();
        }
        return repository;
    }

    /**
     * Each call starts a separate task; the listener receives onSuccess once that task ends.
     */
    public void fetchTerms(boolean offline, ResultListener<Void> listener) {
        TermReplacementTask task = new TermReplacementTask(offline, listener);
        task.execute();
    }

    /**
     * This and each other new* method below returns a fresh object on every call, so callers share
     * no state through them.
     */
    public WorkspaceListLoader newAuthService() {
        return new RoutingChannelRepo();
    }

    public BinderService newProfileService() {
        return new FileManager();
    }

    public ApiClient newBinderService() {
        return new BinderActionsFactory();
    }

    public TodoInteractor newChatService() {
        return new BinderTodoListInteractor();
    }

    public MeetingService newMeetService() {
        return new FileUploadManager();
    }

    /**
     * Unlike the new* methods, returns the shared instance from
     * MyProfileInteractorImpl.getInstance().
     */
    public EntryStore getPushService() {
        return MyProfileInteractorImpl.getInstance();
    }

    public TodoDetailInteractor newContactService() {
        return new TodoProfileInteractor();
    }

    public BoardApi newFileService() {
        return new BinderInteractorImpl();
    }

    public VendorMeetService newUserService() {
        return new UserMeetsInteractor();
    }

    /**
     * Downloads and merges in doInBackground on a worker thread, then calls the listener on the
     * main thread in onPostExecute.
     */
    public static class TermReplacementTask extends AsyncTask<Void, Void, Void> {

        private ResultListener<Void> callback;
        private final boolean mIsOffline;

        public TermReplacementTask(boolean isOffline, ResultListener<Void> listener) {
            this.callback = listener;
            mIsOffline = isOffline;
        }

        /**
         * Merges one JSON file shaped as module name to an object of source text and replacement
         * into allReplaces. A later file overwrites an earlier file's replacement for the same
         * module and source text. A missing file is skipped; a read or parse error prints its
         * stack trace and ends the merge of this file.
         */
        private void replaceFromFile(File termFile, Map<String, Map<String, String>> allReplaces) {
            if (!termFile.exists()) {
                return;
            }

            Log.d("TermReplacementTask", "replaceFromFile: {} - {}B", termFile.getName(), termFile.length());

            try (FileReader fr = new FileReader(termFile)) {
                String content = IOUtils.toString(fr);
                JSONObject rootObj = new JSONObject(content);
                fr.close();

                Iterator<String> replaceModules = rootObj.keys();
                while (replaceModules.hasNext()) {
                    String moduleName = replaceModules.next();

                    // get replaces of module
                    Map<String, String> replaces = allReplaces.get(moduleName);
                    // A module seen in an earlier file keeps its map, so new entries are added to
                    // that map rather than replacing it.
                    if (replaces == null) {
                        replaces = new LinkedHashMap<>();
                    }

                    // add new replaces to map
                    JSONObject replaceObj = rootObj.getJSONObject(moduleName);
                    Iterator<String> originText = replaceObj.keys();
                    while (originText.hasNext()) {
                        String scrText = originText.next();
                        replaces.put(scrText, replaceObj.getString(scrText));
                    }

                    allReplaces.put(moduleName, replaces);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Preference key holding a JSON array of objects with "name" and "last_modified", one per
         * term file.
         */
        private static final String PREF_LAST_UPDATED_INFO = "last_term_info";

        /**
         * Reads back what saveLastTermInfo stored, defaulting to an empty array. Text that fails
         * to parse is logged and yields an empty map.
         */
        private Map<String, Long> loadLastTermInfo() {
            Map<String, Long> finfo = new ArrayMap<>();

            String info = PrefsHelper.getString(PREF_LAST_UPDATED_INFO, "[]");
            try {
                JSONArray array = new JSONArray(info);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject file = array.optJSONObject(i);
                    String name = file.optString("name", "");
                    // A missing name becomes "" and a missing time becomes 0.
                    long modified = file.optLong("last_modified", 0);
                    finfo.put(name, modified);
                }

            } catch (JSONException e) {
                Log.e("TermReplacementTask", "malformed last term info [" + info + "]", e);
            }
            return finfo;
        }

        /**
         * Writes the name-to-time map in the format loadLastTermInfo reads. A null time is stored
         * as 0, and if building the JSON fails, an empty string is saved instead.
         */
        private void saveLastTermInfo(Map<String, Long> finfo) {
            String info = "";

            try {
                JSONArray array = new JSONArray();
                for (Iterator<String> i = finfo.keySet().iterator(); i.hasNext(); ) {
                    String name = i.next();
                    Long l = finfo.get(name);
                    if (l == null) {
                        l = 0L;
                    }
                    JSONObject file = new JSONObject();
                    file.put("name", name);
                    file.put("last_modified", l);
                    array.put(file);
                }

                info = array.toString();

            } catch (JSONException e) {
                Log.e("TermReplacementTask", "compose last term info failed", e);
            }

            PrefsHelper.putString(PREF_LAST_UPDATED_INFO, info);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("TermReplacementTask", "doInBackground: begin, mIsOffline={}", mIsOffline);

            // initInteractor runs before the term getters below are read from the same OrgBranding
            // instance.
            OrgBranding.getInstance().initInteractor();

            Application application = ApplicationDelegate.getInstance().getApplicationInstance();
            // Without an application there is no files directory, so the task stops here;
            // onPostExecute still reports success.
            if (application == null) {
                return null;
            }

            String internal = OrgBranding.getInstance().getInternalTerm2();
            String client = OrgBranding.getInstance().getClientTerm2();
            String binder = app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().getWorkspaceTermSet();
            Log.d("TermReplacementTask", "internal={}, client={}, workspace={}", internal, client, binder);

            Map<String, String> files = new ArrayMap<>(3); // name, fileUrl

            // A term counts as custom only when it is non-empty and not exactly "Client" or
            // "Internal". This comparison is case-sensitive, unlike the "Workspace" check below.
            boolean custom_client_term = !TextUtils.isEmpty(client) && !client.equals("Client");
            boolean custom_internal_term = !TextUtils.isEmpty(internal) && !internal.equals("Internal");
            // This SessionManager value is used as the host part of every URL built below.
            String host_name = SessionManager.getInstance().getUserId();
            // With an empty or default workspace term, only custom role terms are fetched. E.g.
            // client "Customer" and internal "Internal" request just customer.json from the client
            // path.
            if (TextUtils.isEmpty(binder) || binder.equalsIgnoreCase("Workspace")) {
                if (custom_client_term) {
                    String name = client.toLowerCase() + ".json";
                    files.put(name, String.format("https://%s/web/assets/terms/android/client/%s", host_name, name));
                }
                if (custom_internal_term)
                {
                    String name = internal.toLowerCase() + ".json";
                    files.put(name, String.format("https://%s/web/assets/terms/android/internal/%s", host_name, name));
                }

            } else if (!custom_client_term && !custom_internal_term) {
                // Reached with a custom workspace term and default client and internal terms; e.g.
                // "Deal" requests deal.json from the conversation path.
                String name = binder.toLowerCase() + ".json";
                files.put(name, String.format("https://%s/web/assets/terms/android/conversation/%s", host_name, name));

            } else {
                if (custom_client_term) {
                    // Custom workspace and role terms combine into one name; e.g. "Deal" and
                    // "Customer" give deal_customer.json.
                    String name = binder.toLowerCase() + "_" + client.toLowerCase() + ".json";
                    files.put(name, String.format("https://%s/web/assets/terms/android/client/conversation/%s", host_name, name));
                }
                if (custom_internal_term) {
                    String name = binder.toLowerCase() + "_" + internal.toLowerCase() + ".json";
                    files.put(name, String.format("https://%s/web/assets/terms/android/internal/conversation/%s", host_name, name));
                }
            }

            // download term files
            Map<String, Long> finfo = new ArrayMap<>(files.size()); // name, lastModified

            // Downloads land in files/terms; the mkdirs result is ignored because the directory
            // may already exist.
            File dir = new File(application.getFilesDir(), "terms");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            for (String name : files.keySet()) {
                File file = new File(dir, name);
                String fileUrl = files.get(name);
                // lastModified() is 0 when the file is absent, so any positive server time leads
                // to a download.
                long lastModified = file.lastModified();
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                    // If-Modified-Since lets the server answer 304, which fails the 200 check
                    // below and keeps the local file.
                    connection.setIfModifiedSince(lastModified); // do not update if not modified
                    // Both checks must pass: the server's Last-Modified must be later than the
                    // local time, and the response must be 200. A missing header reads as 0 and
                    // never passes. E.g. local 1000 and server 2000 with 200 downloads; server
                    // 1000 does not.
                    if (connection.getLastModified() > lastModified && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream is = connection.getInputStream();
                             FileOutputStream fos = new FileOutputStream(file)) {
                            // Streams the body in 1 KB chunks, overwriting the local file.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        }
                    }
                    } finally {
                        // Disconnect runs whether or not the body was read or an exception was
                        // thrown.
                        connection.disconnect();
                    }

                } catch (Exception e) {
                    // A failed download is logged for that file and the loop moves on to the next
                    // one.
                    Log.e("TermReplacementTask", "process " + fileUrl + " failed", e);
                }
                // Recorded even after a failure, so an older local copy's time, or 0 for no file,
                // is what gets compared below.
                finfo.put(name, file.lastModified());
            }

            // update if no last updated info exists, the term count changed or a file is newer
            boolean needUpdate = true;
            Map<String, Long> old = loadLastTermInfo();
            // The update is skipped only when the saved list has the same size and no file is
            // newer than its saved time. E.g. saved {a.json: 100} and now {a.json: 200} updates,
            // while {a.json: 100} does not. A file under a new name compares against 0.
            if (old.size() == finfo.size()) {
                needUpdate = false;
                for (Iterator<String> i = finfo.keySet().iterator(); i.hasNext(); ) {
                    String name = i.next();

                    Long newL = finfo.get(name);
                    if (newL == null) {
                        newL = 0L;
                    }

                    Long oldL = old.get(name);
                    if (oldL == null) {
                        oldL = 0L;
                    }

                    // A saved time at least as new means this file is unchanged; checking stops at
                    // the first newer file.
                    if (oldL >= newL) {
                        continue;
                    }

                    needUpdate = true;
                    break;
                }
            }

            if (needUpdate) {
                // LinkedHashMap keeps modules in the order files first introduce them.
                Map<String, Map<String, String>> replaceMap = new LinkedHashMap<>();
                for (String name : finfo.keySet()) {
                    // Every listed file is re-read, not only the changed ones, so the merged map
                    // covers all current term files.
                    replaceFromFile(new File(dir, name), replaceMap);
                }

                // Existing terms are cleared first so that modules absent from the new files do
                // not remain.
                ActionAssigneesFragment.clearTerms();
                for (Iterator<String> i = replaceMap.keySet().iterator(); i.hasNext(); ) {
                    String name = i.next();
                    ActionAssigneesFragment.setTerms(name, replaceMap.get(name));
                }

                // save last update info
                saveLastTermInfo(finfo);
            }

            Log.d("TermReplacementTask", "doInBackground: end");
            return null;
        }

        @Override
        protected void onPostExecute(Void success) {
            Log.d("TermReplacementTask", "onPostExecute: ");
            // Reports success whenever the task finishes, including when downloads failed or no
            // application was available.
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

    }
}
