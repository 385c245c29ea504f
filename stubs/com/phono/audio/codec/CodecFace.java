/*
 * Stand-in for the maker's audio library: a codec, as far as its frame length.
 */
package com.phono.audio.codec;

public interface CodecFace {

    /**
     * @return milliseconds of audio in one frame
     */
    public int getFrameInterval();
}
