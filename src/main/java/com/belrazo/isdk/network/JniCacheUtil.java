/*
 * Static signing entry point that passes data and key straight to HmacSigner.sign.
 */
package com.belrazo.isdk.network;

import app.util2.HmacSigner;

public class JniCacheUtil {
    public static String hmac_sha256_base64(String data, String key) {
        return HmacSigner.sign(data, key);
    }
}
