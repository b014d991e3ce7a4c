/*
 * Wraps the default greenrobot EventBus in a static register, unregister and post API, and defines
 * the event classes posted on it. A static list records the objects registered through this class,
 * so a repeat registration is skipped and unregister only touches objects this class registered.
 * Every event carries an integer code fixed at construction plus an untyped data slot, and
 * subclasses add public fields for their payloads.
 */
package com.belrazo.binder.ui.meet;

import java.util.ArrayList;

import app.model.SessionRoster;

public final class MeetEventBus {
    private final static org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
    /**
     * Holds only objects registered through register(). An object registered on the default bus by
     * other code is never added here, so unregister() leaves it registered.
     */
    private static ArrayList<Object> registeredObjects = new ArrayList<>();


    public static void register(Object object) {
        // Checking both the list and the bus keeps a second register() call from reaching
        // EventBus, which rejects a subscriber that is already registered.
        if (registeredObjects.contains(object) || getBus().isRegistered(object)) {
            //already registered
        } else {
            getBus().register(object);
            registeredObjects.add(object);
        }
    }

    public static void unregister(Object object) {
        if (registeredObjects.contains(object)) {
            getBus().unregister(object);
            registeredObjects.remove(object);
        }
    }

    private static org.greenrobot.eventbus.EventBus getBus() {
        return bus;
    }

    public static void post(Object event) {
        getBus().post(event);
    }

    /**
     * Private, so code outside this class reads the code only through getType(), which the public
     * subclasses inherit.
     */
    private static class BaseEvent {
        private int code;
        public Object data;

        protected BaseEvent(int code) {
            this.code = code;
        }

        public int getType() {
            return code;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    public static class ValueEvent extends BaseEvent {
        public Object value;
        public ValueEvent(int code) {
            super(code);
        }
    }

    public static class PlainEvent extends BaseEvent {
        public PlainEvent(int code) {
            super(code);
        }
    }

    public static class PayloadEvent extends BaseEvent {
        public Object payload;

        public PayloadEvent(int code) {
            super(code);
        }
    }


    public static class ParticipantEvent extends BaseEvent {
        public SessionRoster roster;
        public Object extra;
        public ParticipantEvent(int code) {
            super(code);
        }
    }

    /**
     * The constructor is protected, so only subclasses or code in this package can create a
     * PairEvent.
     */
    public static class PairEvent extends BaseEvent {

        public Object first;
        public Object second;

        protected PairEvent(int code) {
            super(code);
        }
    }

    // To hold two parameters
    public static class DualEvent extends BaseEvent {
        public Object first;
        public Object second;

        public DualEvent(int code) {
            super(code);
        }
    }

    /** The meeting's own life: joined, ended, reconnected, reconnect timed out. */
    public static class LifecycleEvent extends DualEvent {
        public LifecycleEvent(int code) {
            super(code);
        }
    }

    public static class ShareControlEvent extends BaseEvent {
        public ShareControlEvent(int code) {
            super(code);
        }
    }

    public static class QuadEvent extends BaseEvent {

        public Object first;
        public Object second;
        public Object third;
        public Object fourth;

        public QuadEvent(int code) {
            super(code);
        }
    }

    public static class EmptyEvent extends BaseEvent {

        public EmptyEvent(int code) {
            super(code);
        }
    }
}
