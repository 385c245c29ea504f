/*
 * Stand-in for the maker's audio library: one encoded frame and its stamp in milliseconds.
 */
package com.phono.audio;

import java.util.Arrays;

public class StampedAudio {

    private byte[] data = new byte[0];
    private int stamp;

    public void setStampAndBytes(byte[] d, int off, int len, int s) {
        data = Arrays.copyOfRange(d, off, off + len);
        stamp = s;
    }

    public int getStamp() {
        return stamp;
    }

    public byte[] getData() {
        return data;
    }
}
