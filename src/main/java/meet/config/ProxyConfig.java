/*
 * Holds the HTTP proxy to use for a configured URL, shared through a lazily created singleton.
 * refresh asks the default ProxySelector for the proxies of that URL and keeps the first HTTP one.
 * It then attaches any credentials saved in PrefStore under keys derived from "host:port".
 * saveCredentials writes the user name plus the password, encrypted with AesCipher using a new
 * random key. The key and IV go into PrefStore beside the password. setUrl must come before
 * refresh, and refresh must find a proxy before saveCredentials can store anything.
 */
package meet.config;

import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.List;

public class ProxyConfig {

    private final static String TAG = "c";
    private String url;
    private NetworkProxy proxy;
    private static ProxyConfig instance;

    private ProxyConfig() {
    }

    public static ProxyConfig getInstance() {
        if (instance == null) {
            instance = new ProxyConfig();
        }
        return instance;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public NetworkProxy getProxy() {
        return proxy;
    }

    /**
     * Clearing first means a bad URL, no URL or no HTTP proxy leaves getProxy returning null.
     */
    public void refresh() {
        proxy = null;
        loadSystemProxy();
        loadSavedCredentials();
    }

    public void saveCredentials(String user, String pass) {
        if (user == null || pass == null) {
            return;
        }
        storeCredentials(user, pass);
    }

    private void loadSystemProxy() {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // A malformed URL throws URISyntaxException, which is logged below, and the proxy
            // stays null.
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(url));

            int i = 0;
            while (proxies != null && i < proxies.size()) {
                Proxy proxy = proxies.get(i);
                // DIRECT and SOCKS entries are skipped; only the first HTTP entry with a socket
                // address is used.
                if (Proxy.Type.HTTP == proxy.type() && (proxy.address() instanceof InetSocketAddress)) {
                    this.proxy = new NetworkProxy();
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    // getHostName can do a reverse DNS lookup when the address came from an IP
                    // literal, and this name also forms the preference key.
                    this.proxy.proxy = address.getHostName();
                    this.proxy.port = address.getPort();
                    // Starts as an unauthenticated HTTP-only proxy; loadSavedCredentials may
                    // switch authorization on.
                    this.proxy.authorization = false;
                    this.proxy.httpEnabled = true;
                    this.proxy.httpsEnabled = false;
                    this.proxy.socket5Enabled = false;
                    return;
                }
                i += 1;
            }
        } catch (URISyntaxException e) {
            Log.i(TAG, "read from proxy error", e);
        }
    }

    private void loadSavedCredentials() {
        if (this.proxy == null) {
            return;
        }
        // Per-proxy key, for example "myhost:3128", which gives entries such as
        // "myhost:3128_user:" and "myhost:3128_pass:".
        String key = this.proxy.proxy + ":" + this.proxy.port;
        String user = PrefStore.getInstance().getString(userPrefKey(key), null);
        String pass = PrefStore.getInstance().getString(passPrefKey(key), null);
        // Credentials apply only when both user and password entries exist; a user name alone
        // leaves authorization off.
        if (user != null) {
            if (pass != null) {
                this.proxy.name = user;
                this.proxy.authorization = true;
                // An empty password is stored unencrypted, so it is used as is, without reading
                // the IV or key.
                if (pass.isEmpty()) {
                    this.proxy.pass = pass;
                    return;
                }
                String iv = PrefStore.getInstance().getString(ivPrefKey(key), "");
                String keyString = PrefStore.getInstance().getString(keyPrefKey(key), "");
                // If the stored key or IV cannot decrypt the password, the catch clears name,
                // password and authorization, so the proxy is used without credentials.
                try {
                    byte[] keyBytes = Base64.decode(keyString, 0);
                    AesCipher cipher = new AesCipher(keyBytes);
                    this.proxy.pass = cipher.decrypt(pass, iv);
                } catch (Exception e) {
                    Log.i(TAG, "read error", e);
                    this.proxy.name = null;
                    this.proxy.pass = null;
                    this.proxy.authorization = false;
                }
            }
        }
    }

    private void storeCredentials(String user, String pass) {
        if (user == null) {
            return;
        }
        if (pass == null) {
            return;
        }
        // Without a proxy from a prior refresh, there is no host:port to key on, so nothing is
        // stored.
        if (this.proxy == null) {
            return;
        }
        String key = this.proxy.proxy + ":" + this.proxy.port;
        // The user name and the in-memory fields are set before encryption. An encryption failure
        // therefore still leaves this session authorized with the given password, while the stored
        // password entries keep their old values.
        PrefStore.getInstance().putString(userPrefKey(key), user);
        this.proxy.name = user;
        this.proxy.pass = pass;
        this.proxy.authorization = true;
        try {
            if (pass.isEmpty()) {
                // An empty password is saved as is; the IV and key entries are left untouched, and
                // loading returns before reading them.
                PrefStore.getInstance().putString(passPrefKey(key), pass);
                return;
            }
            // Each save uses a new key and a new IV, and both are stored alongside the ciphertext.
            byte[] keyBytes = generateKey();
            AesCipher cipher = new AesCipher(keyBytes);
            StringBuilder ivBuilder = new StringBuilder();
            String cryptpass = cipher.encrypt(this.proxy.pass, ivBuilder);

            PrefStore.getInstance().putString(passPrefKey(key), cryptpass);
            PrefStore.getInstance().putString(ivPrefKey(key), ivBuilder.toString());
            PrefStore.getInstance().putString(keyPrefKey(key), Base64.encodeToString(keyBytes, 0));
        } catch (Exception e) {
            Log.i(TAG, "write error", e);
        }
    }

    private byte[] generateKey() {
        SecureRandom random = new SecureRandom();
        // 16 random bytes give an AES-128 key.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * These suffix helpers build the per-proxy preference names from the "host:port" prefix, so
     * load and store must use the same prefix.
     */
    private static String userPrefKey(String str) {
        return str + "_user:";
    }

    private static String passPrefKey(String str) {
        return str + "_pass:";
    }

    private static String ivPrefKey(String str) {
        return str + "_iv:";
    }

    private static String keyPrefKey(String str) {
        return str + "_key:";
    }
}
