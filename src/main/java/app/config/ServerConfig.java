/*
 * Supplies server connection settings, built either from a single domain or from a base URL plus a
 * separate WebSocket address. The inner endpoints object reads these final fields on each call.
 * The getters that use them prefer the domain and fall back to the URL values.
 */
package app.config;

import android.net.Uri;

import app.kit.ApplicationDelegate;
import app.kit.ConfigProvider;
import app.util2.StringUtil;
import util.StringUtils;

public class ServerConfig implements ConfigProvider {

    private final String domain;
    private final String url;
    private final String wsDomain;

    public ServerConfig(String domain) {
        this.domain = domain;
        this.url = null;
        this.wsDomain = null;
    }

    public ServerConfig(String url, String wsDomain) {
        this.domain = null;
        this.url = url;
        this.wsDomain = wsDomain;
    }

    /**
     * Field initializers run before either constructor body, but the inner object reads the final
     * fields only when its getters are called, and by then they are set.
     */
    private app.kit.ServerConfig serverConfig = new ServerEndpoints();

    @Override
    public app.kit.ServerConfig getConfig() {
        return serverConfig;
    }

    private class ServerEndpoints implements app.kit.ServerConfig {

        @Override
        public String getRegion() {
            if (!StringUtils.isEmpty(domain)) {
                return domain.startsWith("https://") ? domain.replaceFirst("https://", "wss://") : "wss://" + domain;
            }
            return wsDomain;
        }

        @Override
        public String getToken() {
            // Returns the domain itself, else the host part of the URL, else a fixed fallback
            // host.
            if (!StringUtils.isEmpty(domain)) {
                return domain;
            }
            if (!StringUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (!StringUtils.isEmpty(uri.getHost())) {
                    return uri.getHost();
                }
            }
            return "service.example";
        }

        @Override
        public String getKey() {
            String dialIn = ApplicationDelegate.getInstance().getDialInNumber();
            // Uses the dial-in number from the application delegate, or a fixed label when that
            // number is empty.
            return StringUtil.isEmpty(dialIn) ? "Demo Toolkit"  : dialIn;
        }

        @Override
        public String getSecret() {
            if (!StringUtils.isEmpty(domain)) {
                return domain.startsWith("https://") ? domain : "https://" + domain;
            }
            return url;
        }

        @Override
        public int getVersionCode() {
            return 240204;
        }
    }
}
