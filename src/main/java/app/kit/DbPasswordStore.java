/*
 * Stores short secrets in private SharedPreferences under an alias, encrypted with AES-GCM. Writes
 * go through matchesKey, which encrypts with the module chosen at construction and saves that
 * module's version tag, the IV and the ciphertext as one delimited string. lookupValue parses that
 * string, rebuilds the module named by the tag through getModule and decrypts. isAvailable deletes
 * both the stored entry and the module's key. The Android keystore module is used from API 23 when
 * the keystore opens, otherwise a key derived from the package name, so each entry records which
 * module can read it back.
 */
package app.kit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.LookupService;

public class DbPasswordStore implements LookupService {

    /**
     * Pairs a version tag with a way of getting the AES key for an alias; the tag is written into
     * each stored entry so getModule can pick the matching module when reading.
     */
    private interface CipherModule {

        @NonNull
        String getVersion();

        @Nullable
        SecretKey getKey(@NonNull String alias);

        boolean deleteKey(@NonNull String alias);
    }

    private static class KeyStoreCipher implements CipherModule {

        private final KeyStore keyStore;

        /**
         * Loading with a null parameter opens the AndroidKeyStore; any failure propagates so the
         * constructor of the outer class falls back to LegacyCipher.
         */
        KeyStoreCipher() throws Exception {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }

        @Override
        @NonNull
        public String getVersion() {
            // Tag written into entries by matchesKey; getModule maps both this and "200" back to
            // KeyStoreCipher.
            return "201";
        }

        @Override
        @Nullable
        public SecretKey getKey(@NonNull String alias) {
            // Looks the key up and generates one under the same alias when none exists or the
            // lookup throws, so the first write creates it; null is returned only if generation
            // also fails.
            SecretKey secret = null;
            try {
                final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)
                        keyStore.getEntry(alias, null);
                if (entry != null) {
                    secret = entry.getSecretKey();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (secret == null) {
                secret = generateKey(alias);
            }
            return secret;
        }

        @Override
        public boolean deleteKey(@NonNull String alias) {
            try {
                keyStore.deleteEntry(alias);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        private SecretKey generateKey(@NonNull String alias) {
            SecretKey secret = null;
            try {
                final KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
                // transformation used for both encrypting and decrypting; matchesKey lets the
                // cipher choose the IV and reads it back instead of supplying one.
                final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
                generator.init(spec);
                secret = generator.generateKey();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return secret;
        }
    }

    private static class LegacyCipher implements CipherModule {

        private final String packageName;

        LegacyCipher(@NonNull Context context) {
            packageName = context.getPackageName();
        }

        @Override
        @NonNull
        public String getVersion() {
            // Tag for entries written with the derived key; getModule also accepts "100".
            return "101";
        }

        // Key is package name + alias, repeated until it covers 16 bytes.
        @Nullable
        @Override
        public SecretKey getKey(@NonNull String alias) {
            // For package "abc" and alias "de", "abcde" doubles to 10 and then 20 characters and
            // is cut to the first 16; the same inputs always give the same key, so nothing has to
            // be stored.
            String key = packageName + alias;
            while (key.length() < 16) {
                key += key;
            }
            key = key.substring(0, 16);
            return new SecretKeySpec(key.getBytes(), "AES");
        }

        @Override
        public boolean deleteKey(@NonNull String alias) {
            // A derived key has nothing stored to remove, so deletion always reports success.
            return true;
        }
    }

    private static final String TAG = "f";

    // Stored entries look like "a=<module version>,b=<iv>,c=<ciphertext>,".
    private static final String P_ALIAS = "a";
    private static final String P_IV = "b";
    private static final String P_VALUE = "c";

    private final Context context;
    private final SharedPreferences prefs;
    private final CipherModule cipher;

    public DbPasswordStore(@NonNull Context context) {
        this.context = context;
        // One preferences string per alias holds the whole encoded entry.
        this.prefs = context.getSharedPreferences("isdk_lock", Context.MODE_PRIVATE);

        // The choice only affects new writes; reads rebuild whichever module the stored tag names.
        CipherModule strictCipher = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                strictCipher = new KeyStoreCipher();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.cipher = strictCipher == null ? new LegacyCipher(context) : strictCipher;
    }

    /**
     * Removes the alias: the preferences entry goes first, then the module's key, and the result
     * is the deleteKey outcome. With nothing stored, decodeMap yields an empty map, so there is no
     * tag and no module, nothing is removed and false is returned.
     */
    @Override
    public boolean isAvailable(@NonNull final String alias) {
        boolean ret = false;
        if (TextUtils.isEmpty(alias)) {
            Log.d(TAG, "get cipher(alias={}) failed: empty key.", alias);
        } else {
            final String saved = prefs.getString(alias, null);
            final Map<String, String> kv = decodeMap(saved);
            final String version = kv.get(P_ALIAS);
            final CipherModule module = getModule(version);
            if (module == null) {
                Log.d(TAG, "get cipher(alias={}) failed: no module to decryption.", alias);
            } else {
                // apply() saves asynchronously, so the result does not wait for the entry to leave
                // disk.
                prefs.edit().remove(alias).apply();
                ret = module.deleteKey(alias);
            }
        }
        Log.d(TAG, "RemoveDBPassFromKeyChain(alias={}): {}", alias, ret);
        return ret;
    }

    /**
     * Encrypts plainText under alias and saves it, replacing any earlier entry; returns true once
     * the entry is queued for saving. Empty text writes nothing and returns false, as does a null
     * key from the module.
     */
    @Override
    public boolean matchesKey(@NonNull final String alias, @NonNull final String plainText) {
        boolean ret = false;
        if (!TextUtils.isEmpty(plainText)) {
            final SecretKey key = cipher.getKey(alias);
            if (key != null) {
                final Map<String, String> kv = new androidx.collection.ArrayMap<>();
                // Records which module produced the key so lookupValue can rebuild it.
                kv.put(P_ALIAS, cipher.getVersion());
                try {
                    // This local Cipher shadows the cipher field, which was already used above.
                    // Initialising without parameters makes the provider create a fresh random IV,
                    // read back next and stored with the ciphertext.
                    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    final byte[] iv = cipher.getIV();
                    kv.put(P_IV, base64Encode(iv));
                    // For GCM the result holds the ciphertext with the authentication tag
                    // appended, and both are stored together.
                    final byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
                    kv.put(P_VALUE, base64Encode(encrypted));

                    prefs.edit().putString(alias, encodeMap(kv)).apply();

                    ret = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        Log.d(TAG, "SetDBPassToKeyChain(alias={}): {}", alias, ret);
        return ret;
    }

    /**
     * Returns the decrypted value, or an empty string on any failure: empty alias, nothing stored,
     * unknown or unusable tag, missing IV or value, no key, or failed decryption. The log records
     * only whether a value was found.
     */
    @NonNull
    @Override
    public String lookupValue(@NonNull final String alias) {
        String ret = "";
        if (TextUtils.isEmpty(alias)) {
            Log.d(TAG, "get cipher(alias={}) failed: empty key.", alias);
        } else {
            final String saved = prefs.getString(alias, null);
            if (TextUtils.isEmpty(saved)) {
                Log.d(TAG, "get cipher(alias={}) failed: no cipher stored.", alias);
            } else {
                final Map<String, String> kv = decodeMap(saved);
                final String version = kv.get(P_ALIAS);
                final CipherModule module = getModule(version);
                if (module == null) {
                    Log.d(TAG, "get cipher(alias={}) failed: no module to decryption.", alias);
                } else {
                    final String iv = kv.get(P_IV);
                    if (TextUtils.isEmpty(iv)) {
                        Log.d(TAG, "get cipher(alias={}) failed: empty iv stored.", alias);
                    } else {
                        final String value = kv.get(P_VALUE);
                        if (TextUtils.isEmpty(value)) {
                            Log.d(TAG, "get cipher(alias={}) failed: empty value stored.", alias);
                        } else {
                            // For a keystore entry whose key has gone, getKey generates a new key
                            // that cannot authenticate the old ciphertext, so decryption throws
                            // and the catch below clears the entry.
                            final SecretKey key = module.getKey(alias);
                            if (key == null) {
                                Log.d(TAG, "get cipher(alias={}) failed: empty secret key.", alias);
                            } else {
                                try {
                                    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                    // The 128-bit tag length must equal the one used when
                                    // encrypting; the IV is the one matchesKey stored.
                                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                                            128, base64Decode(iv)));
                                    final byte[] decrypted = cipher.doFinal(base64Decode(value));
                                    ret = new String(decrypted, "UTF-8");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // Any decryption failure removes the entry and its key, so
                                    // later lookups report that nothing is stored instead of
                                    // failing again.
                                    isAvailable(alias);
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "GetDBPassFromKeyChain(alias={}): {}", alias, !TextUtils.isEmpty(ret));
        return ret;
    }

    /**
     * Builds a fresh module from a stored tag rather than reusing the field, so entries from
     * either module stay readable whichever one this instance writes with. Returns null for a
     * missing or unknown tag, for keystore tags below API 23, and when the keystore cannot be
     * opened.
     */
    private CipherModule getModule(final String version) {
        if ("101".equals(version) || "100".equals(version)) {
            try {
                return new LegacyCipher(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("201".equals(version) || "200".equals(version)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    return new KeyStoreCipher();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    @NonNull
    private static String encodeMap(Map<String, String> kv) {
        // Each pair becomes "key=value," so the output always ends with a comma; Base64 values
        // without padding and digit tags hold neither ',' nor '=', which lets decodeMap split them
        // back apart.
        StringBuilder builder = new StringBuilder();
        for (String key : kv.keySet()) {
            builder.append(key).append("=").append(kv.get(key)).append(",");
        }
        return builder.toString();
    }

    @NonNull
    private static Map<String, String> decodeMap(@Nullable String str) {
        // Splitting drops the empty piece after the final comma, and any piece that is not exactly
        // one key and one value is skipped; null or empty input gives an empty map, never null.
        Map<String, String> kv = new androidx.collection.ArrayMap<>();
        if (!TextUtils.isEmpty(str)) {
            String[] arr = str.split(",");
            if (arr.length != 0) {
                for (String each : arr) {
                    String[] one = each.split("=");
                    if (one.length == 2) {
                        kv.put(one[0], one[1]);
                    }
                }
            }
        }
        return kv;
    }

    @NonNull
    private static byte[] base64Decode(@NonNull String str) {
        // Flags must match base64Encode; NO_PADDING keeps '=' out of stored values.
        return Base64.decode(str, Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @NonNull
    private static String base64Encode(@NonNull byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
