package com.belrazo.isdk;

/**
 * Stand-in for the native SDK core's certificate settings (the maker's core can't be had).
 */
public class BinderSdkCertConfig {
    public boolean ignorBadCert;
}
