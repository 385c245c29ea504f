/*
 * Stand-in for the maker's ICE library (slice): a host candidate, address and port.
 */
package com.ipseorama.slice.ORTC;

public class RTCIceCandidate {

    private final String ip;
    private final int port;

    public RTCIceCandidate(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
