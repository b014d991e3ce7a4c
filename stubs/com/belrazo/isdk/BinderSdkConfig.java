package com.belrazo.isdk;

/**
 * Stand-in for the native SDK core's start-up settings (the maker's core can't be had): the values
 * the app hands to the core at init.
 */
public class BinderSdkConfig {
    public String appName;
    public String nativeLibraryDir;
    public String cachePath;
    public String domainUrl;
    public String domainWss;
    public String domainEmail;
    public String language;
    public boolean enableMultipleAccountSupport;
    public boolean hasProxy;
    public BinderSdkProxyConfig proxyConfig;
    public BinderSdkCertConfig certConfig;
}
