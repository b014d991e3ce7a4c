package app.splitinstall;

import com.google.android.gms.tasks.Task;

import java.util.List;

import app.internal.SessionTracker;

/**
 * Fetches the split APKs of the requested modules and language tags for one install session; the
 * task gives the session id.
 */
public interface InputHelperView {
    Task<Integer> download(List<String> moduleNames, List<String> languageTags, SessionTracker sessionTracker);
}
