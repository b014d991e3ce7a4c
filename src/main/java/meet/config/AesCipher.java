/*
 * Encrypts strings with AES-GCM under the key given to the constructor. decrypt needs the same key
 * plus the IV that encrypt produced. A single Cipher is re-initialised on every call, so one
 * instance should not be shared across threads. Plaintext is space-padded to a multiple of 16
 * characters before encryption, and decrypt trims the padding.
 */
package meet.config;

import android.util.Base64;

import com.belrazo.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM encryption of strings; ciphertext and IV are Base64-encoded.
 */
public class AesCipher {
    private final static String TAG = "a";
    private final SecretKeySpec key;
    private Cipher cipher;

    /**
     * A null key is rejected here; a key of the wrong length is only caught when cipher.init runs,
     * and that failure surfaces as the wrapped exception.
     */
    public AesCipher(byte[] keyBytes) throws Exception {
        if (keyBytes == null) {
            throw new Exception("Key is null");
        }
        key = new SecretKeySpec(keyBytes, "AES");
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Pads by character count, not byte count. An exact multiple still gets a full block: 5 chars
     * gain 11 spaces (to 16), and 16 chars gain 16 spaces (to 32).
     */
    private static String pad(String text) {
        int size = text.length();
        int block = size % 16;
        int padsize = 16 - block;
        for (int i = 0; i < padsize; i++) {
            text += " ";
        }
        return text;
    }

    public String decrypt(String content, String iv) throws Exception {
        if (content == null || content.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            // Uses a 128-bit authentication tag, and the IV is Base64-decoded with default flags,
            // matching how encrypt wrote it.
            GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(iv, 0));
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            // doFinal checks the GCM tag, so a wrong key, a wrong IV or altered ciphertext throws
            // here and is rethrown with a "[decrypt]" prefix.
            byte[] decrypted = cipher.doFinal(Base64.decode(content, 0));
            // Only trailing spaces are removed, so leading spaces of the real text survive; its
            // trailing spaces cannot be told apart from the padding and are removed with it.
            String text = new String(decrypted);
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == ' ') {
                end--;
            }
            return text.substring(0, end);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("" + "[decrypt] " + e.getMessage());
        }
    }

    /**
     * The IV is appended to ivBuilder, not written over it, so the caller should pass an empty
     * builder.
     */
    public String encrypt(String content, StringBuilder ivBuilder) throws Exception {
        if (content == null || content.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            // Initialising without parameters makes the GCM provider generate a fresh random IV,
            // which getIV then returns.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            ivBuilder.append(Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            // getBytes and the String constructor in decrypt both use the platform default
            // charset.
            return Base64.encodeToString(cipher.doFinal(pad(content).getBytes()), 0);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("" + "[encrypt] " + e.getMessage());
        }
    }
}
