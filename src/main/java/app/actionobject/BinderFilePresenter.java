package app.actionobject;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meetings.model.BusEvent;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Task;
import app.sync.PinCache;
import app.ui.base.BasePresenter;
import session.ServiceLocator;

/**
 * Base of the presenters behind a flow object's detail screen (to-do, transaction, meet, file,
 * comment). It keeps the object shown and the binder holding it, opens that binder when the view
 * is loaded and passes its connection state on through onOnlineChanged, onStatus and onLogout.
 * The message and reminder calls of the screen are no-ops here; the subclasses that support them
 * override them.
 */
public abstract class BinderFilePresenter<V extends FeedView, T extends BinderEntity> extends BasePresenter<V, T> {
    public T baseObject;
    public Board binderObject;
    protected ApiClient binderInteractor;
    protected boolean readOnly;

    /** Takes the object and its binder from the flow entry; null leaves them to setBaseObject and setBinderId. */
    @SuppressWarnings("unchecked")
    public void initBinderObjects(Task task) {
        if (task != null) {
            baseObject = (T) task.getBaseObject();
            binderObject = new Board(task.getBoardId());
        }
    }

    public void setBaseObject(T object) {
        baseObject = object;
    }

    @Override
    public void bindModel(T model) {
        baseObject = model;
    }

    /**
     * Pins the object of the given type and id in this presenter's binder when pin is true, and
     * unpins it otherwise. The pin list change comes back through the binder's updates.
     */
    public void updatePin(String baseObjectType, String baseObjectId, boolean pin) {
        PinCache pins = new PinCache(ServiceLocator.getClient(), binderObject.getObjectId());
        if (pin) {
            pins.createPin2(baseObjectType, baseObjectId, null);
        } else {
            pins.deletePin2(baseObjectType, baseObjectId, null);
        }
    }

    public void setBinderId(String binderId) {
        binderObject = new Board(binderId);
    }

    public Board getBinderObject() {
        return binderObject;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void attachView(V view) {
        super.attachView(view);
        onViewAttached(view);
    }

    protected void onViewAttached(V view) {
    }

    /** Attaches the view, then opens the binder; without a binder only the view is attached. */
    public void loadBinder(V view) {
        attachView(view);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (binderObject == null) {
            return;
        }
        binderInteractor = new BinderActionsFactory();
        binderInteractor.setEventListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onOnlineChanged(boolean online) {
                BinderFilePresenter.this.onOnlineChanged(online);
            }

            @Override
            public void onStatus(int status) {
                BinderFilePresenter.this.onStatus(status);
            }

            @Override
            public void onLogout() {
                BinderFilePresenter.this.onLogout();
            }
        });
        binderInteractor.fetchDetails(binderObject.getObjectId(), null);
    }

    /** The binder came online (loaded) or went offline. */
    public void onOnlineChanged(boolean online) {
    }

    public void onStatus(int status) {
    }

    public void onLogout() {
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
    }

    public void sendTextMessage(String text, List<String> mentions) {
    }

    public void sendMediaMessage(String path, long duration, String text) {
    }

    public void onFileSizeSet(long value) {
    }

    public void onLastSeenChanged(long time) {
    }

    public void logTodoCompleted(boolean completed) {
    }

    @Override
    public void destroy() {
        super.destroy();
        EventBus.getDefault().unregister(this);
        if (binderInteractor != null) {
            binderInteractor.disconnect();
            binderInteractor = null;
        }
    }
}
