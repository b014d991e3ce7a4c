package com.belrazo.mxtp;

/**
 * Stand-in for the proxy settings of the native transport library mxtp, which the media engines
 * take when they connect.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    public boolean authorization;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
}
