/*
 * Builds the AES/CBC/PKCS7 cipher that a fingerprint prompt unlocks, wrapped either for
 * FingerprintManager or for BiometricPrompt. Both wrappers share one cipher builder and one key
 * alias. Mode 2 opens the existing key for decryption, and every other mode generates a fresh key
 * under the same alias for encryption.
 */
package biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES/CBC cipher over a key kept in the Android key store that only a fingerprint unlocks. Mode 2
 * decrypts with the stored IV; any other mode encrypts under a new key.
 */
public class KeyStoreCipherProvider {
    private static final String KEY_ALIAS = "key_biometric";

    private Cipher createCipher(int mode, byte[] iv) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store must be loaded before any lookup, and it takes no load parameters,
        // hence null.
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        if (mode == 2) {
            // CBC decryption needs the exact IV the encrypting cipher used. If no key exists under
            // the alias, getKey gives null and init throws, so the caller receives the exception.
            cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey(KEY_ALIAS, null), new IvParameterSpec(iv));
        } else {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Requiring user authentication means this key cannot be used until the user has
            // authenticated, which is why the cipher is handed back inside a CryptoObject for the
            // prompt.
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build());
            // No IV is passed, so the cipher generates its own. A later mode-2 call needs that IV
            // back.
            cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        }
        return cipher;
    }

    public FingerprintManager.CryptoObject createFingerprintCryptoObject(int mode, byte[] iv) throws Exception {
        return new FingerprintManager.CryptoObject(createCipher(mode, iv));
    }

    /**
     * The argument order here is (iv, mode), the reverse of createFingerprintCryptoObject.
     */
    public BiometricPrompt.CryptoObject createCryptoObject(byte[] iv, int mode) throws Exception {
        return new BiometricPrompt.CryptoObject(createCipher(mode, iv));
    }
}
