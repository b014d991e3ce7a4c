package com.belrazo.mxcb;

/**
 * Stand-in for the native co-browse engine: only the error it reports when starting a co-browse
 * session is refused.
 */
public class CBProvider {
    public enum CBErrorCode {
        START_CB_DENIED
    }
}
