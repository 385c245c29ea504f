/*
 * Stand-in for the maker's audio library: a codec the device offers, by name and IAX number.
 */
package com.phono.api;

public class Codec {

    public final String name;
    public final long iaxcn;

    public Codec(String name, long iaxcn) {
        this.name = name;
        this.iaxcn = iaxcn;
    }
}
