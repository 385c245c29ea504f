/*
 * Stand-in for the maker's ICE library (slice): the local and remote candidate in use; RTP and
 * RTCP that arrive on it go to onRTP.
 */
package com.ipseorama.slice.ORTC;

public class RTCIceCandidatePair implements RTCEventData {

    private final RTCIceCandidate local;
    private final RTCIceCandidate remote;
    public EventHandler onRTP;

    public RTCIceCandidatePair(RTCIceCandidate local, RTCIceCandidate remote) {
        this.local = local;
        this.remote = remote;
    }

    public RTCIceCandidate getRemote() {
        return remote;
    }

    @Override
    public String toString() {
        return local + " -> " + remote;
    }
}
