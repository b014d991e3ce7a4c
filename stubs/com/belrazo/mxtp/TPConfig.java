package com.belrazo.mxtp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the connection settings of the native transport library mxtp (media server and
 * conference the audio, video and screen-share engines join).
 */
public class TPConfig {
    public String meetId;
    public String token;
    public String serverAddr;
    public String serverUrl;
    public String rosterId;
    public int udpPort;
    public int tcpPort;
    public String zone;
    public String fingerprint;
    public final List<EdgeServerInfo> edgeServers = new ArrayList<>();

    /** Keeps a copy, as the caller reuses one instance for every entry. */
    public void addEdgeServer(EdgeServerInfo info) {
        EdgeServerInfo copy = new EdgeServerInfo();
        copy.avaiabilityZone = info.avaiabilityZone;
        copy.serverAddr = info.serverAddr;
        copy.udpPort = info.udpPort;
        copy.tcpPort = info.tcpPort;
        edgeServers.add(copy);
    }
}
