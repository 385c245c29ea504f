/*
 * Stand-in for the maker's ICE library (slice): a handler of ICE events.
 */
package com.ipseorama.slice.ORTC;

public interface EventHandler {

    public void onEvent(RTCEventData data);
}
