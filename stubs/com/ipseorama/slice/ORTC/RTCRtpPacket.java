/*
 * Stand-in for the maker's ICE library (slice): an RTP or RTCP datagram that arrived.
 */
package com.ipseorama.slice.ORTC;

import java.net.DatagramPacket;

public class RTCRtpPacket implements RTCEventData {

    public final DatagramPacket data;

    public RTCRtpPacket(DatagramPacket data) {
        this.data = data;
    }
}
