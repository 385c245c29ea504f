/*
 * Stand-in for the maker's srtplight library: an RTCP packet that does not parse.
 */
package com.phono.srtplight;

public class InvalidRTCPPacketException extends Exception {

    public InvalidRTCPPacketException(String message) {
        super(message);
    }
}
