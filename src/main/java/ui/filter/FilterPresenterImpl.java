/*
 * Forwards sender selections from the EventBus to the attached FilterView. attachView registers
 * for bus events and detachView unregisters, so events are handled only between those calls.
 */
package ui.filter;

import app.chat.item.ContactInfo;
import app.meetings.model.BusEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FilterPresenterImpl implements FilterPresenter {

    private FilterView view;

    @Override
    public void detachView() {
        this.view = null;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(final BusEvent event) {
        // Only bus codes 207 and 208 are treated as carrying a contact list; the null check
        // ignores them after the view is detached.
        if (event.getCode() == 207 || event.getCode() == 208) {
            List<ContactInfo> contacts = (List<ContactInfo>) event.getData();
            if (this.view != null) {
                this.view.setSharedByUsers(contacts);
            }
        }
    }

    @Override
    public void attachView(final FilterView v) {
        this.view = v;
        EventBus.getDefault().register(this);
    }

    @Override
    public void bindModel(Void args) {

    }

    @Override
    public void destroy() {

    }
}
