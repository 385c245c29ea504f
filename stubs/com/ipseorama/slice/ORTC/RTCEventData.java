/*
 * Stand-in for the maker's ICE library (slice): marks what an EventHandler is given.
 */
package com.ipseorama.slice.ORTC;

public interface RTCEventData {
}
