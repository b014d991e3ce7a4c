package session;

import api.json.JsonResponse;

/**
 * Receives the real answer to a request whose caller was answered ahead of it.
 */
public interface DeferredCallback {
    void onResult(JsonResponse response);
}
