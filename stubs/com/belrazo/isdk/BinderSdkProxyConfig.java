package com.belrazo.isdk;

/**
 * Stand-in for the native SDK core's proxy settings (the maker's core can't be had).
 */
public class BinderSdkProxyConfig {
    public boolean httpEnabled;
    public boolean socket5Enabled;
    public boolean httpsEnabled;
    public boolean isSuccessed;
    public int tryCounts;
    public String proxy;
    public int port;
    public boolean authentication;
    public String name;
    public String pass;
}
