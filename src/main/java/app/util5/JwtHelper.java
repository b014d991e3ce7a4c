/*
 * Builds HS256 JSON Web Tokens from string claims and reads a token's payload, using URL-safe
 * Base64 with no padding and no line breaks for each part.
 */
package app.util5;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** JSON Web Tokens: HS256-signed claims to send, and the payload of a token received. */
public class JwtHelper {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String createJwt(Map<String, String> claims, String secret) throws GeneralSecurityException {
        String header = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String content = header + "." + encode(new JSONObject(claims).toString());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature is the HMAC-SHA256 of the encoded "header.payload" text, keyed with the
        // UTF-8 bytes of secret, and is appended as the third part.
        return content + "." + Base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)), FLAGS);
    }

    public static String decodeJwtPayload(String jwt) {
        // Decodes only the second dot-separated part, without reading the signature. A string with
        // no dot throws ArrayIndexOutOfBoundsException.
        return new String(Base64.decode(jwt.split("\\.")[1], FLAGS), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }
}
