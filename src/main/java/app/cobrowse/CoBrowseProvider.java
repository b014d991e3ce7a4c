/*
 * Wraps a co-browse engine as a meeting view. start opens a page by URL and join opens by name
 * only; both mark the browser active and tell each listener it is ready. Two flags drive the
 * actions: active is set by open and cleared by close or release, and paused is set by pause or
 * the session's onPaused and cleared by resume. Title changes and page moves reach the engine and
 * listeners only while active and not paused; otherwise the callback gets E_COMPONENT_INVALID.
 * Tab, title, page count and view reads go straight to the engine whatever the flags.
 */
package app.cobrowse;

import android.content.Context;
import android.view.View;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetView;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.mxcb.MxItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.meet.SessionComponent;
import app.meet.error.MeetError;
import app.meet3.LiveSessionInteractor;
import app.sdk.BinderSdkApi;

/**
 * Co-browsing in a live meeting: a browser shared by the members over the co-browse engine, with
 * its tabs, title and page; its listeners hear when it is ready, closed or changed. Paused while
 * the meeting's recording is paused.
 */
public class CoBrowseProvider implements MeetView, SessionComponent {
    /**
     * Created with the session's binder id; every tab, title, page and view call is delegated to
     * it.
     */
    private final CBProvider engine;
    /**
     * Kept in add order. Each notification loops over a copy, so a listener that adds another
     * listener during the call does not break the iteration.
     */
    private final List<MeetViewListener> listeners = new ArrayList<>();
    /**
     * True from open until close or release; rename, gotoPage and done check it.
     */
    private boolean active;
    private boolean paused;

    public CoBrowseProvider(Context context, BinderSdkApi api, LiveSessionInteractor session) {
        engine = new CBProvider(context, session.getBinderId());
    }

    /** Starts co-browsing config's page for the meeting. */
    public void start(MeetConfig config, ListItemCallback itemCallback, Callback<Void> callback) {
        // start passes the config's url and join passes null; the config name goes to the engine
        // in both cases.
        open(config.name, config.url, callback);
    }

    /** Joins the co-browsing a member started. */
    public void join(MeetConfig config, ListItemCallback itemCallback, Callback<Void> callback) {
        open(config.name, null, callback);
    }

    private void open(String name, String url, Callback<Void> callback) {
        // The engine opens before active is set and listeners hear onReady. The callback succeeds
        // last, because open reports no failure of its own.
        engine.open(name, url);
        active = true;
        for (MeetViewListener listener : new ArrayList<>(listeners)) listener.onReady();
        if (callback != null) callback.onSuccess(null);
    }

    public void stop(Callback<Void> callback) {
        close(callback);
    }

    /**
     * Unlike close, this shuts the engine even when it is not active, drops every listener and
     * fires no onClosed. paused keeps its value.
     */
    public void release() {
        engine.close();
        listeners.clear();
        active = false;
    }

    /**
     * pause and resume only flip the flag and always succeed; the engine itself is not called.
     */
    public void pause(Callback<Void> callback) {
        paused = true;
        if (callback != null) callback.onSuccess(null);
    }

    public void resume(Callback<Void> callback) {
        paused = false;
        if (callback != null) callback.onSuccess(null);
    }

    @Override
    public String getTitle() {
        return engine.getTitle();
    }

    @Override
    public Collection<MxItem> getItems() {
        return engine.getTabs();
    }

    @Override
    public void addItem(MxItem item) {
        engine.addTab(item);
    }

    @Override
    public void removeItem(MxItem item) {
        engine.removeTab(item);
    }

    @Override
    public void refresh(Callback<Void> callback) {
        // refresh, reconnect and sendText only report through done.
        done(callback);
    }

    @Override
    public void reconnect(Callback<Void> callback) {
        done(callback);
    }

    @Override
    public void rename(String newTitle, Callback<Void> callback) {
        // Example: after pause, rename("Q3") sets no title and fires no onTitleChanged, and the
        // callback gets E_COMPONENT_INVALID through done.
        if (!active || paused) {
            done(callback);
            return;
        }
        engine.setTitle(newTitle);
        for (MeetViewListener listener : new ArrayList<>(listeners)) listener.onTitleChanged(newTitle);
        done(callback);
    }

    @Override
    public void close(Callback<Void> callback) {
        // A second close skips the engine and the listeners and still succeeds, as does a close
        // while paused.
        if (active) {
            engine.close();
            active = false;
            for (MeetViewListener listener : new ArrayList<>(listeners)) listener.onClosed();
        }
        if (callback != null) callback.onSuccess(null);
    }

    @Override
    public void addListener(MeetViewListener listener) {
        listeners.add(listener);
    }

    @Override
    public void sendText(String text, Callback<Void> callback) {
        done(callback);
    }

    @Override
    public void gotoPage(int pageNum, Callback<Integer> callback) {
        // Short-circuit evaluation means the engine's gotoPage runs only when active and unpaused.
        // A false result from it, like either flag, ends in E_COMPONENT_INVALID with no
        // onPageChanged.
        if (!active || paused || !engine.gotoPage(pageNum)) {
            if (callback != null) callback.onError(MeetError.fromCode(MeetError.E_COMPONENT_INVALID));
            return;
        }
        for (MeetViewListener listener : new ArrayList<>(listeners)) listener.onPageChanged(pageNum);
        if (callback != null) callback.onSuccess(pageNum);
    }

    @Override
    public void getPageCount(Callback<Integer> callback) {
        // Reports the engine's count without checking active or paused.
        callback.onSuccess(engine.getPageCount());
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    /** Actions on a closed or paused co-browse are refused. */
    private void done(Callback<Void> callback) {
        // With a null callback nothing is reported, whatever the state.
        if (callback == null) return;
        if (active && !paused) {
            callback.onSuccess(null);
        } else {
            callback.onError(MeetError.fromCode(MeetError.E_COMPONENT_INVALID));
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onPaused() {
        // The session's pause sets the flag; only resume clears it.
        paused = true;
    }

    @Override
    public void onStopped() {
        // A stopped session closes the browser and tells listeners if it was active, with no
        // callback to answer.
        close(null);
    }
}
