/*
 * Callbacks that PageEventBridge uses to hand binder events to its presenter, one per event type
 * code, each receiving the whole BusEvent unchanged; for example, onPageAdded gets type 128 and
 * onPageImported gets type 215.
 */
package app.invite.ui;

import app.meetings.model.BusEvent;

public interface PageEventListener {

    public abstract void onPageAdded(BusEvent busEvent);

    public abstract void onPageUploaded(BusEvent busEvent);

    public abstract void onPageShared(BusEvent busEvent);

    public abstract void onPageMoved(BusEvent busEvent);

    public abstract void onPageConverted(BusEvent busEvent);

    public abstract void onPageDownloaded(BusEvent busEvent);

    public abstract void onPageDeleted(BusEvent busEvent);

    public abstract void onPageRenamed(BusEvent busEvent);

    public abstract void onBinderUpdated(BusEvent busEvent);

    public abstract void onPageImported(BusEvent busEvent);

}
