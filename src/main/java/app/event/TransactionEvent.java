package app.event;

/**
 * An action taken on a transaction step, handed to the SDK's transaction callback: the binder,
 * the transaction and step sequences, the action's id and payload, the transaction's callback URL
 * and its step timeout.
 */
public class TransactionEvent {
    public final String binderId;
    public final long transactionSequence;
    public final String stepSequence;
    public final String actionId;
    public final String payload;
    public final String callbackUrl;
    public final long stepTimeout;

    public TransactionEvent(String binderId, long transactionSequence, String stepSequence, String actionId,
                            String payload, String callbackUrl, long stepTimeout) {
        this.binderId = binderId;
        this.transactionSequence = transactionSequence;
        this.stepSequence = stepSequence;
        this.actionId = actionId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.stepTimeout = stepTimeout;
    }
}
