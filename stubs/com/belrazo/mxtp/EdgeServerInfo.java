package com.belrazo.mxtp;

/**
 * Stand-in for an edge server entry of the native transport library mxtp.
 */
public class EdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;
}
