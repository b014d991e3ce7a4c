package app.sdk;

import app.event.TransactionEvent;
import app.ui.listener.Callback;

/**
 * The SDK's process-wide context: the transaction callback the embedding app provides, told of
 * actions taken on transaction steps. Null while none is provided.
 */
public class SdkContext {
    private static final SdkContext instance = new SdkContext();

    private Callback<TransactionEvent> provider;

    public static SdkContext getInstance() {
        return instance;
    }

    public Callback<TransactionEvent> getProvider() {
        return provider;
    }

    public void setProvider(Callback<TransactionEvent> provider) {
        this.provider = provider;
    }
}
