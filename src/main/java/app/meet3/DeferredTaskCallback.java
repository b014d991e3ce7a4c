/*
 * Captures every argument of one FileUploadManager.createImageWithCustomInfo call so the call can
 * run later as a MessageConsumer. When accept receives a string, it calls that static method with
 * the stored values and appends the string as the last argument.
 */
package app.meet3;

import java.util.concurrent.atomic.AtomicReference;

import app.model.Folder;
import app.chatconfig.MessageConsumer;
import message.OutgoingMessage;

public final class DeferredTaskCallback implements MessageConsumer
{
    public final FileUploadManager service;
    public final OutgoingMessage context;
    public final String token;
    public final Folder status;
    public final String firstField;
    public final String secondField;
    public final long firstTime;
    public final long secondTime;
    public final String firstValue;
    public final String secondValue;
    public final boolean enabled;
    public final ResultListener callback;
    /**
     * The same AtomicReference instance is passed on to the call, so the creator of this object
     * and the called method hold one shared reference.
     */
    public final AtomicReference result;

    public DeferredTaskCallback(final FileUploadManager service, final OutgoingMessage context, final String token, final Folder status, final String firstField, final String secondField, final long firstTime, final long secondTime, final String firstValue, final String secondValue, final boolean enabled, final ResultListener callback, final AtomicReference result) {
        this.service = service;
        this.context = context;
        this.token = token;
        this.status = status;
        this.firstField = firstField;
        this.secondField = secondField;
        this.firstTime = firstTime;
        this.secondTime = secondTime;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.enabled = enabled;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void accept(final String s) {
        // Each accept makes a fresh call with the same captured values; only the string differs
        // from one call to the next.
        FileUploadManager.createImageWithCustomInfo(this.service, this.context, this.token, this.status, this.firstField, this.secondField, this.firstTime, this.secondTime, this.firstValue, this.secondValue, this.enabled, this.callback, this.result, s);
    }
}
